/*
 * Keeps the state of each relayed TCP connection in a shared, size-bounded map keyed by
 * "dstIp:dstPort:srcPort", guarded by locking on the map object itself. TcpOutTask creates and
 * looks up blocks as segments arrive from the tun. TcpInTask reaches a block through its selection
 * key's attachment. Both lock the block while they change its numbers. Removing a block by close,
 * eviction or a full clean also closes its socket channel, which under standard NIO cancels its
 * selector registration.
 */
package com.sybelia.network.vpn;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;

/**
 * The TCP control blocks of the relayed connections, one per "dstIp:dstPort:srcPort". At most 50
 * are kept; an evicted block has its channel closed.
 */
public final class TcbCache {

    private static final LruCache2<String, Tcb> tcbCache = new LruCache2<>(50,
            new LruCache2.RemovalListener<String, Tcb>() {
                @Override
                public void cleanup(Map.Entry<String, Tcb> eldest) {
                    eldest.getValue().closeChannel();
                }
            });

    private TcbCache() {
    }

    public static Tcb getTcb(String ipAndPort) {
        synchronized (tcbCache) {
            return tcbCache.get(ipAndPort);
        }
    }

    public static void putTcb(String ipAndPort, Tcb tcb) {
        synchronized (tcbCache) {
            tcbCache.put(ipAndPort, tcb);
        }
    }

    /**
     * The channel is closed before the entry is removed, and outside the map lock, so for a moment
     * a concurrent getTcb may still return the block with its channel closed.
     */
    public static void closeTcb(Tcb tcb) {
        tcb.closeChannel();
        synchronized (tcbCache) {
            tcbCache.remove(tcb.ipAndPort);
        }
    }

    /**
     * Closes every cached connection and empties the cache.
     */
    public static void cleanTcbCache() {
        synchronized (tcbCache) {
            Iterator<Map.Entry<String, Tcb>> it = tcbCache.entrySet().iterator();
            while (it.hasNext()) {
                it.next().getValue().closeChannel();
                it.remove();
            }
        }
    }

    /**
     * Transmission control block of one relayed connection. "my" numbers are those of the relay's
     * side towards the app, "their" numbers those the app sent.
     */
    public static final class Tcb {

        public enum TcbStatus {
            SYN_RECEIVED,
            ESTABLISHED,
            CLOSE_WAIT,
            LAST_ACK,
        }

        /**
         * Map key of this block; closeTcb uses it to remove the entry.
         */
        public String ipAndPort;

        /**
         * mySequenceNum is the next sequence number this side sends. theirSequenceNum keeps the
         * app's initial SYN number so a resent SYN can be recognised.
         */
        public long mySequenceNum, theirSequenceNum;
        /**
         * myAcknowledgementNum is the next byte expected from the app and is the ack value of
         * every reply.
         */
        public long myAcknowledgementNum, theirAcknowledgementNum;
        public TcbStatus status;

        /** Source and destination already swapped, so it is the header template for replies. */
        public Packet referencePacket;

        public SocketChannel channel;
        /**
         * True while OP_READ is wanted on the channel. It is cleared when the server's end of
         * stream is read, and then a FIN from the app gets an immediate FIN back.
         */
        public boolean waitingForNetworkData;
        public SelectionKey selectionKey;

        public Tcb(String ipAndPort, long mySequenceNum, long theirSequenceNum, long myAcknowledgementNum,
                   long theirAcknowledgementNum, SocketChannel channel, Packet referencePacket) {
            this.ipAndPort = ipAndPort;

            this.mySequenceNum = mySequenceNum;
            this.theirSequenceNum = theirSequenceNum;
            this.myAcknowledgementNum = myAcknowledgementNum;
            this.theirAcknowledgementNum = theirAcknowledgementNum;

            this.channel = channel;
            this.referencePacket = referencePacket;
        }

        private void closeChannel() {
            try {
                channel.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
