/*
 * Throttles a loop so that work takes a given fraction of elapsed time, sleeping in proportion to
 * the time spent since the previous call.
 */
package com.fenvetro.jnlp.updater;

/**
 * Sleeps the thread in such way to maintain the given busy ratio.
 */
class RatioSleeper {
    private final double ratio;
    private long last_time;

    RatioSleeper(double ratio) {
        this.ratio = ratio;
        this.last_time = System.currentTimeMillis();
    }

    public void sleepIfNeed() throws InterruptedException {
        long t = System.currentTimeMillis();
        // For ratio 0.25 and 300 ms of work since the last call, this sleeps 300 * 0.75 / 0.25 =
        // 900 ms; any sleep is capped at 25 s.
        long sleep_time = Math.min(25000, (long) ((t - last_time) * (1 - ratio) / ratio));
        try {
            if (sleep_time > 0) {
                Thread.sleep(sleep_time);
            }
        } finally {
            // Reset even when the sleep is interrupted, so the next measurement counts only work
            // done after this call.
            last_time = System.currentTimeMillis();
        }
    }
}
