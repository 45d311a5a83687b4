/*
 * Forwards UDP packets taken from the queue to their real destinations. Each destination address,
 * destination port and source port gets its own connected DatagramChannel, which is kept in an
 * LruCache2 whose removal listener closes evicted channels. A new channel is protected from the
 * VPN, connected, made non-blocking and registered for reads on the selector shared with
 * UdpInputTask, with the packet as attachment so replies can be rebuilt. The packet's backing
 * buffer goes back to BufferPool after it is sent or dropped. On interrupt or any exception, every
 * cached channel is closed.
 */
package com.sybelia.network.vpn;

import com.sybelia.network.service.VpnFirewallService;
import com.sybelia.network.utils.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class UdpOutputTask implements Callable<String> {

    private ConcurrentLinkedQueue<Packet> packetQueue;
    private LruCache2<String, DatagramChannel> channelCache;
    private Selector selector;
    private String status = "";
    private VpnFirewallService firewallService;

    public UdpOutputTask(ConcurrentLinkedQueue<Packet> packetQueue, Selector selector,
                         VpnFirewallService service) {
        // Channels that leave the cache are closed by this listener; closing a channel also
        // cancels its selector key, so UdpInputTask stops reading from it.
        channelCache = new LruCache2<>(50,
                new LruCache2.RemovalListener<String, DatagramChannel>() {
                    @Override
                    public final void cleanup(Map.Entry<String, DatagramChannel> entry) {
                        try {
                            entry.getValue().close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                });

        this.packetQueue = packetQueue;
        this.selector = selector;
        this.firewallService = service;

    }

    @Override
    public final String call() {
        status = "running";
        try {
            Thread currentThread = Thread.currentThread();

            while (true) {
                // poll() does not block, so an empty queue is handled by sleeping 10 ms and
                // checking for interruption.
                Packet currentPacket = packetQueue.poll();
                if (currentPacket == null) {
                    Thread.sleep(10L);
                    if (currentThread.isInterrupted()) {
                        break;
                    }
                    continue;
                }
                if (currentThread.isInterrupted()) {
                    break;
                }

                InetAddress destinationAddress = currentPacket.ipHeader.destinationAddress;
                int destinationPort = currentPacket.udpHeader.destinationPort;
                int sourcePort = currentPacket.udpHeader.sourcePort;
                // The source port is part of the key, so two local sockets sending to the same
                // destination get separate channels; destination port 53 with source port 40000
                // gives a key ending in ":53:40000".
                String key = destinationAddress.getHostAddress() + ":" + destinationPort + ":" + sourcePort;
                DatagramChannel outputChannel = channelCache.get(key);
                if (outputChannel == null) {
                    outputChannel = DatagramChannel.open();
                    // Protecting the socket keeps its traffic outside the VPN, so sending it does
                    // not loop back into this tunnel. It is done before connect, which fixes the
                    // route of a connected socket.
                    firewallService.protect(outputChannel.socket());

                    try {
                        outputChannel.connect(new InetSocketAddress(destinationAddress,
                                destinationPort));
                    } catch (IOException e) {
                        LogUtil.e("nmlogs", "Connection error: " + e.getMessage());
                        try {
                            outputChannel.close();
                        } catch (IOException ignored) {
                        }
                        // A packet whose connect fails is dropped here and its buffer released;
                        // continue skips the release at the end of the loop, so the buffer is not
                        // released twice.
                        BufferPool.release(currentPacket.backingBuffer);
                        continue;
                    }

                    outputChannel.configureBlocking(false);
                    // Only the first packet of a channel is swapped and attached, and later
                    // packets on the same key reuse that attachment for building replies.
                    currentPacket.swapSourceAndDestination();
                    // register() waits while another thread is blocked in select() on the same
                    // selector, so waking it first lets the input thread return and registration
                    // go ahead.
                    selector.wakeup();
                    outputChannel.register(selector, SelectionKey.OP_READ, currentPacket);
                    channelCache.put(key, outputChannel);
                }

                try {
                    ByteBuffer payloadBuffer = currentPacket.backingBuffer;

                    // A datagram write sends the whole datagram or nothing, so this loop normally
                    // finishes after one successful write.
                    while (payloadBuffer.hasRemaining()) {
                        outputChannel.write(payloadBuffer);
                    }
                } catch (IOException e) {
                    LogUtil.e("nmlogs", "Network write error: " + e.getMessage());
                    // Dropping the failed channel from the cache means the next packet for this
                    // key opens and connects a fresh one.
                    channelCache.remove(key);
                    try {
                        outputChannel.close();
                    } catch (IOException ignored) {
                    }
                }

                // Reached after both a successful send and a write failure, so each polled
                // packet's buffer is released once.
                BufferPool.release(currentPacket.backingBuffer);
            }
        } catch (Exception e) {
            LogUtil.e("nmlogs", "udpoutput exception Stopping: " + e.getMessage());
        } finally {
            closeAllChannels();
        }

        status = "";
        return status;
    }

    private void closeAllChannels() {
        // Closes each cached channel and removes it through the iterator, leaving the cache empty
        // when the task stops.
        Iterator<Map.Entry<String, DatagramChannel>> iterator = channelCache.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, DatagramChannel> cacheEntry = iterator.next();
            DatagramChannel channel = cacheEntry.getValue();
            try {
                channel.close();
            } catch (IOException e) {
                // ignore
            }
            iterator.remove();
        }
    }
}
