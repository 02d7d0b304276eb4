/*
 * Starts the app through CoApp and checks that GET / serves stubs/goc/index.html byte for byte and
 * that chay.json records goc.dat's hash as verified.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BatDauTest extends CoApp {
    @Test
    public void taiGoiTuNginxRoiPhucVuTrang() throws Exception {
        Tra r = hoi("GET", "/", null);
        assertEquals(200, r.ma);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/goc/index.html")), r.than);
        assertEquals(Blake2b.volHash(ChayGia.KHO + "/data/goc.dat", null), Updater.loadChay().obj("tap_ok").str("goc.dat"));
    }
}
