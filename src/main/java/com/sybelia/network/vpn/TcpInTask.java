/*
 * Runs the read side of the relay on its own thread. It blocks on the selector with which
 * TcpOutTask registers established channels, and turns each readable channel's bytes into a reply
 * segment built from the connection's reference packet. Packet.updateTCPBuffer writes the header
 * into the first 40 bytes of a pooled buffer, the payload is read in behind it, and the buffer
 * goes to the tun output queue. End of stream moves the connection toward closing, and a read
 * error resets it.
 */
package com.sybelia.network.vpn;

import com.sybelia.network.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads data from the relayed TCP sockets registered on the shared selector and queues it for the
 * tun as PSH|ACK segments whose payload starts 40 bytes in, after the IPv4 and TCP headers.
 */
public final class TcpInTask implements Callable<String> {

    private static final int HEADER_SIZE = Packet.IP4_HEADER_SIZE + Packet.TCP_HEADER_SIZE;
    /** A segment written to the tun must fit its MTU (10000, set in VpnFirewallService). */
    private static final int MAX_PACKET_SIZE = 10000;

    private ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private Selector selector;
    private String status = "";

    public TcpInTask(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.outputQueue = outputQueue;
        this.selector = selector;
    }

    @Override
    public final String call() {
        status = "running";
        try {
            while (!Thread.interrupted()) {
                // A zero count happens on wakeup, e.g. when the output task registers a channel.
                int readyChannels = selector.select();
                if (readyChannels == 0) {
                    Thread.sleep(10L);
                    continue;
                }

                Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
                while (keyIterator.hasNext() && !Thread.currentThread().isInterrupted()) {
                    SelectionKey key = keyIterator.next();
                    // The selector never clears its selected set, so the key must be removed here
                    // or it would be handled again after the next select.
                    keyIterator.remove();
                    if (key.isValid() && key.isReadable()) {
                        processInput(key);
                    }
                }
            }
        } catch (Exception ex) {
            LogUtil.e("nmlogs", "tcpinput exception Stopping: " + ex.getMessage());
        }

        status = "";
        return status;
    }

    private void processInput(SelectionKey key) {
        ByteBuffer receiveBuffer = BufferPool.acquire();
        // Reading starts after the header space and stops at 10000, so one read takes at most 9960
        // bytes of payload.
        receiveBuffer.position(HEADER_SIZE);
        receiveBuffer.limit(MAX_PACKET_SIZE);

        TcbCache.Tcb tcb = (TcbCache.Tcb) key.attachment();
        // TcpOutTask changes the same block's numbers and status on its own thread, so all of them
        // are read and updated under this lock.
        synchronized (tcb) {
            Packet referencePacket = tcb.referencePacket;
            SocketChannel inputChannel = (SocketChannel) key.channel();
            int readBytes;
            try {
                readBytes = inputChannel.read(receiveBuffer);
            } catch (IOException e) {
                LogUtil.e("nmlogs", "Network read error: " + tcb.ipAndPort + " " + e.getMessage());
                // The reset carries the current sequence and acknowledgement numbers and is queued
                // before the block is closed.
                referencePacket.updateTCPBuffer(receiveBuffer, (byte) (Packet.TcpHeader.RST | Packet.TcpHeader.ACK),
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
                receiveBuffer.position(HEADER_SIZE);
                outputQueue.offer(receiveBuffer);
                TcbCache.closeTcb(tcb);
                return;
            }

            if (readBytes == -1) {
                // The server closed its side: stop reading. If the app already sent its FIN, ours
                // follows now; otherwise it is sent when the app's FIN arrives (TcpOutTask).
                key.interestOps(0);
                tcb.waitingForNetworkData = false;

                if (tcb.status != TcbCache.Tcb.TcbStatus.CLOSE_WAIT) {
                    BufferPool.release(receiveBuffer);
                    return;
                }

                tcb.status = TcbCache.Tcb.TcbStatus.LAST_ACK;
                referencePacket.updateTCPBuffer(receiveBuffer, (byte) (Packet.TcpHeader.FIN | Packet.TcpHeader.ACK),
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
                tcb.mySequenceNum++;
                receiveBuffer.position(HEADER_SIZE);
            } else if (readBytes == 0) {
                BufferPool.release(receiveBuffer);
                return;
            } else {
                // For example, 1000 bytes read with mySequenceNum 5000 give a segment numbered
                // 5000. The next segment starts at 6000, and the position ends at 1040, marking
                // the end of the packet.
                referencePacket.updateTCPBuffer(receiveBuffer, (byte) (Packet.TcpHeader.PSH | Packet.TcpHeader.ACK),
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, readBytes);
                tcb.mySequenceNum += readBytes;
                receiveBuffer.position(HEADER_SIZE + readBytes);
            }
        }
        outputQueue.offer(receiveBuffer);
    }
}
