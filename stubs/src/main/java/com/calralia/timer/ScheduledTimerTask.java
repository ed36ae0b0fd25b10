// Stand-in for the middleware host's ScheduledTimerTask: a task handed to the TimerService.
package com.calralia.timer;

public interface ScheduledTimerTask {

    boolean cancel();
}
