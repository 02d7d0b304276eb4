/*
 * Runs the app's single screen: it loads Env, starts the local HTTP server with a Routes handler,
 * and shows a GeckoView session. A background thread then updates and opens the pack and hands it
 * to Routes, which answers 503 with its loi text until then. The page is loaded only after that
 * attempt ends, whether it opened a pack or failed.
 */
package com.galrezo.nohopeweb;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;

/**
 * Màn hình duy nhất: mở máy chủ nội bộ, cập nhật gói ở nền rồi cho GeckoView tải trang game.
 */
public final class MainActivity extends Activity {
    final Routes routes = new Routes();
    private HttpServer server;
    private GeckoSession session;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            Env.init(this);
            // Env.init must run first, since the port comes from cfg's "cong" value.
            server = HttpServer.start((int) Env.cfg.lng("cong"), routes);
        } catch (IOException e) {
            throw new IllegalStateException("không khởi động được máy chủ nội bộ", e);
        }
        session = new GeckoSession();
        session.open(GeckoRuntime.create(this));
        GeckoView view = new GeckoView(this);
        view.setSession(session);
        setContentView(view);
        // Updating goes to its own thread so that network reads stay off the UI thread.
        new Thread(this::batDau, "cap-nhat").start();
    }

    private void batDau() {
        Src src = new Src(Env.cfg.get("base_url"));
        try {
            CmatPack pack = Updater.capNhat(src);
            LazyGv gv = new LazyGv(src, pack.meta);
            gv.attach(pack, pack.bloc);
            pack.fetch = gv::fetch;
            // gv is published before pack, because Routes tests only pack for null and then uses
            // gv.
            routes.gv = gv;
            routes.pack = pack;
        } catch (Exception e) {
            // On failure pack stays null, so every page request gets this message with a 503.
            routes.loi = Src.loiMang(e);
            Env.log("🔄 chưa mở được gói: " + Src.ten(e) + ": " + e.getMessage());
        }
        // The page reads its key from its own address.
        String url = "http://127.0.0.1:" + server.port + "/#k=" + G4u.KHOA_LUOT;
        Env.log("🌐 mở trang " + url);
        // GeckoSession calls belong on the UI thread, hence the post from this worker.
        runOnUiThread(() -> session.loadUri(url));
    }

    @Override
    protected void onDestroy() {
        // The server stops before the pack and gv close, so no request is served from closed
        // files.
        server.stop();
        if (routes.gv != null) routes.gv.close();
        if (routes.pack != null) routes.pack.close();
        Hint.tat();
        super.onDestroy();
    }
}
