/*
 * Bridges the local web page to a remote account API. route checks that a request comes from the
 * page and carries the per-run key, then dispatches it to config, login, ticket, logout or opening
 * an account page in the browser. Login and ticket post JSON through postToApi and turn failures
 * into page results through translate. They also rotate a device token that is stored AES-GCM
 * encrypted under an Android Keystore key and cached in memory. Whether the feature is on comes
 * from local config first, then a persisted remote off switch, then whether the game server host
 * is internal; loginLock serialises every API call that uses a token.
 */
package com.galrezo.nohopeweb;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class G4u {
  private static final String API = "https://accounts.example/api/launcher/";
  private static final String TRANG = "https://accounts.example";
  private static final String GAME = "hutt";
  private static final String KHOA = "g4u_id";
  private static final String CACHE_CONTROL = "Cache-Control";
  /**
   * Maps each trang value accepted by web() to a path appended to TRANG; any other value is
   * rejected, so the browser only ever opens these pages. web() also locks on this map to guard
   * webOpenedAt.
   */
  private static final Map<String, String> WEB = new HashMap<>();
  static {
    WEB.put("dang-ky", "/#/dang-ky");
    WEB.put("quen-mat-khau", "/#/quen-mat-khau");
    WEB.put("tai-khoan", "/#/tai-khoan");
    WEB.put("rules", "/rules");
    WEB.put("privacy", "/privacy");
  }
  /**
   * Device tokens must be 30 to 64 characters of letters, digits, underscore or hyphen; tokens
   * read from disk or received from the API that fail this are not kept.
   */
  private static final Pattern MA_RE = Pattern.compile("^[A-Za-z0-9_\\-]{30,64}$");
  /**
   * Tickets failing this pattern are replaced by null in successResult.
   */
  private static final Pattern VE_RE = Pattern.compile("^[A-Za-z0-9]{8,64}$");

  private static final Object loginLock = new Object();
  private static final Object tokenLock = new Object();
  private static final Object remoteLock = new Object();
  /**
   * Keys already logged by logOnce; entries are never removed, so each key logs at most once per
   * process.
   */
  private static final Set<String> loggedOnce = new HashSet<>();
  /**
   * Null means not yet loaded from disk; loadRemoteState and nhanLatest fill it, both under
   * remoteLock.
   */
  private static Boolean remoteDisabled = null;
  /**
   * Highest luc applied so far, used by nhanLatest to ignore older snapshots.
   */
  private static long remoteDisabledAt = 0;
  /**
   * Time of the last browser launch, for the 1.2 second debounce in web().
   */
  private static long webOpenedAt = 0;
  /**
   * Once true, readDeviceToken returns cachedDeviceToken without touching disk; save and clear
   * also set it, so the cache stays authoritative after any change.
   */
  private static boolean deviceTokenRead;
  private static DeviceToken cachedDeviceToken;

  /**
   * Fresh per process; the page must echo it in the X-NH-K header for route to accept a request.
   */
  static final String KHOA_LUOT = generateRandomKey();

  /**
   * 24 random bytes become 48 lowercase hex characters; masking with 0xff makes byte -1 print as
   * "ff" instead of a sign-extended value.
   */
  private static String generateRandomKey() {
    byte[] b = new byte[24];
    new SecureRandom().nextBytes(b);
    StringBuilder s = new StringBuilder(48);
    for (byte x : b) {
      s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
    }
    return s.toString();
  }

  /**
   * MessageDigest.isEqual compares in constant time, so timing does not show how many leading
   * characters matched; a null header fails.
   */
  static boolean dungKhoa(String k) {
    return k != null && MessageDigest.isEqual(k.getBytes(StandardCharsets.US_ASCII),
        KHOA_LUOT.getBytes(StandardCharsets.US_ASCII));
  }

  private G4u() {
  }

  /**
   * The set is updated under the lock but the message is written outside it, so slow logging never
   * holds the lock.
   */
  private static void logOnce(String key, String msg) {
    synchronized (loggedOnce) {
      if (!loggedOnce.add(key)) {
        return;
      }
    }
    Env.log(msg);
  }

  /**
   * In dev builds a g4u.json from Routes.thuFile overrides only the keys it contains; a missing
   * key or a file that fails to parse falls back to Env.cfg.
   */
  private static Object readConfig(String key) {
    if (Env.dev) {
      byte[] b = Routes.thuFile("g4u.json");
      if (b != null) {
        try {
          Object v = Json.parse(new String(b, StandardCharsets.UTF_8));
          if (v instanceof Json.Obj && ((Json.Obj) v).containsKey(key)) {
            return ((Json.Obj) v).get(key);
          }
        } catch (Exception e) {
          logOnce("thu", "🪪 thu/g4u.json sai dạng: bỏ qua");
        }
      }
    }
    return Env.cfg.get(key);
  }

  private static File remoteStateFile() {
    return new File(Env.home, "g4u.json");
  }

  /**
   * Loads lazily and returns the current flag; a missing or non-object state file means not
   * disabled with timestamp 0.
   */
  private static boolean loadRemoteState() {
    synchronized (remoteLock) {
      if (remoteDisabled == null) {
        Object v = Env.jload(remoteStateFile(), null);
        Json.Obj o = v instanceof Json.Obj ? (Json.Obj) v : null;
        remoteDisabled = o != null && o.truthy("tat");
        remoteDisabledAt = o != null ? o.lng("luc") : 0;
      }
      return remoteDisabled;
    }
  }

  /**
   * Remote off is set only when bat is explicitly false; a missing block or a non-boolean bat
   * clears it. Example: stored luc 100, incoming luc 90 is ignored, while incoming luc 0 is
   * applied and the timestamp stays 100.
   */
  static void nhanLatest(Json.Obj latest) {
    try {
      Json.Obj m = latest.obj("g4u");
      boolean gotBat = m != null && m.get("bat") instanceof Boolean;
      boolean tat = gotBat && !(Boolean) m.get("bat");
      long luc = latest.lng("luc");
      boolean doi;
      synchronized (remoteLock) {
        // Java monitors are reentrant, so taking remoteLock again inside loadRemoteState does not
        // deadlock.
        loadRemoteState();
        // The luc > 0 test lets undated snapshots through instead of treating them as older.
        if (luc > 0 && luc < remoteDisabledAt) {
          return;
        }
        doi = tat != remoteDisabled;
        remoteDisabled = tat;
        remoteDisabledAt = Math.max(remoteDisabledAt, luc);
        // The file is rewritten and the change logged only when the flag flips.
        if (!doi) {
          return;
        }
        Json.Obj o = new Json.Obj();
        o.put("tat", tat);
        o.put("luc", remoteDisabledAt);
        try {
          Env.jsave(remoteStateFile(), o);
        } catch (IOException e) {
          Env.log("🪪 không ghi được g4u.json: " + e.getClass().getSimpleName());
        }
      }
      Env.log("🪪 G4U ID: latest.json " + (tat
          ? "TẮT từ xa (trang game dùng màn đăng nhập cũ)"
          : "bỏ tắt từ xa (theo luật mặc định)"));
    } catch (Exception e) {
      Env.log("🪪 khối g4u của latest.json: " + e.getClass().getSimpleName());
    }
  }

  static boolean noiBo(String url) {
    String host;
    try {
      host = new URI(url).getHost();
    } catch (Exception e) {
      return true;
    }
    if (host == null || host.isEmpty()) {
      return true;
    }
    host = host.toLowerCase(Locale.ROOT);
    // URI.getHost keeps the brackets around IPv6 literals, and InetAddress needs them removed.
    if (host.startsWith("[") && host.endsWith("]")) {
      host = host.substring(1, host.length() - 1);
    }
    if (host.equals("localhost") || host.endsWith(".localhost")) {
      return true;
    }
    boolean ipv4 = host.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$");
    boolean ipv6 = host.indexOf(':') >= 0;
    if (!ipv4 && !ipv6) {
      return false;
    }
    try {
      // Only IP literals reach this call, and InetAddress parses a literal without any DNS lookup.
      InetAddress ip = InetAddress.getByName(host);
      if (ip.isLoopbackAddress() || ip.isSiteLocalAddress() || ip.isLinkLocalAddress() || ip.isAnyLocalAddress()) {
        return true;
      }
      byte[] b = ip.getAddress();
      if (b.length == 16) {
        // fc00::/7 unique local addresses
        return (b[0] & 0xfe) == 0xfc;
      }
      return (b[0] & 0xff) == 0;
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * An explicit boolean g4u config wins, then the remote off switch, then the game server host.
   * The log key includes both outcome and reason, so each distinct combination is logged once.
   */
  static boolean bat() {
    Object v = readConfig("g4u");
    boolean bat;
    String why;
    if (v instanceof Boolean) {
      bat = (Boolean) v;
      why = "client.json";
    } else if (loadRemoteState()) {
      bat = false;
      why = "latest.json tắt từ xa";
    } else {
      boolean internal = noiBo(Env.srv);
      bat = !internal;
      why = internal ? "máy chủ game nội bộ" : "máy chủ game công khai";
    }
    logOnce("bat" + bat + why, "🪪 G4U ID: " + (bat ? "BẬT" : "tắt") + " (" + why + ")");
    return bat;
  }

  private static String apiUrl() {
    Object v = readConfig("g4u_api");
    String s = v instanceof String ? ((String) v).trim() : "";
    if (s.isEmpty()) {
      return API;
    }
    boolean dung = false;
    try {
      URI u = new URI(s);
      String g = u.getScheme();
      dung = u.getRawQuery() == null && u.getRawFragment() == null && u.getHost() != null
          && ("https".equals(g) || ("http".equals(g) && "127.0.0.1".equals(u.getHost())));
    } catch (Exception e) {
      dung = false;
    }
    if (!dung) {
      logOnce("api", "🪪 client.json g4u_api sai dạng (http chỉ cho 127.0.0.1, còn lại https): không gọi máy chủ tài khoản");
      return null;
    }
    return s.endsWith("/") ? s : s + "/";
  }

  /**
   * Checks the page origin, then the key, before any other work. cfg answers any method and the
   * rest need POST. Login, ticket and web are gated by bat(), but logout is not, so a stored token
   * can still be cleared after the feature is turned off.
   */
  static void route(HttpServer.Req req, HttpServer.Res res, String p) throws IOException {
    if (!Routes.laTrang(req)) {
      res.send(403, null, "text/plain; charset=utf-8", CACHE_CONTROL, "no-store");
      return;
    }
    if (!dungKhoa(req.header("X-NH-K"))) {
      logOnce("khoa_id", "🛡 /__nh/id/*: yêu cầu thiếu khoá của trang, từ chối (chỉ ghi lần đầu)");
      res.send(403, null, "text/plain; charset=utf-8", CACHE_CONTROL, "no-store");
      return;
    }
    boolean post = "POST".equals(req.method);
    Json.Obj out;
    if (p.equals("/__nh/id/cfg")) {
      out = cfgTrang();
    } else if (!post) {
      res.send(404, null, "text/plain; charset=utf-8", CACHE_CONTROL, "no-store");
      return;
    } else if (p.equals("/__nh/id/logout")) {
      out = logout();
    } else if (p.equals("/__nh/id/login") || p.equals("/__nh/id/ticket") || p.equals("/__nh/id/web")) {
      if (!bat()) {
        out = errorResult("Đăng nhập bằng G4U ID đang tắt.", null);
        out.put("tat", true);
      } else if (p.equals("/__nh/id/login")) {
        out = login(req);
      } else if (p.equals("/__nh/id/ticket")) {
        out = ticket();
      } else {
        out = web(req);
      }
    } else {
      res.send(404, null, "text/plain; charset=utf-8", CACHE_CONTROL, "no-store");
      return;
    }
    res.sendJson(out, CACHE_CONTROL, "no-store");
  }

  private static Json.Obj errorResult(String msg, String field) {
    Json.Obj r = new Json.Obj();
    r.put("ok", false);
    r.put("msg", msg);
    if (field != null) {
      r.put("field", field);
    }
    return r;
  }

  /**
   * An empty body gives an empty object. Null means invalid: a body over 4096 bytes, JSON that is
   * not an object, more than 16 keys, or any value other than null, a boolean or a string of at
   * most 512 characters.
   */
  private static Json.Obj docThan(HttpServer.Req req) {
    byte[] b = req.body;
    if (b == null || b.length == 0) {
      return new Json.Obj();
    }
    if (b.length > 4096) {
      return null;
    }
    Object v;
    try {
      v = Json.parse(new String(b, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
    if (!(v instanceof Json.Obj)) {
      return null;
    }
    Json.Obj o = (Json.Obj) v;
    if (o.size() > 16) {
      return null;
    }
    for (Object x : o.values()) {
      if (x == null || x instanceof Boolean) {
        continue;
      }
      if (!(x instanceof String) || ((String) x).length() > 512) {
        return null;
      }
    }
    return o;
  }

  /**
   * && binds tighter than ||, so ASCII letters and digits plus dot, underscore, hyphen and space
   * are kept. Example: "Pixel 7 (Pro)" becomes "Pixel 7 Pro"; the result is cut to 40 characters
   * and falls back to "Android" when empty.
   */
  private static String deviceName() {
    String raw = Env.tenMay();
    StringBuilder s = new StringBuilder();
    for (char c : raw.toCharArray()) {
      if (c < 128 && Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-' || c == ' ') {
        s.append(c);
      }
    }
    String r = s.toString().trim();
    if (r.length() > 40) {
      r = r.substring(0, 40).trim();
    }
    return r.isEmpty() ? "Android" : r;
  }

  /**
   * statusCode 0 means no request was made because apiUrl returned null, or the connection failed;
   * body stays null unless the response parses as a JSON object.
   */
  private static HttpResult postToApi(String ep, Json.Obj body) {
    HttpResult r = new HttpResult();
    String url = apiUrl();
    if (url == null) {
      return r;
    }
    HttpURLConnection c = null;
    byte[] data = null;
    try {
      c = (HttpURLConnection) new URL(url + ep).openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      c.setUseCaches(false);
      // Redirects are not followed, so the request and its credentials only reach the configured
      // host.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(20000);
      c.setReadTimeout(20000);
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("User-Agent",
          "G4ULauncher/0.5.6 (Android " + Build.VERSION.RELEASE + ")");
      c.setRequestProperty("X-G4U-Client", "NohopeGame/Android-0.5.6");
      data = Json.dump(body).getBytes(StandardCharsets.UTF_8);
      c.setFixedLengthStreamingMode(data.length);
      try (OutputStream os = c.getOutputStream()) {
        os.write(data);
      }
      r.statusCode = c.getResponseCode();
      // Status 400 and above is read from the error stream, so JSON error bodies such as a 401 msg
      // reach translate.
      InputStream in = r.statusCode >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in != null) {
        try (InputStream is = in) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          byte[] buf = new byte[8192];
          int n;
          while ((n = is.read(buf)) > 0) {
            bo.write(buf, 0, n);
            // Reading stops after just over 64 KiB; truncated JSON then fails to parse and body
            // becomes null.
            if (bo.size() > (64 << 10)) {
              break;
            }
          }
          Object v;
          try {
            v = Json.parse(new String(bo.toByteArray(), StandardCharsets.UTF_8));
          } catch (Exception e) {
            v = null;
          }
          r.body = v instanceof Json.Obj ? (Json.Obj) v : null;
        }
      }
    } catch (Exception e) {
      r.statusCode = 0;
      r.body = null;
      Env.log("🪪 G4U ID " + ep + ": không nối được (" + e.getClass().getSimpleName() + ")");
    } finally {
      if (data != null) {
        // The request bytes may contain a password or a device token, so they are zeroed once
        // sent.
        Arrays.fill(data, (byte) 0);
      }
      if (c != null) {
        c.disconnect();
      }
    }
    if (r.statusCode != 0) {
      Env.log("🪪 G4U ID " + ep + ": " + r.statusCode
          + (r.body == null ? " (không phải JSON)" : r.statusCode == 200
              ? " · mode " + r.body.str("mode") + " · " + (r.body.str("ticket") != null ? "có vé" : "không vé")
              : ""));
    }
    return r;
  }

  /**
   * xoa[0] tells the caller to delete the stored token, and is set only for 401 with relogin or
   * 423 with locked. Status 0, 500 and above, or a non-JSON body is reported as a network problem
   * with the mang flag. Any other status, including 200 without ok, is logged and returned as a
   * generic error.
   */
  private static Json.Obj translate(HttpResult r, String ep, boolean[] xoa) {
    xoa[0] = false;
    String msg = r.body != null ? r.body.str("msg", "") : "";
    if (r.statusCode == 0 || r.statusCode >= 500 || r.body == null) {
      Json.Obj o = errorResult("Không nối được máy chủ tài khoản. Kiểm tra mạng rồi thử lại.", null);
      o.put("mang", true);
      return o;
    }
    if (r.statusCode == 401 && r.body.truthy("relogin")) {
      xoa[0] = true;
      Json.Obj o = errorResult("Phiên đăng nhập trên máy này đã hết, bạn hãy đăng nhập lại.", null);
      o.put("relogin", true);
      return o;
    }
    if (r.statusCode == 401) {
      Json.Obj o = errorResult(msg.isEmpty() ? "Sai Username hoặc mật khẩu" : msg, r.body.str("field"));
      if (r.body.truthy("need_2fa")) {
        o.put("need_2fa", true);
      }
      return o;
    }
    if (r.statusCode == 423) {
      Json.Obj o = errorResult(msg.isEmpty() ? "Tài khoản đang bị khoá." : msg, null);
      if (r.body.truthy("locked")) {
        xoa[0] = true;
        o.put("locked", true);
      } else if (r.body.truthy("play_lock")) {
        o.put("khoa_game", true);
      } else if (r.body.get("pause_until") != null) {
        o.put("tam_nghi", true);
      }
      return o;
    }
    if (r.statusCode == 429) {
      return errorResult(msg.isEmpty() ? "Bạn thao tác quá nhanh, hãy thử lại sau ít phút." : msg, null);
    }
    Env.log("🪪 G4U ID " + ep + ": " + r.statusCode + " field " + r.body.str("field", "-") + " (app gửi chưa đúng)");
    return errorResult("Ứng dụng gửi yêu cầu chưa đúng. Hãy cập nhật ứng dụng rồi thử lại.", null);
  }

  /**
   * Missing username, mode and game fall back to the caller's name, "password" and GAME; a ticket
   * failing VE_RE is sent as null.
   */
  private static Json.Obj successResult(Json.Obj body, String fallback) {
    Json.Obj r = new Json.Obj();
    r.put("ok", true);
    r.put("username", body.str("username", fallback));
    r.put("mode", body.str("mode", "password"));
    String tk = body.str("ticket");
    if (tk == null || !VE_RE.matcher(tk).matches()) {
      tk = null;
    }
    r.put("ticket", tk);
    r.put("ticket_ttl", body.lng("ticket_ttl"));
    r.put("game", body.str("game", GAME));
    return r;
  }

  /**
   * The token is read only while the feature is on, so co_ma is false and username empty when it
   * is off.
   */
  private static Json.Obj cfgTrang() {
    Json.Obj o = new Json.Obj();
    boolean bat = bat();
    o.put("ok", true);
    o.put("bat", bat);
    DeviceToken ma = bat ? readDeviceToken() : null;
    o.put("co_ma", ma != null);
    o.put("username", ma != null ? ma.username : "");
    return o;
  }

  /**
   * Sends the stored device token only when its username matches case-insensitively. The whole
   * exchange holds loginLock, so no ticket call can use a token while it is being rotated. The
   * password is blanked in both maps right after the request.
   */
  private static Json.Obj login(HttpServer.Req req) {
    Json.Obj b = docThan(req);
    if (b == null) {
      return errorResult("Yêu cầu không hợp lệ.", null);
    }
    String username = b.str("username", "").trim();
    String pw = b.str("password", "");
    String code = b.str("code", "").trim();
    if (username.isEmpty()) {
      return errorResult("Bạn chưa nhập Username.", "username");
    }
    if (pw.isEmpty()) {
      return errorResult("Bạn chưa nhập mật khẩu.", "password");
    }
    Json.Obj up = new Json.Obj();
    up.put("username", username);
    up.put("password", pw);
    if (!code.isEmpty()) {
      up.put("code", code);
    }
    up.put("device", deviceName());
    up.put("game", GAME);
    Json.Obj out;
    boolean[] xoa;
    synchronized (loginLock) {
      DeviceToken cu = readDeviceToken();
      if (cu != null && cu.username.equalsIgnoreCase(username)) {
        up.put("device_token", cu.token);
      }
      HttpResult r = postToApi("login", up);
      up.put("password", "");
      up.remove("device_token");
      b.put("password", "");
      if (r.statusCode == 200 && r.body != null && r.body.truthy("ok")) {
        String moi = r.body.str("device_token");
        if (moi != null && MA_RE.matcher(moi).matches()) {
          // Even if saving fails, saveDeviceToken has already cached the token, so it stays usable
          // until the process ends.
          if (!saveDeviceToken(r.body.str("username", username), moi)) {
            Env.log("🪪 chưa lưu được mã thiết bị: lượt chạy này vẫn dùng được, lần mở sau phải đăng nhập lại");
          }
        } else {
          Env.log("🪪 G4U ID login: câu trả lời thiếu mã thiết bị");
        }
        // Any old token that differs from the returned one is revoked, including when no valid new
        // token came back.
        if (cu != null && !cu.token.equals(moi)) {
          // The revoke thread waits on loginLock, which is held here until login returns, so the
          // revocation always runs after this login finishes.
          revokeOldToken(cu.token);
        }
        return successResult(r.body, username);
      }
      xoa = new boolean[1];
      out = translate(r, "login", xoa);
      if (xoa[0]) {
        clearDeviceToken();
      }
    }
    return out;
  }

  /**
   * With no stored token it asks for relogin without any network call. Each successful call
   * rotates the token: a valid new one is saved, and a missing or invalid one clears storage so
   * the next ticket needs a fresh login.
   */
  private static Json.Obj ticket() {
    synchronized (loginLock) {
      DeviceToken ma = readDeviceToken();
      if (ma == null) {
        Json.Obj o = errorResult("Bạn hãy đăng nhập.", null);
        o.put("relogin", true);
        return o;
      }
      Json.Obj up = new Json.Obj();
      up.put("device_token", ma.token);
      up.put("game", GAME);
      HttpResult r = postToApi("ticket", up);
      up.remove("device_token");
      if (r.statusCode == 200 && r.body != null && r.body.truthy("ok")) {
        String ma2 = r.body.str("device_token");
        if (ma2 != null && MA_RE.matcher(ma2).matches()) {
          if (!saveDeviceToken(r.body.str("username", ma.username), ma2)) {
            Env.log("🪪 chưa lưu được mã thiết bị mới: lần mở sau phải đăng nhập lại");
          }
        } else {
          Env.log("🪪 G4U ID ticket: câu trả lời thiếu mã thiết bị mới");
          clearDeviceToken();
        }
        return successResult(r.body, ma.username);
      }
      boolean[] xoa = new boolean[1];
      Json.Obj out = translate(r, "ticket", xoa);
      if (xoa[0]) {
        clearDeviceToken();
      }
      return out;
    }
  }

  /**
   * The server is told only when a token and an API URL exist, and its answer is ignored. The
   * local token is always cleared, and the result is always ok.
   */
  private static Json.Obj logout() {
    synchronized (loginLock) {
      DeviceToken ma = readDeviceToken();
      if (ma != null && apiUrl() != null) {
        Json.Obj up = new Json.Obj();
        up.put("device_token", ma.token);
        postToApi("logout", up);
      }
      clearDeviceToken();
    }
    Json.Obj o = new Json.Obj();
    o.put("ok", true);
    return o;
  }

  /**
   * A daemon thread does not keep the process alive, and the logout result is discarded.
   */
  private static void revokeOldToken(String ma) {
    Thread t = new Thread(() -> {
      synchronized (loginLock) {
        Json.Obj up = new Json.Obj();
        up.put("device_token", ma);
        postToApi("logout", up);
      }
    }, "g4u-bo-ma-cu");
    t.setDaemon(true);
    t.start();
  }

  /**
   * A second request within 1200 ms of the last launch returns ok with mo false and does not open
   * the browser. Example: a launch at t=1000 blocks t=1800, which leaves webOpenedAt unchanged, so
   * t=2300 opens (1300 ms later).
   */
  private static Json.Obj web(HttpServer.Req req) {
    Json.Obj b = docThan(req);
    String trang = b != null ? b.str("trang", "") : "";
    String path = WEB.get(trang);
    if (path == null) {
      return errorResult("Trang không hợp lệ.", null);
    }
    String url = TRANG + path;
    Json.Obj out = new Json.Obj();
    out.put("ok", true);
    out.put("url", url);
    synchronized (WEB) {
      long now = System.currentTimeMillis();
      if (now - webOpenedAt < 1200) {
        out.put("mo", false);
        return out;
      }
      webOpenedAt = now;
    }
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Env.app.startActivity(i);
      out.put("mo", true);
    } catch (Exception e) {
      Env.log("🪪 không mở được trình duyệt (" + e.getClass().getSimpleName() + ")");
      out.put("ok", false);
      out.put("msg", "Không mở được trình duyệt. Bạn hãy vào accounts.example bằng trình duyệt.");
    }
    return out;
  }

  private static File tokenFile() {
    return new File(Env.home, "g4u_id.bin");
  }

  /**
   * Returns the AES key stored under alias KHOA, first generating a 256-bit GCM key if none
   * exists; load(null) must be called before the keystore can be queried.
   */
  private static SecretKey keyStoreKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    Key k = ks.getKey(KHOA, null);
    if (k instanceof SecretKey) {
      return (SecretKey) k;
    }
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(new KeyGenParameterSpec.Builder(KHOA,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return g.generateKey();
  }

  // Layout: version byte (1), IV length, IV, ciphertext with GCM tag.
  private static byte[] encrypt(byte[] b) throws Exception {
    // The keystore cipher picks a random IV at init, read back with getIV; with its 12-byte GCM
    // IV, a token file is 2 + 12 + plaintext + 16 tag bytes.
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, keyStoreKey());
    byte[] iv = c.getIV();
    byte[] dong = c.doFinal(b);
    byte[] out = new byte[2 + iv.length + dong.length];
    out[0] = 1;
    out[1] = (byte) iv.length;
    System.arraycopy(iv, 0, out, 2, iv.length);
    System.arraycopy(dong, 0, out, 2 + iv.length, dong.length);
    return out;
  }

  private static byte[] decrypt(byte[] b) throws Exception {
    // 30 bytes is the minimum: 2 header bytes, a 12-byte IV and a 16-byte tag.
    if (b.length < 2 + 12 + 16 || b[0] != 1) {
      throw new IOException("tệp mã sai dạng");
    }
    int l = b[1] & 0xff;
    if (l < 12 || 2 + l + 16 > b.length) {
      throw new IOException("tệp mã sai dạng");
    }
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The 128-bit tag is checked in doFinal, so an altered file or a changed key throws instead of
    // returning garbage.
    c.init(Cipher.DECRYPT_MODE, keyStoreKey(), new GCMParameterSpec(128, b, 2, l));
    return c.doFinal(b, 2 + l, b.length - 2 - l);
  }

  /**
   * Reads the file at most once per process. A decrypt failure, unparsable JSON or a token failing
   * MA_RE deletes the files and caches null, so a damaged file forces one fresh login instead of
   * failing on every call.
   */
  private static DeviceToken readDeviceToken() {
    synchronized (tokenLock) {
      if (deviceTokenRead) {
        return cachedDeviceToken;
      }
      // Set before reading, so a failed read is not retried.
      deviceTokenRead = true;
      cachedDeviceToken = null;
      File f = tokenFile();
      if (!f.exists()) {
        return null;
      }
      try {
        byte[] clear = decrypt(Files.readAllBytes(f.toPath()));
        Object v;
        try {
          v = Json.parse(new String(clear, StandardCharsets.UTF_8));
        } finally {
          // The decrypted JSON holds the token and is zeroed once parsed.
          Arrays.fill(clear, (byte) 0);
        }
        Json.Obj o = v instanceof Json.Obj ? (Json.Obj) v : null;
        String token = o != null ? o.str("t") : null;
        if (token == null || !MA_RE.matcher(token).matches()) {
          Env.log("🪪 tệp mã thiết bị hỏng: xoá, đăng nhập lại");
          deleteTokenFiles();
          return null;
        }
        cachedDeviceToken = new DeviceToken(o.str("u", ""), token);
        return cachedDeviceToken;
      } catch (Exception e) {
        Env.log("🪪 không đọc được mã thiết bị (" + e.getClass().getSimpleName() + "): xoá, đăng nhập lại");
        deleteTokenFiles();
        return null;
      }
    }
  }

  /**
   * Updates the cache first, so the token works this run even if writing fails. The encrypted
   * bytes go to a temp file that is synced before Env.replace moves it over the real file.
   */
  private static boolean saveDeviceToken(String username, String token) {
    synchronized (tokenLock) {
      cachedDeviceToken = new DeviceToken(username, token);
      deviceTokenRead = true;
      byte[] clear = null;
      try {
        Json.Obj o = new Json.Obj();
        o.put("u", username != null ? username : "");
        o.put("t", token);
        clear = Json.dump(o).getBytes(StandardCharsets.UTF_8);
        byte[] enc = encrypt(clear);
        File f = tokenFile();
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
          os.write(enc);
          os.getFD().sync();
        }
        Env.replace(tmp, f);
        return true;
      } catch (Exception e) {
        Env.log("🪪 không ghi được mã thiết bị (" + e.getClass().getSimpleName() + ")");
        return false;
      } finally {
        if (clear != null) {
          Arrays.fill(clear, (byte) 0);
        }
      }
    }
  }

  /**
   * Marks the cache as read and empty, so a file that could not be deleted is not read back in
   * this run.
   */
  private static void clearDeviceToken() {
    synchronized (tokenLock) {
      cachedDeviceToken = null;
      deviceTokenRead = true;
      deleteTokenFiles();
    }
  }

  /**
   * Also removes a temp file left by an interrupted save; failed deletes are only logged, and
   * exceptions are ignored.
   */
  private static void deleteTokenFiles() {
    File f = tokenFile();
    for (File x : new File[] { f, new File(f.getPath() + ".tmp") }) {
      try {
        if (x.exists() && !x.delete()) {
          Env.log("🪪 không xoá được " + x.getName());
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * username is never null; token is whatever the caller passes.
   */
  private static final class DeviceToken {
    final String username;
    final String token;

    DeviceToken(String username, String token) {
      this.username = username != null ? username : "";
      this.token = token;
    }
  }

  /**
   * statusCode 0 means no HTTP response was received.
   */
  private static final class HttpResult {
    int statusCode;
    Json.Obj body;
  }
}
