package com.galrezo.nohopeweb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity under Robolectric, its host, with the stand-ins up. It prints the app's
 * log, the page's address among it, and stays up -Dgiay seconds (600 by default) so that the app
 * can be used with curl. Outside surefire's test pattern: it runs only when named (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ChayApp {
    @Test
    public void chay() throws Exception {
        ShadowLog.stream = System.out;
        ChayGia.bat();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + Long.getLong("giay", 600) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        app.destroy();
    }
}
