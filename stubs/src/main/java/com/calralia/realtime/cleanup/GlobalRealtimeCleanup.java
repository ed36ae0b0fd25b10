// Stand-in for the middleware host's realtime GlobalRealtimeCleanup service: present while the realtime framework runs.
package com.calralia.realtime.cleanup;

public interface GlobalRealtimeCleanup {
}
