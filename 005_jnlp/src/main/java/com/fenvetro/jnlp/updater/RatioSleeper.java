/*
 * Throttles a worker so its working time stays near the given fraction of elapsed time, by
 * sleeping in proportion to how long the last stretch of work took.
 */
package com.fenvetro.jnlp.updater;

class RatioSleeper {
    private static final long MAX_SLEEP = 25000;

    /** target ratio = (useful work time) / (total time) */ 
    private final double ratio; 
    private long last_time;
    
    RatioSleeper(double ratio) {
        this.ratio = ratio;
        last_time = System.currentTimeMillis();        
    }
    
    public void sleepIfNeed() throws InterruptedException {
        long t = System.currentTimeMillis();
        // The sleep is work × (1 − ratio) / ratio, capped at 25 s. For example, ratio 0.25 after
        // 1000 ms of work sleeps 3000 ms, so work fills 1000 of 4000 ms.
        long sleep_time = Math.min(MAX_SLEEP, (long)((t - last_time) * (1 - ratio) / ratio));     
        try {
            if (sleep_time > 0) {
                Thread.sleep(sleep_time);
            }
        } finally {
            // Reset in finally, so the next interval measures only work done after this call, even
            // if the sleep was interrupted.
            last_time = System.currentTimeMillis();
        }
    }
}
