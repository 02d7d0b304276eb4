package com.galrezo.nohopeweb;

import android.os.PerformanceHintManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's performance_hint service, which Robolectric's device lacks: a shadow
 * of PerformanceHintManager's native methods that keeps each open session's target and the
 * durations reported to it. Registered for every run with shadows= in robolectric.properties.
 */
@Implements(PerformanceHintManager.class)
public final class ShadowPerformanceHintManager {
    /** Open sessions: pointer -> target work duration in ns. */
    static final Map<Long, Long> MUC = new ConcurrentHashMap<>();
    /** Every session's reported durations in ns, kept after it closes. */
    static final Map<Long, List<Long>> BAO = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(100);

    @Implementation
    protected static long nativeAcquireManager() {
        return 1;
    }

    @Implementation
    protected static long nativeGetPreferredUpdateRateNanos(long manager) {
        return 16_666_667;
    }

    @Implementation
    protected static long nativeCreateSession(long manager, int[] tids, long target) {
        long s = NEXT.incrementAndGet();
        MUC.put(s, target);
        BAO.put(s, new CopyOnWriteArrayList<>());
        return s;
    }

    @Implementation
    protected static void nativeUpdateTargetWorkDuration(long session, long target) {
        MUC.put(session, target);
    }

    @Implementation
    protected static void nativeReportActualWorkDuration(long session, long duration) {
        BAO.get(session).add(duration);
    }

    @Implementation
    protected static void nativeCloseSession(long session) {
        MUC.remove(session);
    }
}
