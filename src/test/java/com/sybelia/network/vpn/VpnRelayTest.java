package com.sybelia.network.vpn;

import static org.junit.Assert.*;

import com.sybelia.network.service.VpnFirewallService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/** The Java packet path: Packet parsing, and the UDP/TCP relay tasks against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class VpnRelayTest {

    private static final int FIN = Packet.TcpHeader.FIN, SYN = Packet.TcpHeader.SYN, RST = Packet.TcpHeader.RST,
            PSH = Packet.TcpHeader.PSH, ACK = Packet.TcpHeader.ACK;

    /**
     * Each test submits two tasks; three threads leave one spare.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final ConcurrentLinkedQueue<ByteBuffer> tunQueue = new ConcurrentLinkedQueue<>();
    /** For each protect(): whether the socket was still unconnected (Robolectric lacks protect(DatagramSocket)). */
    private final List<Boolean> protectedFirst = new CopyOnWriteArrayList<>();
    private final VpnFirewallService service = new VpnFirewallService() {
        @Override
        public boolean protect(DatagramSocket socket) {
            // add() always returns true, so protect() reports success.
            return protectedFirst.add(!socket.isConnected());
        }

        @Override
        public boolean protect(Socket socket) {
            return protectedFirst.add(!socket.isConnected());
        }
    };

    @After
    public void stopTasks() throws Exception {
        executor.shutdownNow();
        // The relay tasks must stop on interruption within 5 s, or the test fails.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void packetSkipsIpOptionsAndPaddingAndLeavesIpv6Untyped() throws Exception {
        // One IP option word, and two bytes after the IP total length (tun padding).
        byte[] raw = ipv4(17, 1, udpHeader(5353, 3), "abc");
        // Protocol 17 (UDP) with one option word gives a 24-byte IP header; the copy appends two
        // zero bytes beyond the total length.
        Packet packet = new Packet(ByteBuffer.wrap(Arrays.copyOf(raw, raw.length + 2)));
        assertTrue(packet.isUDP() && !packet.isTCP());
        assertEquals(5353, packet.udpHeader.destinationPort);
        // backingBuffer holds the payload after the IP and UDP headers.
        assertEquals("abc", text(packet.backingBuffer));

        // IPv6: addresses parsed, neither TCP nor UDP, so the relay drops it instead of misreading it.
        byte[] v6 = new byte[48];
        // The first byte gives version 6. Byte 6 is the next-header field, set to 17, and byte 39
        // is the last byte of the destination address (bytes 24 to 39), giving ::2.
        v6[0] = 0x60;
        v6[6] = 17;
        v6[39] = 2;
        Packet p6 = new Packet(ByteBuffer.wrap(v6));
        assertFalse(p6.isTCP() || p6.isUDP());
        assertEquals(InetAddress.getByName("::2"), p6.ipHeader.destinationAddress);
    }

    @Test
    public void udpRelayForwardsToLoopbackServerAndQueuesReplyForTun() throws Exception {
        // The server binds an ephemeral loopback port, records each sender and answers "re:" plus
        // the text. Closing the socket in finally ends its thread through the exception.
        DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        List<SocketAddress> senders = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(new byte[100], 100);
                    server.receive(in);
                    senders.add(in.getSocketAddress());
                    byte[] reply = ("re:" + new String(in.getData(), 0, in.getLength())).getBytes();
                    server.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (Exception testOver) {
            }
        }).start();
        int port = server.getLocalPort();
        Selector selector = Selector.open();
        ConcurrentLinkedQueue<Packet> udpOut = new ConcurrentLinkedQueue<>();
        // Input and output tasks share one selector, so channels that the output task registers
        // are read by the input task.
        executor.submit(new UdpInputTask(tunQueue, selector));
        executor.submit(new UdpOutputTask(udpOut, selector, service));
        try {
            for (String text : new String[] {"ping", "again"}) {
                udpOut.offer(fromTun(ipv4(17, 0, udpHeader(port, text.length()), text)));
                ByteBuffer out = awaitTun();
                // Summing the 20-byte header, checksum included, must give 0xFFFF for a valid IP
                // checksum.
                assertEquals(0xFFFF, onesSum(out.array(), 0, 20, 0));
                Packet reply = parse(out);
                // The reply is addressed back to the tun address, with the server's port as its
                // source.
                assertEquals("10.1.10.1", reply.ipHeader.destinationAddress.getHostAddress());
                assertEquals(port, reply.udpHeader.sourcePort);
                assertEquals("re:" + text, text(reply.backingBuffer));
            }
            // One channel per flow: both datagrams left from the same socket, protected before connect.
            assertEquals(senders.get(0), senders.get(1));
            assertEquals(Collections.singletonList(true), protectedFirst);
        } finally {
            server.close();
        }
    }

    @Test
    public void tcpRelayRunsHandshakeDataAndCloseAgainstLoopbackServer() throws Exception {
        // Echo server: it writes back whatever it reads until end of stream (-1), then closes the
        // connection.
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        new Thread(() -> {
            try (SocketChannel c = server.accept()) {
                ByteBuffer in = ByteBuffer.allocate(1000);
                while (c.read(in) >= 0) {
                    in.flip();
                    c.write(in);
                    in.clear();
                }
            } catch (Exception testOver) {
            }
        }).start();
        int port = server.socket().getLocalPort();
        Selector selector = Selector.open();
        ConcurrentLinkedQueue<Packet> tcpOut = new ConcurrentLinkedQueue<>();
        executor.submit(new TcpInTask(tunQueue, selector));
        executor.submit(new TcpOutTask(tcpOut, tunQueue, selector, service));
        try {
            // The app's sequence numbers wrap past 2^32 during the exchange.
            long s = 0xFFFFFFF9L;
            tcpOut.offer(tcp(port, s, 0, SYN, ""));
            Packet synAck = awaitTcp()[0];
            assertEquals(SYN | ACK, synAck.tcpHeader.flags);
            // s + 1 = 0xFFFFFFFA, which still fits in 32 bits.
            assertEquals(s + 1, synAck.tcpHeader.acknowledgementNumber);
            assertEquals(Collections.singletonList(true), protectedFirst);
            // The relay's own initial sequence number; all later server-side numbers are offsets
            // from it.
            long isn = synAck.tcpHeader.sequenceNumber;

            tcpOut.offer(tcp(port, s + 1, isn + 1, ACK, ""));
            tcpOut.offer(tcp(port, s + 1, isn + 1, PSH | ACK, "hello"));
            // The echoed data and the ACK of the app's data come as two segments; awaitTcp(PSH)
            // puts the PSH segment first.
            Packet[] two = awaitTcp(PSH);
            assertEquals(ACK, two[1].tcpHeader.flags);
            // s + 1 + 5 bytes = 0xFFFFFFFF.
            assertEquals(0xFFFFFFFFL, two[1].tcpHeader.acknowledgementNumber);
            assertEquals("hello", text(two[0].backingBuffer));
            // The echoed data starts right after the SYN-ACK's sequence number.
            assertEquals(isn + 1, two[0].tcpHeader.sequenceNumber);

            // The app sends the segment again (our ACK came late): it is acknowledged, not forwarded twice.
            tcpOut.offer(tcp(port, s + 1, isn + 1, PSH | ACK, "hello"));
            Packet again = awaitTcp()[0];
            assertEquals(ACK, again.tcpHeader.flags);
            assertEquals(0xFFFFFFFFL, again.tcpHeader.acknowledgementNumber);

            // The app closes: its FIN is acknowledged, the server sees the close and our FIN follows.
            tcpOut.offer(tcp(port, 0xFFFFFFFFL, isn + 6, FIN | ACK, ""));
            two = awaitTcp(FIN);
            assertEquals(ACK, two[1].tcpHeader.flags);
            // 0xFFFFFFFF + 1 wraps to 0.
            assertEquals(0, two[1].tcpHeader.acknowledgementNumber);
            assertEquals(isn + 6, two[0].tcpHeader.sequenceNumber);
            // The app acknowledges the relay's FIN: sequence 0 after the wrap, and ack isn + 7.
            tcpOut.offer(tcp(port, 0, isn + 7, ACK, ""));
            // The flow key is destination address, destination port and source port.
            String key = "127.0.0.1:" + port + ":40000";
            // Polls for up to 200 × 10 ms = 2 s for the closed flow to be removed.
            for (int i = 0; i < 200 && TcbCache.getTcb(key) != null; i++) {
                Thread.sleep(10);
            }
            assertNull(TcbCache.getTcb(key));

            // A SYN to a closed port is reset with the ACK of the SYN.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            closed.close();
            tcpOut.offer(tcp(closed.getLocalPort(), 5000, 0, SYN, ""));
            Packet rst = awaitTcp()[0];
            assertEquals(RST | ACK, rst.tcpHeader.flags);
            // The SYN's 5000 + 1.
            assertEquals(5001, rst.tcpHeader.acknowledgementNumber);
        } finally {
            server.close();
        }
    }

    private static Packet tcp(int port, long seq, long ack, int flags, String payload) throws Exception {
        return fromTun(ipv4(6, 0, tcpHeader(port, seq, ack, flags), payload));
    }

    /** As PacketRelayTask hands a tun packet on: in a pool buffer, flipped, parsed. */
    private static Packet fromTun(byte[] raw) throws Exception {
        // The raw bytes go into a pool buffer, which is flipped to read mode for Packet.
        ByteBuffer buf = BufferPool.acquire();
        buf.put(raw).flip();
        return new Packet(buf);
    }

    /** The next buffer queued for the tun (left in write mode), copied to a heap buffer. */
    private ByteBuffer awaitTun() throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s. The queued buffer is flipped to read it, then copied
        // to a heap buffer so that array() starts at offset 0. The copy is returned in write mode
        // with its position at the length.
        for (int i = 0; i < 500; i++) {
            ByteBuffer out = tunQueue.poll();
            if (out != null) {
                out.flip();
                return ByteBuffer.allocate(out.remaining()).put(out);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing queued for the tun");
    }

    /** Checksum-valid segments; with a flag, two, the one carrying the flag first (their order may vary). */
    private Packet[] awaitTcp(int... flag) throws Exception {
        // One segment per flag passed, plus one.
        Packet[] got = new Packet[flag.length + 1];
        for (int i = 0; i < got.length; i++) {
            ByteBuffer out = awaitTun();
            byte[] b = out.array();
            int len = out.position();
            // Bytes 2 and 3 are the IP total length, which must match the bytes received.
            assertEquals(len, ((b[2] & 0xff) << 8) | (b[3] & 0xff));
            assertEquals(0xFFFF, onesSum(b, 0, 20, 0));
            // TCP checksum over the segment plus the pseudo-header: the addresses at bytes 12 to
            // 19, protocol 6 and the TCP length. For example "hello" after a 20-byte header gives
            // len 45 and a TCP length of 25.
            assertEquals(0xFFFF, onesSum(b, 20, len - 20, onesSum(b, 12, 8, 0) + 6 + len - 20));
            got[i] = parse(out);
        }
        // If the first segment lacks the flag, the pair is swapped.
        return flag.length > 0 && (got[0].tcpHeader.flags & flag[0]) == 0 ? new Packet[] {got[1], got[0]} : got;
    }

    private static Packet parse(ByteBuffer writeMode) throws Exception {
        // Flips a duplicate, so the caller's buffer keeps its position and limit.
        return new Packet((ByteBuffer) writeMode.duplicate().flip());
    }

    private static String text(ByteBuffer buf) {
        // Decodes a duplicate, so reading the text leaves the buffer's position unchanged.
        return StandardCharsets.US_ASCII.decode(buf.duplicate()).toString();
    }

    /**
     * Adds big-endian 16-bit words, padding an odd final byte with a zero low byte, then folds the
     * carries back in. For example 0xFFFF + 0x0001 = 0x10000 folds to 0x0001.
     */
    private static int onesSum(byte[] b, int off, int len, int start) {
        int sum = start;
        for (int i = 0; i < len; i += 2) {
            sum += ((b[off + i] & 0xff) << 8) | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return sum;
    }

    /** 10.1.10.1 (the tun address) to 127.0.0.1; the IP checksum is left 0, the relay does not check it. */
    private static byte[] ipv4(int protocol, int optionWords, byte[] transport, String payload) {
        // The header length in bytes; the first byte packs version 4 with the length in words,
        // e.g. 24 bytes gives 0x46.
        int hl = 20 + optionWords * 4;
        ByteBuffer b = ByteBuffer.allocate(hl + transport.length + payload.length());
        // The total length is the whole buffer: header, transport header and payload.
        b.put((byte) (0x40 | (hl / 4))).put((byte) 0).putShort((short) b.capacity()).putInt(0x12344000);
        b.put((byte) 64).put((byte) protocol).putShort((short) 0).put(new byte[] {10, 1, 10, 1, 127, 0, 0, 1});
        b.put(new byte[optionWords * 4]).put(transport).put(payload.getBytes());
        return b.array();
    }

    private static byte[] udpHeader(int dst, int payloadLen) {
        // Source port 40000, length 8 plus the payload, checksum 0.
        return ByteBuffer.allocate(8).putShort((short) 40000).putShort((short) dst)
                .putShort((short) (8 + payloadLen)).putShort((short) 0).array();
    }

    private static byte[] tcpHeader(int dst, long seq, long ack, int flags) {
        // The (int) casts keep the low 32 bits of seq and ack. 0x50 sets a 20-byte header, the
        // window is 65535, and the checksum and urgent pointer are 0.
        return ByteBuffer.allocate(20).putShort((short) 40000).putShort((short) dst).putInt((int) seq)
                .putInt((int) ack).put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).array();
    }
}
