package com.galrezo.nohopeweb;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

// Máy chủ HTTP nội bộ tối giản trên 127.0.0.1, giữ kết nối và giới hạn kích thước thân yêu cầu.
final class HttpServer {
/**
 * One permit per open connection: acquired in acceptLoop and released when serve returns.
 */
private final Semaphore permits;
/**
 * 8L << 20 is 8 MiB per request body; THAN_TONG, 32L << 20, is 32 MiB for all bodies held at once.
 */
static final long THAN_TOI_DA = 8L << 20;
static final long THAN_TONG = 32L << 20;
/**
 * Sum of the Content-Length values of bodies currently being read or handled. It is static, so it
 * is shared by every server instance.
 */
private static final AtomicLong IN_FLIGHT_BYTES = new AtomicLong();
/**
 * Headers use a case-insensitive TreeMap, so header("content-length") finds "Content-Length"; a
 * repeated header keeps only its last value.
 */
static final class Req {
    String method = "";
    String target = "";
    String path = "";
    String query = "";
    String version = "HTTP/1.1";
    byte[] body;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    String header(String name) { return headers.get(name); }
    /**
     * Returns the first matching parameter, decoded. For the query "a=1&b&a=2", q("a") gives "1",
     * q("b") gives "", and q("c") gives null.
     */
    String q(String name) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = dec(eq < 0 ? pair : pair.substring(0, eq));
            if (key.equals(name)) {
                return eq < 0 ? "" : dec(pair.substring(eq + 1));
            }
        }
        return null;
    }
    /**
     * URLDecoder turns '+' into a space and decodes %xx escapes. A malformed escape throws, and
     * the raw text is returned instead.
     */
    static String dec(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
/**
 * Writes the status line, headers and body straight to the connection's buffered stream. started
 * tells serve whether a response was written, and close makes serve end the connection after this
 * response.
 */
static final class Res {
    boolean close;
    private final OutputStream body;
    private final boolean head;
    boolean started;
    Res(OutputStream body, boolean head) {
        this.body = body;
        this.head = head;
    }
    OutputStream body() { return body; }
    boolean isHead() { return head; }
    private static String reasonPhrase(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Requested Range Not Satisfiable";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return "Status";
        }
    }
    /**
     * Headers are written exactly as given; Content-Length is added only by send. close must be
     * set before this call for the Connection: close header to be included.
     */
    void start(int code, List<String[]> headers) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reasonPhrase(code)).append("\r\n");
        sb.append("Server: NohopeClient\r\n");
        sb.append("Date: ").append(rfcDate()).append("\r\n");
        for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        if (close) sb.append("Connection: close\r\n");
        sb.append("\r\n");
        body.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        started = true;
    }
    /**
     * extra holds name/value pairs, and an odd trailing element is ignored. For HEAD, the real
     * Content-Length is still sent but the body is left out.
     */
    void send(int code, byte[] content, String type, String... extra) throws IOException {
        if (content == null) content = new byte[0];
        ArrayList<String[]> headers = new ArrayList<>();
        headers.add(new String[]{"Content-Type", type == null ? "text/plain; charset=utf-8" : type});
        headers.add(new String[]{"Content-Length", String.valueOf(content.length)});
        for (int i = 0; i + 1 < extra.length; i += 2) {
            headers.add(new String[]{extra[i], extra[i + 1]});
        }
        start(code, headers);
        if (!head && content.length > 0) {
            body.write(content);
        }
    }
    void sendJson(Object value, String... extra) throws IOException {
        send(200, Json.dump(value).getBytes(StandardCharsets.UTF_8), "application/json", extra);
    }
    /**
     * SimpleDateFormat is not thread-safe, so each pool thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> RFC =
        ThreadLocal.withInitial(() -> {
            SimpleDateFormat f = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        });
    private static String rfcDate() {
        return RFC.get().format(new Date());
    }
}
interface Handler {
    void handle(Req req, Res res) throws IOException;
}
/**
 * Port most recently bound by start, shared by all instances.
 */
static volatile int congChay = 0;
private ServerSocket socket;
private final Handler handler;
private final ExecutorService pool;
int port;
/**
 * line and readBytes share one buffer, so bytes read ahead past the headers are used for the body
 * and for the next request on the connection.
 */
private static final class Reader {
    private final InputStream input;
    private final byte[] buffer = new byte[16384];
    private int length;
    private int position;
    Reader(InputStream input) {
        this.input = input;
    }
    private int fill() throws IOException {
        position = 0;
        length = input.read(buffer, 0, buffer.length);
        return length;
    }
    /**
     * Reads up to '\n' and drops a trailing '\r'. It returns null only when the stream ends before
     * any byte, returns a final unterminated line as it is, and throws past 65536 bytes.
     */
    String line() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        while (true) {
            if (position >= length) {
                if (fill() <= 0) {
                    return out.size() == 0 ? null : out.toString("UTF-8");
                }
            }
            byte b = buffer[position++];
            if (b == '\n') break;
            out.write(b);
            if (out.size() > 65536) throw new IOException("dòng đầu quá dài");
        }
        byte[] raw = out.toByteArray();
        int end = raw.length;
        if (end > 0 && raw[end - 1] == '\r') end--;
        return new String(raw, 0, end, StandardCharsets.UTF_8);
    }
    /**
     * Returns exactly count bytes, or throws if the stream ends first.
     */
    byte[] readBytes(int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, 65536));
        int done = 0;
        while (done < count) {
            if (position >= length) {
                if (fill() <= 0) throw new IOException("thân yêu cầu cụt");
            }
            int take = Math.min(count - done, length - position);
            out.write(buffer, position, take);
            position += take;
            done += take;
        }
        return out.toByteArray();
    }
}
private HttpServer(Handler handler) {
    this.handler = handler;
    this.permits = new Semaphore(MAX_CONNECTIONS);
    this.pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "may-chu-noi-bo");
        t.setDaemon(true);
        return t;
    });
}
private static final int MAX_CONNECTIONS = 128;
/**
 * Tries the preferred port 20 times, 200 ms apart, then preferred+10 through preferred+29 once
 * each. For example, 8080 is tried 20 times, then 8090 to 8109. An interrupt while waiting moves
 * on to the fallbacks, and the last bind error is attached if every port fails.
 */
static HttpServer start(int preferred, Handler handler) throws IOException {
    List<Integer> ports = new ArrayList<>();
    ports.add(preferred);
    for (int p = preferred + 10; p < preferred + 30; p++) ports.add(p);
    IOException last = null;
    for (int candidate : ports) {
        int attempts = candidate == preferred ? 20 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                // Address reuse must be set before bind; it lets a port left in TIME_WAIT be bound
                // again.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), candidate), 256);
                HttpServer server = new HttpServer(handler);
                server.socket = socket;
                server.port = candidate;
                congChay = candidate;
                Thread t = new Thread(server::acceptLoop, "may-chu-noi-bo-nghe");
                t.setDaemon(true);
                t.start();
                return server;
            } catch (IOException e) {
                last = e;
                if (socket != null) {
                    socket.close();
                }
                if (candidate == preferred) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }
    }
    throw new IOException("không mở được cổng nội bộ", last);
}
/**
 * Runs until the server socket is closed, and other accept errors are retried. A connection past
 * the 128-permit limit is closed at once, without a response.
 */
private void acceptLoop() {
    while (true) {
        Socket connection;
        try {
            connection = socket.accept();
        } catch (IOException e) {
            if (socket.isClosed()) return;
            continue;
        }
        if (!permits.tryAcquire()) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
            continue;
        }
        pool.execute(() -> {
            try {
                serve(connection);
            } finally {
                // Releasing in finally returns the permit even if serve ends by throwing.
                permits.release();
            }
        });
    }
}
/**
 * Closing the socket ends acceptLoop; shutdownNow interrupts the pool threads.
 */
void stop() {
    try {
        socket.close();
    } catch (IOException ignored) {
    }
    pool.shutdownNow();
}
private void serve(Socket connection) {
    try (Socket client = connection) {
        client.setTcpNoDelay(true);
        // An idle keep-alive connection times out after 60 s; the timeout is an IOException and
        // closes the connection quietly.
        client.setSoTimeout(60000);
        Reader in = new Reader(client.getInputStream());
        OutputStream out = new BufferedOutputStream(client.getOutputStream(), 65536);
        while (true) {
            String first = in.line();
            if (first == null) return;
            // Blank lines before a request line are skipped.
            if (first.isEmpty()) continue;
            String[] parts = first.split(" ");
            // A request line with fewer than three parts closes the connection with no response.
            // For example, "GET /a?x=1 HTTP/1.1" gives path "/a" and query "x=1".
            if (parts.length < 3) return;
            Req request = new Req();
            request.method = parts[0].toUpperCase(Locale.ROOT);
            request.target = parts[1];
            request.version = parts[2];
            int q = request.target.indexOf('?');
            request.path = q < 0 ? request.target : request.target.substring(0, q);
            request.query = q < 0 ? "" : request.target.substring(q + 1);
            String header;
            // Reads headers up to the blank line; lines with no colon, or a colon at the start,
            // are ignored.
            while ((header = in.line()) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0) request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            if (header == null) return;
            long length = 0;
            try {
                // A missing or non-numeric Content-Length counts as 0.
                length = Long.parseLong(request.header("Content-Length") != null ? request.header("Content-Length") : "0");
            } catch (NumberFormatException ignored) {
            }
            // A body over 8 MiB closes the connection without a response.
            if (length > THAN_TOI_DA) return;
            if (length > 0) {
                // Reserves the budget before reading. For example, with 30 MiB already in flight,
                // a 4 MiB body brings the total to 34 MiB, which is over 32 MiB, so the
                // reservation is undone and the connection closed.
                if (IN_FLIGHT_BYTES.addAndGet(length) > THAN_TONG) {
                    IN_FLIGHT_BYTES.addAndGet(-length);
                    return;
                }
                try {
                    // The cast is within int range because length is at most 8 MiB at this point.
                    request.body = in.readBytes((int) length);
                } catch (IOException budgetError) {
                    IN_FLIGHT_BYTES.addAndGet(-length);
                    throw budgetError;
                }
            }
            String connectionHeader = request.header("Connection") == null ? "" : request.header("Connection").toLowerCase(Locale.ROOT);
            Res response = new Res(out, "HEAD".equals(request.method));
            // HTTP/1.1 stays open unless the client sends close. HTTP/1.0 closes unless the client
            // sends exactly keep-alive.
            response.close = "close".equals(connectionHeader) || ("HTTP/1.0".equals(request.version) && !"keep-alive".equals(connectionHeader));
            try {
                handler.handle(request, response);
            } finally {
                // Releases the reserved budget whether the handler returns or throws.
                if (length > 0) {
                    IN_FLIGHT_BYTES.addAndGet(-length);
                }
            }
            // Flushing after each request makes the response reach the client before the next
            // request line is read.
            out.flush();
            // If the handler wrote nothing, the connection ends, since the client would otherwise
            // wait for a response that never comes.
            if (response.close || !response.started) return;
        }
    } catch (IOException e) {
    } catch (Exception e) {
        // IOExceptions such as disconnects, timeouts and cut bodies end the connection silently in
        // the catch above; any other exception, such as one from the handler, is passed to
        // Env.log.
        Env.log("máy chủ nội bộ: " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
}
}
