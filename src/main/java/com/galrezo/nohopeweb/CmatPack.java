/*
 * Serves file contents from a pack whose index.cmat holds a compressed set of tagged sections:
 * paths, per-file op lists, chunk lengths, block tables and blob locations. Each op reference
 * names either a blob, located directly through the BLOC table, or a chunk, found by binary search
 * over block first-chunk numbers inside a block that is decoded once and kept in a byte-budgeted
 * LRU cache. A file's content is the concatenation of the Parts returned for its ops, each a
 * byte-array slice or a range of a volume file. Volumes open on first use, and lazy volumes absent
 * on disk are read through the Fetch callback. The cache, in-flight decode latches and volume
 * opening and closing are all guarded by one lock.
 */
package com.galrezo.nohopeweb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Cổng đọc tập .cmat (phiên bản 2).
 * Mọi phép toán tuyệt đối (offset khối, offset vol) dùng long.
 */
final class CmatPack {

    /**
     * HDR is both the minimum file length readHeader accepts and the offset where the compressed
     * index payload starts; VER is the newest version accepted, while older ones still pass.
     */
    static final int HDR = 32, VER = 2;
    static final String INDEX = "index.cmat";
    static final int T_BLOB = 3;
    /**
     * An op reference keeps its class in the bits above SHIFT and its item number in the low 29
     * bits, e.g. ref = (3 << 29) | 5 gives cls 3 (a blob) and item 5.
     */
    static final int SHIFT = 29, MASK = (1 << SHIFT) - 1;
    // codec byte of a BLK entry
    static final int CODEC_RAW = 0, CODEC_LZMA = 2, CODEC_LZMA_S = 3;
    static final byte K_INDEX = 73, K_RAW = 82;  // 'I','R'
    /**
     * Names for classes 0 to 2, used only in the size-mismatch error message.
     */
    private static final String[] CLASSES = {"lit", "geo", "txt"};

    static final class Thieu extends RuntimeException {
        Thieu(String m) { super(m); }
    }

    /**
     * Supplies bytes for a lazy volume that is not on disk: kind 'k' is a block with id set to its
     * class and key to its first chunk, and kind 'b' is a blob with id 0 and key set to the blob
     * number. The result is used as len bytes starting at index 0.
     */
    interface Fetch {
        byte[] get(int vol, long off, int len, char kind, int id, long key);
    }

    final String dir;
    /**
     * Volatile so a replaced callback is seen by span without taking the lock; span reads it once
     * into a local.
     */
    volatile Fetch fetch;
    /**
     * Cache budget in bytes, e.g. capMb 64 gives 67108864.
     */
    private final long cap;
    final long build;
    final Json.Obj meta;
    final String[] paths;
    /**
     * Path to file index; if a path appears twice, the later index wins.
     */
    final Map<String, Integer> idx;
    private final int[] fileSize;
    private final int[] fileOpsStart, fileOpsCount;
    private final byte[] fileCType;
    private final int[] opRefs;
    /**
     * Per class, indexed by global chunk number; values are unsigned and are masked when summed.
     */
    private final int[][] chunkLens;
    final Blk[][] blocks;
    /**
     * Per class, each block's first chunk number in block order; blockOf's binary search relies on
     * this ascending order.
     */
    private final long[][] blockFirst;
    /**
     * Each record is a u16 volume at 0, a u64 offset at 2 and a u32 length at 10.
     */
    final byte[] bloc;          // 14 byte/item
    private final String[] ctypes;
    final String[] vols;
    /**
     * Indices of tap entries where nhom is truthy and bo is not.
     */
    final Set<Integer> lazy = new HashSet<>();
    /**
     * Mixed into every etag, so a different the_he changes all etags even when the ops are the
     * same.
     */
    private final byte[] generation;
    private final FileChannel[] channels;
    private final RandomAccessFile[] files;
    // LZHB: id -> 8 byte.
    final Map<Long, byte[]> hb = new HashMap<>();
    // LZHK: (lớp, khoá) -> 8 byte.
    final Map<Long, byte[]> hk = new HashMap<>();
    /**
     * Guards cache, usedBytes, busy, and the opening and closing of volumes.
     */
    private final Object lock = new Object();
    /**
     * Access order is on, so get moves an entry to the tail and iteration from the head meets the
     * least recently used entry first.
     */
    private final LinkedHashMap<Long, Entry> cache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of Entry.cost over cached entries; raw blocks read straight from a channel cost 0.
     */
    private long usedBytes;
    /**
     * One latch per block being decoded, so concurrent callers wait for a single decode instead of
     * repeating it.
     */
    private final Map<Long, CountDownLatch> busy = new HashMap<>();

    // ---------------------------------------------------------------- helpers

    static int u16(byte[] b, int o) { return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8); }

    /**
     * Little-endian unsigned read; masking with 0xFFL stops sign extension, e.g. bytes 01 00 00 80
     * give 2147483649.
     */
    static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) | ((b[o + 2] & 0xFFL) << 16)
                | ((b[o + 3] & 0xFFL) << 24);
    }

    /**
     * The high u32 is shifted into bits 32 to 63, so a set top bit yields a negative long.
     */
    static long u64(byte[] b, int o) { return u32(b, o) | (u32(b, o + 4) << 32); }

    static void p16(byte[] b, int o, int v) { b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); }

    static void p32(byte[] b, int o, long v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

    static void p64(byte[] b, int o, long v) {
        for (int i = 0; i < 8; i++) b[o + i] = (byte) (v >>> (8 * i));
    }

    /**
     * Reads little-endian u32 values into ints, so values of 2^31 or more turn negative and
     * callers mask with 0xFFFFFFFFL; trailing bytes past a multiple of 4 are dropped, e.g. 10
     * bytes give 2 entries.
     */
    private static int[] readU32Array(byte[] b) {
        int n = b.length / 4;
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int o = i * 4;
            out[i] = (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16)
                    | ((b[o + 3] & 0xFF) << 24);
        }
        return out;
    }

    /**
     * A positional read leaves the channel position alone, so threads sharing a channel do not
     * disturb each other; the loop is needed because a read may return fewer bytes than requested,
     * and -1 means the file ended early.
     */
    static void readFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
        while (buf.hasRemaining()) {
            int k = ch.read(buf, pos);
            if (k < 0) throw new IOException("tập ngắn hơn bảng kê");
            pos += k;
        }
    }

    /**
     * Holds either arr, where off and len index into the array, or ch, where they are a byte range
     * of the volume file.
     */
    static final class Part {
        FileChannel ch;
        byte[] arr;
        long off, len;

        void writeTo(OutputStream out, byte[] scratch) throws IOException {
            writeTo(out, scratch, 0, len);
        }

        /**
         * start and count are relative to the part; a channel part streams through scratch in
         * pieces of at most scratch.length, so scratch must be non-empty.
         */
        void writeTo(OutputStream out, byte[] scratch, long start, long count) throws IOException {
            if (arr != null) { out.write(arr, (int) (off + start), (int) count); return; }
            long pos = off + start;
            while (count > 0) {
                int k = (int) Math.min(count, scratch.length);
                readFully(ch, ByteBuffer.wrap(scratch, 0, k), pos);
                out.write(scratch, 0, k);
                pos += k;
                count -= k;
            }
        }

        void copyTo(byte[] dst, int doff) throws IOException {
            // Copies len bytes from off, either by array copy or by a positional read straight
            // into dst.
            if (arr != null) { System.arraycopy(arr, (int) off, dst, doff, (int) len); return; }
            readFully(ch, ByteBuffer.wrap(dst, doff, (int) len), off);
        }

        byte[] toArray() throws IOException {
            byte[] b = new byte[(int) len];
            copyTo(b, 0);
            return b;
        }
    }

    // ---------------------------------------------------------------- open

    static long[] readHeader(byte[] data) {
        if (data.length < HDR || data[0] != 'C' || data[1] != 'M' || data[2] != 'A' || data[3] != 'T')
            throw new IllegalStateException("không phải tệp .cmat");
        int ver = data[4] & 0xFF;
        if (ver > VER) throw new IllegalStateException("tệp .cmat phiên bản " + ver + " mới hơn bản đọc " + VER + ": cập nhật app");
        return new long[]{data[5] & 0xFF, u32(data, 8), u64(data, 12)};
    }

    /**
     * Each record is a 4-byte ASCII tag, a u64 length at +4 and data from +12, e.g. tag PATH with
     * length 5 puts the next record at p + 17. A repeated tag keeps the later data, and a
     * truncated payload throws on the copy.
     */
    static LinkedHashMap<String, byte[]> sections(byte[] payload) {
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
        int p = 0;
        while (p < payload.length) {
            String tag = new String(payload, p, 4, StandardCharsets.US_ASCII);
            int len = (int) u64(payload, p + 4);
            p += 12;
            byte[] b = new byte[len];
            System.arraycopy(payload, p, b, 0, len);
            p += len;
            out.put(tag, b);
        }
        return out;
    }

    /**
     * Reads the whole index into memory, decodes h[2] bytes from offset HDR, merges the sections
     * into out and returns the header's build value.
     */
    static long readIndexFile(File path, Map<String, byte[]> out) throws IOException {
        byte[] data = Files.readAllBytes(path.toPath());
        long[] h = readHeader(data);
        if (h[0] != K_INDEX) throw new IllegalStateException("index.cmat sai loại");
        byte[] payload = Lzma2.decodeXz(data, HDR, (int) h[2]);
        out.putAll(sections(payload));
        return h[1];
    }

    /**
     * A missing section reads as empty, so every table built from it has length zero.
     */
    private static byte[] section(Map<String, byte[]> s, String tag) {
        byte[] v = s.get(tag);
        return v != null ? v : new byte[0];
    }

    /**
     * Only the index is read here; volumes stay closed until vol or span first needs them, and
     * meta must be parsed before ctypes and vols are built.
     */
    CmatPack(String dir, long capMb, Fetch fetch) throws IOException {
        this.dir = dir;
        this.fetch = fetch;
        this.cap = capMb << 20;
        Map<String, byte[]> sec = new HashMap<>();
        this.build = readIndexFile(new File(dir, INDEX), sec);
        this.meta = (Json.Obj) Json.parse(new String(section(sec, "META"), StandardCharsets.UTF_8));
        byte[] pathRaw = section(sec, "PATH");
        // The -1 limit keeps trailing empty strings so the path count matches the file tables; an
        // empty section gives no paths rather than one empty path.
        this.paths = pathRaw.length > 0
                ? new String(pathRaw, StandardCharsets.UTF_8).split("\n", -1) : new String[0];
        this.idx = new HashMap<>(paths.length * 2);
        for (int i = 0; i < paths.length; i++) idx.put(paths[i], i);
        this.fileSize = readU32Array(section(sec, "FSIZ"));
        this.fileOpsStart = readU32Array(section(sec, "FOPS"));
        this.fileOpsCount = readU32Array(section(sec, "FOPN"));
        this.fileCType = section(sec, "FCTY");
        this.opRefs = readU32Array(section(sec, "OPS "));
        this.chunkLens = new int[3][];
        this.blocks = new Blk[3][];
        this.blockFirst = new long[3][];
        for (int c = 0; c < 3; c++) {
            this.chunkLens[c] = readU32Array(section(sec, "CLN" + c));
            byte[] blk = section(sec, "BLK" + c);
            // Block records are 28 bytes each; a partial trailing record is ignored.
            int n = blk.length / 28;
            this.blocks[c] = new Blk[n];
            this.blockFirst[c] = new long[n];
            for (int i = 0; i < n; i++) {
                Blk b = Blk.read(blk, i * 28);
                this.blocks[c][i] = b;
                this.blockFirst[c][i] = b.first;
            }
        }
        this.bloc = section(sec, "BLOC");
        List<Object> ct = meta.arr("ctypes");
        // The single fallback type keeps type index 0 valid when meta has no ctypes.
        if (ct == null || ct.isEmpty()) {
            this.ctypes = new String[]{"application/octet-stream"};
        } else {
            this.ctypes = new String[ct.size()];
            for (int i = 0; i < ct.size(); i++) ctypes[i] = String.valueOf(ct.get(i));
        }
        List<Object> tap = meta.arr("tap");
        if (tap == null) tap = new ArrayList<>();
        this.vols = new String[tap.size()];
        for (int i = 0; i < tap.size(); i++) {
            // A non-object entry gets an empty name and is never lazy.
            Json.Obj t = tap.get(i) instanceof Json.Obj ? (Json.Obj) tap.get(i) : null;
            vols[i] = t != null ? t.str("ten", "") : "";
            if (t != null && t.truthy("nhom") && !t.truthy("bo")) lazy.add(i);
        }
        this.generation = meta.str("the_he", "").getBytes(StandardCharsets.US_ASCII);
        byte[] b1 = section(sec, "LZHB");
        // LZHB records are 12 bytes: a u32 id, then the 8 stored bytes.
        for (int o = 0; o + 12 <= b1.length; o += 12) {
            byte[] h = new byte[8];
            System.arraycopy(b1, o + 4, h, 0, 8);
            hb.put(u32(b1, o), h);
        }
        byte[] k1 = section(sec, "LZHK");
        // LZHK records are 13 bytes: a class byte, a u32 key, then the 8 stored bytes.
        for (int o = 0; o + 13 <= k1.length; o += 13) {
            byte[] h = new byte[8];
            System.arraycopy(k1, o + 5, h, 0, 8);
            hk.put(hkKey(k1[o] & 0xFF, u32(k1, o + 1)), h);
        }
        this.channels = new FileChannel[vols.length];
        this.files = new RandomAccessFile[vols.length];
    }

    /**
     * The class goes in the high 32 bits; because keys come from u32 they never overlap it.
     */
    static long hkKey(int klass, long key) { return ((long) klass << 32) | key; }

    String contentTypeOf(int fi) {
        int ct = fileCType[fi] & 0xFF;
        return ct < ctypes.length ? ctypes[ct] : "application/octet-stream";
    }

    // ---------------------------------------------------------------- volumes

    private FileChannel vol(int i) throws IOException {
        FileChannel ch = channels[i];
        if (ch != null) return ch;
        synchronized (lock) {
            if (channels[i] != null) return channels[i];
            File f = new File(dir, vols[i]);
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            if (raf.length() == 0) { raf.close(); throw new IOException("tập rỗng: " + vols[i]); }
            files[i] = raf;
            channels[i] = raf.getChannel();
            return channels[i];
        }
    }

    boolean volOpen(int i) { return channels[i] != null; }

    byte[] volBytes(int i, long off, int len) throws IOException {
        byte[] b = new byte[len];
        readFully(vol(i), ByteBuffer.wrap(b), off);
        return b;
    }

    /**
     * The fetch path is taken only when the volume is lazy, a callback is set, the volume is not
     * open and its file is missing; otherwise the volume is opened and a missing file throws. A
     * fetched part starts at array offset 0.
     */
    private Part span(int volId, long off, long len, char kind, int id, long key) throws IOException {
        Fetch f = fetch;
        if (lazy.contains(volId) && f != null && channels[volId] == null
                && !new File(dir, vols[volId]).exists()) {
            Part p = new Part();
            p.arr = f.get(volId, off, (int) len, kind, id, key);
            p.off = 0;
            p.len = len;
            return p;
        }
        Part p = new Part();
        p.ch = vol(volId);
        p.off = off;
        p.len = len;
        return p;
    }

    /**
     * Empties the cache and closes every volume; channels are reset to null, so a later read
     * reopens them.
     */
    void close() {
        synchronized (lock) {
            cache.clear();
            usedBytes = 0;
            for (int i = 0; i < vols.length; i++) {
                try { if (files[i] != null) files[i].close(); } catch (IOException ignored) {}
                files[i] = null;
                channels[i] = null;
            }
        }
    }

    // ---------------------------------------------------------------- look-up

    private int blockOf(int cls, long z) {
        long[] first = blockFirst[cls];
        int lo = 0, hi = first.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (z < first[mid]) hi = mid;
            else lo = mid + 1;
        }
        return lo - 1;
    }

    /** Những volume mà tệp chạm tới. */
    Set<Integer> volsOf(String relpath) {
        int fi = idx.get(relpath);
        long start = fileOpsStart[fi] & 0xFFFFFFFFL;
        long n = fileOpsCount[fi] & 0xFFFFFFFFL;
        Set<Integer> out = new HashSet<>();
        for (long j = start; j < start + n; j++) {
            int ref = opRefs[(int) j];
            int cls = ref >>> SHIFT;
            long z = ref & MASK;
            if (cls == T_BLOB) {
                out.add(u16(bloc, (int) (z * 14)));
            } else {
                out.add(blocks[cls][blockOf(cls, z)].vol);
            }
        }
        return out;
    }

    /**
     * True when reading the file would go through fetch for at least one volume; with no lazy
     * volumes it returns at once without walking the ops.
     */
    boolean missingLazy(String relpath) {
        if (lazy.isEmpty()) return false;
        for (int v : volsOf(relpath))
            if (lazy.contains(v) && channels[v] == null
                    && !new File(dir, vols[v]).exists()) return true;
        return false;
    }

    // ------------------------------------------------- decoded block cache

    private static final class Entry {
        /**
         * offs[i] is chunk i's start relative to base, with offs[n] the block's total length;
         * exactly one of data or ch holds the bytes.
         */
        long[] offs;
        byte[] data;
        FileChannel ch;
        long base, cost;
    }

    /**
     * A raw block on disk is not copied: the entry points at the channel at the block's offset and
     * costs nothing against the cache. A fetched raw block keeps its array, and both LZMA codecs
     * decode to bk.raw bytes. Chunk lengths 10, 20 and 5 give offs {0, 10, 30, 35}.
     */
    private Entry decode(int cls, int b) throws IOException {
        Blk bk = blocks[cls][b];
        Part raw = span(bk.vol, bk.off, bk.stored, 'k', cls, bk.first);
        Entry e = new Entry();
        if (bk.codec == CODEC_RAW) {
            if (raw.arr != null) {
                e.data = raw.arr;
                e.base = 0;
                e.cost = raw.len;
            } else {
                e.ch = raw.ch;
                e.base = raw.off;
                e.cost = 0;
            }
        } else if (bk.codec == CODEC_LZMA || bk.codec == CODEC_LZMA_S) {
            byte[] stored = raw.arr != null ? raw.arr : raw.toArray();
            e.data = Lzma2.decode(stored, 0, stored.length, (int) bk.raw);
            e.cost = e.data.length;
        } else {
            throw new IOException("bộ nén " + bk.codec + " không biết");
        }
        if (bk.codec != CODEC_RAW && e.data.length != bk.raw)
            throw new IOException("khối " + CLASSES[cls] + " " + b + ": giải ra "
                    + e.data.length + " byte, ghi " + bk.raw);
        long[] offs = new long[(int) bk.n + 1];
        int[] lens = chunkLens[cls];
        for (int i = 0; i < bk.n; i++)
            offs[i + 1] = offs[i] + (lens[(int) (bk.first + i)] & 0xFFFFFFFFL);
        e.offs = offs;
        return e;
    }

    /**
     * The key puts the class in the high 32 bits and the block in the low ones. A cache hit
     * returns at once; otherwise the first caller registers a latch and decodes outside the lock,
     * while others wait and loop again, finding the entry or, if the decode failed, becoming the
     * decoder.
     */
    private Entry blockEntry(int cls, int b) throws IOException {
        long key = ((long) cls << 32) | b;
        for (;;) {
            Entry hit;
            CountDownLatch mine;
            CountDownLatch theirs;
            synchronized (lock) {
                Entry e = cache.get(key);
                if (e != null) return e;
                theirs = busy.get(key);
                if (theirs == null) {
                    mine = new CountDownLatch(1);
                    busy.put(key, mine);
                } else {
                    mine = null;
                }
            }
            if (mine == null) {
                try { theirs.await(); } catch (InterruptedException ex) {
                    throw new IOException("bị ngắt");
                }
                continue;
            }
            try {
                hit = decode(cls, b);
            } catch (Throwable t) {
                synchronized (lock) {
                    busy.remove(key);
                    mine.countDown();
                }
                throw t;
            }
            // The new entry is added at the tail and entries are evicted from the head while over
            // budget. Eviction stops at the new key and keeps at least one entry, so a block
            // larger than cap on its own stays cached.
            synchronized (lock) {
                if (hit != null) {
                    cache.put(key, hit);
                    usedBytes += hit.cost;
                    // vứt từ đầu, nhưng không bao giờ mục vừa giữ lấy.
                    Iterator<Map.Entry<Long, Entry>> it = cache.entrySet().iterator();
                    while (usedBytes > cap && cache.size() > 1 && it.hasNext()) {
                        Map.Entry<Long, Entry> victim = it.next();
                        if (victim.getKey() == key) break;
                        usedBytes -= victim.getValue().cost;
                        it.remove();
                    }
                }
                busy.remove(key);
                mine.countDown();
                return hit;
            }
        }
    }

    /**
     * The returned Part shares the cached array or channel; nothing is copied.
     */
    private Part chunk(int cls, long z) throws IOException {
        int b = blockOf(cls, z);
        Entry e = blockEntry(cls, b);
        int i = (int) (z - blockFirst[cls][b]);
        long lo = e.offs[i], hi = e.offs[i + 1];
        Part p = new Part();
        if (e.data != null) {
            p.arr = e.data;
            p.off = e.base + lo;
            p.len = hi - lo;
            return p;
        }
        p.ch = e.ch;
        p.off = e.base + lo;
        p.len = hi - lo;
        return p;
    }

    /**
     * The blob number indexes 14-byte BLOC records and is passed as the fetch key.
     */
    private Part blobPart(long blob) throws IOException {
        int o = (int) (blob * 14);
        return span(u16(bloc, o), u64(bloc, o + 2), u32(bloc, o + 10), 'b', 0, blob);
    }

    // ---------------------------------------------------------------- files

    boolean has(String relpath) { return idx.containsKey(relpath); }

    /** {kích thước, ctype, etag}; etag băm từ các op của tệp và the_he. */
    Object[] info(String relpath) {
        int fi = idx.get(relpath);
        int s = fileOpsStart[fi], n = fileOpsCount[fi];
        Blake2b b = new Blake2b(8);
        byte[] buf = new byte[n * 4];
        for (int j = 0; j < n; j++) p32(buf, j * 4, opRefs[s + j]);
        b.update(buf);
        b.update(generation);
        return new Object[]{fileSize[fi] & 0xFFFFFFFFL, contentTypeOf(fi),
                Blake2b.hex(b.digest())};
    }

    /**
     * Parts come in op order, and concatenating them gives the file; chunk ops decode their blocks
     * on demand.
     */
    List<Part> parts(String relpath) throws IOException {
        int fi = idx.get(relpath);
        int s = fileOpsStart[fi], n = fileOpsCount[fi];
        List<Part> out = new ArrayList<>(n);
        for (int j = s; j < s + n; j++) {
            int ref = opRefs[j];
            int cls = ref >>> SHIFT;
            int z = ref & MASK;
            out.add(cls == T_BLOB ? blobPart(z) : chunk(cls, z));
        }
        return out;
    }

    /**
     * The summed length must fit in an int.
     */
    byte[] read(String relpath) throws IOException {
        List<Part> ps = parts(relpath);
        long total = 0;
        for (Part p : ps) total += p.len;
        byte[] out = new byte[(int) total];
        int o = 0;
        for (Part p : ps) {
            p.copyTo(out, o);
            o += p.len;
        }
        return out;
    }

    /**
     * MB is reported in units of 10^6 bytes to one decimal, e.g. 12345678 bytes gives 123 after
     * rounding and then 12.3.
     */
    String stat() {
        synchronized (lock) {
            int open = 0;
            for (FileChannel c : channels) if (c != null) open++;
            return "{\"khoi_trong_bo_nho\":" + cache.size() + ",\"MB\":"
                    + Math.round(usedBytes / 100000.0) / 10.0 + ",\"tap_mo\":" + open + "}";
        }
    }

    /**
     * Record layout: u16 vol at 0, codec byte at 2, class byte at 3, u32 first at 4, u32 n at 8,
     * u64 off at 12, u32 stored at 20 and u32 raw at 24, 28 bytes in total.
     */
    static final class Blk {
        int vol, codec, cls;
        long first, n, off, stored, raw;

        static Blk read(byte[] b, int q) {
            Blk k = new Blk();
            k.vol = u16(b, q);
            k.codec = b[q + 2] & 0xFF;
            k.cls = b[q + 3] & 0xFF;
            k.first = u32(b, q + 4);
            k.n = u32(b, q + 8);
            k.off = u64(b, q + 12);
            k.stored = u32(b, q + 20);
            k.raw = u32(b, q + 24);
            return k;
        }
    }
}
