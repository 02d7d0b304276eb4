/*
 * Sends HTTP requests to the running app and checks how it serves files from the pack. Covered:
 * raw and LZMA blocks, Content-Type, 404, ETag with 304, HEAD, byte ranges and 416, the in-memory
 * block count, the Origin check and the 503 page when no pack is loaded. The last test writes raw
 * requests to check keep-alive under HTTP/1.1, close under HTTP/1.0, and refusal of an oversized
 * body.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class RoutesTest extends CoApp {
    private static byte[] goc(String ten) throws Exception {
        return Files.readAllBytes(Paths.get("stubs/goc", ten));
    }

    @Test
    public void manhThoNenVaBlob() throws Exception {
        // Block 0 is stored raw and block 2 LZMA-compressed, so the loop below covers both codecs.
        assertEquals(CmatPack.CODEC_RAW, routes.pack.blocks[0][0].codec);
        assertEquals(CmatPack.CODEC_LZMA, routes.pack.blocks[2][0].codec);
        for (String ten : new String[]{"game.js", "index.html", "anh.png"}) {
            Tra r = hoi("GET", "/" + ten, null);
            assertEquals(200, r.ma);
            assertArrayEquals(ten, goc(ten), r.than);
        }
        assertTrue(hoi("GET", "/anh.png", null).dau.contains("Content-Type: image/png"));
        assertEquals(404, hoi("GET", "/khong-co.js", null).ma);
    }

    @Test
    public void etagVaHead() throws Exception {
        Tra r = hoi("GET", "/game.js", null);
        // Pulls the quoted 16-hex-digit ETag out of the response headers.
        String etag = r.dau.replaceAll("(?s).*ETag: (\"[0-9a-f]{16}\").*", "$1");
        // Sending the ETag back in If-None-Match gives 304 with an empty body.
        Tra nho = hoi("GET", "/game.js", null, "If-None-Match: " + etag);
        assertEquals(304, nho.ma);
        assertEquals(0, nho.than.length);
        Tra head = hoi("HEAD", "/index.html", null);
        assertEquals(200, head.ma);
        // index.html is 888 bytes. HEAD reports that length but sends no body.
        assertTrue(head.dau.contains("Content-Length: 888"));
        assertEquals(0, head.than.length);
    }

    @Test
    public void khoangByte() throws Exception {
        byte[] html = goc("index.html");
        Tra r = hoi("GET", "/index.html", null, "Range: bytes=500-599");   // across two chunks
        assertEquals(206, r.ma);
        assertTrue(r.dau.contains("Content-Range: bytes 500-599/888"));
        assertArrayEquals(Arrays.copyOfRange(html, 500, 600), r.than);
        // A suffix of -100 means the last 100 bytes: 788 to 887.
        assertArrayEquals(Arrays.copyOfRange(html, 788, 888), hoi("GET", "/index.html", null, "Range: bytes=-100").than);
        assertArrayEquals(Arrays.copyOfRange(html, 880, 888), hoi("GET", "/index.html", null, "Range: bytes=880-").than);
        // An end past the file is clamped to 887, so 880-5000 gives the same 8 bytes as 880-.
        assertArrayEquals(Arrays.copyOfRange(html, 880, 888), hoi("GET", "/index.html", null, "Range: bytes=880-5000").than);
        for (String bad : new String[]{"888-", "5-2", "-0", "x-1"}) {
            Tra t = hoi("GET", "/index.html", null, "Range: bytes=" + bad);
            assertEquals(bad, 416, t.ma);
            assertTrue(t.dau.contains("Content-Range: bytes */888"));
        }
    }

    @Test
    public void tranBoNhoKhoi() throws Exception {
        hoi("GET", "/index.html", null);
        hoi("GET", "/game.js", null);
        // Two files read through the app leave two blocks held in memory.
        assertTrue(hoi("GET", "/__nh/stat", null).chu().startsWith("{\"khoi_trong_bo_nho\":2,"));
        // With 0 as its second argument, this CmatPack keeps only one block after two reads and
        // reports 0.0 MB.
        CmatPack nho = new CmatPack(Env.data.getPath(), 0, null);
        nho.read("index.html");
        nho.read("game.js");
        assertEquals("{\"khoi_trong_bo_nho\":1,\"MB\":0.0,\"tap_mo\":1}", nho.stat());
        nho.close();
    }

    @Test
    public void chuaCoGoiHoacKhongPhaiTrang() throws Exception {
        // A request with a foreign Origin on an /__nh route is refused with 403.
        assertEquals(403, hoi("GET", "/__nh/stat", null, "Origin: http://evil.example").ma);
        // With no pack and a stored connection-refused error, every page gives 503 with that
        // error's text.
        routes.pack = null;
        routes.loi = Src.loiMang(new java.net.ConnectException());
        Tra r = hoi("GET", "/", null);
        assertEquals(503, r.ma);
        assertEquals("Máy chủ tải từ chối kết nối.", r.chu());
    }

    @Test
    public void mayChuGiuKetNoi() throws Exception {
        // HTTP/1.1 requests carry a Host header with the app's port.
        String host = "Host: 127.0.0.1:" + HttpServer.congChay + "\r\n";
        String hai = new String(gui("GET /game.js HTTP/1.1\r\n" + host + "\r\n", "GET /anh.png HTTP/1.1\r\n" + host + "\r\n"),
                StandardCharsets.ISO_8859_1);
        // Two pipelined HTTP/1.1 requests on one connection get two 200 responses. The split count
        // is occurrences plus one.
        assertEquals(2, hai.split("HTTP/1.1 200 OK").length - 1);
        String cu = new String(gui("GET /game.js HTTP/1.0\r\n\r\n", "GET /anh.png HTTP/1.0\r\n\r\n"), StandardCharsets.ISO_8859_1);
        // HTTP/1.0 gets one response with "Connection: close", and the second request goes
        // unanswered.
        assertEquals(1, cu.split("HTTP/1.1 200 OK").length - 1);
        assertTrue(cu.contains("Connection: close"));
        // A Content-Length one byte over THAN_TOI_DA gets no response bytes at all.
        assertEquals(0, gui("POST /__nh/gv/tai HTTP/1.1\r\n" + host + "Content-Length: " + (HttpServer.THAN_TOI_DA + 1)
                + "\r\n\r\n").length);
    }
}
