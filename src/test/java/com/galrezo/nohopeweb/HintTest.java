/*
 * Drives the app's /__nh/adpf endpoints over HTTP and reads the results from
 * ShadowPerformanceHintManager's shared MUC and BAO maps. moPhien starts a session and waits until
 * the shadow records it. The tests then check that the target is clamped, that a second bat on a
 * running session changes it in place, that tat closes it, and that only valid durations from bao
 * reach the session.
 */
package com.galrezo.nohopeweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HintTest extends CoApp {
    private static final Map<Long, Long> MUC = ShadowPerformanceHintManager.MUC;

    private static Json.Obj adpf(String path) throws Exception {
        return (Json.Obj) Json.parse(hoi("GET", "/__nh/adpf" + path, null).chu());
    }

    /** bat, then the main looper runs the profiler until the session opens. */
    private static long moPhien(String muc) throws Exception {
        // MUC is static and shared by the tests, so it is cleared first; the empty check and
        // keySet().iterator().next() below then see only this session.
        MUC.clear();
        assertEquals("dang_tim", adpf("/bat?muc=" + muc).str("tt"));
        // The session opens asynchronously. Poll up to 100 times until the shadow records it.
        for (int i = 0; i < 100 && MUC.isEmpty(); i++) cho(50);
        assertEquals("chay", adpf("").str("tt"));
        return MUC.keySet().iterator().next();
    }

    @Test
    public void batTimLuongMoPhienRoiDoiMucVaTat() throws Exception {
        long phien = moPhien("500000");
        // A requested 500000 is raised to 1_000_000. The status reports it as 1000.
        assertEquals(1_000_000L, (long) MUC.get(phien));
        Json.Obj st = adpf("");
        assertEquals(1000, st.lng("muc"));
        assertEquals(List.of((long) android.os.Process.myTid()), st.arr("luong"));
        assertEquals("chay", adpf("/bat?muc=200000000").str("tt"));
        assertEquals(1, MUC.size());
        // 200000000 is lowered to 100_000_000. The same session is retargeted rather than a second
        // one opened, which is why MUC still has one entry.
        assertEquals(100_000_000L, (long) MUC.get(phien));
        assertEquals("tat", adpf("/tat").str("tt"));
        assertTrue(MUC.isEmpty());
    }

    @Test
    public void baoXepHangRoiBaoChoPhien() throws Exception {
        long phien = moPhien("16666667");
        // Of the five values, "x", 0 and 1000000 are not counted. 8000 and 16000 are, and they
        // reach the session multiplied by 1000.
        assertEquals(2, adpf("/bao?d=8000,x,0,1000000,16000").lng("n"));
        List<Long> bao = ShadowPerformanceHintManager.BAO.get(phien);
        // Reports reach the shadow asynchronously, so wait until at least two arrive.
        for (int i = 0; i < 100 && bao.size() < 2; i++) Thread.sleep(16);
        assertEquals(List.of(8_000_000L, 16_000_000L), bao.subList(0, 2));
    }
}
