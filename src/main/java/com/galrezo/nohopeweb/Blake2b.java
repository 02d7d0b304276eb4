/*
 * Computes unkeyed BLAKE2b digests, either of a whole byte array in one call or streamed over a
 * file for an integrity check. An instance holds the chaining words h, a 128-byte block buffer
 * with its fill count n, and the byte counter t. update copies input into the buffer and
 * compresses each full block only once more input follows. digest zero-pads the held bytes,
 * compresses them with the final flag and reads the output from h, so every update must come
 * before digest.
 */
package com.galrezo.nohopeweb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * BLAKE2b (RFC 7693), không khoá.
 */
final class Blake2b {
    /**
     * Initial chaining values: copied into h by the constructor and into v[8..15] by every
     * compress call.
     */
    private static final long[] IV = {
        0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL, 0x3c6ef372fe94f82bL, 0xa54ff53a5f1d36f1L,
        0x510e527fade682d1L, 0x9b05688c2b3e6c1fL, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L,
    };
    /**
     * One ordering of the 16 message words per round; compress picks row r % 10, so rounds 10 and
     * 11 reuse rows 0 and 1.
     */
    private static final byte[][] SIGMA = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
        {14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3},
        {11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4},
        {7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8},
        {9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13},
        {2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9},
        {12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11},
        {13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10},
        {6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5},
        {10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0},
    };

    private final long[] h = new long[8];
    private final byte[] buf = new byte[128];
    private final int outLen;
    private int n;      // bytes waiting in buf
    private long t;     // bytes compressed so far

    Blake2b(int outLen) {
        this.outLen = outLen;
        System.arraycopy(IV, 0, h, 0, 8);
        // Folds outLen into the first chaining word together with the fixed parameter bits, so a
        // 32-byte and a 64-byte digest of the same input are unrelated, not prefixes of each
        // other.
        h[0] ^= 0x01010000L ^ outLen;
    }

    void update(byte[] b) { update(b, 0, b.length); }

    /**
     * For 300 bytes in one call, the loop fills 128 bytes, then compresses them (t=128) and takes
     * 128 more, then compresses again (t=256) and keeps the last 44 bytes with n=44 for digest.
     */
    private void update(byte[] b, int off, int len) {
        while (len > 0) {
            // A full buffer is compressed only once more input arrives, since the last block
            // must be compressed with the final flag.
            if (n == 128) {
                t += 128;
                compress(false);
                n = 0;
            }
            int k = Math.min(len, 128 - n);
            System.arraycopy(b, off, buf, n, k);
            n += k;
            off += k;
            len -= k;
        }
    }

    byte[] digest() {
        // The counter covers only the real bytes, not the zero padding; empty input compresses one
        // all-zero block with t=0.
        t += n;
        Arrays.fill(buf, n, 128, (byte) 0);
        compress(true);
        byte[] out = new byte[outLen];
        // Output is little-endian per word: byte i is byte i & 7 of h[i >>> 3], so byte 9 is bits
        // 8 to 15 of h[1].
        for (int i = 0; i < outLen; i++) out[i] = (byte) (h[i >>> 3] >>> (8 * (i & 7)));
        return out;
    }

    /**
     * Mixes the 16 words in buf into h over 12 rounds, with the working vector v built from h, IV
     * and the counter.
     */
    private void compress(boolean last) {
        long[] v = new long[16];
        long[] m = new long[16];
        System.arraycopy(h, 0, v, 0, 8);
        System.arraycopy(IV, 0, v, 8, 8);
        // Only the low counter word is mixed in, since t is a single long.
        v[12] ^= t;
        if (last) v[14] = ~v[14];
        for (int i = 0; i < 16; i++) m[i] = CmatPack.u64(buf, i * 8);
        // Each round runs G on the four columns of v and then on the four diagonals, each call
        // taking two message words chosen by the round's SIGMA row.
        for (int r = 0; r < 12; r++) {
            byte[] s = SIGMA[r % 10];
            g(v, 0, 4, 8, 12, m[s[0]], m[s[1]]);
            g(v, 1, 5, 9, 13, m[s[2]], m[s[3]]);
            g(v, 2, 6, 10, 14, m[s[4]], m[s[5]]);
            g(v, 3, 7, 11, 15, m[s[6]], m[s[7]]);
            g(v, 0, 5, 10, 15, m[s[8]], m[s[9]]);
            g(v, 1, 6, 11, 12, m[s[10]], m[s[11]]);
            g(v, 2, 7, 8, 13, m[s[12]], m[s[13]]);
            g(v, 3, 4, 9, 14, m[s[14]], m[s[15]]);
        }
        // Feed-forward: each chaining word absorbs both halves of the working vector.
        for (int i = 0; i < 8; i++) h[i] ^= v[i] ^ v[i + 8];
    }

    private static void g(long[] v, int a, int b, int c, int d, long x, long y) {
        v[a] += v[b] + x;
        v[d] = Long.rotateRight(v[d] ^ v[a], 32);
        v[c] += v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 24);
        v[a] += v[b] + y;
        v[d] = Long.rotateRight(v[d] ^ v[a], 16);
        v[c] += v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 63);
    }

    static byte[] hash(byte[] b, int outLen) {
        Blake2b d = new Blake2b(outLen);
        d.update(b);
        return d.digest();
    }

    /**
     * Two lowercase hex digits per byte, high nibble first, so a 32-byte digest gives 64
     * characters.
     */
    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >>> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        return s.toString();
    }

    /** Băm 32 byte của cả tệp, dạng hex như b2sum -l 256 in ra; progress có thể null. */
    static String volHash(String path, Src.Tick progress) throws IOException {
        Blake2b d = new Blake2b(32);
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[1 << 16];
            int k;
            // Reads in 64 KiB chunks and reports each chunk's byte count to progress, when given,
            // as soon as it is hashed.
            while ((k = in.read(buf)) > 0) {
                d.update(buf, 0, k);
                if (progress != null) progress.tick(k);
            }
        }
        return hex(d.digest());
    }
}
