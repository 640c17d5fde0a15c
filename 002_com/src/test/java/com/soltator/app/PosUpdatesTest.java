/*
 * Tests PosUpdates and MainActivity against a PosReleaseServer serving a temporary copy of the
 * pos-release test resources, so a test may rewrite release.json or corrupt files without changing
 * the resources. start copies the folder, starts the server and stores its URL as the
 * "pos-updates" server setting before any activity or PosUpdates is built; stop shuts the server
 * down. Checks run on another thread: settle waits while the status shows "checking" and then
 * idles the main looper. answer plays the page's reply to the app's last evaluateJavascript call.
 */
package com.soltator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.soltator.stub.PosReleaseServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Cashier updates against the update server stand-in, on a copy of test resources pos-release/. */
@RunWith(VariantRunner.Cambista.class)
public class PosUpdatesTest {
    private static final String PAGE = "https://game-api.example/hub/sorteios?app=cambista";
    private File folder;
    private PosReleaseServer server;
    private Context context;

    @Before public void start() throws Exception {
        folder = Files.createTempDirectory("pos-release").toFile();
        Path source = Paths.get(getClass().getResource("/pos-release").toURI());
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields the root first and each folder before its contents, so folders
            // exist before their files are copied; REPLACE_EXISTING lets the root copy onto the
            // new, empty temp folder.
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, folder.toPath().resolve(source.relativize(path).toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new PosReleaseServer(folder, 0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("pos-updates", Context.MODE_PRIVATE).edit()
            .putString("server", server.url()).commit();
    }

    @After public void stop() { server.stop(); }

    // Waits for the running check, then runs what it posted to the main thread.
    private static void settle(PosUpdates updates) throws Exception {
        while (updates.status().contains("\"checking\"")) Thread.sleep(5);
        // Idling afterwards runs the callbacks the finished check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PosUpdates updates(MainActivity activity) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("posUpdates");
        field.setAccessible(true);
        return (PosUpdates) field.get(activity);
    }

    // The page answers the app's last evaluateJavascript question.
    private static void answer(MainActivity activity, String value) {
        // Only the latest callback is answered, so replies must follow the order in which the app
        // asks its questions.
        shadowOf(Host.web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private static String page(MainActivity activity, String url) throws Exception {
        WebView web = Host.web(activity);
        // Reads the body that shouldInterceptRequest serves for the URL, which shows whether the
        // bundled or the downloaded shell is in use; a null response throws here.
        try (InputStream input = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.request(url)).getData()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String prompt(MainActivity activity, String message, String value) {
        return Host.prompt(activity, PAGE, message, value).value;
    }

    @Test public void webReleaseIsStagedAndApplied() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try (InputStream bundled = context.getAssets().open("shell.html")) {
            // Before any check the page is the bundled shell.html asset.
            assertEquals(new String(bundled.readAllBytes(), StandardCharsets.UTF_8), page(controller.get(), PAGE));
        }
        settle(updates(controller.get()));
        // After the first check a web release is ready; answering "true" and idling lets the
        // activity recreate to apply it.
        assertTrue(updates(controller.get()).hasReadyWebRelease());
        answer(controller.get(), "true");
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = controller.get();
        // The rebuilt activity has applied the release, so none is pending, the page serves the
        // folder's web/shell.html and the status reports web 2.
        assertFalse(updates(recreated).hasReadyWebRelease());
        assertEquals(new String(Files.readAllBytes(new File(folder, "web/shell.html").toPath()), StandardCharsets.UTF_8),
            page(recreated, PAGE));
        assertTrue(prompt(recreated, "BOLADA_POS_STATUS_V1", null).contains("\"web\":2"));
        // The rebuilt activity starts its own check, settled here so it does not outlive the test.
        settle(updates(recreated));
    }

    @Test public void appPackageOpensInInstaller() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(updates(activity));
        // Install asks the page two questions in turn; "true" then "false" starts nothing, while
        // "true" twice opens the installer.
        assertEquals("accepted", prompt(activity, "BOLADA_POS_UPDATE_V1", "install"));
        answer(activity, "true");
        answer(activity, "false");
        assertNull(shadowOf(activity).getNextStartedActivity());
        prompt(activity, "BOLADA_POS_UPDATE_V1", "install");
        answer(activity, "true");
        answer(activity, "true");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The package is offered through the PosUpdates content authority with a read grant, and
        // its bytes must equal app-update.apk.
        assertEquals(PosUpdates.AUTHORITY, intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(folder, "app-update.apk").toPath()), input.readAllBytes());
        }
    }

    private void release(String printer) throws Exception {
        // Replaces release.json with only a printer section; the next check reads this version.
        Files.write(new File(folder, "release.json").toPath(), ("{\"printer\": " + printer + "}").getBytes(StandardCharsets.UTF_8));
    }

    @Test public void replayedOlderOrInvalidProfileKeepsTheStoredOne() throws Exception {
        PosUpdates updates = new PosUpdates(context);
        // Worked sequence: the first check stores "legacy". Sequences 1 and 0 are not taken, so
        // the stored one is at least 1. Sequence 2 with a rule whose driver is "auto" is refused
        // as "Regra inválida.". Only sequence 2 without rules switches to "neptune".
        updates.check(true, null);
        settle(updates);
        assertEquals("legacy", PaxPrinterPolicy.driver(context));
        release("{\"sequence\": 1, \"default_driver\": \"neptune\"}");
        updates.check(true, null);
        settle(updates);
        assertEquals("legacy", PaxPrinterPolicy.driver(context));
        release("{\"sequence\": 0, \"default_driver\": \"neptune\"}");
        updates.check(true, null);
        settle(updates);
        assertEquals("legacy", PaxPrinterPolicy.driver(context));
        release("{\"sequence\": 2, \"default_driver\": \"neptune\", \"rules\": [{\"driver\": \"auto\"}]}");
        updates.check(true, null);
        settle(updates);
        assertEquals("legacy", PaxPrinterPolicy.driver(context));
        assertTrue(updates.status(), updates.status().contains("Regra inválida."));
        release("{\"sequence\": 2, \"default_driver\": \"neptune\"}");
        updates.check(true, null);
        settle(updates);
        assertEquals("neptune", PaxPrinterPolicy.driver(context));
    }

    @Test public void fileWithAnotherDigestIsRefused() throws Exception {
        // With app.js corrupted, no web release becomes ready and the status names the file. A
        // fresh PosUpdates gives null from openAsset, so no part of the refused release is served.
        server.corrupt.add("app.js");
        server.corrupt.add("app-update.apk");
        PosUpdates updates = new PosUpdates(context);
        updates.check(true, null);
        settle(updates);
        assertFalse(updates.hasReadyWebRelease());
        assertTrue(updates.status(), updates.status().contains("Arquivo corrompido: app.js"));
        assertNull(new PosUpdates(context).openAsset("app.js"));
        server.corrupt.remove("app.js");
        // With only the package still corrupted, the web part can pass, but the status names
        // app-update.apk and reports app_ready 0.
        updates.check(true, null);
        settle(updates);
        assertTrue(updates.status(), updates.status().contains("Arquivo corrompido: app-update.apk"));
        assertTrue(updates.status(), updates.status().contains("\"app_ready\":0"));
    }

    @Test public void checkWhileOneRunsIsDropped() throws Exception {
        PosUpdates updates = new PosUpdates(context);
        boolean[] done = new boolean[2];
        updates.check(true, () -> done[0] = true);
        // This second call starts while the first check runs, so it is dropped: its callback never
        // runs and the server sees one release request.
        updates.check(true, () -> done[1] = true);
        settle(updates);
        assertTrue(done[0]);
        assertFalse(done[1]);
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /api/pos/release")).count());
    }

    @Test public void checkRepeatsEveryMinuteWhileResumed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PosUpdates updates = updates(controller.get());
        settle(updates);
        // Sixty seconds of main-looper time brings one more check. After pause, three minutes
        // bring none, so the repeat runs only while resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle(updates);
        assertEquals(2, releaseRequests());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        settle(updates);
        assertEquals(2, releaseRequests());
    }

    private long releaseRequests() {
        // Only release requests count, so downloads of release files do not change the total.
        return server.requests.stream().filter(r -> r.startsWith("GET /api/pos/release")).count();
    }
}
