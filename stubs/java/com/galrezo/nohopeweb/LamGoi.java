package com.galrezo.nohopeweb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2Options;

/**
 * Stand-in for the publisher's pack tool: from a folder of plain files it writes the folder that
 * the download server serves (latest.json, data/index.cmat and the volumes) in the format that
 * CmatPack reads. Files under gv/ go to the lazy volume gv.dat, the rest to goc.dat. Images are
 * blobs; other files are cut into chunks of class "txt" (html, css, json) or "lit" (the rest),
 * one block per volume and class, LZMA2 when that saves at least a quarter and raw otherwise.
 */
final class LamGoi {
    static final String[] TAP = {"goc.dat", "gv.dat"};
    static final int CHUNK = 512;

    private LamGoi() {}

    static void lam(File goc, File ra, long build) throws IOException {
        List<String> paths = new ArrayList<>();
        list(goc, "", paths);
        ByteArrayOutputStream[] vol = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        List<List<List<byte[]>>> chunks = new ArrayList<>();   // [class][volume] -> chunks
        for (int c = 0; c < 3; c++) chunks.add(List.of(new ArrayList<>(), new ArrayList<>()));
        List<String> ctypes = new ArrayList<>();
        List<List<int[]>> fileOps = new ArrayList<>();         // per file, per op: {class, volume, index}
        ByteArrayOutputStream fsiz = new ByteArrayOutputStream(), fcty = new ByteArrayOutputStream();
        ByteArrayOutputStream bloc = new ByteArrayOutputStream(), lzhb = new ByteArrayOutputStream();
        int blobs = 0;
        for (String p : paths) {
            byte[] b = Files.readAllBytes(new File(goc, p).toPath());
            int v = p.startsWith("gv/") ? 1 : 0;
            String ext = p.substring(p.lastIndexOf('.') + 1);
            String ct = ext.equals("html") ? "text/html; charset=utf-8" : ext.equals("js") ? "text/javascript; charset=utf-8"
                    : ext.equals("css") ? "text/css" : ext.equals("json") ? "application/json" : "image/" + ext;
            if (!ctypes.contains(ct)) ctypes.add(ct);
            fsiz.write(u32(b.length), 0, 4);
            fcty.write(ctypes.indexOf(ct));
            List<int[]> ops = new ArrayList<>();
            if (ext.equals("png") || ext.equals("jpg") || ext.equals("webp")) {
                byte[] rec = new byte[14];
                CmatPack.p16(rec, 0, v);
                CmatPack.p64(rec, 2, vol[v].size());
                CmatPack.p32(rec, 10, b.length);
                bloc.write(rec, 0, 14);
                lzhb.write(u32(blobs), 0, 4);
                lzhb.write(Blake2b.hash(b, 8), 0, 8);
                vol[v].write(b, 0, b.length);
                ops.add(new int[]{CmatPack.T_BLOB, v, blobs++});
            } else {
                int c = ext.equals("html") || ext.equals("css") || ext.equals("json") ? 2 : 0;
                List<byte[]> mine = chunks.get(c).get(v);
                for (int o = 0; o == 0 || o < b.length; o += CHUNK) {
                    byte[] piece = new byte[Math.min(CHUNK, b.length - o)];
                    System.arraycopy(b, o, piece, 0, piece.length);
                    ops.add(new int[]{c, v, mine.size()});
                    mine.add(piece);
                }
            }
            fileOps.add(ops);
        }
        // Chunks are numbered per class, volume 0's block first, so the blocks sort by first chunk.
        ByteArrayOutputStream[] cln = new ByteArrayOutputStream[3], blk = new ByteArrayOutputStream[3];
        ByteArrayOutputStream lzhk = new ByteArrayOutputStream();
        int[][] base = new int[3][2];
        for (int c = 0; c < 3; c++) {
            cln[c] = new ByteArrayOutputStream();
            blk[c] = new ByteArrayOutputStream();
            for (int v = 0; v < 2; v++) {
                List<byte[]> mine = chunks.get(c).get(v);
                base[c][v] = cln[c].size() / 4;
                if (mine.isEmpty()) continue;
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                for (byte[] piece : mine) {
                    raw.write(piece, 0, piece.length);
                    cln[c].write(u32(piece.length), 0, 4);
                }
                byte[] plain = raw.toByteArray();
                byte[] packed = lzma2(plain);
                boolean nen = packed.length * 4 <= plain.length * 3;
                byte[] stored = nen ? packed : plain;
                byte[] e = new byte[28];
                CmatPack.p16(e, 0, v);
                e[2] = (byte) (nen ? CmatPack.CODEC_LZMA : CmatPack.CODEC_RAW);
                e[3] = (byte) c;
                CmatPack.p32(e, 4, base[c][v]);
                CmatPack.p32(e, 8, mine.size());
                CmatPack.p64(e, 12, vol[v].size());
                CmatPack.p32(e, 20, stored.length);
                CmatPack.p32(e, 24, plain.length);
                blk[c].write(e, 0, 28);
                lzhk.write(c);
                lzhk.write(u32(base[c][v]), 0, 4);
                lzhk.write(Blake2b.hash(stored, 8), 0, 8);
                vol[v].write(stored, 0, stored.length);
            }
        }
        ByteArrayOutputStream ops = new ByteArrayOutputStream(), fops = new ByteArrayOutputStream();
        ByteArrayOutputStream fopn = new ByteArrayOutputStream();
        int n = 0;
        for (List<int[]> row : fileOps) {
            fops.write(u32(n), 0, 4);
            fopn.write(u32(row.size()), 0, 4);
            for (int[] op : row) {
                int z = op[0] == CmatPack.T_BLOB ? op[2] : base[op[0]][op[1]] + op[2];
                ops.write(u32(((long) op[0] << CmatPack.SHIFT) | z), 0, 4);
                n++;
            }
        }
        File data = new File(ra, "data");
        data.mkdirs();
        Json.Obj meta = new Json.Obj();
        meta.put("ctypes", ctypes);
        List<Object> tap = new ArrayList<>();
        for (int v = 0; v < 2; v++) {
            byte[] b = vol[v].toByteArray();
            Files.write(new File(data, TAP[v]).toPath(), b);
            Json.Obj t = new Json.Obj();
            t.put("ten", TAP[v]);
            t.put("co", (long) b.length);
            t.put("b2", Blake2b.hex(Blake2b.hash(b, 32)));
            if (v == 1) t.put("nhom", true);
            tap.add(t);
        }
        meta.put("tap", tap);
        meta.put("the_he", String.valueOf(build));
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        section(payload, "META", Json.dump(meta).getBytes(StandardCharsets.UTF_8));
        section(payload, "PATH", String.join("\n", paths).getBytes(StandardCharsets.UTF_8));
        section(payload, "FSIZ", fsiz.toByteArray());
        section(payload, "FOPS", fops.toByteArray());
        section(payload, "FOPN", fopn.toByteArray());
        section(payload, "FCTY", fcty.toByteArray());
        section(payload, "OPS ", ops.toByteArray());
        for (int c = 0; c < 3; c++) {
            section(payload, "CLN" + c, cln[c].toByteArray());
            section(payload, "BLK" + c, blk[c].toByteArray());
        }
        section(payload, "BLOC", bloc.toByteArray());
        section(payload, "LZHB", lzhb.toByteArray());
        section(payload, "LZHK", lzhk.toByteArray());
        byte[] xz = Lzma2.xzStored(payload.toByteArray());
        byte[] index = new byte[CmatPack.HDR + xz.length];
        index[0] = 'C';
        index[1] = 'M';
        index[2] = 'A';
        index[3] = 'T';
        index[4] = CmatPack.VER;
        index[5] = CmatPack.K_INDEX;
        CmatPack.p32(index, 8, build);
        CmatPack.p64(index, 12, xz.length);
        System.arraycopy(xz, 0, index, CmatPack.HDR, xz.length);
        Files.write(new File(data, CmatPack.INDEX).toPath(), index);
        Files.write(new File(ra, "latest.json").toPath(), ("{\"build\":" + build + ",\"luc\":"
                + System.currentTimeMillis() / 1000 + ",\"g4u\":{\"bat\":true}}").getBytes(StandardCharsets.UTF_8));
    }

    private static void list(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) list(f, prefix + f.getName() + "/", out);
            else out.add(prefix + f.getName());
        }
    }

    private static byte[] u32(long v) {
        byte[] b = new byte[4];
        CmatPack.p32(b, 0, v);
        return b;
    }

    private static void section(ByteArrayOutputStream out, String tag, byte[] body) {
        byte[] h = new byte[12];
        System.arraycopy(tag.getBytes(StandardCharsets.US_ASCII), 0, h, 0, 4);
        CmatPack.p64(h, 4, body.length);
        out.write(h, 0, 12);
        out.write(body, 0, body.length);
    }

    static byte[] lzma2(byte[] plain) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (FinishableOutputStream os = new LZMA2Options().getOutputStream(new FinishableWrapperOutputStream(bo))) {
            os.write(plain);
        }
        return bo.toByteArray();
    }
}
