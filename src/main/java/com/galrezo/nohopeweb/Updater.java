/*
 * Brings the local pack up to date at start-up and opens it. It reads latest.json, replaces
 * data/index.cmat when its build number differs, then downloads each non-lazy volume that is not
 * yet recorded as verified. Hashes of verified volumes are kept in data/chay.json under CHAY_LK,
 * so later starts skip volumes that still match.
 */
package com.galrezo.nohopeweb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/**
 * Cập nhật khi mở app: latest.json, index.cmat theo bản dựng, rồi các tập không lười.
 */
final class Updater {
    /** Khoá cho data/chay.json. */
    static final Object CHAY_LK = new Object();

    private Updater() {}

    /** data/chay.json, luôn có đối tượng "tap_ok" (tên tập → b2 đã kiểm). */
    static Json.Obj loadChay() {
        // A missing or unreadable file yields a fresh object, so callers can always use tap_ok
        // without a null check.
        Object v = Env.jload(new File(Env.data, "chay.json"), null);
        Json.Obj o = v instanceof Json.Obj ? (Json.Obj) v : new Json.Obj();
        if (o.obj("tap_ok") == null) o.put("tap_ok", new Json.Obj());
        return o;
    }

    /**
     * Cập nhật rồi mở gói. Mất mạng mà máy đã có gói thì mở gói đang có; chưa có gói thì ném lỗi
     * mạng.
     */
    static CmatPack capNhat(Src src) throws IOException {
        File index = new File(Env.data, CmatPack.INDEX);
        try {
            Json.Obj latest = (Json.Obj) Json.parse(new String(src.small("latest.json"), StandardCharsets.UTF_8));
            G4u.nhanLatest(latest);
            // The local index is replaced when it is missing or when the number readIndexFile
            // returns differs from latest's build.
            if (!index.exists() || CmatPack.readIndexFile(index, new HashMap<>()) != latest.lng("build")) {
                // The download goes to a .tmp file first, so a broken transfer never overwrites
                // the working index.
                File tmp = new File(Env.data, CmatPack.INDEX + ".tmp");
                Files.write(tmp.toPath(), src.small("data/" + CmatPack.INDEX));
                Env.replace(tmp, index);
                Env.log("🔄 tải index.cmat bản " + latest.lng("build"));
            }
        } catch (Src.NetErr e) {
            // Offline with no index there is nothing to open, so the network error goes to the
            // caller; with an index the pack opens unchecked.
            if (!index.exists()) throw e;
            Env.log("🔄 không cập nhật được, mở gói đang có: " + e.getMessage());
            return new CmatPack(Env.data.getPath(), 64, null);
        }
        CmatPack pack = new CmatPack(Env.data.getPath(), 64, null);
        List<Object> tap = pack.meta.arr("tap");
        Json.Obj tapOk = loadChay().obj("tap_ok");
        for (int i = 0; i < pack.vols.length; i++) {
            if (pack.lazy.contains(i)) continue;
            Json.Obj t = (Json.Obj) tap.get(i);
            String ten = t.str("ten");
            String b2 = t.str("b2");
            long co = t.lng("co");
            File f = new File(Env.data, ten);
            // A volume counts as present only when both its size and the hash recorded for it in
            // chay.json match the index.
            if (f.length() == co && b2.equals(tapOk.str(ten))) continue;
            File part = new File(Env.data, ten + ".part");
            src.fetch("data/" + ten, part, co, n -> { }, 0, null);
            // A volume with a wrong hash is deleted and reported as a network error, which makes
            // the caller show its download message.
            if (!Blake2b.volHash(part.getPath(), null).equals(b2)) {
                part.delete();
                throw new Src.NetErr("Tập " + ten + " tải về bị hỏng, hãy mở lại app để tải lại.");
            }
            Env.replace(part, f);
            // chay.json is read again under the lock, so entries other holders of CHAY_LK wrote
            // meanwhile are kept.
            synchronized (CHAY_LK) {
                Json.Obj ch = loadChay();
                ch.obj("tap_ok").put(ten, b2);
                Env.jsave(new File(Env.data, "chay.json"), ch);
            }
            Env.log("🔄 tải xong tập " + ten);
        }
        return pack;
    }
}
