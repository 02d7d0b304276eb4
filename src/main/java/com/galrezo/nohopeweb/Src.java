package com.galrezo.nohopeweb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

/**
 * Nguồn tải: danh sách base_url, thử lần lượt từng gốc, nhớ gốc vừa dùng được.
 *
 * Yêu cầu mạng dựng trên HttpURLConnection thô, có thử lại với thời gian chờ tăng theo lũy thừa 2, trần hai mươi giây.
 */
final class Src {
    static final int CHAM_BYTE = 256 * 1024;   // 256 KB
    static final int CHAM_GIAY = 60;            // 60 giây

    final List<String> bases = new ArrayList<>();  // đã tỉa đuôi gạch chéo, bắt đầu bằng http:// hoặc https://
    private volatile int baseIndex;

    /** Nhận một chuỗi hoặc danh sách chuỗi, bỏ phần tử null, tỉa đuôi gạch chéo, chỉ giữ http(s)://. */
    Src(Object raw) {
        List<?> items = raw instanceof List<?> ? (List<?>) raw : Collections.singletonList(raw);
        for (Object o : items) {
            if (o == null) continue;
            String u = Env.trimEnd(String.valueOf(o).trim(), '/');
            if (u.startsWith("http://") || u.startsWith("https://")) bases.add(u);
        }
    }

    /** Chuỗi User-Agent gửi tới máy chủ tải. */
    static String ua() { return "CMAT-Android/0.5.6"; }

    /** Có ít nhất một gốc dùng được. */
    boolean ok() { return !bases.isEmpty(); }

    /** Danh sách gốc xoay vòng, bắt đầu từ gốc vừa dùng được. */
    private List<String> order() {
        List<String> out = new ArrayList<>();
        int n = bases.size();
        // With 3 bases and baseIndex 2, the order is 2, 0, 1.
        for (int i = 0; i < n; i++) out.add(bases.get((baseIndex + i) % n));
        return out;
    }

    private static HttpURLConnection req(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", ua());
        c.setConnectTimeout(Math.min(timeoutMs, 20000));                    // dài nhất hai mươi giây
        c.setReadTimeout(Math.max(timeoutMs, 30000));                       // sàn ba mươi giây
        c.setInstanceFollowRedirects(true);
        c.setUseCaches(false);
        c.setRequestProperty("Accept-Encoding", "identity");                // không nén
        return c;
    }

    /**
     * Lấy tệp bé, thêm dấu giờ vào truy vấn để không nhận bản cache cũ.
     */
    byte[] small(String rel) throws NetErr {
        List<String> cascade = order();
        Exception last = null;
        for (int i = 0; i < cascade.size(); i++) {
            String base = cascade.get(i);
            HttpURLConnection c = null;
            try {
                // The timestamp is in whole seconds, so requests within the same second share one
                // URL.
                c = req(base + "/" + rel + "?t=" + System.currentTimeMillis() / 1000, 20000);
                c.setRequestProperty("Cache-Control", "no-cache");
                int code = c.getResponseCode();
                if (code != 200) throw new HttpErr(code);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        bo.write(buf, 0, n);
                        // Caps a small file at 4 MB so a wrong path cannot fill memory.
                        if (bo.size() > 4 * 1024 * 1024) throw new NetErr(rel + " lớn bất thường");
                    }
                }
                // The offset i is relative to the rotation that started at baseIndex, so this
                // stores the absolute index of the base that answered.
                baseIndex = (baseIndex + i) % bases.size();
                return bo.toByteArray();
            } catch (Exception e) {
                last = e;
                Env.log("đọc " + rel + " ở " + cut(base) + ": " + ten(e) + ": " + e.getMessage());
            } finally {
                if (c != null) c.disconnect();
            }
        }
        throw new NetErr(loiMang(last), last);
    }

    static String cut(String s) { return s.length() > 80 ? s.substring(0, 80) : s; }
    static String ten(Exception e) {
        return e instanceof HttpErr ? "HTTPError" : e.getClass().getSimpleName();
    }

    /**
     * Kéo tệp lớn về tệp đích, tiếp tục từ phần đã có.
     *
     * onDelta nhận gia số byte đã kéo. Nếu trong CHAM_GIAY giây nhận chưa tới CHAM_BYTE byte thì nối lại.
     * bytesPerSec lớn hơn 0 thì giới hạn tốc độ trung bình.
     */
    void fetch(String rel, File dst, long size, Tick onDelta,
               double bytesPerSec, AtomicBoolean stopRequested) throws IOException {
        long got = dst.exists() ? dst.length() : 0;
        // An existing partial file counts as progress, so onDelta is first credited with its
        // length.
        if (got > size) { dst.delete(); got = 0; }  // tệp dở lớn hơn bảng kê, kéo lại từ đầu
        if (got > 0) onDelta.tick(got);
        if (got == size) return;  // đã kéo đủ byte

        Exception last = null;
        for (int i = 0; i < 8; i++) {
            if (stopRequested != null && stopRequested.get()) throw new NetErr("đã dừng");
            List<String> cascade = order();
            // The order is recomputed each attempt, but baseIndex changes only on success, so
            // attempts walk the bases in turn.
            String base = cascade.get(i % cascade.size());
            HttpURLConnection c = null;
            long before = got;
            try {
                c = req(base + "/" + rel, 30000);
                // Tiếp tục: yêu cầu Range từ byte đã kéo.
                if (before > 0) c.setRequestProperty("Range", "bytes=" + before + "-");

                int code = c.getResponseCode();
                if (code == 416) { dst.delete(); throw new HttpErr(416); }
                if (code != 200 && code != 206) throw new HttpErr(code);
                // máy chủ bỏ qua Range và trả cả tệp: trừ phần đã đếm, ghi lại từ đầu
                if (before > 0 && code != 206) {
                    onDelta.tick(-before);
                    before = 0;
                    got = 0;
                }
                long advertised = c.getContentLengthLong();
                // A Content-Length of -1 (unknown) skips the size check.
                if (advertised >= 0 && advertised + before != size)
                    throw new NetErr("máy chủ trả " + (advertised + before)
                            + " byte cho " + rel + ", bảng kê ghi " + size);

                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(dst, before > 0)) {
                    byte[] buf = new byte[65536];
                    int n;
                    long chunkStart = System.nanoTime(), sessionStart = chunkStart;
                    long chunkGot = 0;
                    long sessionGot = 0;
                    while (true) {
                        if (stopRequested != null && stopRequested.get()) throw new NetErr("đã dừng");
                        n = in.read(buf);
                        if (n <= 0) break;
                        out.write(buf, 0, n);
                        got += n;
                        onDelta.tick(n);
                        chunkGot += n; sessionGot += n;
                        long nowc = System.nanoTime();
                        // The check runs only after a read returns. A read that blocks is bounded
                        // by the read timeout instead.
                        if (nowc - chunkStart >= CHAM_GIAY * 1_000_000_000L) {
                            if (chunkGot < CHAM_BYTE)
                                throw new NetErr("Tải quá chậm, đang nối lại");
                            chunkGot = 0; chunkStart = nowc;
                        }
                        if (bytesPerSec > 0) {  // đi nhanh hơn giới hạn thì nghỉ cho kịp
                            // This is the time the bytes should have taken minus the time actually
                            // elapsed. For example, 1,000,000 bytes at 500,000 B/s after 1.2 s
                            // gives 0.8 s to sleep. Each pause is capped at 2 s.
                            double due = sessionGot / bytesPerSec - (nowc - sessionStart) / 1e9;
                            if (due > 0) sleep((long) (Math.min(due, 2.0) * 1000),
                                    stopRequested);
                        }
                    }
                }
                if (got >= size) {          // tải xong đủ byte
                    // When i is 0, the base used already sits at baseIndex, so nothing changes.
                    if (i > 0) baseIndex = (baseIndex + i) % bases.size();  // nhớ gốc vừa dùng được
                    return;
                }
                last = new NetErr("Kết nối đóng khi chưa tải xong");
            } catch (Exception e) {
                last = e;
                // A stop is rethrown at once, without logging, backoff or further attempts.
                if (e instanceof NetErr && "đã dừng".equals(e.getMessage())) throw e;
            } finally {
                if (c != null) c.disconnect();
            }
            Env.log("tải " + rel + " (" + cut(base) + ") lần " + (i + 1) + ": "
                    + ten(last) + ": " + last.getMessage());
            // The wait runs after every failed attempt, including the eighth, so the eight waits
            // total 91 seconds.
            sleep((long) (Math.min(Math.pow(2, i), 20) * 1000), stopRequested);  // 1, 2, 4, 8, 16, rồi 20 giây
            // đồng bộ số đã đếm với dung lượng thật của tệp trên đĩa
            long actual = dst.exists() ? dst.length() : 0;
            // onDelta gets the difference, so its running total matches the bytes actually on
            // disk.
            if (actual != got) onDelta.tick(actual - got);
            got = actual;
        }
        throw new NetErr(loiMang(last), last);
    }

    private static void sleep(long ms, AtomicBoolean stopRequested) throws NetErr {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (stopRequested != null && stopRequested.get()) throw new NetErr("đã dừng");
            // Sleeps in slices of at most 200 ms so a stop is noticed quickly. An interrupt is
            // reported as a stop.
            try { Thread.sleep(Math.min(200, Math.max(1, end - System.currentTimeMillis()))); }
            catch (InterruptedException ie) { throw new NetErr("đã dừng"); }
        }
    }

    /**
     * Lấy n byte từ vị trí off qua header Range.
     */
    byte[] range(String rel, long off, int n, int timeoutMs) throws NetErr {
        List<String> cascade = order();
        Exception last = null;
        for (int i = 0; i < 4; i++) {
            HttpURLConnection cur = null;
            try {
                cur = req(cascade.get(i % cascade.size()) + "/" + rel, timeoutMs);
                // Both ends of the range are inclusive, so n bytes end at off + n - 1.
                cur.setRequestProperty("Range", "bytes=" + off + "-" + (off + n - 1));
                int code = cur.getResponseCode();
                // Only 206 is accepted, because a 200 would carry the file from byte 0 rather than
                // from off.
                if (code != 206) throw new NetErr("máy chủ tải trả mã " + code + " cho yêu cầu một đoạn");
                try (InputStream in = cur.getInputStream()) {
                    byte[] buf = new byte[n];
                    int got = 0, r;
                    while (got < n && (r = in.read(buf, got, n - got)) > 0) got += r;
                    if (got != n) throw new NetErr("nhận " + got + " byte, cần " + n);
                    return buf;
                }
            } catch (Exception e) {
                last = e;
            } finally {
                if (cur != null) cur.disconnect();
            }
            // The waits grow linearly: 250, 500 and 750 ms, then 1000 ms after the fourth attempt.
            // An interrupt ends the retries and throws with the last error.
            try { Thread.sleep(250L * (i + 1)); } catch (InterruptedException ie) { break; }
        }
        throw new NetErr(loiMang(last), last);
    }

    /** Lỗi tải mang sẵn thông điệp cho người dùng. */
    static final class NetErr extends IOException { NetErr(String m) { super(m); } NetErr(String m, Throwable c) { super(m, c); } }
    static final class HttpErr extends IOException { final int code;
        HttpErr(int c) { super("HTTP " + c); code = c; } }
    interface Tick { void tick(long deltaBytes); }

    /** Ánh xạ lỗi mạng thành câu tiếng Việt cho người dùng. */
    static String loiMang(Exception last) {
        // last is null only when no attempt ran, for example when small has no bases.
        if (last == null) return "Không nối được máy chủ tải.";
        // NetErr messages are already written for the user.
        if (last instanceof NetErr) return last.getMessage();
        if (last instanceof HttpErr) {
            int c = ((HttpErr) last).code;
            if (c == 403 || c == 404)
                return "Máy chủ tải chưa có dữ liệu này (mã " + c
                        + "). Có thể bản mới đang được đưa lên, thử lại sau ít phút.";
            if (c >= 500) return "Máy chủ tải đang bận (mã " + c + ").";
            return "Máy chủ tải trả lỗi (mã " + c + ").";
        }
        if (last instanceof UnknownHostException) return "Không tìm thấy máy chủ tải. Kiểm tra kết nối Internet.";
        if (last instanceof SSLException) return "Kết nối an toàn tới máy chủ tải bị lỗi. Kiểm tra ngày giờ của máy hoặc mạng đang dùng.";
        if (last instanceof SocketTimeoutException) return "Máy chủ tải không trả lời (hết thời gian chờ).";
        if (last instanceof ConnectException) return "Máy chủ tải từ chối kết nối.";
        // This comes after the specific checks because NetErr, HttpErr and the socket errors are
        // all IOExceptions.
        if (last instanceof IOException) return "Kết nối bị ngắt giữa chừng.";
        return "Không nối được máy chủ tải (" + last.getClass().getSimpleName() + ").";
    }
}
