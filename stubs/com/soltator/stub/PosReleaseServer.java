// Stand-in for the game server's cashier update endpoint (what PosUpdates asks at
// {server}/api/pos/release): a small HTTP server on 127.0.0.1 that builds the release description
// from a folder at each request, with the SHA-256 of each file computed from the folder, and
// serves those files. Nothing is canned.
//
// The folder holds release.json (everything but urls and digests), web/ with the four web files
// and the app package that release.json names:
//   {"web": {"version": 2, "name": "..."},
//    "app": {"version_code": 2, "version_name": "...", "file": "app-update.apk"},
//    "printer": {"sequence": 1, "default_driver": "legacy", "rules": []}}
// Names given as "corrupt" are served with their last byte changed (a file damaged on the way).
package com.soltator.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class PosReleaseServer {
    public static final String[] WEB_FILES = {"shell.html", "app.js", "mobile-compat.js", "cambista-fast.css"};

    private final File folder;
    private final HttpServer server;
    public final Set<String> corrupt = Collections.synchronizedSet(new HashSet<>());
    /** "GET path status" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PosReleaseServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/pos/", this::handle);
        server.start();
    }

    /** The value for the "server" setting of PosUpdates. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
        try {
            if ("/api/pos/release".equals(path)) {
                body = description().toString(2).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } else if (path.startsWith("/api/pos/files/")) {
                String name = path.substring("/api/pos/files/".length());
                File file = served(name);
                if (file != null && file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    if (corrupt.contains(file.getName()) && body.length > 0) body[body.length - 1] ^= 1;
                    status = 200;
                }
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        requests.add(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    // Only the files the description names are served.
    private File served(String name) throws Exception {
        JSONObject release = release();
        for (String web : WEB_FILES) {
            if (("web/" + web).equals(name) && release.has("web")) return new File(folder, name);
        }
        JSONObject app = release.optJSONObject("app");
        if (app != null && app.getString("file").equals(name)) return new File(folder, name);
        return null;
    }

    private JSONObject release() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(folder, "release.json").toPath()),
            StandardCharsets.UTF_8));
    }

    private JSONObject description() throws Exception {
        JSONObject release = release();
        JSONObject web = release.optJSONObject("web");
        if (web != null) {
            JSONObject files = new JSONObject();
            for (String name : WEB_FILES) {
                files.put(name, new JSONObject()
                    .put("url", "files/web/" + name)
                    .put("sha256", sha256(new File(folder, "web/" + name))));
            }
            web.put("files", files);
        }
        JSONObject app = release.optJSONObject("app");
        if (app != null) {
            String file = (String) app.remove("file");
            app.put("url", "files/" + file).put("sha256", sha256(new File(folder, file)));
        }
        return release;
    }

    private static String sha256(File file) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** java ... com.soltator.stub.PosReleaseServer FOLDER [PORT] */
    public static void main(String[] args) throws Exception {
        PosReleaseServer server = new PosReleaseServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + args[0] + " at " + server.url() + "/api/pos/release");
    }
}
