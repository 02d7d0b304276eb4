/*
 * Tests the account routes under /__nh/id/: the access check, sign-in with its errors, 2FA and
 * lockout, ticket renewal, sign-out, opening account pages in the browser, and switching the
 * feature on and off. Each test starts signed out, and reads the tokens map of the account server
 * through ChayGia to see what the device holds. Requests go through id, which sends the page key
 * header from the page's own origin.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class G4uTest extends CoApp {
    private Map<String, String> tokens;

    @Before
    public void batDangNhap() throws Exception {
        // Signing out and then clearing the server's tokens leaves no session carried over from an
        // earlier test.
        id("logout", null);
        tokens = ChayGia.taiKhoan.tokens;
        tokens.clear();
    }

    private static Json.Obj id(String ep, String body) throws Exception {
        return (Json.Obj) Json.parse(hoi("POST", "/__nh/id/" + ep, body, "X-NH-K: " + G4u.KHOA_LUOT).chu());
    }

    private static Json.Obj dangNhap(String user, String pw, String code) throws Exception {
        // Values are pasted into the body unescaped, so callers pass only text without quotes or
        // backslashes.
        return id("login", "{\"username\":\"" + user + "\",\"password\":\"" + pw + "\",\"code\":\"" + code + "\"}");
    }

    @Test
    public void chiTrangCoKhoaMoiDuocVao() throws Exception {
        // Three cases: without the key, with the key but a foreign Origin, and with the key from
        // the page's own origin.
        assertEquals(403, hoi("POST", "/__nh/id/cfg", null).ma);
        assertEquals(403, hoi("POST", "/__nh/id/cfg", null, "X-NH-K: " + G4u.KHOA_LUOT, "Origin: http://evil.example").ma);
        assertEquals(200, hoi("POST", "/__nh/id/cfg", null, "X-NH-K: " + G4u.KHOA_LUOT).ma);
    }

    @Test
    public void dangNhapLayVeRoiDangXuat() throws Exception {
        Json.Obj r = dangNhap("An", "matkhau-an", "");
        assertTrue(r.toString(), r.truthy("ok"));
        // The name typed as "An" comes back in lower case.
        assertEquals("an", r.str("username"));
        assertTrue(r.str("ticket").matches("[0-9a-f]{64}"));
        String t1 = tokens.keySet().iterator().next();
        // Kept encrypted, and read back from the file once the cache is gone.
        byte[] file = Files.readAllBytes(new File(Env.home, "g4u_id.bin").toPath());
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains(t1));
        // Resetting this static field makes the next request read the device token from the file
        // again instead of from memory.
        Field read = G4u.class.getDeclaredField("deviceTokenRead");
        read.setAccessible(true);
        read.set(null, false);
        Json.Obj cfg = id("cfg", null);
        assertTrue(cfg.truthy("co_ma"));
        assertEquals("an", cfg.str("username"));
        // A new ticket also replaces the device token: still exactly one token, but not the first
        // one.
        assertTrue(id("ticket", null).truthy("ok"));
        assertEquals(1, tokens.size());
        assertNotEquals(t1, tokens.keySet().iterator().next());
        assertTrue(id("logout", null).truthy("ok"));
        assertTrue(tokens.isEmpty());
        assertFalse(id("cfg", null).truthy("co_ma"));
        assertTrue(id("ticket", null).truthy("relogin"));
    }

    @Test
    public void loiDangNhap() throws Exception {
        // A blank username and an empty password are refused before any check on the server, each
        // naming the field to highlight.
        assertEquals("username", dangNhap(" ", "x", "").str("field"));
        assertEquals("password", dangNhap("an", "", "").str("field"));
        Json.Obj sai = dangNhap("an", "sai", "");
        assertEquals("Sai Username hoặc mật khẩu.", sai.str("msg"));
        assertEquals("password", sai.str("field"));
        // binh needs a second step: without a code the answer asks for it, and with 246810 it
        // signs in.
        assertTrue(dangNhap("binh", "matkhau-binh", "").truthy("need_2fa"));
        assertTrue(dangNhap("binh", "matkhau-binh", "246810").truthy("ok"));
        // A locked account gets no session, so cfg afterwards reports no stored device token.
        Json.Obj khoa = dangNhap("chi", "matkhau-chi", "");
        assertTrue(khoa.truthy("locked"));
        assertFalse(id("cfg", null).truthy("co_ma"));
        assertTrue(dangNhap("an", "matkhau-an", "").truthy("ok"));
        tokens.clear();   // the account server no longer knows this device
        assertTrue(id("ticket", null).truthy("relogin"));
        assertFalse(id("cfg", null).truthy("co_ma"));
    }

    @Test
    public void moTrangTaiKhoanTrongTrinhDuyet() throws Exception {
        // Only known page names are accepted; an unknown one gets a message.
        assertEquals("Trang không hợp lệ.", id("web", "{\"trang\":\"khac\"}").str("msg"));
        Json.Obj r = id("web", "{\"trang\":\"dang-ky\"}");
        assertTrue(r.truthy("mo"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(r.str("url"), i.getDataString());
        // privacy is refused without starting any activity, which the null from
        // getNextStartedActivity shows.
        assertFalse(id("web", "{\"trang\":\"privacy\"}").truthy("mo"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void batTatTheoCauHinhMayChuVaTuXa() throws Exception {
        // With no g4u entry in the config and the game server on this machine, the feature is off
        // and login reports it as off.
        Env.cfg.remove("g4u");
        assertFalse(id("cfg", null).truthy("bat"));   // the game server is on this machine
        assertTrue(id("login", "{}").truthy("tat"));
        // In debug mode a g4u.json file under home/thu switches it on; with the debug flag cleared
        // it is off again.
        Env.dev = true;
        new File(Env.home, "thu").mkdirs();
        Files.write(new File(Env.home, "thu/g4u.json").toPath(), "{\"g4u\": true}".getBytes(StandardCharsets.UTF_8));
        assertTrue(id("cfg", null).truthy("bat"));
        Env.dev = false;
        assertFalse(id("cfg", null).truthy("bat"));
        // A remote game server address turns the feature on.
        Env.srv = "wss://game.example";
        assertTrue(id("cfg", null).truthy("bat"));
        // Builds a pack from stubs/goc into a new directory, so capNhat has an index and volumes
        // to read beside latest.json.
        File kho = new File(ChayGia.KHO, "t" + System.nanoTime());
        LamGoi.lam(new File("stubs/goc"), kho, 1);
        // luc starts above the current time in seconds and grows by one per write, so the second
        // latest.json carries a later luc than the first.
        long luc = System.currentTimeMillis() / 1000 + 1000;
        for (boolean bat : new boolean[]{false, true}) {
            Files.write(new File(kho, "latest.json").toPath(), ("{\"build\":1,\"luc\":" + luc++ + ",\"g4u\":{\"bat\":"
                    + bat + "}}").getBytes(StandardCharsets.UTF_8));
            Updater.capNhat(new Src("http://127.0.0.1:18080/" + kho.getName()));
            assertEquals(bat, id("cfg", null).truthy("bat"));
        }
    }
}
