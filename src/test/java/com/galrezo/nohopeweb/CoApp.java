/*
 * Base class for tests that need the running app: each test first starts ChayGia, creates
 * MainActivity under Robolectric and waits until Routes has its pack, and closes the activity
 * afterwards. hoi and gui talk raw HTTP to the local server over plain sockets, sending the Host
 * header that Routes.laTrang accepts.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Tests that run the app as it starts: the stand-ins up, MainActivity created, its pack open. */
@RunWith(RobolectricTestRunner.class)
public abstract class CoApp {
    ActivityController<MainActivity> app;
    Routes routes;

    @Before
    public void moApp() throws Exception {
        ChayGia.bat();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        routes = app.get().routes;
        // Waits at most 600 × 25 ms, about 15 seconds, for the update thread to publish the pack.
        for (int i = 0; i < 600 && routes.pack == null; i++) cho(25);
        // On a timeout the failure message is the error text Routes would serve.
        assertNotNull(routes.loi, routes.pack);
    }

    @After
    public void dongApp() {
        app.destroy();
    }

    /** Lets the main looper run its due and delayed tasks while ms pass. */
    static void cho(long ms) throws InterruptedException {
        // The looper must run so that the runOnUiThread task posted by MainActivity executes, and
        // the real sleep lets the server and update threads advance.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    static final class Tra {
        int ma;
        String dau;
        byte[] than;

        String chu() { return new String(than, StandardCharsets.UTF_8); }
    }

    /** One request from the page's own origin, on a connection of its own. */
    static Tra hoi(String method, String path, String body, String... headers) throws IOException {
        // Connection: close makes the server end the connection, which is what lets gui read until
        // end of stream.
        StringBuilder r = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:"
                + HttpServer.congChay + "\r\nConnection: close\r\n");
        for (String h : headers) r.append(h).append("\r\n");
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        r.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body == null ? "" : body);
        byte[] raw = gui(r.toString());
        // ISO-8859-1 maps each byte to one character, so positions found in the string are byte
        // offsets in raw.
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        int end = s.indexOf("\r\n\r\n");
        Tra t = new Tra();
        // In "HTTP/1.1 200 OK" the status code occupies characters 9 to 11.
        t.ma = Integer.parseInt(s.substring(9, 12));
        t.dau = s.substring(0, end);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write(raw, end + 4, raw.length - end - 4);
        t.than = bo.toByteArray();
        return t;
    }

    /** Raw requests on one connection; reads until the server closes it. */
    static byte[] gui(String... requests) throws IOException {
        try (Socket s = new Socket("127.0.0.1", HttpServer.congChay)) {
            s.setSoTimeout(30000);
            OutputStream o = s.getOutputStream();
            for (String r : requests) o.write(r.getBytes(StandardCharsets.UTF_8));
            // Closing the sending side tells the server that no further requests follow.
            s.shutdownOutput();
            return s.getInputStream().readAllBytes();
        }
    }
}
