/*
 * Keeps an Android PerformanceHintManager session for Gecko's GeckoMain threads in "tab" processes
 * and for CanvasRenderer threads, then feeds it frame durations. bat clamps the target and either
 * retargets an open session or starts a scan. In a scan, findThreads runs the Gecko profiler on
 * the main looper for 400 ms, readProfile turns the profile (gzipped or plain JSON) into tids on a
 * worker thread, and openSession builds the session from those tids. bao queues durations, a 16 ms
 * scheduler tick reports them to the session, and tat closes it. LOCK guards every read and
 * replacement of session, and json turns the volatile status fields into a status string.
 */
package com.galrezo.nohopeweb;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PerformanceHintManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.ProfilerController;

// Phiên gợi ý hiệu năng (PerformanceHintManager) cho luồng trang GeckoMain/tab và CanvasRenderer,
// tìm tid qua bộ hồ sơ của Gecko rồi báo thời lượng khung đều đặn.
final class Hint {
    /**
     * Target work duration in nanoseconds, clamped by bat to the range 1 ms to 100 ms; json shows
     * it in microseconds.
     */
    static volatile long target;
    /**
     * Thread ids from the last scan. The array is only ever replaced, never changed in place, so
     * readers take one reference and read that, as json and openSession do.
     */
    static volatile int[] tids = new int[0];
    static volatile String ten = "";
    static volatile String tt = "tat";   // tat | dang_tim | chay | khong | loi
    static volatile String loi = "";
    /**
     * Wall-clock milliseconds of the last successful profile parse; nBao counts reports that
     * reached a session and nPhien counts sessions opened.
     */
    static volatile long tTim = 0;
    static volatile long nBao = 0;
    static volatile long nPhien = 0;

    /**
     * Only read or replaced while holding LOCK.
     */
    private static PerformanceHintManager.Session session;
    private static final Object LOCK = new Object();

    /**
     * Set while a profiler run is in flight so that repeated bat calls do not start a second run;
     * cleared when the run ends, whether it succeeds or fails.
     */
    private static volatile boolean scanning = false;

    /**
     * Durations in nanoseconds queued by bao, and taken off one per scheduler tick.
     */
    private static final ConcurrentLinkedQueue<Long> PENDING = new ConcurrentLinkedQueue<>();
    /**
     * Last duration reported. It is sent again on ticks where the queue is empty, so the session
     * keeps receiving reports between bao batches.
     */
    private static volatile long lastNs = 0;
    /**
     * Wall-clock milliseconds of the last bao call that had a session; ticks stop reporting once
     * this is more than 1 s old.
     */
    private static volatile long guiTime = 0;
    private static ScheduledExecutorService scheduler;

    /**
     * Creates the reporting thread at most once. It is synchronized so that concurrent bao calls
     * cannot build two executors, and the daemon thread does not keep the process alive.
     */
    private static synchronized void startScheduler() {
        if (scheduler != null) {
            return;
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nh-adpf-nhip");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(() -> {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    return;
                }
                Object s;
                synchronized (LOCK) {
                    s = session;
                }
                // With no session open, queued durations are dropped rather than kept for a later
                // session.
                if (s == null) {
                    PENDING.clear();
                    return;
                }
                // After 1 s without a bao call, the backlog is cleared and lastNs is reset to 0,
                // so an old duration is not repeated when no new data is coming in.
                if (System.currentTimeMillis() - guiTime > 1000) {
                    PENDING.clear();
                    lastNs = 0;
                    return;
                }
                // Caps the backlog at 45 by dropping the oldest entries. For example, a batch of
                // 60 values keeps the newest 45, which drain one per 16 ms tick in about 0.72 s.
                while (PENDING.size() > 45) {
                    PENDING.poll();
                }
                Long h = PENDING.poll();
                // For example, an empty queue with lastNs at 8_000_000 reports 8 ms again; with
                // lastNs at 0 the tick reports nothing.
                long dur = (h != null) ? h : lastNs;
                if (dur <= 0) {
                    return;
                }
                if (h != null) {
                    lastNs = h;
                }
                // Reports under LOCK to the session still open, so tat or openSession cannot close
                // it in between.
                synchronized (LOCK) {
                    if (session == null) {
                        return;
                    }
                    session.reportActualWorkDuration(dur);
                }
                nBao++;
            } catch (Throwable e) {
                // Every error is caught and stored in loi, because scheduleAtFixedRate stops all
                // later runs once a run throws.
                loi = "báo: " + e;
            }
        }, 16, 16, TimeUnit.MILLISECONDS);
    }

    /**
     * Clamps the target before anything else, so it is kept even on older Android. For example,
     * 500_000 becomes 1_000_000 and 250_000_000 becomes 100_000_000. Returns the json status.
     */
    static String bat(long targetNs, boolean rescan) {
        target = Math.max(1_000_000, Math.min(100_000_000, targetNs));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            tt = "khong";
            loi = "Android dưới 12";
            return json();
        }
        synchronized (LOCK) {
            // With a session open and no rescan requested, only the target changes and the tids
            // stay as they are. With rescan set, a new scan runs and openSession replaces the old
            // session later.
            if (session != null && !rescan) {
                try {
                    session.updateTargetWorkDuration(target);
                    tt = "chay";
                } catch (Throwable e) {
                    loi = "đổi mục tiêu: " + e;
                }
                return json();
            }
        }
        // Returns at once with status dang_tim, before any session exists; callers poll json to
        // see the result.
        tt = "dang_tim";
        if (!scanning) {
            scanning = true;
            findThreads();
        }
        return json();
    }

    /**
     * Both profiler calls are posted to the main looper. The profile is taken 400 ms after the
     * start, and the parsing and session opening then run on a new "nh-adpf" thread instead of the
     * callback's thread.
     */
    private static void findThreads() {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(() -> {
            try {
                // Profiles only the two named threads and turns off stack sampling; only the
                // thread list in the result is used.
                ProfilerController.startProfiler(
                    new String[] { "GeckoMain", "CanvasRenderer" },
                    new String[] { "nostacksampling" });
            } catch (Throwable e) {
                loi = "bật hồ sơ: " + e;
                scanning = false;
                tt = "loi";
                return;
            }
            h.postDelayed(() -> {
                try {
                    // A tat during the run leaves tt at "tat", so the run opens no session.
                    ProfilerController.stopProfiler()
                        .accept(bytes -> new Thread(() -> { readProfile(bytes); if ("dang_tim".equals(tt)) openSession(); scanning = false; }, "nh-adpf").start(),
                                e -> { loi = "dừng hồ sơ: " + e; scanning = false; tt = "loi"; });
                } catch (Throwable e) {
                    loi = "dừng hồ sơ: " + e;
                    scanning = false;
                    tt = "loi";
                }
            }, 400);
        });
    }

    private static void readProfile(byte[] bytes) {
        try {
            // Clears tids first, so a failed or empty parse leaves no ids, and openSession then
            // reports it as an error.
            tids = new int[0];
            if (bytes == null || bytes.length == 0) {
                loi = "hồ sơ rỗng";
                return;
            }
            // 0x1F 0x8B is the gzip magic number. Compressed profiles are inflated in memory
            // before JSON parsing.
            if (bytes.length > 2 && (bytes[0] & 0xFF) == 0x1F && (bytes[1] & 0xFF) == 0x8B) {
                try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[65536];
                    int r;
                    while ((r = gz.read(buf)) > 0) bo.write(buf, 0, r);
                    bytes = bo.toByteArray();
                }
            }
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            ArrayList<Integer> out = new ArrayList<>();
            StringBuilder names = new StringBuilder();
            collectThreads(root, out, names);
            int[] arr = new int[out.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = out.get(i);
            }
            tids = arr;
            ten = names.toString();
            tTim = System.currentTimeMillis();
            Env.log("gợi ý hiệu năng: luồng " + ten);
        } catch (Throwable e) {
            loi = "đọc hồ sơ: " + e;
        }
    }

    /**
     * Walks the profile recursively through nested "processes" arrays. It keeps GeckoMain only
     * when processType is "tab", keeps every CanvasRenderer, skips a missing or zero tid, and adds
     * each tid once. Each kept thread adds a label such as "GeckoMain/tab 12:34" (name/processType
     * pid:tid) to names.
     */
    private static void collectThreads(JSONObject node, ArrayList<Integer> out, StringBuilder names) {
        if (node == null) {
            return;
        }
        JSONArray ts = node.optJSONArray("threads");
        if (ts != null) {
            for (int i = 0; i < ts.length(); i++) {
                JSONObject t = ts.optJSONObject(i);
                if (t == null) {
                    continue;
                }
                String name = t.optString("name");
                String pt = t.optString("processType");
                int tid = t.optInt("tid", 0);
                if (tid > 0
                        && (("GeckoMain".equals(name) && "tab".equals(pt)) || "CanvasRenderer".equals(name))
                        && !out.contains(tid)) {
                    out.add(tid);
                    names.append(names.length() > 0 ? ", " : "").append(name).append('/').append(pt).append(' ')
                         .append(t.optString("pid")).append(':').append(tid);
                }
            }
        }
        JSONArray ps = node.optJSONArray("processes");
        if (ps != null) {
            for (int i = 0; i < ps.length(); i++) {
                collectThreads(ps.optJSONObject(i), out, names);
            }
        }
    }

    /**
     * Runs after a scan. The new session is created before the old one is closed under LOCK, so a
     * tick never reports to a session that has already been closed, and errors from closing the
     * old session are ignored.
     */
    private static void openSession() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        int[] ids = tids;
        if (ids.length == 0) {
            // Keeps an earlier message, such as a parse error from readProfile, rather than
            // replacing it with the generic one.
            if (loi.isEmpty()) {
                loi = "không thấy luồng trang trong hồ sơ";
            }
            tt = "loi";
            return;
        }
        try {
            PerformanceHintManager m = (PerformanceHintManager) Env.app.getSystemService(Context.PERFORMANCE_HINT_SERVICE);
            if (m == null) {
                tt = "khong";
                loi = "máy không có dịch vụ gợi ý hiệu năng";
                return;
            }
            // createHintSession returns null when the device does not support hint sessions, which
            // the code treats as status khong.
            PerformanceHintManager.Session nxt = m.createHintSession(ids, target);
            if (nxt == null) {
                tt = "khong";
                loi = "máy từ chối phiên (không hỗ trợ)";
                return;
            }
            synchronized (LOCK) {
                if (session != null) {
                    try {
                        session.close();
                    } catch (Throwable ignored) {
                    }
                }
                session = nxt;
            }
            nPhien++;
            tt = "chay";
            loi = "";
            Env.log("gợi ý hiệu năng: mở phiên, mục tiêu " + (target / 1000) + " µs, " + ids.length + " luồng");
        } catch (Throwable e) {
            tt = "loi";
            loi = "mở phiên: " + e;
        }
    }

    // Nhận thời lượng khung dạng "µs,µs,..." (mỗi giá trị 0 < x < 1000000), xếp hàng để nhịp báo cho phiên.
    static String bao(String csv) {
        // Without a session, the values are discarded and only the status is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || csv == null) {
            return json();
        }
        Object s;
        synchronized (LOCK) {
            s = session;
        }
        if (s == null) {
            return json();
        }
        // For example, "8000, 16500,abc,0" queues 8_000_000 and 16_500_000 ns and returns n 2;
        // "abc" fails to parse and 0 falls outside the range.
        String[] parts = csv.split(",");
        int enqueued = 0;
        for (String part : parts) {
            try {
                long us = Long.parseLong(part.trim());
                if (us > 0 && us < 1_000_000) {
                    PENDING.add(us * 1000);
                    enqueued++;
                }
            } catch (Throwable ignored) {
            }
        }
        // Refreshing guiTime keeps the ticks reporting for another second; the scheduler starts on
        // the first bao call that finds a session.
        guiTime = System.currentTimeMillis();
        startScheduler();
        return "{\"ok\":true,\"n\":" + enqueued + ",\"tt\":\"" + tt + "\"}";
    }

    /**
     * Closes the session under LOCK. The next tick then sees no session and clears the queue, and
     * the status becomes tat.
     */
    static String tat() {
        synchronized (LOCK) {
            if (session != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    session.close();
                } catch (Throwable ignored) {
                }
            }
            session = null;
        }
        tt = "tat";
        return json();
    }

    /**
     * Builds the JSON by hand. Double quotes in ten and loi become apostrophes and newlines in loi
     * become spaces, so those values cannot end their quoted strings early.
     */
    static String json() {
        StringBuilder s = new StringBuilder();
        s.append("{\"tt\":\"").append(tt).append("\",\"muc\":").append(target / 1000)
         .append(",\"bao\":").append(nBao).append(",\"phien\":").append(nPhien)
         .append(",\"sdk\":").append(Build.VERSION.SDK_INT).append(",\"luong\":[");
        int[] local = tids;
        for (int i = 0; i < local.length; i++) {
            s.append(i > 0 ? "," : "").append(local[i]);
        }
        s.append("],\"ten\":\"").append(ten.replace("\"", "'"))
         .append("\",\"loi\":\"").append(loi.replace("\"", "'").replace("\n", " ")).append("\"}");
        return s.toString();
    }
}
