/*
 * Prepares and drives cashier updates for the launcher. serve stores the "pos-updates" server URL,
 * starts a PosReleaseServer when a folder is given, logs recreations, and wraps Host.pageAnswer so
 * the page's update questions get a fixed answer. follow and step then wait on the checks of
 * MainActivity's private posUpdates, which they reach by reflection, and follow the activity when
 * it is rebuilt. They report the stored printer profile, what the server saw and any installer
 * intent through Launcher.say. serve runs before the activity is built; the static server and
 * shown fields hold over between calls.
 */
package com.soltator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.soltator.stub.PosReleaseServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The launcher's part for cashier updates (PosUpdates). Options: --updates FOLDER starts the
 * update server stand-in on a release folder, --corrupt NAME[,NAME] damages those files on the
 * way, --can-update true|false is the page's answer to boladaPosCanUpdate() and
 * boladaPosCanAutoUpdate(). Steps: status, update=check|install.
 */
final class PosUpdateStart {
    private static PosReleaseServer server;
    private static MainActivity shown;

    private PosUpdateStart() {}

    /**
     * Before the activity is built, so its first check already goes to the stand-in. With no
     * folder the setting still names 127.0.0.1 (nothing listens there): no run reaches the game's
     * server.
     */
    static void serve(Map<String, String> options) throws Exception {
        String folder = options.get("updates");
        server = folder == null ? null : new PosReleaseServer(new File(folder), 0);
        if (server != null && options.get("corrupt") != null) {
            // Names are split on commas without trimming, so "a, b" records " b" with its space.
            for (String name : options.get("corrupt").split(",")) server.corrupt.add(name);
        }
        String url = server == null ? "http://127.0.0.1:9" : server.url();
        // commit writes synchronously, so the setting is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pos-updates", Context.MODE_PRIVATE)
            .edit().putString("server", url).commit();
        Launcher.say("update server setting: " + url + (folder == null ? "" : " (stand-in on " + folder + ")")
            + (server == null || server.corrupt.isEmpty() ? "" : ", damaging " + server.corrupt));
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // created counts every activity created after serve; the first is the initial build,
            // so each later one is logged as a recreate.
            private int created;
            @Override public void onActivityCreated(Activity a, Bundle state) {
                if (++created > 1) Launcher.say("recreate: the activity is rebuilt (staged web release applied)");
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        String answer = options.getOrDefault("can-update", "true");
        Function<String, String> other = Host.pageAnswer;
        // The previous pageAnswer is kept and used for every other script; only scripts containing
        // window.boladaPosCan get the fixed answer.
        Host.pageAnswer = script -> script.contains("window.boladaPosCan") ? answer : other.apply(script);
    }

    /** Lets running checks end and follows a recreate; returns the activity now shown. */
    static MainActivity follow(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        while (true) {
            PosUpdates updates = updates(activity);
            // Polls every 5 ms while the status JSON shows "checking", pumping between sleeps so
            // work the check posts to the main thread can run.
            while (updates != null && updates.status().contains("\"checking\"")) {
                Thread.sleep(5);
                Host.pump();
            }
            Host.pump();
            // A recreate replaces the controller's activity; the loop repeats on the new one,
            // whose own check may be running, and stops once a pump leaves the same activity
            // shown.
            if (controller.get() == activity) break;
            activity = controller.get();
        }
        // shown limits this to one report per activity, telling whether openAsset serves a
        // shell.html from the update folder or null.
        if (activity != shown && updates(activity) != null) {
            shown = activity;
            InputStream shell = updates(activity).openAsset("shell.html");
            Launcher.say("openAsset(shell.html) serves: " + (shell == null ? "null (the bundled file)" : text(shell)));
        }
        return activity;
    }

    /** The steps status and update=check|install; returns the activity now shown. */
    static MainActivity step(ActivityController<MainActivity> controller, String name, String value) throws Exception {
        MainActivity activity = controller.get();
        if ("status".equals(name)) {
            Host.prompt(activity, "BOLADA_POS_STATUS_V1", null);
            // The profile is read through PaxPrinterPolicy.driver; the stored sequence defaults to
            // 0 when none is set.
            Launcher.say("printer profile stored: " + PaxPrinterPolicy.driver(activity) + ", sequence "
                + activity.getSharedPreferences("pos-printer-policy", Context.MODE_PRIVATE).getLong("sequence", 0));
            if (server != null) Launcher.say("update server saw: " + server.requests);
            return activity;
        }
        // Any step other than status is sent as the update prompt with its value (check or
        // install).
        Host.prompt(activity, "BOLADA_POS_UPDATE_V1", value);
        activity = follow(controller);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            // The installer intent is reported with its read-grant flag, then its content URI is
            // opened through the resolver and hashed, so the bytes can be compared with the
            // release file.
            Launcher.say("installer: " + intent.getAction() + " " + intent.getData() + " (" + intent.getType()
                + ", read grant " + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) + ")");
            try (InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
                byte[] bytes = input.readAllBytes();
                StringBuilder sha = new StringBuilder();
                // SHA-256 of all bytes, written as two lowercase hex digits per byte.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
                Launcher.say("  reading it returns " + bytes.length + " bytes, sha256 " + sha);
            }
        }
        return activity;
    }

    private static PosUpdates updates(MainActivity activity) throws Exception {
        // posUpdates is private, so it is read by reflection; a null value makes follow treat it
        // as no check running.
        Field field = MainActivity.class.getDeclaredField("posUpdates");
        field.setAccessible(true);
        return (PosUpdates) field.get(activity);
    }

    private static String text(InputStream input) throws Exception {
        try (InputStream in = input) {
            // Newlines become " / " so the file fits on one log line.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", " / ");
        }
    }
}
