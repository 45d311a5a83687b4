/*
 * Parses and rewrites IP packets exchanged over the VPN tun, with IPv6 headers read only as far as
 * addresses and next header. Parsing walks the buffer once: IpHeader reads the fixed fields and
 * skips options, then TcpHeader or UdpHeader reads the transport header, leaving position at the
 * payload and limit at the packet's end. For replies, a parsed packet serves as a template.
 * swapSourceAndDestination flips the header fields, then updateTCPBuffer or updateUDPBuffer writes
 * option-free headers at offset 0 of a buffer whose payload is already in place, sets the lengths
 * and computes the checksums. The header objects are the state shared by parsing and writing.
 */
package com.sybelia.network.vpn;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * One IP packet read from the tun, or built for it. The constructor parses the IP header and then
 * a TCP or UDP header, and leaves the buffer positioned at the payload. The update methods write a
 * reply header (IHL 5, no options) in front of a payload that already sits in the buffer.
 */
public class Packet {

    public static final int IP4_HEADER_SIZE = 20;
    public static final int TCP_HEADER_SIZE = 20;
    public static final int UDP_HEADER_SIZE = 8;

    private static final int IP6_HEADER_SIZE = 40;

    public IpHeader ipHeader;
    public TcpHeader tcpHeader;
    public UdpHeader udpHeader;
    public ByteBuffer backingBuffer;

    private boolean isTCP;
    private boolean isUDP;

    /**
     * The buffer must be in read mode (flipped). Only IPv4 carries a transport header here: an
     * IPv6 packet gets its addresses parsed and is neither TCP nor UDP.
     */
    public Packet(ByteBuffer buffer) throws UnknownHostException {
        // The IPv4 total length counts from the first header byte, so the start is remembered
        // instead of assuming offset 0.
        int start = buffer.position();
        this.ipHeader = new IpHeader(buffer);
        if (this.ipHeader.version == 4) {
            // Bytes after the IPv4 total length are not part of this packet.
            int end = start + this.ipHeader.totalLength;
            // The limit is only ever narrowed. A total length shorter than the header, or one
            // reaching past the bytes read, is ignored. Example: 1500 bytes read from offset 0
            // with total length 60 gives limit 60.
            if (this.ipHeader.totalLength >= this.ipHeader.headerLength && end < buffer.limit()) {
                buffer.limit(end);
            }
            // Protocols other than 6 and 17 leave both flags false, with the position just after
            // the IP header.
            if (this.ipHeader.protocol == IpHeader.TCP) {
                this.tcpHeader = new TcpHeader(buffer);
                this.isTCP = true;
            } else if (this.ipHeader.protocol == IpHeader.UDP) {
                this.udpHeader = new UdpHeader(buffer);
                this.isUDP = true;
            }
        }
        // After parsing, the buffer's position marks the payload start.
        this.backingBuffer = buffer;
    }

    public boolean isTCP() {
        return isTCP;
    }

    public boolean isUDP() {
        return isUDP;
    }

    /**
     * Swaps the addresses and the ports in the parsed header fields, not in the buffer, so the
     * packet becomes a template for replies.
     */
    public void swapSourceAndDestination() {
        // Only the parsed fields change; the buffer keeps the original bytes until an update
        // method rewrites them.
        InetAddress newSourceAddress = ipHeader.destinationAddress;
        ipHeader.destinationAddress = ipHeader.sourceAddress;
        ipHeader.sourceAddress = newSourceAddress;

        if (isUDP) {
            int newSourcePort = udpHeader.destinationPort;
            udpHeader.destinationPort = udpHeader.sourcePort;
            udpHeader.sourcePort = newSourcePort;
        } else if (isTCP) {
            int newSourcePort = tcpHeader.destinationPort;
            tcpHeader.destinationPort = tcpHeader.sourcePort;
            tcpHeader.sourcePort = newSourcePort;
        }
    }

    /**
     * The payload already sits at [28, 28 + payloadSize). Writes the IPv4 and UDP headers in front
     * of it. The UDP checksum is left 0, which IPv4 allows.
     */
    public void updateUDPBuffer(ByteBuffer buffer, int payloadSize) {
        // Headers are written with relative puts from byte 0. Because setNoOptions drops any
        // request options, the payload must start exactly at 28.
        buffer.position(0);
        ipHeader.setNoOptions();
        // This writes the old UDP length, checksum and IPv4 total length; the absolute puts below
        // overwrite them.
        fillHeader(buffer);
        backingBuffer = buffer;

        int udpTotalLength = UDP_HEADER_SIZE + payloadSize;
        // These are absolute offsets: UDP length at 24, UDP checksum at 26, IPv4 total length at
        // 2. Example: a 100-byte payload gives UDP length 108 and total length 128.
        backingBuffer.putShort(IP4_HEADER_SIZE + 4, (short) udpTotalLength);
        udpHeader.length = udpTotalLength;

        backingBuffer.putShort(IP4_HEADER_SIZE + 6, (short) 0);
        udpHeader.checksum = 0;

        int ip4TotalLength = IP4_HEADER_SIZE + udpTotalLength;
        backingBuffer.putShort(2, (short) ip4TotalLength);
        ipHeader.totalLength = ip4TotalLength;

        // The IPv4 checksum comes last because it covers the total length written just above.
        updateIP4Checksum();
    }

    /**
     * The payload already sits at [40, 40 + payloadSize). Writes the IPv4 and a 20-byte TCP header
     * with the given flags, sequence and acknowledgement numbers, then both checksums.
     */
    public void updateTCPBuffer(ByteBuffer buffer, byte flags, long sequenceNum, long ackNum, int payloadSize) {
        buffer.position(0);
        ipHeader.setNoOptions();
        tcpHeader.flags = flags;
        // Masked to 32 bits so a caller can pass a sum past the unsigned range; 0xFFFFFFFF + 1
        // wraps to 0.
        tcpHeader.sequenceNumber = sequenceNum & 0xFFFFFFFFL;
        tcpHeader.acknowledgementNumber = ackNum & 0xFFFFFFFFL;
        // Data offset 5 words: the reply carries no TCP options.
        tcpHeader.dataOffsetAndReserved = (byte) ((TCP_HEADER_SIZE / 4) << 4);
        tcpHeader.headerLength = TCP_HEADER_SIZE;
        // The zero checksum is what fillHeader writes; updateTCPChecksum replaces it.
        tcpHeader.checksum = 0;
        tcpHeader.urgentPointer = 0;
        fillHeader(buffer);
        backingBuffer = buffer;

        // Example: a bare ACK with payload 0 gives total length 40.
        int ip4TotalLength = IP4_HEADER_SIZE + TCP_HEADER_SIZE + payloadSize;
        backingBuffer.putShort(2, (short) ip4TotalLength);
        ipHeader.totalLength = ip4TotalLength;

        // The TCP checksum goes first. The IPv4 checksum is computed last, over the final header
        // including the total length.
        updateTCPChecksum(payloadSize);
        updateIP4Checksum();
    }

    /**
     * Writes relative to the buffer's current position: the IP header, then the transport header,
     * leaving the position after both.
     */
    private void fillHeader(ByteBuffer buffer) {
        ipHeader.fillHeader(buffer);
        if (isUDP) {
            udpHeader.fillHeader(buffer);
        } else if (isTCP) {
            tcpHeader.fillHeader(buffer);
        }
    }

    private void updateIP4Checksum() {
        // The duplicate shares content but has its own position, so summing does not move
        // backingBuffer's position.
        ByteBuffer buffer = backingBuffer.duplicate();
        buffer.position(0);

        // The checksum field is zeroed before summing the header.
        buffer.putShort(10, (short) 0);

        int ipLength = ipHeader.headerLength;
        int sum = 0;
        // Sums headerLength bytes as 16-bit words: ten words for a 20-byte header.
        while (ipLength > 0) {
            sum += buffer.getShort() & 0xFFFF;
            ipLength -= 2;
        }
        while (sum >> 16 > 0) {
            // Carries are folded back until the sum fits in 16 bits, e.g. 0x2A3B4 becomes 0xA3B4 +
            // 0x2 = 0xA3B6.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        // ~ also sets the high bits, so only the low 16 bits are stored in the field and in the
        // buffer.
        sum = ~sum;
        ipHeader.headerChecksum = sum & 0xFFFF;
        backingBuffer.putShort(10, (short) sum);
    }

    private void updateTCPChecksum(int payloadSize) {
        int sum = 0;
        int tcpLength = TCP_HEADER_SIZE + payloadSize;

        // Pseudo-header: source address, destination address, protocol, TCP length.
        ByteBuffer buffer = ByteBuffer.wrap(ipHeader.sourceAddress.getAddress());
        // Each 4-byte IPv4 address contributes two 16-bit words.
        sum = (buffer.getShort() & 0xFFFF) + (buffer.getShort() & 0xFFFF);

        buffer = ByteBuffer.wrap(ipHeader.destinationAddress.getAddress());
        sum += (buffer.getShort() & 0xFFFF) + (buffer.getShort() & 0xFFFF);

        // The protocol byte is the low half of a word whose high half is zero, so it adds as 6.
        // Example: payload 10 adds 6 + 30 = 36.
        sum += IpHeader.TCP + tcpLength;

        buffer = backingBuffer.duplicate();
        // The checksum field is zeroed before summing the segment.
        buffer.putShort(IP4_HEADER_SIZE + 16, (short) 0);

        // Sums the TCP header and payload from offset 20, so the buffer's limit must reach 40 +
        // payloadSize.
        buffer.position(IP4_HEADER_SIZE);
        while (tcpLength > 1) {
            sum += buffer.getShort() & 0xFFFF;
            tcpLength -= 2;
        }
        // An odd last byte is padded with a zero byte.
        if (tcpLength > 0) {
            // The odd byte forms the high half of the last word.
            sum += (buffer.get() & 0xFF) << 8;
        }

        while (sum >> 16 > 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }

        sum = ~sum;
        tcpHeader.checksum = sum & 0xFFFF;
        backingBuffer.putShort(IP4_HEADER_SIZE + 16, (short) sum);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Packet{");
        sb.append("ip4Header=").append(ipHeader);
        if (isTCP) {
            sb.append(", tcpHeader=").append(tcpHeader);
        } else if (isUDP) {
            sb.append(", udpHeader=").append(udpHeader);
        }
        if (backingBuffer != null) {
            // After parsing, this is the payload length. After an update call, it counts from the
            // end of the written headers instead.
            sb.append(", payloadSize=").append(backingBuffer.limit() - backingBuffer.position());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Holds the header fields as read or as to be written. For IPv6, only version, totalLength,
     * protocol, TTL, the addresses and headerLength are set.
     */
    public static class IpHeader {

        public static final int TCP = 6;
        public static final int UDP = 17;

        public byte version;
        public byte IHL;
        public int headerLength;
        public short typeOfService;
        public int totalLength;

        public int identificationAndFlagsAndFragmentOffset;

        public short TTL;
        /** The protocol number of IPv4, or the next-header number of IPv6. */
        public short protocol;
        public int headerChecksum;

        public InetAddress sourceAddress;
        public InetAddress destinationAddress;

        private IpHeader(ByteBuffer buffer) throws UnknownHostException {
            int start = buffer.position();
            byte versionAndIHL = buffer.get();
            // The mask drops the sign bits that the shift copies in for first bytes of 0x80 and
            // above.
            this.version = (byte) ((versionAndIHL >> 4) & 0x0F);

            if (this.version == 6) {
                // IPv6: payload length at 4, next header at 6, hop limit at 7, then the 16-byte
                // source and destination addresses.
                buffer.position(start + 4);
                // The IPv6 payload length excludes the 40-byte fixed header, so 40 is added to
                // count the whole packet as IPv4 does. Example: 20 gives 60.
                this.totalLength = IP6_HEADER_SIZE + (buffer.getShort() & 0xFFFF);
                this.protocol = (short) (buffer.get() & 0xFF);
                // For IPv6, TTL holds the hop limit.
                this.TTL = (short) (buffer.get() & 0xFF);
                byte[] addressBytes = new byte[16];
                buffer.get(addressBytes, 0, 16);
                this.sourceAddress = InetAddress.getByAddress(addressBytes);
                addressBytes = new byte[16];
                buffer.get(addressBytes, 0, 16);
                this.destinationAddress = InetAddress.getByAddress(addressBytes);
                this.headerLength = IP6_HEADER_SIZE;
                return;
            }

            this.IHL = (byte) (versionAndIHL & 0x0F);
            // IHL counts 32-bit words: 5 gives 20 bytes and 15 gives 60.
            this.headerLength = this.IHL << 2;

            this.typeOfService = (short) (buffer.get() & 0xFF);
            this.totalLength = buffer.getShort() & 0xFFFF;

            // Identification, flags and fragment offset are kept as one int, so fillHeader writes
            // them back unchanged.
            this.identificationAndFlagsAndFragmentOffset = buffer.getInt();

            this.TTL = (short) (buffer.get() & 0xFF);
            this.protocol = (short) (buffer.get() & 0xFF);
            this.headerChecksum = buffer.getShort() & 0xFFFF;

            byte[] addressBytes = new byte[4];
            buffer.get(addressBytes, 0, 4);
            this.sourceAddress = InetAddress.getByAddress(addressBytes);

            addressBytes = new byte[4];
            buffer.get(addressBytes, 0, 4);
            this.destinationAddress = InetAddress.getByAddress(addressBytes);

            // IP options, if any, are skipped: the transport header starts after IHL words.
            if (this.headerLength > IP4_HEADER_SIZE) {
                // Without options, the position is already at offset 20 after the destination
                // address.
                buffer.position(start + this.headerLength);
            }
        }

        private void setNoOptions() {
            // Reply headers are always 20 bytes; version, addresses and the other fields stay as
            // parsed.
            this.IHL = (byte) (IP4_HEADER_SIZE / 4);
            this.headerLength = IP4_HEADER_SIZE;
        }

        public void fillHeader(ByteBuffer buffer) {
            // Version and IHL share the first byte. headerChecksum is written as currently held,
            // and updateIP4Checksum replaces it afterwards.
            buffer.put((byte) (this.version << 4 | this.IHL));
            buffer.put((byte) this.typeOfService);
            buffer.putShort((short) this.totalLength);

            buffer.putInt(this.identificationAndFlagsAndFragmentOffset);

            buffer.put((byte) this.TTL);
            buffer.put((byte) this.protocol);
            buffer.putShort((short) this.headerChecksum);

            // The address array's length decides the bytes written: 4 for IPv4.
            buffer.put(this.sourceAddress.getAddress());
            buffer.put(this.destinationAddress.getAddress());
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("IpHeader{");
            sb.append("version=").append(version);
            sb.append(", IHL=").append(IHL);
            sb.append(", typeOfService=").append(typeOfService);
            sb.append(", totalLength=").append(totalLength);
            sb.append(", identificationAndFlagsAndFragmentOffset=").append(identificationAndFlagsAndFragmentOffset);
            sb.append(", TTL=").append(TTL);
            sb.append(", protocol=").append(protocol);
            sb.append(", headerChecksum=").append(headerChecksum);
            sb.append(", sourceAddress=").append(sourceAddress == null ? null : sourceAddress.getHostAddress());
            sb.append(", destinationAddress=").append(destinationAddress == null ? null : destinationAddress.getHostAddress());
            sb.append('}');
            return sb.toString();
        }
    }

    public static class TcpHeader {

        /**
         * These are bit masks for the flags byte at offset 13 of the TCP header.
         */
        public static final int FIN = 0x01;
        public static final int SYN = 0x02;
        public static final int RST = 0x04;
        public static final int PSH = 0x08;
        public static final int ACK = 0x10;
        public static final int URG = 0x20;

        public int sourcePort;
        public int destinationPort;

        public long sequenceNumber;
        public long acknowledgementNumber;

        public byte dataOffsetAndReserved;
        public int headerLength;
        public byte flags;
        public int window;

        public int checksum;
        public int urgentPointer;

        public byte[] optionsAndPadding;

        private TcpHeader(ByteBuffer buffer) {
            this.sourcePort = buffer.getShort() & 0xFFFF;
            this.destinationPort = buffer.getShort() & 0xFFFF;

            this.sequenceNumber = buffer.getInt() & 0xFFFFFFFFL;
            this.acknowledgementNumber = buffer.getInt() & 0xFFFFFFFFL;

            this.dataOffsetAndReserved = buffer.get();
            // The high nibble counts 32-bit words, and (x & 0xF0) >> 2 equals nibble times 4.
            // Example: 0x80 gives 32 bytes, 12 of them options.
            this.headerLength = (this.dataOffsetAndReserved & 0xF0) >> 2;
            this.flags = buffer.get();
            this.window = buffer.getShort() & 0xFFFF;

            this.checksum = buffer.getShort() & 0xFFFF;
            this.urgentPointer = buffer.getShort() & 0xFFFF;

            // Reading the options leaves the position at the payload. A data offset below 5 gives
            // a negative length, and nothing is read.
            int optionsLength = this.headerLength - TCP_HEADER_SIZE;
            if (optionsLength > 0) {
                optionsAndPadding = new byte[optionsLength];
                buffer.get(optionsAndPadding, 0, optionsLength);
            }
        }

        public boolean isFIN() {
            return (flags & FIN) == FIN;
        }

        public boolean isSYN() {
            return (flags & SYN) == SYN;
        }

        public boolean isRST() {
            return (flags & RST) == RST;
        }

        public boolean isPSH() {
            return (flags & PSH) == PSH;
        }

        public boolean isACK() {
            return (flags & ACK) == ACK;
        }

        public boolean isURG() {
            return (flags & URG) == URG;
        }

        /**
         * Writes only the fixed 20 bytes; optionsAndPadding is never written, which matches the
         * data offset of 5 set by updateTCPBuffer.
         */
        private void fillHeader(ByteBuffer buffer) {
            buffer.putShort((short) sourcePort);
            buffer.putShort((short) destinationPort);

            // The int cast keeps the low 32 bits, the same bit pattern as the unsigned value.
            buffer.putInt((int) sequenceNumber);
            buffer.putInt((int) acknowledgementNumber);

            buffer.put(dataOffsetAndReserved);
            buffer.put(flags);
            buffer.putShort((short) window);

            buffer.putShort((short) checksum);
            buffer.putShort((short) urgentPointer);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("TcpHeader{");
            sb.append("sourcePort=").append(sourcePort);
            sb.append(", destinationPort=").append(destinationPort);
            sb.append(", sequenceNumber=").append(sequenceNumber);
            sb.append(", acknowledgementNumber=").append(acknowledgementNumber);
            sb.append(", headerLength=").append(headerLength);
            sb.append(", window=").append(window);
            sb.append(", checksum=").append(checksum);
            sb.append(", flags=");
            if (isFIN()) sb.append(" FIN");
            if (isSYN()) sb.append(" SYN");
            if (isRST()) sb.append(" RST");
            if (isPSH()) sb.append(" PSH");
            if (isACK()) sb.append(" ACK");
            if (isURG()) sb.append(" URG");
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * The constructor reads the fixed 8-byte header and leaves the position at the payload.
     */
    public static class UdpHeader {

        public int sourcePort;
        public int destinationPort;

        public int length;
        public int checksum;

        private UdpHeader(ByteBuffer buffer) {
            this.sourcePort = buffer.getShort() & 0xFFFF;
            this.destinationPort = buffer.getShort() & 0xFFFF;

            this.length = buffer.getShort() & 0xFFFF;
            this.checksum = buffer.getShort() & 0xFFFF;
        }

        private void fillHeader(ByteBuffer buffer) {
            // Writes at the current position, which is right after the IPv4 header when called
            // through Packet.fillHeader.
            buffer.putShort((short) this.sourcePort);
            buffer.putShort((short) this.destinationPort);

            buffer.putShort((short) this.length);
            buffer.putShort((short) this.checksum);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("UdpHeader{");
            sb.append("sourcePort=").append(sourcePort);
            sb.append(", destinationPort=").append(destinationPort);
            sb.append(", length=").append(length);
            sb.append(", checksum=").append(checksum);
            sb.append('}');
            return sb.toString();
        }
    }
}
