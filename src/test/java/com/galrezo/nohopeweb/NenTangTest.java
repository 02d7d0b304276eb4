package com.galrezo.nohopeweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that every job rests on: BLAKE2b, JSON and the .cmat header. */
public class NenTangTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String volHash(byte[] b) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), b);
        long[] seen = {0};
        String h = Blake2b.volHash(f.getPath(), n -> seen[0] += n);
        assertEquals(b.length, seen[0]);
        return h;
    }

    @Test
    public void blake2bNhuB2sum() throws Exception {
        assertEquals("0e5751c026e543b2e8ab2eb06099daa1d1e5df47778f7787faab45cdf12fe3a8", volHash(new byte[0]));
        byte[] a = new byte[128];
        Arrays.fill(a, (byte) 'a');
        assertEquals("ae2aa48507885c4c950fb809b2076f959cde9f8ea6da260d9a3587df33dac450", volHash(a));
        assertEquals("f0a686a514f02b39826b43a8b924277d448e6278f8853477bad87ffe08f47b16",
                volHash("Gia Viên ".repeat(40).getBytes(StandardCharsets.UTF_8)));
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("ba80a53f981c4d0d6a2797b69f12f6e9", Blake2b.hex(Blake2b.hash(abc, 64)).substring(0, 32));
        assertEquals("d8bb14d833d59559", Blake2b.hex(Blake2b.hash(abc, 8)));
    }

    @Test
    public void jsonDocVaGhi() {
        Json.Obj o = (Json.Obj) Json.parse(" {\"a\": [1, -2.5e1, true, null, {}], \"s\": \"x\\\"\\u00e2\\n\", \"n\": 12345678901234} ");
        List<Object> a = o.arr("a");
        assertEquals(Arrays.asList(1L, -25.0, true, null, new Json.Obj()), a);
        assertEquals("x\"â\n", o.str("s"));
        assertEquals(12345678901234L, o.lng("n"));
        assertEquals(0, o.lng("s"));
        assertEquals(7.5, o.dbl("thieu", 7.5), 0);
        assertEquals("d", o.str("a", "d"));
        assertEquals(null, o.obj("a"));
        assertEquals("{\"a\":[1,-25.0,true,null,{}],\"s\":\"x\\\"â\\u000a\",\"n\":12345678901234}", Json.dump(o));
        assertEquals(o, Json.parse(Json.dump(o)));
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\" 1}", "\"abc", "tru", "1 2", "{\"a\":1}x", "\"\\q\""}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Json.parse(bad));
        }
    }

    @Test
    public void jsonTruthy() {
        Json.Obj o = (Json.Obj) Json.parse("{\"t\":true,\"f\":false,\"z\":0,\"n\":2,\"e\":\"\",\"s\":\"0\",\"l\":[],\"m\":{\"k\":1},\"x\":null}");
        for (String k : new String[]{"t", "n", "s", "m"}) assertTrue(k, o.truthy(k));
        for (String k : new String[]{"f", "z", "e", "l", "x", "thieu"}) assertFalse(k, o.truthy(k));
    }

    @Test
    public void dauCmat() {
        byte[] h = new byte[CmatPack.HDR];
        h[0] = 'C';
        h[1] = 'M';
        h[2] = 'A';
        h[3] = 'T';
        h[4] = CmatPack.VER + 1;
        assertThrows(IllegalStateException.class, () -> CmatPack.readHeader(h));
        h[4] = CmatPack.VER;
        h[5] = CmatPack.K_INDEX;
        CmatPack.p32(h, 8, 77);
        CmatPack.p64(h, 12, 5);
        assertEquals(Arrays.toString(new long[]{'I', 77, 5}), Arrays.toString(CmatPack.readHeader(h)));
        h[0] = 'X';
        assertThrows(IllegalStateException.class, () -> CmatPack.readHeader(h));
    }
}
