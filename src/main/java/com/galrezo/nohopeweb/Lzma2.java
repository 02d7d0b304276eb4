package com.galrezo.nohopeweb;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Bộ giải nén LZMA2 và XZ (chỉ bộ lọc LZMA2), kèm bộ ghi xz gồm toàn khúc không nén.
 */
final class Lzma2 {

    static final class Err extends RuntimeException {
        Err(String m) { super(m); }
    }

    // ── instance ────────────────────────────────────────────────────────────────
    private final short[] isMatch    = new short[12 << 4];
    private final short[] isRep      = new short[12];
    private final short[] isRepG0    = new short[12];
    private final short[] isRepG1    = new short[12];
    private final short[] isRepG2    = new short[12];
    private final short[] isRep0Long = new short[12 << 4];
    private final short[] posSlot = new short[4 * (1 << 6)];
    private final short[] specPos = new short[114];          // kNumFullDistances − kEndPosModel
    private final short[] align   = new short[1 << 4];
    private final short[] lenChoice = new short[2];
    private final short[] lenLow    = new short[16 << 3];
    private final short[] lenMid    = new short[16 << 3];
    private final short[] lenHigh   = new short[256];
    private final short[] repChoice = new short[2];
    private final short[] repLow    = new short[16 << 3];
    private final short[] repMid    = new short[16 << 3];
    private final short[] repHigh   = new short[256];
    private short[]       literalProbs = new short[0x300]; // 0x300 << (lc + lp)

    private int lc, lp, pb, lpMask, pbMask;                  // thông số LZMA
    private int state;                                       // 0..6 = sau literal, 7..11 = sau match/rep
    private int rep0, rep1, rep2, rep3;                      // khoảng cách gần nhất, lưu −1
    private final boolean grow;                              // cỡ giải chưa biết trước: mở rộng khi cạn
    private int limit = Integer.MAX_VALUE;                   // cỡ tối đa ô ghi được mở rộng tới
    private byte[] out;
    private int outPos, dictStart;

    private Lzma2(int dictMax, boolean grow) { this.out = new byte[Math.max(dictMax, 16)]; this.grow = grow; }
    private Lzma2(byte[] dst) { this.out = dst; this.grow = false; }      // ghi thẳng vào ô đích

    /** Bảo đảm còn chỗ ghi thêm n byte; chỉ mở rộng khi {@code grow}, không thì khối hỏng. */
    private void need(int n) {
        int need = outPos + n;
        if (need <= out.length) return;
        if (!grow || need > limit) throw new Err("khối giải ra dài hơn cỡ ghi trong bảng kê");
        int cap = out.length;
        while (cap < need) cap = cap < (1 << 30) ? cap * 2 : Integer.MAX_VALUE;
        if (cap > limit) cap = limit;
        byte[] grown = new byte[cap];
        System.arraycopy(this.out, 0, grown, 0, outPos);
        this.out = grown;
    }
    private int code;                                        // mã của bộ giải phạm vi
    private int range;
    private byte[] in;
    private int inPos, inEnd;

    /** Đặt props một byte (pb·45 + lp·9 + lc). */
    private void setProps(int props) {
        if (props >= 9 * 5 * 5) throw new Err("thông số LZMA sai");
        int lc = props % 9, r = props / 9, lp = r % 5, pb = r / 5;
        this.lc = lc; this.lp = lp; this.pb = pb;
        if (lc + lp > 4) throw new Err("LZMA2: lc + lp > 4");
        this.lpMask = (1 << lp) - 1;
        this.pbMask = (1 << pb) - 1;
        int n = 0x300 << (lc + lp);
        if (literalProbs.length != n) literalProbs = new short[n];
    }

    private static void fill(short[] a) { Arrays.fill(a, (short) 1024); }

    private void resetState() {
        fill(isMatch); fill(isRep); fill(isRepG0); fill(isRepG1); fill(isRepG2);
        fill(isRep0Long); fill(posSlot); fill(specPos); fill(align);
        fill(lenChoice); fill(lenLow); fill(lenMid); fill(lenHigh);
        fill(repChoice); fill(repLow); fill(repMid); fill(repHigh);
        fill(literalProbs);
        state = 0; rep0 = rep1 = rep2 = rep3 = 0;
    }

    /** Khởi bộ giải phạm vi trên vùng [off, off+len) của {@code data}; byte đầu phải là 0. */
    private void initRange(byte[] data, int off, int len) {
        if (len < 5 || off + len > data.length) throw new Err("khúc LZMA cụt");
        if (data[off] != 0) throw new Err("khúc LZMA sai đầu");
        this.in = data;
        this.inEnd = off + len;
        this.code = (data[off + 1] & 0xFF) << 24 | (data[off + 2] & 0xFF) << 16
                | (data[off + 3] & 0xFF) << 8 | (data[off + 4] & 0xFF);
        this.range = -1;                                      // 0xFFFFFFFF
        this.inPos = off + 5;
    }

    // ── các bit mã hoá ──────────────────────────────────────────────────────────

    /** Một bit theo mô hình kiểu LZMA: trả 0/1 rồi điều chỉnh {@code p[i]}. */
    private int bit(short[] p, int i) {
        int v = p[i];
        int bound = (range >>> 11) * v;                      // không tràn: range<2³², v<2¹¹
        int bit;
        // so sánh không dấu: xor bit dấu
        if ((code ^ 0x8000_0000) < (bound ^ 0x8000_0000)) {   // bit 0
            range = bound; p[i] = (short) (v + ((2048 - v) >>> 5)); bit = 0;
        } else {
            range -= bound; code -= bound; p[i] = (short) (v - (v >>> 5)); bit = 1;
        }
        if ((range & 0xFF00_0000) == 0) {
            if (inPos >= inEnd) throw new Err("khúc LZMA đọc quá cỡ");
            int b = in[inPos++] & 0xFF;
            range <<= 8; code = (code << 8) | b;
        }
        return bit;
    }

    /** Cây nhị phân {@code bits} bit từ {@code base}, bit cao trước. */
    private int tree(short[] a, int base, int bits) {
        int m = 1;
        for (int i = 0; i < bits; i++) m = (m << 1) | bit(a, base + m);
        return m - (1 << bits);
    }

    /** Như {@link #tree} nhưng bit thấp trước. */
    private int revTree(short[] a, int base, int bits) {
        int m = 1, sym = 0;
        for (int i = 0; i < bits; i++) {
            int b = bit(a, base + m);
            m = (m << 1) | b; sym |= b << i;
        }
        return sym;
    }

    /** {@code n} bit trực tiếp (không mô hình xác suất), bit cao trước. */
    private int direct(int n) {
        int sym = 0;
        while (n-- > 0) {
            range >>>= 1; code -= range;
            int t = -(code >>> 31);                          // −1 nếu code < range, ngược lại 0
            code += range & t;
            sym <<= 1; sym |= t + 1;                         // −1 → bit 0, 0 → bit 1
            if ((range & 0xFF00_0000) == 0) {
                if (inPos >= inEnd) throw new Err("khúc LZMA đọc quá cỡ");
                int b = in[inPos++] & 0xFF;
                range <<= 8; code = (code << 8) | b;
            }
        }
        return sym;
    }

    /** Đọc độ dài (chưa cộng 2): low 0..7, mid 8..15, high 16..271. */
    private int len(short[] choice, short[] low, short[] mid, short[] high, int posState) {
        if (bit(choice, 0) == 0) return tree(low, posState << 3, 3);
        if (bit(choice, 1) == 0) return 8 + tree(mid, posState << 3, 3);
        return 16 + tree(high, 0, 8);
    }

    /** Giải mã khoảng cách (đã trừ 1) theo độ dài {@code len}. */
    private int dist(int len) {
        int lenState = len < 4 ? len : 3;
        int slot = tree(posSlot, lenState << 6, 6);
        if (slot < 4) return slot;
        int bits = (slot >>> 1) - 1;
        int base = (2 | (slot & 1)) << bits;
        int dist = base;
        if (slot < 14) {
            dist += revTree(specPos, base - slot - 1, bits);
        } else {                                             // bit trực tiếp + 4 bit thấp qua align
            dist += direct(bits - 4) << 4;
            dist += revTree(align, 0, 4);
        }
        return dist;
    }

    // ── nội dung khối ───────────────────────────────────────────────────────────

    /** Giải một literal; state ≥ 7 thì dùng byte tại khoảng cách rep0 làm ngữ cảnh. */
    private void literal() {
        int pos = outPos - dictStart;
        int prevByte = pos > 0 ? (out[outPos - 1] & 0xFF) : 0;
        int base = (((pos & lpMask) << lc) + (prevByte >>> (8 - lc))) * 0x300;
        int sym = 1;
        if (state >= 7) {
            int matchByte = out[outPos - rep0 - 1] & 0xFF;   // rep0 lưu khoảng cách −1
            int b;
            do {
                int matchBit = (matchByte >>> 7) & 1;
                matchByte <<= 1;
                b = bit(literalProbs, base + ((1 + matchBit) << 8) + sym);
                sym = (sym << 1) | b;
                if (matchBit != b) break;
            } while (sym < 0x100);
        }
        while (sym < 0x100) sym = (sym << 1) | bit(literalProbs, base + sym);
        out[outPos++] = (byte) sym;
    }

    /** Giải {@code unpack} byte của một khúc LZMA nén vào {@code out}. */
    private void chunk(int unpack) {
        int end = outPos + unpack;
        need(unpack);
        byte[] o = out;                                      // cục bộ hoá vòng nóng
        while (outPos < end) {
            int posState = pbMask & (outPos - dictStart);
            int stIdx = (state << 4) + posState;
            if (0 == bit(isMatch, stIdx)) {
                literal(); state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
                continue;
            }
            int mLen;
            if (bit(isRep, state) != 0) {
                if (outPos == dictStart) throw new Err("LZMA: lặp lại khi từ điển trống");
                if (0 == bit(isRepG0, state)) {
                    if (0 == bit(isRep0Long, stIdx)) {
                        state = state < 7 ? 9 : 11;
                        o[outPos] = o[outPos - rep0 - 1];
                        outPos++;
                        continue;
                    }
                } else {
                    int dBit;
                    if (0 == bit(isRepG1, state)) dBit = rep1;
                    else {
                        if (0 == bit(isRepG2, state)) dBit = rep2;
                        else { dBit = rep3; rep3 = rep2; }
                        rep2 = rep1;
                    }
                    rep1 = rep0; rep0 = dBit;
                }
                mLen = len(repChoice, repLow, repMid, repHigh, posState);
                state = state < 7 ? 8 : 11;
            } else {
                rep3 = rep2; rep2 = rep1; rep1 = rep0;
                mLen = len(lenChoice, lenLow, lenMid, lenHigh, posState);
                state = state < 7 ? 7 : 10;
                rep0 = dist(mLen);
                if (rep0 == 0xFFFF_FFFF) throw new Err("LZMA2 không có dấu kết thúc khúc");
            }
            mLen += 2;                                       // MATCH_LEN_MIN
            if (Integer.compareUnsigned(rep0, outPos - dictStart) >= 0) throw new Err("LZMA: khoảng cách vượt từ điển");
            if (outPos + mLen > end) throw new Err("LZMA: đoạn lặp vượt cuối khúc");
            for (int copy = outPos - rep0 - 1; mLen-- > 0; ) o[outPos++] = o[copy++];
        }
    }

    // ── khung LZMA2 ─────────────────────────────────────────────────────────────

    /** Chạy khung LZMA2 trên {@code inLen} byte của {@code in} từ {@code inOff}.
     *  {@code total ≥ 0} là cỡ giải biết trước và phải khớp; {@code total < 0} thì ô ghi tự
     *  mở rộng. {@code outTarget != null}: ghi thẳng vào đó. {@code consumed[0]} nhận số byte
     *  đã đọc, kể cả byte kết thúc. */
    private static Lzma2 run(byte[] in, int inOff, int inLen, int total, int[] consumed, byte[] outTarget) {
        boolean bounded = total >= 0;
        Lzma2 d;
        if (outTarget != null) d = new Lzma2(outTarget);
        else {
            int guess = Math.max(inLen * 3, 64 * 1024);
            d = new Lzma2(bounded ? Math.min(total, guess) : guess, !bounded || total > guess);
            if (bounded) d.limit = total;
        }
        int p = inOff, end = inOff + inLen;
        boolean needState = true, needProps = true;           // khúc đầu phải đặt lại từ điển và thông số
        while (p < end) {
            int cb = in[p++] & 0xFF;
            if (cb == 0) {                                    // kết thúc luồng
                if (consumed != null) consumed[0] = p - inOff;
                if (bounded && d.outPos != total) throw new Err("giải ra " + d.outPos + " byte, cần " + total);
                return d;
            }
            if (cb == 1 || cb == 2) {                        // khúc không nén (1: có reset từ điển)
                if      (cb == 1) { d.dictStart = d.outPos; needState = false; }   // reset từ điển
                else if (needState) throw new Err("LZMA2: thiếu đặt lại từ điển");
                if (p + 2 > end) throw new Err("dòng LZMA2 cụt");
                int len = ((in[p++] & 0xFF) << 8 | (in[p++] & 0xFF)) + 1;
                if (p + len > end) throw new Err("dòng LZMA2 cụt");
                d.need(len);
                System.arraycopy(in, p, d.out, d.outPos, len);
                d.outPos += len; p += len;
                continue;
            }
            if (cb < 0x80) throw new Err("LZMA2: byte điều khiển sai");
            // khúc nén: 0x80 | imode<<5 | unpackHi, unpackMid, unpackLo, packLen(2B)
            if (p + 4 > end) throw new Err("dòng LZMA2 cụt");
            int unpack = ((cb & 0x1F) << 16) + ((in[p] & 0xFF) << 8) + (in[p + 1] & 0xFF) + 1; // cỡ lưu trừ 1
            int pack = ((in[p + 2] & 0xFF) << 8) + (in[p + 3] & 0xFF) + 1;
            p += 4;
            int imode = (cb >>> 5) & 3;
            if      (imode == 3) { d.dictStart = d.outPos; needState = false; }
            else if (needState)  throw new Err("LZMA2: thiếu đặt lại từ điển");
            if (imode >= 2) {                              // props mới
                if (p >= end) throw new Err("dòng LZMA2 cụt");
                d.setProps(in[p] & 0xFF); p++;
                needProps = false;
            } else if (needProps) throw new Err("LZMA2: thiếu thông số");
            if (imode >= 1) d.resetState();                // reset trạng thái
            if (p + pack > end) throw new Err("dòng LZMA2 cụt");
            d.initRange(in, p, pack);
            d.chunk(unpack); p += pack;
        }
        throw new Err("dòng LZMA2 cụt");
    }

    /** Dùng thẳng ô khi vừa khớp, không thì cắt bớt phần thừa. */
    static byte[] decode(byte[] in, int inOff, int inLen, int total, int[] consumed) {
        Lzma2 d = run(in, inOff, inLen, total, consumed, null);
        if (d.outPos == d.out.length) return d.out;
        byte[] r = new byte[d.outPos];
        System.arraycopy(d.out, 0, r, 0, d.outPos);
        return r;
    }

    static byte[] decode(byte[] in, int inOff, int inLen, int total) {
        return decode(in, inOff, inLen, total, null);
    }
    /** Giải vào ô sẵn có {@code dst}, trả số byte đã ghi. */
    static int decodeInto(byte[] in, int inOff, int inLen, byte[] dst, int total) {
        return run(in, inOff, inLen, total, null, dst).outPos;
    }

    // ── XZ: checksum không kiểm ──

    private static long vint(byte[] d, int[] p) {
        long v = 0; for (int i = 0; i < 9; i++) {
            int b = d[p[0]++] & 0xFF; v |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new Err("xz: số độ dài sai");
    }

    /** Giải một luồng xz chỉ dùng bộ lọc LZMA2; các khối được nối lại theo thứ tự. */
    static byte[] decodeXz(byte[] bs, int off, int len) {
        int end = off + len;
        if (len < 12 + 12 || (bs[off] & 0xFF) != 0xFD
                || bs[off + 1] != '7' || bs[off + 2] != 'z' || bs[off + 3] != 'X'
                || bs[off + 4] != 'Z' || bs[off + 5] != 0) throw new Err("không phải tệp xz");
        int ck = bs[off + 7] & 0xF;                          // check-id từ cờ luồng
        int ckSize = ck == 0 ? 0 : ck <= 3 ? 4 : ck <= 6 ? 8 : ck <= 9 ? 16 : ck <= 12 ? 32 : 64;
        List<byte[]> parts = new ArrayList<>();
        long total = 0;
        for (int p = off + 12; p < end; ) {
            int h0 = bs[p] & 0xFF;
            if (h0 == 0) {                                   // byte 0 ở vị trí khối = bắt đầu index
                if (parts.size() == 1) return parts.get(0);  // một khối: trả thẳng
                byte[] joined = new byte[(int) total];
                int w = 0; for (byte[] a : parts) { System.arraycopy(a, 0, joined, w, a.length); w += a.length; }
                return joined;
            }
            int hs = (h0 + 1) * 4;
            int flags = bs[p + 1] & 0xFF;
            int[] q = { p + 2 };
            if ((flags & 0x40) != 0) vint(bs, q);
            long unpack = (flags & 0x80) != 0 ? vint(bs, q) : -1;
            if (unpack > Integer.MAX_VALUE) throw new Err("xz: khối quá lớn");
            int nf = (flags & 3) + 1;
            for (int f = 0; f < nf; f++) { long fid = vint(bs, q), pl = vint(bs, q);
                if (fid != 0x21) throw new Err("xz: bộ lọc " + fid + " chưa hỗ trợ");
                q[0] += (int) pl; }                          // bỏ qua thông số bộ lọc
            int dataStart = p + hs;
            int[] used = new int[1];
            byte[] chunk = decode(bs, dataStart, end - dataStart,
                    unpack >= 0 ? (int) unpack : -1, used);
            parts.add(chunk); total += chunk.length;
            int csize = used[0];
            p = dataStart + csize + ((4 - (csize & 3)) & 3) + ckSize;   // đệm + bỏ checksum
        }
        throw new Err("xz cụt");
    }

    // ── XZ: ghi luồng gồm toàn khúc LZMA2 không nén ──

    private static void u32(ByteArrayOutputStream out, long v) {
        out.write((int) v);
        out.write((int) (v >>> 8));
        out.write((int) (v >>> 16));
        out.write((int) (v >>> 24));
    }

    private static long crc(byte[] b, int off, int len) {
        CRC32 c = new CRC32();
        c.update(b, off, len);
        return c.getValue();
    }

    /** Ghi số nguyên độ dài thay đổi của xz vào {@code b} từ {@code p}, trả vị trí kế tiếp. */
    private static int vliW(byte[] b, int p, long v) {
        while (v >= 128) {
            b[p] = (byte) (0x80 | v);
            v >>>= 7;
            p++;
        }
        b[p] = (byte) v;
        return p + 1;
    }

    /** Bọc {@code data} thành một luồng xz một khối, check CRC32, LZMA2 chỉ gồm khúc không nén. */
    static byte[] xzStored(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + data.length / 65536 * 3 + 128);
        out.write(new byte[] { (byte) 0xFD, '7', 'z', 'X', 'Z', 0 }, 0, 6);   // magic
        byte[] flags = { 0, 1 };                             // cờ luồng: check = CRC32
        out.write(flags, 0, 2);
        u32(out, crc(flags, 0, 2));
        byte[] hdr = new byte[12];                           // header khối: một bộ lọc LZMA2
        hdr[0] = 2;
        hdr[1] = 0;
        hdr[2] = 0x21;
        hdr[3] = 1;
        hdr[4] = 22;
        long hc = crc(hdr, 0, 8);
        hdr[8] = (byte) hc;
        hdr[9] = (byte) (hc >>> 8);
        hdr[10] = (byte) (hc >>> 16);
        hdr[11] = (byte) (hc >>> 24);
        int blockStart = out.size();
        out.write(hdr, 0, 12);
        int p = 0;
        boolean first = true;
        while (p < data.length) {
            int len = Math.min(65536, data.length - p);
            out.write(first ? 1 : 2);                        // 1 = reset từ điển ở khúc đầu
            out.write((len - 1) >>> 8);
            out.write(len - 1);
            out.write(data, p, len);
            p += len;
            first = false;
        }
        out.write(0);                                        // byte điều khiển 0 = kết thúc luồng LZMA2
        long unpadded = out.size() - blockStart;
        while ((out.size() - blockStart) % 4 != 0) out.write(0);
        u32(out, crc(data, 0, data.length));
        byte[] index = new byte[64];
        index[0] = 0;                                        // index indicator
        int n = vliW(index, vliW(index, vliW(index, 1, 1), unpadded + 4), data.length);
        while (n % 4 != 0) index[n++] = 0;
        long ic = crc(index, 0, n);
        out.write(index, 0, n);
        u32(out, ic);
        long backward = (n + 4) / 4 - 1;
        byte[] footer = { (byte) backward, (byte) (backward >>> 8), (byte) (backward >>> 16), (byte) (backward >>> 24),
                flags[0], flags[1] };
        u32(out, crc(footer, 0, 6));
        out.write(footer, 0, 6);
        out.write('Y');                                      // footer magic
        out.write('Z');
        return out.toByteArray();
    }
}
