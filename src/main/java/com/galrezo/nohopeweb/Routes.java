/*
 * Answers every request to the local server. Paths under /__nh/id/ go to G4u, other /__nh/ paths
 * require the page's own Host and Origin, and the rest are files read from the open CmatPack, with
 * ETag and single-range support. pack, gv and loi are set by MainActivity's update thread and read
 * here on server threads.
 */
package com.galrezo.nohopeweb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Bộ xử lý của máy chủ nội bộ: tệp của gói cho trang game, cùng các đường /__nh/ của app.
 */
final class Routes implements HttpServer.Handler {
    /**
     * Volatile fields, so server threads see values written by the update thread.
     */
    volatile CmatPack pack;
    volatile LazyGv gv;
    volatile String loi = "Đang cập nhật dữ liệu, thử lại sau ít giây.";

    /** Yêu cầu đến từ chính trang mà máy chủ này phục vụ. */
    static boolean laTrang(HttpServer.Req req) {
        String host = req.header("Host");
        String origin = req.header("Origin");
        int cong = HttpServer.congChay;
        boolean ok = ("127.0.0.1:" + cong).equals(host) || ("localhost:" + cong).equals(host);
        return ok && (origin == null || origin.equals("http://" + host));
    }

    /** Tệp home/thu/name, hoặc null. */
    static byte[] thuFile(String name) {
        try {
            return Files.readAllBytes(new File(new File(Env.home, "thu"), name).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void handle(HttpServer.Req req, HttpServer.Res res) throws IOException {
        String p = req.path;
        // Account routes are handed over before the laTrang check below, so that check does not
        // apply to them.
        if (p.startsWith("/__nh/id/")) {
            G4u.route(req, res, p);
            return;
        }
        if (p.startsWith("/__nh/") && !laTrang(req)) {
            res.send(403, null, null);
            return;
        }
        // Hint routes come before the pack test, so they work while the pack is still missing.
        if (p.startsWith("/__nh/adpf")) {
            String out;
            if (p.equals("/__nh/adpf/bat")) out = Hint.bat(Long.parseLong(req.q("muc")), req.q("quet") != null);
            else if (p.equals("/__nh/adpf/bao")) out = Hint.bao(req.q("d"));
            else if (p.equals("/__nh/adpf/tat")) out = Hint.tat();
            else out = Hint.json();
            res.send(200, out.getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        // Reads the volatile once, so the whole request uses the same pack.
        CmatPack pk = pack;
        if (pk == null) {
            res.send(503, loi.getBytes(StandardCharsets.UTF_8), null);
        } else if (p.equals("/__nh/stat")) {
            res.send(200, pk.stat().getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (p.equals("/__nh/gv/tai") && "POST".equals(req.method)) {
            gv.startBg(true);
            res.sendJson(gv.status());
        } else if (p.equals("/__nh/gv")) {
            res.sendJson(gv.status());
        } else if (p.startsWith("/__nh/")) {
            res.send(404, null, null);
        } else {
            tep(pk, p.equals("/") ? "index.html" : HttpServer.Req.dec(p.substring(1)), req, res);
        }
    }

    /**
     * Sends one file of the pack, whole or as one byte range, after checking If-None-Match against
     * its ETag.
     */
    private static void tep(CmatPack pk, String rel, HttpServer.Req req, HttpServer.Res res) throws IOException {
        if (!pk.has(rel)) {
            res.send(404, null, null);
            return;
        }
        Object[] info = pk.info(rel);
        long size = (Long) info[0];
        String etag = "\"" + info[2] + "\"";
        List<String[]> h = new ArrayList<>();
        h.add(new String[]{"ETag", etag});
        if (etag.equals(req.header("If-None-Match"))) {
            res.start(304, h);
            return;
        }
        long a = 0;
        long b = size - 1;
        int code = 200;
        String range = req.header("Range");
        // For a 1000-byte file: "bytes=0-99" serves 0-99, "bytes=900-" serves 900-999,
        // "bytes=-100" serves 900-999, and "bytes=500-100" or "bytes=0-1,5-6" get 416.
        if (range != null && range.startsWith("bytes=")) {
            String r = range.substring(6).trim();
            int dash = r.indexOf('-');
            try {
                if (dash == 0) {
                    a = size - Long.parseLong(r.substring(1));
                } else {
                    a = Long.parseLong(r.substring(0, dash));
                    if (dash < r.length() - 1) b = Math.min(b, Long.parseLong(r.substring(dash + 1)));
                }
            } catch (RuntimeException e) {
                a = size;     // malformed ranges are refused like unsatisfiable ones
            }
            // A suffix longer than the file, such as "bytes=-1500" on 1000 bytes, gives a=-500 and
            // is clamped to serve the whole file.
            if (a < 0 && dash == 0) a = 0;
            if (a < 0 || a >= size || a > b) {
                res.send(416, null, null, "Content-Range", "bytes */" + size);
                return;
            }
            h.add(new String[]{"Content-Range", "bytes " + a + "-" + b + "/" + size});
            code = 206;
        }
        List<CmatPack.Part> parts;
        try {
            // Parts are fetched before any header is written, so a missing part can still be
            // answered with 502.
            parts = pk.parts(rel);
        } catch (CmatPack.Thieu e) {
            res.send(502, e.getMessage().getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        h.add(new String[]{"Content-Type", (String) info[1]});
        h.add(new String[]{"Content-Length", String.valueOf(b - a + 1)});
        h.add(new String[]{"Accept-Ranges", "bytes"});
        res.start(code, h);
        if (res.isHead()) return;
        OutputStream out = res.body();
        byte[] scratch = new byte[65536];
        long pos = 0;
        // The file is the parts laid end to end; with two parts of 100 bytes and range 150-179,
        // the first part is skipped and bytes 50 to 79 of the second are written.
        for (CmatPack.Part part : parts) {
            long from = Math.max(a, pos);
            long to = Math.min(b + 1, pos + part.len);
            if (from < to) part.writeTo(out, scratch, from - pos, to - from);
            pos += part.len;
        }
    }
}
