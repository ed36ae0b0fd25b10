// Stand-in for the middleware host program: its TimerService on one scheduler thread (a daemon, so it ends with the host).
package com.calralia.host;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.calralia.timer.ScheduledTimerTask;
import com.calralia.timer.TimerService;

public class HostTimerService implements TimerService {

    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "office-host-timer");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public ScheduledTimerTask schedule(Runnable task, long delayMillis) {
        ScheduledFuture<?> future = scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public ScheduledTimerTask scheduleAtFixedRate(Runnable task, long initialDelayMillis, long periodMillis) {
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(task, initialDelayMillis, periodMillis, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public void purge() {
        scheduler.purge();
    }
}
