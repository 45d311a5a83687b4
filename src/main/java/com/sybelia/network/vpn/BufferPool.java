/*
 * Recycles direct ByteBuffers of one fixed size through a static lock-free queue shared by all
 * threads. acquire takes a pooled buffer or allocates a new one, and release clears a buffer and
 * returns it for reuse.
 */
package com.sybelia.network.vpn;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of direct packet buffers shared by the relay and the four in/out tasks. Every buffer holds
 * a whole packet of the tun's MTU (10000, set in VpnFirewallService.setupVPN).
 */
public final class BufferPool {

    /**
     * Sized above the tun MTU, so one buffer always holds a whole packet.
     */
    private static final int BUFFER_SIZE = 16384;

    private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    private BufferPool() {
    }

    /**
     * Returns a cleared buffer: position 0, limit at its capacity.
     */
    public static ByteBuffer acquire() {
        // poll returns null on an empty pool, and only then is a new direct buffer allocated.
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        }
        // Cleared again because a buffer's position and limit may have changed after it was
        // pooled.
        buffer.clear();
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        if (buffer == null) {
            return;
        }
        buffer.clear();
        // The queue has no size cap, so the pool grows to the largest number of buffers released
        // at once.
        pool.offer(buffer);
    }

    public static void clear() {
        pool.clear();
    }
}
