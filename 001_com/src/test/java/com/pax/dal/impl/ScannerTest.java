package com.pax.dal.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.pax.dal.IDAL;
import com.pax.dal.IScanner;
import com.pax.dal.entity.EScannerType;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.pax.neptunelite.provider.InternalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Through the DAL: the camera scanner (the scan app is played here) and the scan codec. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private IDAL dal() {
        // a terminal has a device id; the scanner looks for licence files named after it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3f1a2b4c6d7e80");
        InternalService.getInstance();
        return NeptuneLiteUser.getInstance().getDal(app);
    }

    /** Opens, starts and returns the camera the scan app was asked for; the app then reads code. */
    private int scan(IScanner scanner, String code, List<String> events) {
        assertTrue(scanner.open());
        scanner.start(new IScanner.IScanListener() {
            public void onRead(String content) { events.add("read " + content); }
            public void onFinish() { events.add("finish"); }
            public void onCancel() { events.add("cancel"); }
        });
        Intent started = shadowOf(app).getNextStartedActivity();
        app.sendBroadcast(new Intent("com.pax.barcode.receiver").putExtra("content", code).putExtra("format", "QR_CODE"));
        app.sendBroadcast(new Intent("com.pax.barcode.receiver").putExtra("action", "destory"));
        shadowOf(Looper.getMainLooper()).idle();
        return started.getIntExtra("cameraId", -1);
    }

    @Test
    public void scannerTypeChoosesTheCameraAndReadsCodes() throws Exception {
        IDAL dal = dal();
        List<String> events = new ArrayList<>();
        // the serial scanner on COM1 (its loopback plug plays the scanner's line)
        IScanner external = dal.getScanner(EScannerType.EXTERNAL);
        assertTrue(external instanceof ExternalScannerImpl);
        assertTrue(external.open());
        pax.util.OsPaxApi.PortSends((byte) 0, "4006381333931\r\n".getBytes(), 15);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        external.start(new IScanner.IScanListener() {
            public void onRead(String content) { events.add("read " + content); }
            public void onFinish() { events.add("finish"); done.countDown(); }
            public void onCancel() { events.add("cancel"); done.countDown(); }
        });
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        external.close();
        assertEquals(1, scan(dal.getScanner(EScannerType.FRONT), "BOLADA-1", events));
        assertEquals(0, scan(dal.getScanner(null), "BOLADA-2", events));
        assertEquals("[read 4006381333931, finish, read BOLADA-1, finish, read BOLADA-2, finish]", events.toString());
        // a module the service disables for this app opens nothing
        InternalService.getInstance().setModuleEnabled(app.getPackageName(), "SCANNER", false);
        assertFalse(dal.getScanner(EScannerType.LEFT).open());
        InternalService.getInstance().setModuleEnabled(app.getPackageName(), "SCANNER", true);
    }

    @Test
    public void scanCodecStaysBehindTheEngineLicence() {
        // no barcode engine licence is provisioned on the terminal: no backend, the codec decodes nothing
        com.pax.dal.IScanCodec codec = dal().getScanCodec();
        codec.init(app, 640, 480);
        assertNull(codec.decode(new byte[640 * 480]));
        codec.release();
    }
}
