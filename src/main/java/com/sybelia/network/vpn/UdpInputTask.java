/*
 * Reads UDP replies from channels registered on a shared selector and turns each into a queued
 * packet buffer. For every readable key it takes a buffer from BufferPool, reads the datagram into
 * it after a 28-byte header area, and lets the Packet attached to the key fill in headers for that
 * payload. UdpOutputTask registers those channels and attaches its packet with source and
 * destination already swapped, so the headers describe the reply direction. The loop runs until
 * the thread is interrupted or any exception ends it, and then returns an empty status.
 */
package com.sybelia.network.vpn;

import com.sybelia.network.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class UdpInputTask implements Callable<String> {

    private ConcurrentLinkedQueue<ByteBuffer> packetQueue;
    private Selector selector;
    private String status = "";

    public UdpInputTask(ConcurrentLinkedQueue<ByteBuffer> packetQueue, Selector selector) {
        this.packetQueue = packetQueue;
        this.selector = selector;
    }

    @Override
    public final String call() {
        status = "running";
        try {
            while (!Thread.interrupted()) {
                // select() blocks until a key is ready or wakeup() is called, so 0 mostly means
                // another thread woke the selector, as UdpOutputTask does before registering a
                // channel.
                int readyCount = selector.select();
                if (readyCount == 0) {
                    Thread.sleep(10L);
                    continue;
                }

                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();

                while (keyIterator.hasNext() && !Thread.currentThread().isInterrupted()) {
                    SelectionKey key = keyIterator.next();
                    if (key.isValid() && key.isReadable()) {
                        // A key stays in the selected set until removed, so removing it here lets
                        // select() report it again only when new data arrives.
                        keyIterator.remove();

                        // the payload is written after a 28-byte header area
                        ByteBuffer payloadBuffer = BufferPool.acquire();
                        payloadBuffer.position(28);

                        DatagramChannel inputChannel = (DatagramChannel) key.channel();
                        int readBytes = inputChannel.read(payloadBuffer);

                        Packet referencePacket = (Packet) key.attachment();
                        referencePacket.updateUDPBuffer(payloadBuffer, readBytes);
                        // Marks where the packet ends: with 100 bytes read the position becomes
                        // 128, which is the 28-byte header area plus the payload.
                        payloadBuffer.position(readBytes + 28);

                        packetQueue.offer(payloadBuffer);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e("nmlogs", "Udpinput exception Stopping: " + ex.getMessage());
        }

        status = "";
        return status;
    }
}
