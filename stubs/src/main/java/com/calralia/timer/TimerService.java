// Stand-in for the middleware host's TimerService: runs tasks after a delay.
package com.calralia.timer;

public interface TimerService {

    ScheduledTimerTask schedule(Runnable task, long delayMillis);
}
