package com.galrezo.nohopeweb;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the stand-ins that the app talks to, once per JVM, for the tests and the start alike:
 * the pack folder made by LamGoi from stubs/goc, nginx serving it, and the account API. Their
 * ports come from the app's own client.json and stubs/nginx.conf.
 */
final class ChayGia {
    static final File KHO = new File("target/kho");
    static final Json.Obj CFG;
    static TaiKhoanGia taiKhoan;

    static {
        try {
            CFG = (Json.Obj) Json.parse(new String(Files.readAllBytes(new File("src/main/assets/client.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private ChayGia() {}

    static synchronized void bat() throws Exception {
        if (taiKhoan != null) return;
        LamGoi.lam(new File("stubs/goc"), KHO, 1);
        File conf = new File("stubs/nginx.conf");
        int cong = Integer.parseInt(new String(Files.readAllBytes(conf.toPath()),
                StandardCharsets.UTF_8).replaceAll("(?s).*listen 127\\.0\\.0\\.1:(\\d+);.*", "$1"));
        if (!nghe(cong)) {
            new File("target/nginx").mkdirs();
            Process nginx = new ProcessBuilder("nginx", "-p", new File("").getAbsolutePath() + "/",
                    "-e", "target/nginx/error.log", "-c", conf.getAbsolutePath())
                    .redirectErrorStream(true).redirectOutput(new File("target/nginx/out.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(nginx::destroy));
            for (int i = 0; i < 100 && !nghe(cong); i++) Thread.sleep(50);
        }
        taiKhoan = new TaiKhoanGia(URI.create(CFG.str("g4u_api")).getPort(), new File("stubs/taikhoan.json"));
    }

    static boolean nghe(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
