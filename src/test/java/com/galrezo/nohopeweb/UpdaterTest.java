/*
 * Runs Updater.capNhat against nginx serving a pack that LamGoi builds from stubs/goc. Each test
 * gets its own folder under ChayGia.KHO, so filtering nginx's access log by that folder counts
 * only this test's downloads. The tests cover a repeat update with no new downloads, a new build,
 * a volume with a wrong hash, resuming a .part file, falling back to the existing pack when
 * offline, and skipping dead origins.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application that Env.init needs.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private String ten;
    private File kho;
    private String base;

    @Before
    public void chuanBi() throws Exception {
        ChayGia.bat();
        Env.init(RuntimeEnvironment.getApplication());
        // nanoTime gives each test a fresh folder name.
        ten = "t" + System.nanoTime();
        kho = new File(ChayGia.KHO, ten);
        // The third argument is the build number; 464 reads it back as build 2 after rebuilding
        // with 2.
        LamGoi.lam(new File("stubs/goc"), kho, 1);
        base = "http://127.0.0.1:18080/" + ten;
    }

    /** The download server's log lines for this test's data folder. */
    private List<String> taiVe() throws IOException {
        // Counts only requests under this test's data/ folder.
        return Files.readAllLines(new File("target/nginx/access.log").toPath()).stream()
                .filter(l -> l.contains("/" + ten + "/data/")).collect(Collectors.toList());
    }

    @Test
    public void lanHaiKhongTaiGiDoiBanThiTaiIndex() throws Exception {
        CmatPack pack = Updater.capNhat(new Src(base));
        assertArrayEquals(Files.readAllBytes(new File("stubs/goc/game.js").toPath()), pack.read("game.js"));
        // The first update makes two requests and leaves the lazy gv.dat undownloaded.
        assertEquals(2, taiVe().size());
        assertFalse(new File(Env.data, "gv.dat").exists());
        Updater.capNhat(new Src(base));
        // An update with the same build makes no new request.
        assertEquals(2, taiVe().size());
        LamGoi.lam(new File("stubs/goc"), kho, 2);
        assertEquals(2, Updater.capNhat(new Src(base)).build);
        // After rebuilding as build 2, the update makes exactly one more request.
        assertEquals(3, taiVe().size());
    }

    @Test
    public void tapSaiBamBiTuChoi() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(kho, "data/goc.dat"), "rw")) {
            f.seek(10);
            // Flips the low bit of the byte at offset 10, so goc.dat no longer matches its hash.
            f.write(f.read() ^ 1);
        }
        assertThrows(Src.NetErr.class, () -> Updater.capNhat(new Src(base)));
        assertFalse(new File(Env.data, "goc.dat").exists());
        // A rejected volume leaves neither the final file nor a .part behind, and tap_ok stays
        // empty.
        assertFalse(new File(Env.data, "goc.dat.part").exists());
        assertTrue(Updater.loadChay().obj("tap_ok").isEmpty());
    }

    @Test
    public void taiDoThiTaiTiep() throws Exception {
        byte[] vol = Files.readAllBytes(new File(kho, "data/goc.dat").toPath());
        // A .part file holding the first 300 bytes makes the update resume instead of starting
        // over.
        Files.write(new File(Env.data, "goc.dat.part").toPath(), Arrays.copyOf(vol, 300));
        Updater.capNhat(new Src(base));
        assertArrayEquals(vol, Files.readAllBytes(new File(Env.data, "goc.dat").toPath()));
        List<String> lines = taiVe();
        // The last request must be a 206 that sent only the remaining vol.length - 300 bytes.
        assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).contains("goc.dat HTTP/1.1\" 206 " + (vol.length - 300)));
    }

    @Test
    public void matMangThiMoGoiDangCo() throws Exception {
        // Port 1 refuses the connection, and the error's message is the one shown to the user.
        Src.NetErr e = assertThrows(Src.NetErr.class, () -> Updater.capNhat(new Src("http://127.0.0.1:1")));
        assertEquals("Máy chủ tải từ chối kết nối.", e.getMessage());
        Updater.capNhat(new Src(base));
        // Once a pack has been downloaded, an unreachable server still yields that pack.
        CmatPack offline = Updater.capNhat(new Src("http://127.0.0.1:1"));
        assertTrue(offline.has("index.html"));
    }

    @Test
    public void boQuaGocChet() throws Exception {
        // The first origin is dead and the second is null, so the update must reach the third.
        Src src = new Src(Arrays.asList("http://127.0.0.1:1/", null, base + "/"));
        assertTrue(Updater.capNhat(src).has("index.html"));
        assertEquals("goc.dat", Updater.loadChay().obj("tap_ok").keySet().iterator().next());
    }
}
