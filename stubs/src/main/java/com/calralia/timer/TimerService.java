// Stand-in for the middleware host's TimerService: runs tasks after a delay.
package com.calralia.timer;

public interface TimerService {

    ScheduledTimerTask schedule(Runnable task, long delayMillis);

    ScheduledTimerTask scheduleAtFixedRate(Runnable task, long initialDelayMillis, long periodMillis);

    /**
     * Drops the cancelled tasks from the queue.
     */
    void purge();
}
