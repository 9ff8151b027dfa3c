/*
 * Serves HTTPS video sources to a local player through plain-HTTP URLs on the loopback interface.
 * register stores a source under a random UUID and returns a loopback URL; a daemon acceptor
 * thread reads each request line and header block, looks the id up, and hands the socket to a
 * two-thread pool for GET or a one-thread pool for HEAD. transfer then fetches upstream through
 * the ConnectionFactory, follows up to five redirects by hand while keeping every hop on https,
 * copies a fixed set of response headers and streams the body. A per-request canceller thread
 * watches the client side and disconnects upstream when the player hangs up. The id map is shared
 * under the instance lock; the client socket set is concurrent so close can shut every open
 * socket.
 */
package com.tallelio.flutter_mio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeVideoHttpProxy implements Closeable {
    private static final int MAX_ENTRIES = 256;
    /**
     * Socket read timeout while the acceptor parses a request; a client that stops sending makes
     * the blocked read fail after 2 s, and the socket is closed.
     */
    private static final int ACCEPT_TIMEOUT_MS = 2_000;
    /**
     * Zero means no read timeout once a transfer starts, so a paused player keeps its connection.
     */
    private static final int BODY_TIMEOUT_MS = 0;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int MAX_HEADER_LINE = 4_096;
    private static final int MAX_REQUEST_LINE = 2_048;
    /**
     * MAX_HEADER_LINE caps each line in readLine, MAX_REQUEST_LINE the first line, and
     * MAX_REQUEST_BYTES the summed characters of the request line and all header lines, without
     * line endings.
     */
    private static final int MAX_REQUEST_BYTES = 16 * 1024;
    /**
     * The redirect loop runs for redirect 0..5, so up to six upstream requests; a redirect answer
     * on the sixth throws.
     */
    private static final int MAX_REDIRECTS = 5;
    private final ServerSocket server;
    /**
     * With both threads busy and eight tasks queued, AbortPolicy makes execute throw, and accept
     * then closes that client.
     */
    private final ExecutorService bodies = pool(2);
    private final ExecutorService metadata = pool(1);
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Access-ordered map that drops the least recently used id past 256 entries; get in accept
     * counts as an access, so ids still being played stay. It is not thread-safe, so register, the
     * lookup in accept and close all touch it under the instance lock.
     */
    private final Map<String, String> urls =
        new LinkedHashMap<String, String>(MAX_ENTRIES, 0.75f, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry<String, String> e) {
                return size() > MAX_ENTRIES;
            }
        };
    private volatile boolean closed;

    public NativeVideoHttpProxy() throws IOException {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    public NativeVideoHttpProxy(ConnectionFactory connections)
        throws IOException {
        this.connections = connections;
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "mio-video-http-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized String register(String source) throws Exception {
        URI uri = new URI(source);
        if (
            closed ||
            !"https".equalsIgnoreCase(uri.getScheme()) ||
            uri.getHost() == null ||
            uri.getUserInfo() != null
        ) {
            throw new IllegalArgumentException("Invalid video source");
        }
        String id = UUID.randomUUID().toString();
        urls.put(id, source);
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + id;
    }

    /**
     * Each failure, including a parse error, an unknown id or a rejected task, closes only that
     * client. After close sets closed and closes the server socket, accept throws and the loop
     * ends.
     */
    private void accept() {
        while (!closed) {
            Socket client = null;
            try {
                client = server.accept();
                client.setSoTimeout(ACCEPT_TIMEOUT_MS);
                client.setTcpNoDelay(true);
                clients.add(client);
                BufferedReader in = new BufferedReader(
                    new InputStreamReader(
                        client.getInputStream(),
                        StandardCharsets.US_ASCII
                    )
                );
                String first = readLine(in);
                if (first == null || first.length() > MAX_REQUEST_LINE) {
                    throw new IOException("Invalid request");
                }
                // Requires exactly three space-separated parts, such as "GET /id HTTP/1.1", and
                // only GET or HEAD.
                String[] parts = first.split(" ");
                if (
                    parts.length != 3 ||
                    !(parts[0].equals("GET") || parts[0].equals("HEAD"))
                ) throw new IOException("Invalid method");
                Map<String, String> headers = new HashMap<String, String>();
                String line;
                int total = first.length();
                while (
                    (line = readLine(in)) != null && !line.isEmpty()
                ) {
                    total += line.length();
                    if (total > MAX_REQUEST_BYTES) throw new IOException(
                        "Oversized headers"
                    );
                    // Lines with no colon, or a colon first, are skipped; names are lowercased for
                    // later lookups, and a repeated header keeps its last value.
                    int index = line.indexOf(':');
                    if (index > 0) headers.put(
                        line.substring(0, index).trim().toLowerCase(Locale.ROOT),
                        line.substring(index + 1).trim()
                    );
                }
                // The whole target after the leading slash must equal a stored UUID, so a query
                // string makes the lookup fail.
                String id = parts[1].startsWith("/") ? parts[1].substring(1) : "";
                String source;
                synchronized (this) {
                    source = urls.get(id);
                }
                if (
                    source == null
                ) throw new IOException("Unknown source");
                boolean headOnly = parts[0].equals("HEAD");
                // The reader is passed on with the socket because it may already hold buffered
                // bytes; the canceller keeps reading from it.
                Socket accepted = client;
                (headOnly ? metadata : bodies).execute(
                    () -> transfer(accepted, in, source, headers, headOnly)
                );
            } catch (Exception e) {
                if (client != null) {
                    clients.remove(client);
                    closeSocket(client);
                }
            }
        }
    }

    /**
     * Fixed-size pool of daemon threads whose queue holds eight waiting tasks.
     */
    private static ExecutorService pool(int size) {
        return new ThreadPoolExecutor(
            size,
            size,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8),
            runnable -> {
                Thread thread = new Thread(runnable, "mio-video-http");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /**
     * Reads one character at a time up to LF and strips every CR, so "\r\n" alone yields the empty
     * line ending the headers. At end of stream it returns null if nothing was read, otherwise the
     * partial line. A line past 4096 characters throws.
     */
    private static String readLine(BufferedReader in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while (
            (c = in.read()) != -1
        ) {
            if (c == '\n') return b
                .toString()
                .replace("\r", "");
            if (b.length() >= MAX_HEADER_LINE) throw new IOException(
                "Oversized header"
            );
            b.append((char) c);
        }
        return b.length() == 0 ? null : b.toString();
    }

    /**
     * done, cancelled, active and headersSent are shared with the canceller thread; active doubles
     * as the lock that orders installing and disconnecting the upstream connection.
     */
    private void transfer(
        Socket client,
        BufferedReader clientIn,
        String source,
        Map<String, String> req,
        boolean headOnly
    ) {
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        HttpURLConnection[] active = new HttpURLConnection[] { null };
        boolean[] headersSent = new boolean[] { false };
        // Drains the client side; when the player hangs up early, the upstream connection is aborted
        Thread canceller = new Thread(
            () -> {
                try {
                    while (
                        clientIn.read() != -1
                    );
                } catch (IOException ignored) {}
                if (!done.get()) {
                    cancelled.set(true);
                    synchronized (active) {
                        HttpURLConnection c = active[0];
                        if (
                            c != null
                        ) c.disconnect();
                    }
                }
            },
            "mio-video-http-cancel"
        );
        canceller.setDaemon(true);
        try {
            // The 2 s request timeout must be cleared before the canceller starts, or its read
            // would time out on an idle player and abort a healthy transfer.
            client.setSoTimeout(BODY_TIMEOUT_MS);
            canceller.start();
            URL url = new URL(source);
            for (
                int redirect = 0;
                redirect <= MAX_REDIRECTS;
                redirect++
            ) {
                if (
                    done.get() ||
                    cancelled.get() ||
                    client.isClosed()
                ) throw new IOException("Cancelled");
                // Every hop, including redirect targets, must stay https without user-info,
                // matching the check in register.
                if (
                    !"https".equalsIgnoreCase(url.getProtocol()) ||
                    url.getUserInfo() != null
                ) throw new IOException("Unsafe redirect");
                HttpURLConnection conn = connections.open(url);
                // Checking cancelled and installing the connection under one lock means the
                // canceller either sees this connection and disconnects it, or this thread sees
                // the cancel and stops.
                synchronized (active) {
                    if (
                        cancelled.get()
                    ) {
                        throw new IOException("Cancelled");
                    }
                    active[0] = conn;
                    conn.setRequestMethod(headOnly ? "HEAD" : "GET");
                }
                // Redirects are followed manually so each Location passes the https check above.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                // Only these five client headers go upstream; the names are lowercase because the
                // parser lowercased them.
                for (String name : Arrays.asList(
                    "range",
                    "if-range",
                    "if-none-match",
                    "if-modified-since",
                    "user-agent"
                )) if (
                    req.containsKey(name)
                ) conn.setRequestProperty(name, req.get(name));
                // Identity encoding keeps the body bytes consistent with the copied Content-Length
                // and Content-Range for range requests.
                conn.setRequestProperty("Accept-Encoding", "identity");
                int code = conn.getResponseCode();
                if (
                    code == 301 ||
                    code == 302 ||
                    code == 303 ||
                    code == 307 ||
                    code == 308
                ) {
                    String next = conn.getHeaderField("Location");
                    conn.disconnect();
                    if (
                        next == null || redirect == MAX_REDIRECTS
                    ) throw new IOException("Invalid redirect");
                    url = new URL(url, next);
                    continue;
                }
                OutputStream out = client.getOutputStream();
                // The upstream status code is relayed with a fixed reason phrase; Connection:
                // close matches the one-request-per-socket handling.
                StringBuilder h = new StringBuilder(
                    "HTTP/1.1 " + code + " Video\r\nConnection: close\r\n"
                );
                for (String name : Arrays.asList(
                    "Content-Length",
                    "Content-Range",
                    "ETag",
                    "Accept-Ranges",
                    "Content-Type",
                    "Content-Encoding",
                    "Cache-Control",
                    "Last-Modified",
                    "Expires"
                )) {
                    String v = conn.getHeaderField(name);
                    // Values containing CR or LF are dropped so they cannot break the header block
                    // sent to the player.
                    if (
                        v != null &&
                        !v.contains("\r") &&
                        !v.contains("\n")
                    ) h
                        .append(name)
                        .append(": ")
                        .append(v)
                        .append("\r\n");
                }
                out.write(
                    h.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII)
                );
                out.flush();
                headersSent[0] = true;
                // No body is copied for HEAD, 204 or 304; codes of 400 and above read the error
                // stream, which may be null.
                if (
                    !headOnly && code != 204 && code != 304
                ) try (
                    InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream()
                ) {
                    if (body != null) {
                        byte[] buffer = new byte[65536];
                        int n;
                        while (
                            (n = body.read(buffer)) != -1
                        ) out.write(buffer, 0, n);
                    }
                }
                // For HEAD the response stream is opened and closed without reading any of it.
                if (headOnly) {
                    InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    if (body != null) body.close();
                }
                out.flush();
                done.set(true);
                return;
            }
        } catch (Exception ignored) {
            // The 599 reply is only possible before headers were written; after that, the player
            // just sees the stream end when the socket closes.
            if (!headersSent[0]) try {
                client
                    .getOutputStream()
                    .write(
                        "HTTP/1.1 599 Transport unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(
                            StandardCharsets.US_ASCII
                        )
                    );
            } catch (IOException writeIgnored) {}
            synchronized (active) {
                HttpURLConnection c = active[0];
                if (
                    c != null
                ) c.disconnect();
            }
        } finally {
            // done is set before the socket closes, so the canceller, woken by the close, does not
            // report a cancel.
            done.set(true);
            closeSocket(client);
            clients.remove(client);
        }
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (
                IOException ignored
        ) {}
    }

    /**
     * closed is set first so the acceptor exits once server.close makes accept throw; closing
     * client sockets ends blocked transfers, and shutdownNow interrupts the pool threads. Holding
     * the lock keeps register from adding an id during shutdown.
     */
    @Override
    public synchronized void close() throws IOException {
        closed = true;
        try {
            server.close();
        } finally {
            for (Socket client : clients) {
                closeSocket(client);
            }
            clients.clear();
            urls.clear();
            bodies.shutdownNow();
            metadata.shutdownNow();
        }
    }

    /**
     * Opens the upstream connection for each hop; the no-argument constructor uses
     * URL.openConnection.
     */
    public interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final ConnectionFactory connections;
}
