package com.galrezo.nohopeweb;

import com.android.okhttp.HttpHandler;

import java.net.URL;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives Robolectric's device the HTTP stack that a phone has, Android's own (com.android.okhttp
 * from android-all), in place of the JVM's: the JVM's HttpURLConnection cannot read a 401 reply to
 * a streamed POST, which the account API sends for a wrong password, 2FA and relogin. Robolectric
 * installs it for every run, tests and the start alike, through ServiceLoader, like KhoKhoaGia.
 */
public final class MangAndroid implements TestEnvironmentLifecyclePlugin {
    private static boolean daCai;

    @Override
    public void onSetupApplicationState() {
        if (daCai) return;
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
        daCai = true;
    }
}
