/*
 * Tests the lazily loaded gv set of the pack. Its files are served by range fetches before the
 * gv.dat volume exists, and a piece whose hash does not match gives 502. A background download
 * started with POST /__nh/gv/tai records the set as done only when it completes, and records
 * nothing when it is stopped. GET /__nh/gv reports the counters and state that each test polls.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LazyGvTest extends CoApp {
    private Json.Obj status(String method, String path) throws Exception {
        return (Json.Obj) Json.parse(hoi(method, path, null).chu());
    }

    @Test
    public void phucVuTungManhTruocKhiCoTap() throws Exception {
        routes.gv.stop.set(true);   // no background download: every piece comes by range
        // Until gv.dat is downloaded, files of the gv set count as missing, so reads must go
        // through range fetches.
        assertTrue(routes.pack.missingLazy("gv/bang.json"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/goc/gv/bang.json")), hoi("GET", "/gv/bang.json", null).than);
        // "le" counts range fetches. One file has taken one fetch so far.
        assertEquals(1, status("GET", "/__nh/gv").lng("le"));
        // cay.png and nen.png lie side by side in gv.dat: one range brings both.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/goc/gv/cay.png")), hoi("GET", "/gv/cay.png", null).than);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/goc/gv/nen.png")), hoi("GET", "/gv/nen.png", null).than);
        Json.Obj st = status("GET", "/__nh/gv");
        // The count is 2 rather than 3, because cay.png and nen.png came in a single fetch.
        assertEquals(2, st.lng("le"));
        // The bytes fetched by range across the two fetches must total 91 + 148.
        assertEquals(91 + 148, st.lng("le_byte"));
        // Range fetches serve from memory and never create the volume file.
        assertFalse(new File(Env.data, "gv.dat").exists());
    }

    @Test
    public void manhSaiBamLa502() throws Exception {
        routes.gv.stop.set(true);
        // Overwrites entry 2 of hb so it no longer matches the bytes fetched for nen.png.
        routes.pack.hb.put(2L, new byte[8]);   // nen.png
        Tra r = hoi("GET", "/gv/nen.png", null);
        assertEquals(502, r.ma);
        assertEquals("ảnh tải về sai băm", r.chu());
        // "le_loi" counts fetches whose hash check failed.
        assertEquals(1, status("GET", "/__nh/gv").lng("le_loi"));
    }

    @Test
    public void taiNenXongThiGhiNhan() throws Exception {
        status("POST", "/__nh/gv/tai");
        Json.Obj st = status("GET", "/__nh/gv");
        // Polls up to 200 times for the background download to report "xong".
        for (int i = 0; i < 200 && !st.truthy("xong"); i++) {
            Thread.sleep(50);
            st = status("GET", "/__nh/gv");
        }
        assertTrue(st.truthy("xong"));
        // "da" (bytes done) must reach "tong" (total) when it finishes.
        assertEquals(st.lng("tong"), st.lng("da"));
        assertEquals(Files.size(Paths.get(ChayGia.KHO.getPath(), "data/gv.dat")), new File(Env.data, "gv.dat").length());
        // Completion adds an entry to tap_ok for every set listed in the pack's "tap".
        assertEquals(routes.pack.meta.arr("tap").size(), Updater.loadChay().obj("tap_ok").size());
        // Once gv.dat is recorded, its files are no longer lazy-missing.
        assertFalse(routes.pack.missingLazy("gv/bang.json"));
    }

    @Test
    public void dungTaiThiKhongGhiNhan() throws Exception {
        Env.cfg.put("gioi_han_nen_mb", 1e-9);   // the first read is followed by a long pause
        status("POST", "/__nh/gv/tai");
        // Stops the download during the pause forced by the tiny rate limit above.
        routes.gv.close();
        Json.Obj st = status("GET", "/__nh/gv");
        for (int i = 0; i < 100 && st.truthy("dang"); i++) {
            Thread.sleep(50);
            st = status("GET", "/__nh/gv");
        }
        assertFalse(st.truthy("dang"));
        // Stopping is not an error, so "loi" stays empty.
        assertEquals("", st.str("loi"));
        assertFalse(new File(Env.data, "gv.dat").exists());
        // A stopped download leaves neither the file nor a tap_ok entry for gv.dat.
        assertNull(Updater.loadChay().obj("tap_ok").get("gv.dat"));
    }
}
