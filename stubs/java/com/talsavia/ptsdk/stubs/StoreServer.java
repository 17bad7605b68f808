package com.talsavia.ptsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that are not ours: the store (front.gamestore.example), the portal
 * (front.game-portal.example) and Countly (stat.game-portal.example), on port 80 of this machine,
 * where a hosts file points those names. Its answers come from the files in its folder:
 * <ul>
 * <li>upgrade/PKG!VARY/VERSION-SDK.apk: the update check names the newest (version, sdk, url,
 * sign);</li>
 * <li>ptsdk/NAME.apk: the store app's entry (url, sign);</li>
 * <li>layouting/PKG!VARY/SIGN.zip or SIGN.ptg: the layout package, none when the sign sent is
 * SIGN;</li>
 * <li>files/...: every file above, with Content-Length and byte ranges.</li>
 * </ul>
 * Each Countly request is added as a line, its parameters decoded, to countly.log.
 */
public class StoreServer {
    public static final String STORE = "http://front.gamestore.example";

    private static HttpServer mServer;
    private static File mRoot;

    /**
     * Serves root; a second call in this process changes the folder.
     */
    public static synchronized void start(File root) throws IOException {
        mRoot = root;
        if (mServer != null) {
            return;
        }
        try {
            mServer = HttpServer.create(new InetSocketAddress(80), 0);
        } catch (BindException e) {
            throw new IOException("port 80 is taken: is another StoreServer running?", e);
        }
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", StoreServer::handle);
        mServer.start();
    }

    public static File countlyLog() {
        return new File(mRoot, "countly.log");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.startsWith("/resource/upgrade/")) {
                File apk = newest(new File(mRoot, "upgrade/" + folderName(path)));
                if (apk == null) {
                    sendText(exchange, 200, "{}");
                    return;
                }
                String[] versions = apk.getName().replace(".apk", "").split("-");
                sendText(exchange, 200, "{\"version\":\"" + versions[0] + "\",\"sdk\":\"" + versions[1]
                        + "\",\"url\":\"" + fileUrl(apk) + "\",\"sign\":\"" + md5(apk) + "\"}");
            } else if (path.startsWith("/resource/ptsdk/")) {
                File[] apks = new File(mRoot, "ptsdk").listFiles();
                if (apks == null || apks.length == 0) {
                    sendText(exchange, 404, "{}");
                    return;
                }
                sendText(exchange, 200, "{\"url\":\"" + fileUrl(apks[0]) + "\",\"sign\":\"" + md5(apks[0]) + "\"}");
            } else if (path.startsWith("/resource/layouting/")) {
                File[] packages = new File(mRoot, "layouting/" + folderName(path)).listFiles();
                String sign = query == null ? "" : query.replace("sign=", "");
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (packages == null || packages.length == 0 || packages[0].getName().startsWith(sign + ".")) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                    return;
                }
                sendFile(exchange, packages[0]);
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, new File(mRoot, URLDecoder.decode(path.substring("/files/".length()), "UTF-8")));
            } else if (path.equals("/i")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String request = (query == null ? "" : query) + (body.isEmpty() ? "" : "&" + body);
                synchronized (StoreServer.class) {
                    FileWriter log = new FileWriter(countlyLog(), true);
                    log.write(URLDecoder.decode(request, "UTF-8") + "\n");
                    log.close();
                }
                sendText(exchange, 200, "{\"result\":\"Success\"}");
            } else {
                sendText(exchange, 404, "{}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendText(exchange, 500, "{}");
        }
    }

    /**
     * "PKG!VARY" from /resource/KIND/PKG!VARY/.
     */
    private static String folderName(String path) {
        return path.split("/")[3];
    }

    private static File newest(File folder) {
        File newest = null;
        File[] apks = folder.listFiles();
        for (int i = 0; apks != null && i < apks.length; i++) {
            if (newest == null || versionOf(apks[i]) > versionOf(newest)) {
                newest = apks[i];
            }
        }
        return newest;
    }

    private static long versionOf(File apk) {
        String[] versions = apk.getName().replace(".apk", "").split("-");
        return Long.parseLong(versions[0]) * 100000 + Long.parseLong(versions[1]);
    }

    private static String fileUrl(File file) {
        return STORE + "/files/" + mRoot.toPath().relativize(file.toPath()).toString().replace("!", "%21");
    }

    private static String md5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new java.io.FileInputStream(file)) {
            md.update(in.readAllBytes());
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The file, or from the offset of a "bytes=N-" range on.
     */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            sendText(exchange, 404, "{}");
            return;
        }
        long length = file.length();
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of a Range is read, so a "bytes=N-M" request still gets every byte
            // from N to the end of the file, with a Content-Range that ends at the last byte; a
            // server that keeps the HTTP range rules sends only bytes N through M.
            offset = Long.parseLong(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().putIfAbsent("Content-Type", java.util.List.of("application/octet-stream"));
        int status = offset > 0 ? 206 : 200;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, length - offset);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(offset);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
