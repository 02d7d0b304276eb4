package com.galrezo.nohopeweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the G4U account API (a sign-in service is not rebuilt here): a small HTTP server on
 * 127.0.0.1 answering login, ticket and logout as G4u.postToApi calls them. Its users come from a
 * JSON file (username, password, optionally a 2FA code or locked); device tokens live in memory,
 * each ticket rotates one and logout forgets it.
 */
final class TaiKhoanGia {
    final Map<String, String> tokens = new ConcurrentHashMap<>();   // device_token -> username
    private final Map<String, Json.Obj> users = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    TaiKhoanGia(int port, File usersFile) throws IOException {
        for (Object o : (List<?>) Json.parse(new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8))) {
            Json.Obj u = (Json.Obj) o;
            users.put(u.str("username").toLowerCase(Locale.ROOT), u);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/api/launcher/", this::handle);
        server.start();
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Json.Obj in = (Json.Obj) Json.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Json.Obj out = new Json.Obj();
        int code = 200;
        String ep = path.substring(path.lastIndexOf('/') + 1);
        if (ep.equals("logout")) {
            tokens.remove(in.str("device_token", ""));
            out.put("ok", true);
        } else if (ep.equals("login") || ep.equals("ticket")) {
            boolean login = ep.equals("login");
            String name = login ? in.str("username", "").toLowerCase(Locale.ROOT) : tokens.remove(in.str("device_token", ""));
            Json.Obj u = name == null ? null : users.get(name);
            if (!login && u == null) {
                code = 401;
                out.put("relogin", true);
            } else if (login && (u == null || !u.str("password").equals(in.str("password")))) {
                code = 401;
                out.put("msg", "Sai Username hoặc mật khẩu.");
                out.put("field", "password");
            } else if (u.truthy("locked")) {
                code = 423;
                out.put("locked", true);
            } else if (login && u.str("code") != null && !u.str("code").equals(in.str("code"))) {
                code = 401;
                out.put("need_2fa", true);
            } else {
                byte[] b = new byte[32];
                rnd.nextBytes(b);
                String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
                tokens.put(token, name);
                rnd.nextBytes(b);
                out.put("ok", true);
                out.put("username", u.str("username"));
                out.put("mode", login ? "password" : "device");
                out.put("ticket", Blake2b.hex(b));
                out.put("ticket_ttl", 300L);
                out.put("game", in.str("game", ""));
                out.put("device_token", token);
            }
        } else {
            code = 404;
            out.put("msg", "không có " + ep);
        }
        byte[] body = Json.dump(out).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }
}
