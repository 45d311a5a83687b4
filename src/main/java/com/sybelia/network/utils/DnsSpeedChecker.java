/*
 * Times DNS resolution of three hosts in parallel and reports the average and the sum of the
 * successful lookups' latencies to a listener. startCheck starts one thread per host, and each
 * thread posts its outcome to the handler. The handler counts the replies and finishes once all
 * three have answered or a 3 s timeout fires, then calls recycle. recycle interrupts the threads,
 * drops the listener and leaves the instance unusable. The counters change only on the handler's
 * thread; worker threads read only the flags.
 */
package com.sybelia.network.utils;

import android.os.Handler;
import android.os.Message;

import com.flurry.android.FlurryAgent;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public final class DnsSpeedChecker {
    DnsCheckThread dnsThreadFirst;
    DnsCheckThread dnsThreadSecond;
    DnsCheckThread dnsThreadThird;
    SpeedDnsCheckListener listener;
    /**
     * Sum of the latencies in ms of the successful lookups only.
     */
    long totalSpeed = 0;
    /**
     * Counts every reply, failures included, whereas successCount counts only lookups that
     * produced a result.
     */
    int responseCount = 0;
    int successCount = 0;
    long startTime = 0;
    /**
     * Set on start and never cleared, so each instance runs at most one check.
     */
    private boolean running = false;
    boolean recycled = false;
    boolean timedOut = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread must have one.
     */
    Handler handler = new Handler() {
        @Override // android.os.Handler
        public final void handleMessage(Message message) {
            // Messages arriving after recycle are ignored, so a late reply or timeout cannot
            // notify the listener a second time.
            if (!DnsSpeedChecker.this.recycled) {
                // A message with what 1 is a thread's reply, and arg1 1 means it carries a
                // DnsResult. The timeout's message uses what 2 and only triggers the completion
                // check below.
                if (message.what == 1) {
                    if (message.arg1 == 1) {
                        SpeedTestUtils.DnsResult dnsResult = (SpeedTestUtils.DnsResult) message.obj;
                        if (dnsResult != null) {
                            DnsSpeedChecker.this.successCount++;
                            DnsSpeedChecker.this.totalSpeed += dnsResult.latency;
                        }
                    }
                    DnsSpeedChecker.this.responseCount++;
                }
                // Example: replies of 40 ms and 60 ms plus one failure give responseCount 3, an
                // average of 100 / 2 = 50 and a total of 100. If nothing succeeded, the average is
                // reported as 0.
                if (DnsSpeedChecker.this.responseCount >= 3 || DnsSpeedChecker.this.timedOut) {
                    DnsSpeedChecker.this.handler.removeCallbacks(DnsSpeedChecker.this.timeoutTask);
                    if (DnsSpeedChecker.this.listener != null) {
                        long j = 0;
                        if (DnsSpeedChecker.this.successCount > 0) {
                            j = DnsSpeedChecker.this.totalSpeed / DnsSpeedChecker.this.successCount;
                        }
                        DnsSpeedChecker.this.listener.onSpeedDnsCheckSuccess(j, DnsSpeedChecker.this.totalSpeed);
                    }
                    DnsSpeedChecker.this.recycle();
                }
                super.handleMessage(message);
            }
        }
    };
    Runnable timeoutTask = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            DnsSpeedChecker.this.timedOut = true;
            // The timeout only sets the flag and posts a message, so the completion logic always
            // runs on the handler's thread.
            DnsSpeedChecker.this.handler.sendEmptyMessage(2);
        }
    };

    final class DnsCheckThread extends Thread {
        final String host;

        public DnsCheckThread(String host) {
            this.host = host;
        }

        @Override
        public final void run() {
            SpeedTestUtils.DnsResult dnsLookUp = null;
            try {
                dnsLookUp = SpeedTestUtils.dnsLookUp(this.host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // Logs an analytics event with the host for a lookup that finished after the timeout
            // had already fired.
            if (DnsSpeedChecker.this.timedOut) {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("dns速率检测超时", this.host);
                FlurryAgent.logEvent("速度检测 - dns速率检测超时", hashMap);
            }
            // Nothing is posted after an interrupt or recycle. A lookup that finishes after the
            // timeout is posted as a failure even if it succeeded.
            if (!isInterrupted() && !DnsSpeedChecker.this.recycled) {
                Message message = new Message();
                if (DnsSpeedChecker.this.timedOut || dnsLookUp == null) {
                    message.arg1 = 0;
                } else {
                    message.arg1 = 1;
                    message.obj = dnsLookUp;
                }
                message.what = 1;
                DnsSpeedChecker.this.handler.sendMessage(message);
            }
            super.run();
        }
    }

    public interface SpeedDnsCheckListener {
        void onSpeedDnsCheckSuccess(long averageResponseTime, long totalResponseTime);
    }

    public DnsSpeedChecker(SpeedDnsCheckListener speedDnsCheckListener) {
        this.listener = speedDnsCheckListener;
    }

    public final void startCheck(String ip, String currentDnsIp, String localIp) {
        if (!this.running && !this.recycled) {
            this.running = true;
            this.totalSpeed = 0;
            this.responseCount = 0;
            this.successCount = 0;
            this.startTime = System.currentTimeMillis();
            this.dnsThreadFirst = new DnsCheckThread(ip);
            this.dnsThreadSecond = new DnsCheckThread(currentDnsIp);
            this.dnsThreadThird = new DnsCheckThread(localIp);
            this.dnsThreadFirst.start();
            this.dnsThreadSecond.start();
            this.dnsThreadThird.start();
            this.timedOut = false;
            // The timeout is scheduled 3000 ms after the threads start.
            this.handler.postDelayed(this.timeoutTask, 3000);
        }
    }

    /**
     * Interrupting only sets each thread's flag, which the thread checks before posting its reply.
     * Clearing the listener guarantees no later callback.
     */
    public final void recycle() {
        this.recycled = true;
        if (this.dnsThreadFirst != null) {
            this.dnsThreadFirst.interrupt();
        }
        if (this.dnsThreadSecond != null) {
            this.dnsThreadSecond.interrupt();
        }
        if (this.dnsThreadThird != null) {
            this.dnsThreadThird.interrupt();
        }
        this.handler.removeCallbacks(this.timeoutTask);
        this.listener = null;
    }
}
