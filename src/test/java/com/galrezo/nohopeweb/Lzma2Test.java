/*
 * Checks the Lzma2 decoder against two encoders: LamGoi.lzma2 for raw LZMA2 streams, and the xz
 * library (org.tukaani.xz) for .xz containers. The sample data holds both compressible text and
 * random bytes, so both compressed and stored chunks get decoded. Lzma2.xzStored output must be
 * readable by the library's XZInputStream. Truncated, mis-sized, malformed or filtered input must
 * fail with Lzma2.Err.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.tukaani.xz.DeltaOptions;
import org.tukaani.xz.FilterOptions;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZInputStream;
import org.tukaani.xz.XZOutputStream;

public class Lzma2Test {
    /** Text that compresses well, then random bytes that LZMA2 keeps in stored chunks. */
    private static byte[] mau() {
        byte[] b = new byte[300_000];
        // charAt(i % 9) only reaches the nine characters of "Gia Viên ", each cast to a byte, so
        // the first 200000 bytes cycle through nine values.
        for (int i = 0; i < 200_000; i++) b[i] = (byte) ("Gia Viên " + (i / 97)).charAt(i % 9);
        byte[] r = new byte[100_000];
        // The fixed seed 7 makes the random tail, and so every encoded stream, the same on each
        // run.
        new Random(7).nextBytes(r);
        System.arraycopy(r, 0, b, 200_000, r.length);
        return b;
    }

    /**
     * Each blockSize slice of plain becomes its own xz block through endBlock. A blockSize of
     * plain.length gives one block; 70_000 on 300_000 bytes gives five blocks, the last of 20_000
     * bytes.
     */
    private static byte[] xz(byte[] plain, int blockSize, FilterOptions... filters) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (XZOutputStream os = new XZOutputStream(bo, filters)) {
            for (int o = 0; o < plain.length; o += blockSize) {
                os.write(plain, o, Math.min(blockSize, plain.length - o));
                os.endBlock();
            }
        }
        return bo.toByteArray();
    }

    @Test
    public void giaiLzma2CoKhucNenVaKhucKhongNen() throws IOException {
        byte[] plain = mau();
        byte[] packed = LamGoi.lzma2(plain);
        assertTrue(packed.length < plain.length);
        assertArrayEquals(plain, Lzma2.decode(packed, 0, packed.length, plain.length));
        // -1 stands for an unknown output size, so the decoder must find the end from the stream
        // itself.
        assertArrayEquals(plain, Lzma2.decode(packed, 0, packed.length, -1));
        byte[] dst = new byte[plain.length];
        // decodeInto returns the number of bytes written into dst.
        assertEquals(plain.length, Lzma2.decodeInto(packed, 0, packed.length, dst, plain.length));
        assertArrayEquals(plain, dst);
        int[] used = new int[1];
        byte[] padded = Arrays.copyOf(packed, packed.length + 10);
        Lzma2.decode(padded, 0, padded.length, plain.length, used);
        // With 10 bytes of padding after the stream, used[0] must report only the stream's own
        // length. This shows the decoder stops at the end marker rather than at the end of the
        // buffer.
        assertEquals(packed.length, used[0]);
    }

    @Test
    public void giaiXzNhieuKhoi() throws IOException {
        byte[] plain = mau();
        byte[] one = xz(plain, plain.length, new LZMA2Options());
        assertArrayEquals(plain, Lzma2.decodeXz(one, 0, one.length));
        byte[] many = xz(plain, 70_000, new LZMA2Options());
        assertArrayEquals(plain, Lzma2.decodeXz(many, 0, many.length));
    }

    @Test
    public void xzStoredLaXzDung() throws IOException {
        byte[] plain = mau();
        byte[] stored = Lzma2.xzStored(plain);
        assertArrayEquals(plain, Lzma2.decodeXz(stored, 0, stored.length));
        assertArrayEquals(plain, new XZInputStream(new ByteArrayInputStream(stored)).readAllBytes());
        byte[] empty = Lzma2.xzStored(new byte[0]);
        assertEquals(0, new XZInputStream(new ByteArrayInputStream(empty)).readAllBytes().length);
    }

    @Test
    public void loiDuLieuHong() throws IOException {
        byte[] plain = mau();
        byte[] packed = LamGoi.lzma2(plain);
        // An expected size one byte short or one byte long must both be rejected.
        assertThrows(Lzma2.Err.class, () -> Lzma2.decode(packed, 0, packed.length, plain.length - 1));
        assertThrows(Lzma2.Err.class, () -> Lzma2.decode(packed, 0, packed.length, plain.length + 1));
        // Half the stream is cut off, so it ends without an end marker.
        assertThrows(Lzma2.Err.class, () -> Lzma2.decode(packed, 0, packed.length / 2, -1));
        // A 10-byte destination cannot hold the 300000-byte output.
        assertThrows(Lzma2.Err.class, () -> Lzma2.decodeInto(packed, 0, packed.length, new byte[10], 10));
        // A first chunk that keeps the dictionary, and one whose control byte is not LZMA2's.
        assertThrows(Lzma2.Err.class, () -> Lzma2.decode(new byte[]{2, 0, 0, 'a', 0}, 0, 5, -1));
        assertThrows(Lzma2.Err.class, () -> Lzma2.decode(new byte[]{3, 0, 0, 'a', 0}, 0, 5, -1));
        byte[] x = xz(plain, plain.length, new LZMA2Options());
        byte[] notXz = x.clone();
        // The xz header magic begins FD '7' 'z' 'X' 'Z' 00, so writing '8' at index 1 breaks it.
        notXz[1] = '8';
        assertThrows(Lzma2.Err.class, () -> Lzma2.decodeXz(notXz, 0, notXz.length));
        // Cutting 40000 bytes from the end removes the index and footer, along with part of the
        // block.
        assertThrows(Lzma2.Err.class, () -> Lzma2.decodeXz(x, 0, x.length - 40_000));
        byte[] delta = xz(plain, plain.length, new DeltaOptions(), new LZMA2Options());
        // A Delta filter ahead of LZMA2 must be rejected, not decoded as plain LZMA2.
        assertThrows(Lzma2.Err.class, () -> Lzma2.decodeXz(delta, 0, delta.length));
    }
}
