package com.soltator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Cashier updates from the game's server: the printer profile, a web release of the four text
 * files the shell serves, and a new app package.
 *
 * The server answers GET {server}/api/pos/release with a description:
 * {"web": {"version": 2, "name": "...", "files": {"shell.html": {"url": "...", "sha256": "..."},
 * ...}}, "app": {"version_code": 2, "version_name": "...", "url": "...", "sha256": "..."},
 * "printer": {"sequence": 1, "default_driver": "auto", "rules": [...]}}. File URLs are relative
 * to the description's URL. The server is {@link #SERVER} unless the "server" value of the
 * "pos-updates" preferences names another one.
 */
final class PosUpdates {
    /** Runs an action once the terminal is idle, or drops it (MainActivity::whenPosIdle). */
    interface Gate { void whenIdle(Runnable action); }

    static final String SERVER = "https://game-api.example";
    static final String AUTHORITY = "com.soltator.app.cambista.posupdates";
    static final String[] WEB_FILES = {"shell.html", "app.js", "mobile-compat.js", "cambista-fast.css"};

    // One check at a time in the process, also across the instances a recreate makes.
    private static boolean running;

    private final Context context;
    private final File root;
    private final Handler main = new Handler(Looper.getMainLooper());
    // The web release this instance serves, fixed at construction; 0 is the bundled one.
    private final long servedWeb;
    private final File servedDir;
    private volatile String state = "idle";
    private volatile String error = "";
    private volatile String printerError = "";

    PosUpdates(Context context) {
        this.context = context.getApplicationContext();
        root = new File(this.context.getFilesDir(), "pos-updates");
        SharedPreferences preferences = prefs();
        long staged = preferences.getLong("web_staged", 0);
        // A complete staged release becomes the served one here, so the four files always come
        // from one release and a recreated activity does not see it as ready again.
        if (staged > preferences.getLong("web_active", 0)) {
            preferences.edit().putLong("web_active", staged).commit();
        }
        servedWeb = preferences.getLong("web_active", 0);
        servedDir = servedWeb > 0 ? new File(root, "web-" + servedWeb) : null;
        File[] old = root.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            String name = old[i].getName();
            if (name.startsWith("web-") && name.substring(4).matches("[0-9]+")
                    && Long.parseLong(name.substring(4)) < servedWeb) delete(old[i]);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("pos-updates", Context.MODE_PRIVATE);
    }

    /**
     * Fetches the description off the main thread and then runs done on the main thread. A call
     * while a check runs is dropped.
     */
    void check(boolean force, Runnable done) {
        synchronized (PosUpdates.class) {
            if (running) return;
            running = true;
            state = "checking";
        }
        new Thread(() -> {
            String failure = "";
            try {
                fetch();
            } catch (Exception e) {
                failure = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                prefs().edit().putLong("checked_at", System.currentTimeMillis()).apply();
                // done is queued before the state leaves "checking"; the next check starts after.
                synchronized (PosUpdates.class) {
                    if (done != null) main.post(done);
                    error = failure;
                    state = failure.isEmpty() ? "idle" : "error";
                    running = false;
                }
            }
        }, "pos-updates").start();
    }

    private void fetch() throws Exception {
        URL base = new URL(prefs().getString("server", SERVER) + "/api/pos/release");
        JSONObject description = new JSONObject(new String(read(base), StandardCharsets.UTF_8));
        try {
            PaxPrinterPolicy.acceptVerified(context, description);
            printerError = "";
        } catch (Exception e) {
            // An invalid profile keeps the stored one; the releases are still looked at.
            printerError = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        // The web release and the app package are staged independently; the first failure is
        // reported after both were tried.
        Exception failure = null;
        try {
            JSONObject web = description.optJSONObject("web");
            if (web != null && web.getLong("version") > Math.max(servedWeb, prefs().getLong("web_staged", 0))) {
                stageWeb(base, web);
            }
        } catch (Exception e) {
            failure = e;
        }
        try {
            JSONObject app = description.optJSONObject("app");
            if (app != null && app.getLong("version_code") > Math.max(installedVersion(), prefs().getLong("app_code", 0))) {
                stageApp(base, app);
            }
        } catch (Exception e) {
            if (failure == null) failure = e;
        }
        if (failure != null) throw failure;
    }

    private void stageWeb(URL base, JSONObject web) throws Exception {
        long version = web.getLong("version");
        JSONObject files = web.getJSONObject("files");
        File temporary = new File(root, "web-tmp");
        delete(temporary);
        if (!temporary.mkdirs()) throw new IOException("Não foi possível preparar a versão web.");
        // The four files are one set: any missing or mismatching file drops the whole release.
        for (String name : WEB_FILES) {
            JSONObject file = files.getJSONObject(name);
            download(new URL(base, file.getString("url")), new File(temporary, name), file.getString("sha256"));
        }
        File target = new File(root, "web-" + version);
        delete(target);
        if (!temporary.renameTo(target)) throw new IOException("Não foi possível preparar a versão web.");
        if (!prefs().edit().putLong("web_staged", version).commit()) {
            throw new IOException("Não foi possível salvar a versão web.");
        }
    }

    private void stageApp(URL base, JSONObject app) throws Exception {
        long code = app.getLong("version_code");
        File directory = new File(root, "apk");
        delete(directory);
        if (!directory.mkdirs()) throw new IOException("Não foi possível preparar o aplicativo.");
        File temporary = new File(directory, "update.tmp");
        download(new URL(base, app.getString("url")), temporary, app.getString("sha256"));
        if (!temporary.renameTo(apk(code))) throw new IOException("Não foi possível preparar o aplicativo.");
        if (!prefs().edit().putLong("app_code", code).putString("app_name", app.optString("version_name")).commit()) {
            throw new IOException("Não foi possível salvar o aplicativo.");
        }
    }

    private File apk(long code) {
        return new File(new File(root, "apk"), "update-" + code + ".apk");
    }

    private static void download(URL url, File target, String sha256) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
                output.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        if (!hex(digest.digest()).equalsIgnoreCase(sha256)) {
            target.delete();
            throw new IOException("Arquivo corrompido: " + new File(url.getPath()).getName());
        }
    }

    private static byte[] read(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) output.write(buffer, 0, n);
            return output.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("Servidor respondeu " + connection.getResponseCode() + ".");
        }
        return connection;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }

    private long installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The cached state, at once, as short JSON for the page. */
    String status() {
        SharedPreferences preferences = prefs();
        long appCode = preferences.getLong("app_code", 0);
        boolean appReady = appCode > installedVersion() && apk(appCode).isFile();
        try {
            return new JSONObject()
                .put("state", state)
                .put("error", error)
                .put("web", servedWeb)
                .put("web_ready", hasReadyWebRelease() ? preferences.getLong("web_staged", 0) : 0)
                .put("app", installedVersion())
                .put("app_ready", appReady ? appCode : 0)
                .put("app_ready_name", appReady ? preferences.getString("app_name", "") : "")
                .put("printer", PaxPrinterPolicy.driver(context))
                .put("printer_error", printerError)
                .put("checked_at", preferences.getLong("checked_at", 0))
                .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Opens the system installer on the verified package once the gate finds the terminal idle.
     */
    void requestInstall(Activity activity, Gate gate) {
        long code = prefs().getLong("app_code", 0);
        File file = apk(code);
        if (code <= installedVersion() || !file.isFile()) {
            new AlertDialog.Builder(activity)
                .setMessage("Nenhuma atualização do aplicativo pronta para instalar.")
                .setPositiveButton("OK", null).show();
            return;
        }
        gate.whenIdle(() -> {
            Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                new AlertDialog.Builder(activity)
                    .setMessage("Não foi possível abrir o instalador.")
                    .setPositiveButton("OK", null).show();
            }
        });
    }

    /** True while a verified web release newer than the one this instance serves is staged. */
    boolean hasReadyWebRelease() {
        return prefs().getLong("web_staged", 0) > servedWeb;
    }

    /** The served release's copy of a web file, or null where the bundled file stands. */
    InputStream openAsset(String name) throws IOException {
        if (servedDir == null) return null;
        for (String file : WEB_FILES) {
            if (file.equals(name)) return new FileInputStream(new File(servedDir, name));
        }
        return null;
    }
}
