/*
 * Serves byte ranges of data volumes on demand while a background thread downloads whole volumes
 * to local files. The constructor picks volumes from the manifest, and attach must run before
 * fetch, since fetch reads pack and blobs. A fetch either makes one hashed range request (kind
 * 'k'), or joins neighbouring pieces into one window request whose pieces go into an
 * access-ordered LRU. Callers whose range lies inside a window already in flight wait on that
 * job's latch. Any fetch may start the background thread, which downloads, checks, installs and
 * records each volume, and it clears the LRU once every volume is on disk. Shared state is guarded
 * by lk.
 */
package com.galrezo.nohopeweb;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gia Viên tải lười.
 * Món nào chưa có thì lấy theo từng khối (LRU giữ tối đa 48MB), còn các tập
 * thì âm thầm tải dần ở nền; tải xong hết các tập thì dọn LRU.
 */
final class LazyGv {
    /**
     * 48 << 20 = 50,331,648 bytes; the soft cap on used, the total byte size held in lru.
     */
    private static final long CAP = 48L << 20;

    /**
     * Maps a volume's index in the manifest "tap" array to its entry; a TreeMap, so the background
     * loop visits volumes in ascending index order.
     */
    final Map<Integer, Json.Obj> vols = new TreeMap<>();
    final AtomicBoolean stop = new AtomicBoolean(false);

    private final Src src;
    private CmatPack pack;
    private final Object lk = new Object();
    /**
     * Access order is true, so get moves an entry to the tail and the eviction iterator starts
     * from the least recently used piece.
     */
    private final LinkedHashMap<Long, byte[]> lru = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Window jobs in flight; a fetch whose range lies wholly inside one waits for it instead of
     * sending its own request.
     */
    private final List<Job> dang = new ArrayList<>();
    /**
     * Allows at most six concurrent range requests from fetch; the background download does not
     * take a permit.
     */
    private final Semaphore sem = new Semaphore(6);

    private static final class Job {
        int vol;
        long start, end;
        /**
         * The owner counts this down once, on success or failure, to wake every waiter.
         */
        final CountDownLatch doneSignal = new CountDownLatch(1);
    }

    /**
     * Per volume, rows of {offset, length, row index} sorted by attach; the row index is the piece
     * key used in lru and pack.hb.
     */
    private Map<Integer, long[][]> blobs = new HashMap<>();

    private long stTong;
    private long stDa;
    private long used;
    private boolean stDang;
    private boolean stXong;
    private long stLe, stLeLoi, stLeByte;
    private String stLoi = "";
    private Thread bgThread;
    /**
     * Time of the last background failure; startBg without force will not restart within 60 s of
     * it, and 0 lets the first start through.
     */
    private long bgFail = 0;

    LazyGv(Src src, Json.Obj manifest) {
        this.src = src;
        List<Object> taps = manifest.arr("tap");
        for (int i = 0; i < taps.size(); i++) {
            Json.Obj t = (Json.Obj) taps.get(i);
            // Skips entries without a truthy "nhom" or with a truthy "bo", but keeps index i as
            // the volume number, the same number attach reads from the table.
            if (!t.truthy("nhom") || t.truthy("bo")) continue;
            vols.put(i, t);
            stTong += t.lng("co");
        }
        // Seeds stDa and stXong from disk, so status is correct before any download runs.
        refreshDownloaded();
    }

    /** True khi đã có đủ mọi tập (không tính mảnh lười). */
    boolean xong() {
        synchronized (lk) {
            return stXong;
        }
    }

    /** Gắn gói và bảng mảnh theo tập, sắp theo vị trí trong tập. */
    void attach(CmatPack pack, byte[] bloc) {
        this.pack = pack;
        Map<Integer, List<long[]>> tmp = new HashMap<>();
        // Each 14-byte record holds a u16 volume at 0, a u64 offset at 2 and a u32 length at 10; a
        // trailing partial record is ignored, e.g. a 30-byte table yields records at 0 and 14 and
        // drops bytes 28–29.
        for (int off = 0; off + 14 <= bloc.length; off += 14) {
            int vol = CmatPack.u16(bloc, off);
            // Rows for volumes not selected in the constructor are dropped.
            if (vols.containsKey(vol)) {
                tmp.computeIfAbsent(vol, k -> new ArrayList<>()).add(new long[]{
                    CmatPack.u64(bloc, off + 2),
                    CmatPack.u32(bloc, off + 10),
                    off / 14
                });
            }
        }
        Map<Integer, long[][]> b = new HashMap<>();
        for (Map.Entry<Integer, List<long[]>> en : tmp.entrySet()) {
            long[][] arr = en.getValue().toArray(new long[0][]);
            // Orders by offset, then length, then row index, the same order win's binary search
            // compares in.
            Arrays.sort(arr, (a, b2) -> {
                if (a[0] != b2[0]) return Long.compare(a[0], b2[0]);
                if (a[1] != b2[1]) return Long.compare(a[1], b2[1]);
                return Long.compare(a[2], b2[2]);
            });
            b.put(en.getKey(), arr);
        }
        // The map is replaced whole, so win sees either the old table or the new one.
        this.blobs = b;
    }

    /** Một tập xong khi tệp có đủ độ dài. Trả về xong cả mọi tập. */
    private boolean refreshDownloaded() {
        long da = 0;
        boolean xong = true;
        for (Json.Obj v : vols.values()) {
            File f = new File(Env.data, v.str("ten"));
            long co = v.lng("co");
            // A volume counts as complete only when its length equals the declared size; otherwise
            // the .part length is counted, capped at co so progress never exceeds the total.
            if (f.exists() && f.length() == co) {
                da += co;
            } else {
                File part = new File(Env.tmpGv, v.str("ten") + ".part");
                if (part.exists()) da += Math.min(part.length(), co);
                xong = false;
            }
        }
        synchronized (lk) {
            stDa = da;
            stXong = xong;
        }
        return xong;
    }

    Json.Obj status() {
        synchronized (lk) {
            Json.Obj o = new Json.Obj();
            o.put("tong", stTong);
            o.put("da", stDa);
            o.put("dang", stDang);
            o.put("xong", stXong);
            o.put("loi", stLoi);
            o.put("le", stLe);
            o.put("le_loi", stLeLoi);
            o.put("le_byte", stLeByte);
            return o;
        }
    }

    private String volPath(int vol) {
        return "data/" + vols.get(vol).str("ten");
    }

    /**
     * Caller must hold lk; when a key is replaced, the old length is subtracted first so used is
     * not counted twice.
     */
    private void lruPut(long key, byte[] val) {
        byte[] old = lru.put(key, val);
        if (old != null) used -= old.length;
        used += val.length;
    }

    /** Lấy 1 món theo 1 khối; lỗi thì ném CmatPack.Thieu. */
    byte[] fetch(int vol, long off, int len, char kind, int cls, long key) {
        try {
            // Returns at once if a thread is running, all volumes are done, stop is set, or the
            // last failure was under 60 s ago.
            startBg(false); // chưa xong thì chạm vào món là âm thầm tải nền
            if (kind == 'k') {
                // Một cú Range cho một món, kiểm bằng BLAKE2b 8 byte.
                sem.acquire();
                byte[] d;
                try {
                    d = src.range(volPath(vol), off, len, 20000);
                } finally {
                    sem.release();
                }
                // The check is skipped when hk is empty; when hk is non-empty but lacks this key,
                // expect is null and the comparison fails.
                byte[] expect = pack.hk.get(CmatPack.hkKey(cls, key));
                if (!pack.hk.isEmpty() && !Arrays.equals(expect, Blake2b.hash(d, 8))) {
                    throw new Src.NetErr("mảnh tải về sai băm");
                }
                // Pieces of kind 'k' are not cached in lru.
                synchronized (lk) {
                    stLe++;
                    stLeByte += d.length;
                }
                return d;
            }
            // Bounds the total time spent waiting on other jobs across retries to 90 s.
            long deadline = System.currentTimeMillis() + 90_000;
            do {
                Job hop = null;
                boolean mine = false;
                List<long[]> pick = new ArrayList<>();
                synchronized (lk) {
                    // The cache lookup and the job scan share one lock hold, and owners fill lru
                    // before removing their job, so a caller sees at least one of the two.
                    byte[] hit = lru.get(key);
                    if (hit != null) return hit;
                    for (Job j : dang) {
                        // A caller joins a job only if that job's window covers its whole range.
                        if (j.vol == vol && j.start <= off && off + len <= j.end) {
                            hop = j;
                            break;
                        }
                    }
                    if (hop == null) {
                        // win runs under lk because it reads dang and lru.
                        long end = win(vol, off, len, key, pick);
                        Job me = new Job();
                        me.vol = vol;
                        me.start = off;
                        me.end = end;
                        dang.add(me);
                        hop = me;
                        mine = true;
                    }
                }
                if (mine) {
                    try {
                        sem.acquire();
                        byte[] data;
                        try {
                            // One request from off to the window end; e.g. pieces at 100 (len 50)
                            // and 150 (len 30) give end 180 and an 80-byte request.
                            data = src.range(volPath(vol), off, (int) (hop.end - off), 20000);
                        } finally {
                            sem.release();
                        }
                        Map<Long, byte[]> out = new HashMap<>();
                        for (long[] m : pick) {
                            byte[] piece = new byte[(int) m[1]];
                            // A piece's position in data is its offset minus off.
                            System.arraycopy(data, (int) (m[0] - off), piece, 0, (int) m[1]);
                            byte[] expect = pack.hb.get(m[2]);
                            // Neighbour pieces that fail the hash are dropped silently; only a
                            // failure of the requested piece throws.
                            if (pack.hb.isEmpty() || Arrays.equals(expect, Blake2b.hash(piece, 8))) {
                                out.put(m[2], piece);
                            } else if (m[2] == key) throw new Src.NetErr("ảnh tải về sai băm");
                        }

                        synchronized (lk) {
                            stLe++;
                            stLeByte += data.length;
                            for (Map.Entry<Long, byte[]> en : out.entrySet()) lruPut(en.getKey(), en.getValue());
                            // Đuổi cho vừa trần (mảnh vừa lấy được tự bảo vệ)
                            Iterator<Map.Entry<Long, byte[]>> it = lru.entrySet().iterator();
                            // Eviction stops once used is under CAP, or when only fresh pieces
                            // remain, so a window larger than the cap is kept whole.
                            while (used > CAP && lru.size() > out.size() && it.hasNext()) {
                                Map.Entry<Long, byte[]> e = it.next();
                                // Fresh pieces are passed over rather than evicted.
                                if (out.containsKey(e.getKey())) continue;
                                used -= e.getValue().length;
                                it.remove();
                            }
                        }
                        byte[] result = out.get(key);
                        synchronized (lk) {
                            // lru is filled before the job is removed and the latch released, so
                            // woken waiters find their piece in the cache when they retry.
                            dang.remove(hop);
                        }
                        hop.doneSignal.countDown();
                        return result;
                    } catch (Throwable e) {
                        synchronized (lk) {
                            dang.remove(hop);
                        }
                        hop.doneSignal.countDown();
                        throw e;
                    }
                }
                // Đã có việc khác đang lấy khối này: chờ nó xong rồi thử lại
                CountDownLatch sig = hop.doneSignal;
                // Waits at least 1 s even past the deadline, and throws if the latch is not
                // released in time or the deadline has passed on waking.
                if (!sig.await(Math.max(1000, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                        || System.currentTimeMillis() > deadline) {
                    throw new Src.NetErr("chờ lấy dữ liệu quá lâu");
                }
            } while (!new File(Env.data, vols.get(vol).str("ten")).exists());
            return pack.volBytes(vol, off, len);
        } catch (CmatPack.Thieu e) {
            throw e;
        } catch (Exception e) {
            synchronized (lk) {
                stLeLoi++;
            }
            // The name lookup is guarded because vol may not be a selected volume.
            String name = "?";
            try {
                name = vols.get(vol).str("ten");
            } catch (Exception ignored) {
            }
            Env.log("🪑 lấy mảnh " + kind + ":" + key + " của " + name + " lỗi: " + Src.ten(e) + ": " + e.getMessage());
            throw new CmatPack.Thieu(Src.loiMang(e));
        }
    }

    /**
     * 512 * 1024 = 524,288 bytes, the longest window win will build.
     */
    private static final int WIN_MAX = 512 * 1024;

    /** Khối cần lấy: mảnh cần, cộng chuỗi mảnh nằm liền sau trong CÙNG tập. */
    private long win(int vol, long off0, int len, long key, List<long[]> pick) {
        // A lower-bound binary search: i ends at the first row not less than (off0, len, key), and
        // the extension loop starts after it.
        long[][] arr = blobs.get(vol);
        if (arr == null) arr = new long[0][];
        // Tìm start bằng off0 (và len)
        int i = 0, j = arr.length;
        while (i < j) {
            int m = (i + j) >>> 1;
            long cmp = arr[m][0] != off0 ? Long.compare(arr[m][0], off0) :
                       arr[m][1] != len ? Long.compare(arr[m][1], len) :
                       Long.compare(arr[m][2], key);
            if (cmp < 0)
                i = m + 1;
            else
                j = m;
        }
        pick.clear();
        // The requested piece always comes first in pick.
        pick.add(new long[]{off0, len, key});
        long end = off0 + len;
        // Liệt kê snapshot dang một lần
        List<long[]> dangSnap = new ArrayList<>();
        for (Job x : dang) if (x.vol == vol) dangSnap.add(new long[]{x.start, x.end});
        for (int t = i + 1; t < arr.length; t++) {
            long[] m = arr[t];
            // The chain stops at the first row that does not start exactly at end, or that would
            // make the window longer than WIN_MAX; e.g. from 100+50, a row at 150 (len 30) extends
            // end to 180, while a row at 181 stops it.
            if (m[0] != end || end - off0 + m[1] > WIN_MAX) break;
            boolean skip = false;
            // The chain also stops before a piece that starts inside another job's window for this
            // volume, or that is already cached, so those bytes are not fetched twice.
            for (long[] d : dangSnap) if (d[0] <= m[0] && m[0] < d[1]) { skip = true; break; }
            if (lru.containsKey(m[2]) || skip) break;
            pick.add(m);
            end = m[0] + m[1];
        }
        return end;
    }

    // ==== nền ====

    void startBg(boolean force) {
        Thread thread;
        synchronized (lk) {
            // At most one background thread exists, since bgThread is set under lk before start.
            if (bgThread != null || stXong || stop.get()) return;
            if (!force && System.currentTimeMillis() - bgFail < 60_000) return;
            thread = new Thread(this::bgRun, "tai-nen-gv");
            bgThread = thread;
            thread.setDaemon(true);
        }
        thread.start();
    }

    private void bgRun() {
        synchronized (lk) {
            stDang = true;
            stLoi = "";
        }
        try {
            Env.tmpGv.mkdirs();
            Set<String> names = new HashSet<>();
            for (Json.Obj v : vols.values()) names.add(v.str("ten") + ".part");
            // Deletes .part files that belong to no selected volume; files of selected volumes are
            // left in place for src.fetch.
            File[] old = Env.tmpGv.listFiles();
            if (old != null) {
                for (File f : old) if (f.getName().endsWith(".part") && !names.contains(f.getName())) f.delete();
            }
            // The configured MB/s rate times 1,048,576, with negatives clamped to 0; the default
            // of 4.0 gives 4,194,304 bytes/s.
            double capBps = Math.max(0, Env.cfg.dbl("gioi_han_nen_mb", 4.0)) * 1_048_576;
            for (Json.Obj v : vols.values()) {
                File f = new File(Env.data, v.str("ten"));
                long co = v.lng("co");
                if (f.exists() && f.length() == co) continue;
                // Needs the declared size plus 300 MiB free; otherwise it throws an
                // IllegalStateException, whose message becomes stLoi.
                if (Env.freeBytes(Env.data) < co + (300L << 20)) {
                    throw new IllegalStateException("Bộ nhớ máy sắp hết chỗ: dừng tải nền dữ liệu Gia Viên (vẫn lấy từng món khi cần).");
                }
                File part = new File(Env.tmpGv, v.str("ten") + ".part");
                boolean ok = false;
                // Up to three attempts; success needs the exact length and a volHash equal to
                // "b2".
                for (int attempt = 0; attempt < 3 && !ok; attempt++) {
                    src.fetch("data/" + v.str("ten"), part, co, n -> {
                        synchronized (lk) {
                            stDa += n;
                        }
                    }, capBps, stop);
                    ok = part.length() == co && Blake2b.volHash(part.getPath(), null).equals(v.str("b2"));
                    if (!ok) {
                        Env.log("🪑 tập " + v.str("ten") + " tải về sai băm, tải lại");
                        synchronized (lk) {
                            // Takes back the progress counted for the rejected file.
                            stDa -= part.length();
                        }
                        part.delete();
                    }
                }
                if (!ok) throw new IllegalStateException("Dữ liệu Gia Viên tải về hỏng nhiều lần (" + v.str("ten") + ").");
                // Only a verified file replaces the target.
                Env.replace(part, f);
                // Ghi nhận tập đã xong vào chay.json
                synchronized (Updater.CHAY_LK) {
                    Json.Obj ch = Updater.loadChay();
                    ch.obj("tap_ok").put(v.str("ten"), v.str("b2"));
                    Env.jsave(new File(Env.data, "chay.json"), ch);
                }
                Env.log("🪑 tải nền xong tập " + v.str("ten") + " (" + co / 1_000_000 + " MB)");
            }
        } catch (Exception e) {
            // When stop was requested, stLoi is cleared and nothing is logged.
            String loi = e instanceof IllegalStateException ? e.getMessage() : Src.loiMang(e);
            boolean dung = stop.get();
            if (!dung) Env.log("🪑 tải nền Gia Viên dừng: " + Src.ten(e) + ": " + e.getMessage());
            synchronized (lk) {
                stLoi = dung ? "" : loi;
            }
            bgFail = System.currentTimeMillis();
            return;
        } finally {
            // Also runs on the early return, so on success or failure bgThread is cleared and stDa
            // and stXong are recomputed from disk.
            synchronized (lk) {
                stDang = false;
                bgThread = null;
            }
            refreshDownloaded();
        }
        // Reached only when the loop finishes; the cache is emptied and used reset once every
        // volume is complete on disk.
        if (xong()) {
            synchronized (lk) {
                lru.clear();
                used = 0;
            }
        }
    }

    void close() {
        // Only sets the flag, which src.fetch and startBg read; it does not wait for the thread.
        stop.set(true);
    }
}
