/*
 * Runs the write side of the relay on its own thread. It polls parsed packets from the tun queue,
 * finds each connection's block by destination address, destination port and source port, and
 * dispatches by flags to open, answer, forward or close. Each iteration takes one pooled response
 * buffer: a handler that fills it sets its position after the header and queues it, and an unused
 * buffer is released. Channels are registered for TcpInTask only at the app's first ACK. When the
 * loop ends, every cached connection is closed.
 */
package com.sybelia.network.vpn;

import com.sybelia.network.service.VpnFirewallService;
import com.sybelia.network.utils.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Terminates the app's TCP connections read from the tun: a SYN opens a protected socket to the
 * destination, data is written to that socket, and the SYN-ACK, ACK, FIN and RST replies go to the
 * tun queue. Data coming back from the sockets is read by TcpInTask.
 */
public final class TcpOutTask implements Callable<String> {

    private static final int HEADER_SIZE = Packet.IP4_HEADER_SIZE + Packet.TCP_HEADER_SIZE;
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;

    private ConcurrentLinkedQueue<Packet> inputQueue;
    private ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private Selector selector;
    private VpnFirewallService firewallService;
    private Random random = new Random();
    private String status = "";

    public TcpOutTask(ConcurrentLinkedQueue<Packet> inputQueue, ConcurrentLinkedQueue<ByteBuffer> outputQueue,
                      Selector selector, VpnFirewallService service) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        this.selector = selector;
        this.firewallService = service;
    }

    @Override
    public final String call() {
        status = "running";
        try {
            Thread currentThread = Thread.currentThread();

            while (true) {
                Packet currentPacket = inputQueue.poll();
                if (currentPacket == null) {
                    // Sleeping while interrupted throws InterruptedException, and the catch below
                    // turns that into the end of the task.
                    Thread.sleep(10L);
                    if (currentThread.isInterrupted()) {
                        break;
                    }
                    continue;
                }
                if (currentThread.isInterrupted()) {
                    break;
                }

                ByteBuffer payloadBuffer = currentPacket.backingBuffer;
                // Detaching the buffer lets it return to the pool at the end of this iteration,
                // even when the packet itself is kept as a block's reference packet.
                currentPacket.backingBuffer = null;
                ByteBuffer responseBuffer = BufferPool.acquire();

                InetAddress destinationAddress = currentPacket.ipHeader.destinationAddress;
                Packet.TcpHeader tcpHeader = currentPacket.tcpHeader;
                int destinationPort = tcpHeader.destinationPort;
                int sourcePort = tcpHeader.sourcePort;

                String ipAndPort = destinationAddress.getHostAddress() + ":" + destinationPort + ":" + sourcePort;
                TcbCache.Tcb tcb = TcbCache.getTcb(ipAndPort);
                if (tcb == null) {
                    initializeConnection(ipAndPort, destinationAddress, destinationPort, currentPacket,
                            tcpHeader, payloadBuffer.limit() - payloadBuffer.position(), responseBuffer);
                } else if (tcpHeader.isSYN()) {
                    processDuplicateSYN(tcb, tcpHeader, responseBuffer);
                } else if (tcpHeader.isRST()) {
                    TcbCache.closeTcb(tcb);
                } else if (tcpHeader.isFIN()) {
                    processFIN(tcb, tcpHeader, responseBuffer);
                } else if (tcpHeader.isACK()) {
                    processACK(tcb, tcpHeader, payloadBuffer, responseBuffer);
                }

                // A reply queued for the tun is left in write mode, so its position is past the
                // header. A buffer still at 0 was not used and goes back to the pool.
                if (responseBuffer.position() == 0) {
                    BufferPool.release(responseBuffer);
                }
                BufferPool.release(payloadBuffer);
            }
        } catch (Exception e) {
            LogUtil.e("nmlogs", "tcpoutput exception Stopping: " + e.getMessage());
        } finally {
            // Runs after an interrupt, an exception or a normal break alike, closing every relayed
            // socket.
            TcbCache.cleanTcbCache();
        }

        status = "";
        return status;
    }

    private void initializeConnection(String ipAndPort, InetAddress destinationAddress, int destinationPort,
                                      Packet currentPacket, Packet.TcpHeader tcpHeader, int payloadSize,
                                      ByteBuffer responseBuffer) {
        // The swap is done for every first segment, so the replies below, resets included, are
        // addressed back to the app.
        currentPacket.swapSourceAndDestination();
        if (tcpHeader.isSYN()) {
            TcbCache.Tcb tcb = null;
            SocketChannel outputChannel = null;
            try {
                outputChannel = SocketChannel.open();
                // The socket is protected before it connects, so its SYN leaves through the real
                // network and not back into this tunnel.
                firewallService.protect(outputChannel.socket());

                // The initial sequence number is drawn from 0 to 32767. The SYN consumes one
                // number of the app's sequence, so a SYN numbered 1000 gives myAcknowledgementNum
                // 1001.
                tcb = new TcbCache.Tcb(ipAndPort, random.nextInt(Short.MAX_VALUE + 1), tcpHeader.sequenceNumber,
                        tcpHeader.sequenceNumber + 1, tcpHeader.acknowledgementNumber, outputChannel, currentPacket);

                // This connect is blocking and runs on this task's thread, so for up to 10 s no
                // other segment from the tun is handled.
                outputChannel.socket().connect(new InetSocketAddress(destinationAddress, destinationPort),
                        CONNECT_TIMEOUT_MS);
                // Selector registration in processACK needs a non-blocking channel, so the switch
                // has to happen before the first ACK arrives.
                outputChannel.configureBlocking(false);

                tcb.status = TcbCache.Tcb.TcbStatus.SYN_RECEIVED;
                currentPacket.updateTCPBuffer(responseBuffer, (byte) (Packet.TcpHeader.SYN | Packet.TcpHeader.ACK),
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
                // The SYN takes one sequence number.
                tcb.mySequenceNum++;
                // The block is cached only after the connect succeeds. A failed attempt leaves no
                // entry, so later segments of that connection take the reset branch below.
                TcbCache.putTcb(ipAndPort, tcb);
            } catch (IOException e) {
                LogUtil.e("nmlogs", "Connection error: " + ipAndPort + " " + e.getMessage());
                if (outputChannel != null) {
                    try {
                        outputChannel.close();
                    } catch (IOException ignored) {
                    }
                }
                // A reset answering a SYN carries the ACK of it, or the app ignores it.
                currentPacket.updateTCPBuffer(responseBuffer, (byte) (Packet.TcpHeader.RST | Packet.TcpHeader.ACK), 0,
                        tcpHeader.sequenceNumber + 1, 0);
            }
        } else {
            // A segment of a connection this relay does not know is answered with a reset. It
            // takes its sequence number from the segment's ACK (RFC 793, closed state).
            if (tcpHeader.isACK()) {
                currentPacket.updateTCPBuffer(responseBuffer, (byte) Packet.TcpHeader.RST,
                        tcpHeader.acknowledgementNumber, 0, 0);
            } else {
                currentPacket.updateTCPBuffer(responseBuffer, (byte) (Packet.TcpHeader.RST | Packet.TcpHeader.ACK),
                        0, tcpHeader.sequenceNumber + payloadSize, 0);
            }
        }
        // Every reply from this method is a header only, so the position after the 40-byte header
        // marks its end.
        responseBuffer.position(HEADER_SIZE);
        outputQueue.offer(responseBuffer);
    }

    /**
     * A SYN sent again while its SYN-ACK is on the way, or lost, gets the SYN-ACK again. On a
     * connection past that stage it is answered with a reset.
     */
    private void processDuplicateSYN(TcbCache.Tcb tcb, Packet.TcpHeader tcpHeader, ByteBuffer responseBuffer) {
        synchronized (tcb) {
            if (tcb.status == TcbCache.Tcb.TcbStatus.SYN_RECEIVED
                    && tcpHeader.sequenceNumber == tcb.theirSequenceNum) {
                // mySequenceNum was advanced past the SYN when the first SYN-ACK was sent, so the
                // resend subtracts one. With an initial number of 7000, the SYN-ACK goes out again
                // as 7000 while the block holds 7001.
                tcb.referencePacket.updateTCPBuffer(responseBuffer, (byte) (Packet.TcpHeader.SYN | Packet.TcpHeader.ACK),
                        tcb.mySequenceNum - 1, tcb.myAcknowledgementNum, 0);
                responseBuffer.position(HEADER_SIZE);
                outputQueue.offer(responseBuffer);
                return;
            }
        }
        // The value 1 makes the reset acknowledge the SYN itself.
        sendRST(tcb, 1, responseBuffer);
    }

    private void processFIN(TcbCache.Tcb tcb, Packet.TcpHeader tcpHeader, ByteBuffer responseBuffer) {
        synchronized (tcb) {
            Packet referencePacket = tcb.referencePacket;
            // The FIN takes one sequence number, so a FIN numbered 9000 is acknowledged with 9001.
            tcb.myAcknowledgementNum = tcpHeader.sequenceNumber + 1;
            tcb.theirAcknowledgementNum = tcpHeader.acknowledgementNumber;

            // waitingForNetworkData is false both after the server's end of stream and before the
            // first ACK registered the channel. In either case our FIN goes out at once.
            if (tcb.waitingForNetworkData) {
                // The server may still send data: acknowledge the FIN now and pass the close on to
                // the server. TcpInTask sends our FIN when the server closes.
                tcb.status = TcbCache.Tcb.TcbStatus.CLOSE_WAIT;
                try {
                    tcb.channel.socket().shutdownOutput();
                } catch (IOException e) {
                    LogUtil.e("nmlogs", "shutdownOutput error: " + tcb.ipAndPort + " " + e.getMessage());
                }
                referencePacket.updateTCPBuffer(responseBuffer, (byte) Packet.TcpHeader.ACK,
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
            } else {
                tcb.status = TcbCache.Tcb.TcbStatus.LAST_ACK;
                referencePacket.updateTCPBuffer(responseBuffer, (byte) (Packet.TcpHeader.FIN | Packet.TcpHeader.ACK),
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
                tcb.mySequenceNum++;
            }
        }
        responseBuffer.position(HEADER_SIZE);
        outputQueue.offer(responseBuffer);
    }

    /**
     * Handles segments that carry an ACK but no SYN, RST or FIN. An IOException from registering
     * the channel is not caught here; it ends call()'s loop, which then closes every connection.
     */
    private void processACK(TcbCache.Tcb tcb, Packet.TcpHeader tcpHeader, ByteBuffer payloadBuffer,
                            ByteBuffer responseBuffer) throws IOException {
        // What remains in the packet buffer is the payload, which is written to the server as is.
        int payloadSize = payloadBuffer.limit() - payloadBuffer.position();

        synchronized (tcb) {
            SocketChannel outputChannel = tcb.channel;
            if (tcb.status == TcbCache.Tcb.TcbStatus.SYN_RECEIVED) {
                tcb.status = TcbCache.Tcb.TcbStatus.ESTABLISHED;

                // Waking the selector first keeps register from waiting on a select() that is
                // blocked in the input thread.
                selector.wakeup();
                // The block is attached to the key, which is how TcpInTask finds it for each
                // readable channel.
                tcb.selectionKey = outputChannel.register(selector, SelectionKey.OP_READ, tcb);
                tcb.waitingForNetworkData = true;
            } else if (tcb.status == TcbCache.Tcb.TcbStatus.LAST_ACK) {
                // The ACK of our FIN ends the connection.
                TcbCache.closeTcb(tcb);
                return;
            }

            // An ACK without data needs no answer.
            if (payloadSize == 0) {
                return;
            }

            // Data that is not the next expected, such as a segment sent again after it was already
            // forwarded, is not written to the server; the current ACK is repeated instead.
            if (((tcb.myAcknowledgementNum - tcpHeader.sequenceNumber) & 0xFFFFFFFFL) != 0) {
                tcb.referencePacket.updateTCPBuffer(responseBuffer, (byte) Packet.TcpHeader.ACK,
                        tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
                responseBuffer.position(HEADER_SIZE);
                outputQueue.offer(responseBuffer);
                return;
            }

            // Reads were switched off at the server's end of stream. Data from the app turns them
            // on again, and the wakeup lets a blocked select see the new interest set.
            if (!tcb.waitingForNetworkData) {
                selector.wakeup();
                tcb.selectionKey.interestOps(SelectionKey.OP_READ);
                tcb.waitingForNetworkData = true;
            }

            // Forward the payload to the server. write may send less than the whole buffer, so the
            // loop repeats until nothing remains.
            try {
                while (payloadBuffer.hasRemaining()) {
                    // The channel is non-blocking, so write may return 0 while the socket's send
                    // buffer is full, and the loop keeps calling it until everything is sent.
                    outputChannel.write(payloadBuffer);
                }
            } catch (IOException e) {
                LogUtil.e("nmlogs", "Network write error: " + tcb.ipAndPort + " " + e.getMessage());
                // The reset also acknowledges the unsent payload: myAcknowledgementNum 2000 with
                // 300 bytes gives 2300.
                sendRST(tcb, payloadSize, responseBuffer);
                return;
            }

            // The acknowledgement advances only after the whole payload is written; a segment
            // numbered 2000 with 300 bytes moves it to 2300.
            tcb.myAcknowledgementNum = tcpHeader.sequenceNumber + payloadSize;
            tcb.theirAcknowledgementNum = tcpHeader.acknowledgementNumber;
            Packet referencePacket = tcb.referencePacket;
            referencePacket.updateTCPBuffer(responseBuffer, (byte) Packet.TcpHeader.ACK,
                    tcb.mySequenceNum, tcb.myAcknowledgementNum, 0);
        }
        responseBuffer.position(HEADER_SIZE);
        outputQueue.offer(responseBuffer);
    }

    private void sendRST(TcbCache.Tcb tcb, int prevPayloadSize, ByteBuffer buffer) {
        synchronized (tcb) {
            // The reset is queued before closeTcb closes the socket and drops the block from the
            // cache.
            tcb.referencePacket.updateTCPBuffer(buffer, (byte) (Packet.TcpHeader.RST | Packet.TcpHeader.ACK),
                    tcb.mySequenceNum, tcb.myAcknowledgementNum + prevPayloadSize, 0);
        }
        buffer.position(HEADER_SIZE);
        outputQueue.offer(buffer);
        TcbCache.closeTcb(tcb);
    }
}
