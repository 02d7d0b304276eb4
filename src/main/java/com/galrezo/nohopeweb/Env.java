package com.galrezo.nohopeweb;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Trạng thái chung của app: thư mục, cấu hình client.json và vài tiện ích tệp.
 */
final class Env {
    static Application app;
    static File home;           // thư mục tệp riêng của app
    static File data;           // home/data: index.cmat, các tập, chay.json
    static File tmpGv;          // tệp .part của LazyGv
    static Json.Obj cfg = new Json.Obj();
    static String srv = "";     // địa chỉ máy chủ game
    static boolean dev;

    private Env() {}

    static void init(Context context) throws IOException {
        app = (Application) context.getApplicationContext();
        home = app.getFilesDir();
        data = new File(home, "data");
        tmpGv = new File(home, "tmp_gv");
        data.mkdirs();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("client.json")) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        }
        cfg = (Json.Obj) Json.parse(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        srv = cfg.str("srv", "");
        dev = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void log(String m) { Log.i("NohopeWeb", m); }

    static String tenMay() { return Build.MODEL; }

    static String trimEnd(String s, char c) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) end--;
        return s.substring(0, end);
    }

    /** Trả def khi tệp thiếu hoặc sai dạng. */
    static Object jload(File f, Object def) {
        try {
            return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return def;
        }
    }

    /** Ghi ra .tmp rồi thay tệp cũ, nên tệp không bao giờ dở dang. */
    static void jsave(File f, Object v) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), Json.dump(v).getBytes(StandardCharsets.UTF_8));
        replace(tmp, f);
    }

    static void replace(File tmp, File dst) throws IOException {
        Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static long freeBytes(File f) { return f.getUsableSpace(); }
}
