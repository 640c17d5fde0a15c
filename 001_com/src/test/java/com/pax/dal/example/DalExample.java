/*
 * Runs one pass over the devices the DAL exposes and prints what each call returns: system, comm,
 * scanner, scan codec, PUK, Wi-Fi probe, cash drawer, device info, printer, then the PED and the
 * card readers. main runs the single test method run through JUnitCore so it executes under
 * Robolectric, passing the ticket text and the scan code as system properties. run first registers
 * the platform services the library binds to, then obtains the DAL through NeptuneLiteUser and
 * works through the devices in order, ending with pedExample and cardExample. The two pedHex
 * methods convert between hex text and bytes for the PED and card output.
 */
package com.pax.dal.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import com.pax.api.IccManager;
import com.pax.dal.ICardReaderHelper;
import com.pax.dal.IMag;
import com.pax.dal.IPed;
import com.pax.dal.IPicc;
import com.pax.dal.ISle4442;
import com.pax.dal.entity.ECheckMode;
import com.pax.dal.entity.EDUKPTPinMode;
import com.pax.dal.entity.EDetectMode;
import com.pax.dal.entity.EM1KeyType;
import com.pax.dal.entity.EPedDesMode;
import com.pax.dal.entity.EPedKeySort;
import com.pax.dal.entity.EPedKeyType;
import com.pax.dal.entity.EPedMacMode;
import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EPinBlockMode;
import com.pax.dal.entity.EReaderType;
import com.pax.dal.entity.PollingResult;
import com.pax.dal.impl.Dal;
import com.pax.dal.pedkeyisolation.IPedKeyIsolation;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import pax.util.CardReaderNative;
import pax.util.Cards;
import pax.util.ExternalPinpad;
import pax.util.PedKeypad;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brimenix.os.ETH_PARA;
import com.brimenix.os.IPaxEthernetManager;
import com.brimenix.os.IPaxWifiDetectService;
import com.brimenix.os.PaxEthernetService;
import com.brimenix.os.PaxSettingsService;
import com.brimenix.os.PaxWifiDetectService;
import com.pax.dal.IComm;
import com.pax.dal.IDAL;
import com.pax.dal.IDalCommManager;
import com.pax.dal.IDeviceInfo;
import com.pax.dal.IPrinter;
import com.pax.dal.IScanner;
import com.pax.dal.ISys;
import com.pax.dal.IWifiProbe;
import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.EChannelType;
import com.pax.dal.entity.EScannerType;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.LanParam;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.entity.PukInfo;
import com.pax.dal.entity.UartParam;
import com.pax.neptunelite.api.NeptuneLiteUser;
import com.pax.neptunelite.provider.InternalService;
import com.pax.api.EthernetManager;
import com.pax.api.collector.DeviceUsageCollector;
import com.pax.api.model.ETHERNET_PARA;
import com.pax.smartcardmanager.aidl.IPaxSmartDeviceManager;
import com.pax.smartcardmanager.aidl.ISmartCardManager;
import com.pax.smartcardmanager.aidl.PaxSmartDeviceService;
import com.pax.smartcardmanager.aidl.SmartCardService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import pax.util.MonPrinter;
import pax.util.OsPaxApi;

/**
 * The library's example: gets the DAL as the app does and uses each device once. Run with
 * mvn -q -Dtarget.dir=/tmp/x test-compile exec:exec -Dlauncher=com.pax.dal.example.DalExample
 * -Dargs="'ticket text' 'code to scan'" (both optional). The terminal's parts that are not this
 * library (the internal service, the scan app, the radio) are played here.
 */
@RunWith(RobolectricTestRunner.class)
public class DalExample {

    /**
     * The arguments are optional and only fill the system properties that run reads, since JUnit
     * passes the test method no parameters.
     */
    public static void main(String[] args) {
        System.setProperty("example.ticket", args.length > 0 ? args[0] : "BOLADA sorteio 42");
        System.setProperty("example.code", args.length > 1 ? args[1] : "TICKET-0042");
        // Request.method selects just run, which executes under the class's RobolectricTestRunner.
        Result result = new JUnitCore().run(Request.method(DalExample.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The process exit status is 0 only when the run passed; each failure's trace is printed
        // first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints one line tagged with the device part, e.g. say("sys", "ok") prints "[sys] ok".
     */
    private static void say(String part, Object text) {
        System.out.println("[" + part + "] " + text);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ticket = System.getProperty("example.ticket");
        String code = System.getProperty("example.code");
        // the terminal's side: its device id, internal service, Wi-Fi probe, Ethernet (cable in, a
        // DHCP server on the network) and usage counting services
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3f1a2b4c6d7e80");
        // InternalService is created before getDal; pedExample later uses the same instance to set
        // the PED mode.
        InternalService.getInstance();
        // A LinkedHashMap keeps insertion order; each entry maps one MAC to its RSSI as text and
        // is handed to the Wi-Fi detect service.
        Map<String, String> heard = new LinkedHashMap<>();
        heard.put("a4:5e:60:01:02:03", "-61");
        ShadowServiceManager.addBinderService("WiFiDetectService", IPaxWifiDetectService.class,
                new PaxWifiDetectService(heard));
        // Ethernet is on and its service registered before getDal, so the comm section can enable
        // LAN. The service's ETH_PARA is what the DHCP step later receives.
        OsPaxApi.setEthernet(true);
        ShadowServiceManager.addBinderService("PaxEthManagerService", IPaxEthernetManager.class,
                new PaxEthernetService(true, new ETH_PARA((byte) 2, "10.0.0.57", "255.255.255.0", "10.0.0.1", "10.0.0.1", null)));
        ShadowServiceManager.addBinderService("SmartCardServcie", ISmartCardManager.class, new SmartCardService());
        // scans is kept in a local variable so the scanner section can call scanned() on it.
        PaxSmartDeviceService scans = new PaxSmartDeviceService();
        ShadowServiceManager.addBinderService("PaxSmartDeviceServcie", IPaxSmartDeviceManager.class, scans);

        IDAL dal = NeptuneLiteUser.getInstance().getDal(app);
        say("dal", "NeptuneLiteUser.getInstance().getDal(context) -> " + dal.getClass().getName());

        // system
        ISys sys = dal.getSys();
        Map<ETermInfoKey, String> info = sys.getTermInfo();
        say("sys", "SN=" + info.get(ETermInfoKey.SN) + " MODEL=" + info.get(ETermInfoKey.MODEL)
                + " SP_VER=" + info.get(ETermInfoKey.SP_VER) + " AP_VER=" + info.get(ETermInfoKey.AP_VER));
        say("sys", "beep " + sys.beep(EBeepMode.DOUBLE, 100) + ", device says " + OsPaxApi.deviceLog());
        sys.showStatusBar(false);
        say("sys", "status bar hidden -> visible=" + sys.isStatusBarVisible() + "; SIM slot 1 -> "
                + sys.switchSimCard(1) + ", slot 3 -> " + sys.switchSimCard(3));
        say("sys", "INTERNET permission of " + app.getPackageName() + " -> "
                + sys.checkPermission("android.permission.INTERNET", app.getPackageName()));
        // The file written here holds only the ticket text; installApp just receives its path.
        File apk = new File(app.getCacheDir(), "bolada.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(ticket.getBytes("UTF-8"));
        }
        // uninstallApp is called twice with the same name, so the second result shows the answer
        // for an app that is already removed.
        say("sys", "installApp(bolada.apk) -> " + sys.installApp(apk.getPath()) + ", uninstallApp(bolada) -> "
                + sys.uninstallApp("bolada") + ", again -> " + sys.uninstallApp("bolada"));
        sys.reboot();
        say("sys", "system log: " + PaxSettingsService.getInstance().history());

        // comm
        IDalCommManager comm = dal.getCommManager();
        say("comm", "LAN channel " + comm.getChannel(EChannelType.LAN) + ", UART ports " + comm.getUartPortList());
        UartParam uart = new UartParam();
        uart.setPort(EUartPort.COM1);
        uart.setAttr("115200,8,n,1");
        // COM1 echoes data, so reading back code.length() bytes returns the scan code.
        IComm line = comm.getUartComm(uart);
        line.connect();
        line.send(code.getBytes());
        say("comm", "COM1 (loopback plug) sent " + code + ", received " + new String(line.recv(code.length())));
        line.disconnect();
        ModemParam modemParam = new ModemParam();
        // Extension, delay, number and blocking dial are all set before getModemComm, so connect
        // dials the number.
        modemParam.setExtNum("0");
        modemParam.setDelayTime(1);
        modemParam.setTelNo1("5551234");
        modemParam.setDialBlocking(true);
        IComm modem = comm.getModemComm(modemParam);
        modem.connect();
        modem.send(ticket.getBytes());
        // The echo is read with ticket.getBytes().length, the same encoding send used, so the
        // receive length matches what was sent even for non-ASCII text.
        say("comm", "modem dialled " + pax.util.ModemNative.connectedNumber() + ", status "
                + comm.getModemStatus() + ", echo " + new String(modem.recv(ticket.getBytes().length)));
        modem.disconnect();
        MobileParam mobile = new MobileParam();
        mobile.setApn("zap.vivo.com.br");
        comm.setMobileParam(mobile);
        // setMobileParam comes before the exclusive enable so the channel asks for that APN; the
        // LAN calls below then take the exclusive channel in turn.
        say("comm", "mobile exclusively with APN zap.vivo.com.br -> " + comm.enableChannelExclusive(EChannelType.MOBILE, 2));
        LanParam lan = new LanParam();
        lan.setLocalIp("192.168.15.40");
        lan.setSubnetMask("255.255.255.0");
        lan.setGateway("192.168.15.1");
        lan.setDns1("8.8.8.8");
        comm.setLanParam(lan);
        // lanSettings reads the Ethernet settings right after each enable: the static values
        // first, then the service's DHCP lease.
        say("comm", "LAN exclusively, static 192.168.15.40 -> " + comm.enableChannelExclusive(EChannelType.LAN, 2)
                + ", settings " + lanSettings(app));
        // A fresh LanParam carries only the DHCP flag, so no static value from the previous one is
        // kept.
        lan = new LanParam();
        lan.setDhcp(true);
        comm.setLanParam(lan);
        say("comm", "LAN exclusively, DHCP -> " + comm.enableChannelExclusive(EChannelType.LAN, 2)
                + ", settings " + lanSettings(app));

        // scanner: the scan app answers with the code
        IScanner scanner = dal.getScanner(EScannerType.FRONT);
        // open comes before start; start launches an activity for the scan app, which
        // getNextStartedActivity picks up below.
        scanner.open();
        scanner.start(new IScanner.IScanListener() {
            public void onRead(String content) { say("scanner", "read " + content); }
            public void onFinish() { say("scanner", "finished"); }
            public void onCancel() { say("scanner", "cancelled"); }
        });
        // getNextStartedActivity returns the intent that start launched; the cameraId extra reads
        // -1 when it is absent.
        Intent asked = shadowOf(app).getNextStartedActivity();
        say("scanner", "scan app asked for camera " + asked.getIntExtra("cameraId", -1) + " (" + asked.getAction() + ")");
        // These broadcasts play the scan app's side: first a result carrying the code and its
        // format, then a second one whose action extra ends the session.
        app.sendBroadcast(new Intent("com.pax.barcode.receiver").putExtra("content", code).putExtra("format", "QR_CODE"));
        scans.scanned();
        app.sendBroadcast(new Intent("com.pax.barcode.receiver").putExtra("action", "destory"));
        // sendBroadcast only queues delivery. Idling the main looper runs the receivers, so the
        // listener lines print before the scan count is read.
        shadowOf(Looper.getMainLooper()).idle();
        say("scanner", "scan count " + DeviceUsageCollector.getInstance().getScanCount());

        // scan codec: no barcode engine licence on the terminal, so it stops at the licence check
        say("scancodec", "no engine licence -> decode " + dal.getScanCodec().decode(new byte[640 * 480]));

        // PUK
        byte[] puk = new byte[264 + 27];
        for (int i = 0; i < puk.length; i++) {
            puk[i] = (byte) (i * 7);
        }
        dal.getPuk().writePuk((byte) 1, puk);
        // The data is written to slot 1 and read back from the same slot; PukInfo hands it back as
        // a public key and signature info.
        PukInfo read = dal.getPuk().readPuk((byte) 1);
        say("puk", "key 1 written and read back: pubKey[1..3]=" + read.getPubKey()[1] + "," + read.getPubKey()[2]
                + "," + read.getPubKey()[3] + " sigInfo " + read.getSigInfo().length + " bytes");

        // Wi-Fi probe
        IWifiProbe probe = dal.getWifiProbe();
        // probe is effectively final, which lets the anonymous listener call getResults from
        // onFinish.
        probe.start(new IWifiProbe.ProbeListener() {
            public void onProbeItem(String mac, String rssi) { say("wifiprobe", mac + " " + rssi); }
            public void onFailure(int errCode) { say("wifiprobe", "failure " + errCode); }
            public void onFinish() { say("wifiprobe", "finished, results " + probe.getResults()); }
        });

        // cash drawer and device info
        say("cashdrawer", "open -> " + dal.getCashDrawer().open() + ", drawer status " + OsPaxApi.CashBoxStatus());
        IDeviceInfo device = dal.getDeviceInfo();
        say("deviceinfo", "modules " + device.getModuleSupported() + ", printer status " + device.getPrinterStatus());
        say("others", "keyboard " + dal.getKeyBoard().getClass().getSimpleName() + ", sign pad "
                + dal.getSignPad().getClass().getSimpleName() + ", ID reader " + dal.getIDReader().getClass().getSimpleName()
                + ", PED TR sys " + dal.getPedTrSys().getClass().getSimpleName());

        // printer
        IPrinter printer = dal.getPrinter();
        // Settings are applied in order around each printStr: double height for the ticket line
        // only, off again for the code line, then a 60-dot step. start sends the whole job.
        printer.init();
        printer.fontSet((byte) 7, (byte) 7);
        printer.doubleHeight(true, true);
        printer.printStr(ticket + "\n", "UTF-8");
        printer.doubleHeight(false, false);
        printer.printStr(code + "\n", "UTF-8");
        printer.step((short) 60);
        printer.start();
        // Each recorded line is either text, shown with its English font and double-height flag,
        // or a paper feed with its dot count when text is null.
        for (MonPrinter.Line printed : MonPrinter.takePrinted()) {
            say("printer", printed.text != null ? "text \"" + printed.text + "\" font " + printed.engFont
                    + (printed.doubleHeight ? " double height" : "") : "feed " + printed.feed + " dots");
        }

        // PED and cards
        pedExample(dal);
        cardExample(app);
    }

    // ---- PED: internal PED, external PED, key isolation ----
    // Stand-ins: InternalService answers the PED mode and allocates key-isolation slots; ExternalPinpad
    // is the PIN pad on the PINPAD serial port; PedKeypad is where the "customer" types the PIN.
    static void pedExample(IDAL dal) throws Exception {
        InternalService.getInstance().setPedMode(3);            // 1 PED, 2 key isolation, 3 both
        ExternalPinpad.attach();                                 // plug the external PIN pad in
        // tmk and wk are 16-byte double-length keys.
        byte[] tmk = pedHex("0123456789ABCDEFFEDCBA9876543210");
        byte[] wk = pedHex("1122334455667788AABBCCDDEEFF0011");
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");   // the host enciphers the working key under the TMK
        // DESede needs a 24-byte key, so the TMK is given as K1|K2|K1: its 32 hex digits followed
        // by its first 16 digits again.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pedHex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), "DESede"));
        // ECB without padding takes the 16-byte wk as two 8-byte blocks and returns 16 enciphered
        // bytes.
        byte[] wkUnderTmk = c.doFinal(wk);
        byte[] data = "PED demo".getBytes();                     // one DES block
        byte[] msg = "amount=12.34;ticket=0001".getBytes();      // MAC over three blocks
        byte[] pan = "0000401234567890".getBytes();              // ISO 9564 PAN field (PAN 4012345678909)
        // The same keys and operations run on the internal PED and on EXTERNAL_TYPEA, so their
        // printed results can be compared line by line.
        for (EPedType type : new EPedType[]{EPedType.INTERNAL, EPedType.EXTERNAL_TYPEA}) {
            IPed ped = dal.getPed(type);
            // With TLK index 0 as source, the TMK goes into slot 1 as given. TPK and TAK in slot 2
            // are sent enciphered under TMK 1, while the TDK in slot 3 is written as plain wk
            // under TLK 0.
            ped.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 1, tmk, ECheckMode.KCV_NONE, null);
            ped.writeKey(EPedKeyType.TMK, (byte) 1, EPedKeyType.TPK, (byte) 2, wkUnderTmk, ECheckMode.KCV_NONE, null);
            ped.writeKey(EPedKeyType.TMK, (byte) 1, EPedKeyType.TAK, (byte) 2, wkUnderTmk, ECheckMode.KCV_NONE, null);
            ped.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TDK, (byte) 3, wk, ECheckMode.KCV_NONE, null);
            System.out.println(type + " PED " + ped.getVersion());
            // calcDes uses the TDK in slot 3 and getMac uses the TAK in slot 2. Keys are chosen by
            // type and index, so the TPK and TAK can share index 2.
            System.out.println("  DES encipher: " + pedHex(ped.calcDes((byte) 3, data, EPedDesMode.ENCRYPT)));
            System.out.println("  MAC (X9.9):   " + pedHex(ped.getMac((byte) 2, msg, EPedMacMode.MODE_00)));
            // The PIN is queued on PedKeypad before getPinBlock, because this thread stays inside
            // that call until it returns. "0,4,5,6" lists the PIN lengths allowed, and "1234" has
            // length 4; the timeout is 30000 ms.
            PedKeypad.type("1234");
            PedKeypad.enter();
            System.out.println("  PIN block:    " + pedHex(ped.getPinBlock((byte) 2, "0,4,5,6", pan, EPinBlockMode.ISO9564_0, 30000)));
        }
        IPed ped = dal.getPed(EPedType.INTERNAL);                // DUKPT, ANSI X9.24 test key (BDK 0123...3210)
        // The DUKPT key goes into group 1 from source index 0, with the initial key and its KSN
        // given as hex.
        ped.writeTIK((byte) 1, (byte) 0, pedHex("6AC292FAA1315B4D858AB3A3D7D5933A"), pedHex("FFFF9876543210E00000"),
                ECheckMode.KCV_NONE, null);
        PedKeypad.type("1234");
        PedKeypad.enter();
        // The keypad is loaded again first, because each PIN call uses up the entry; "4" allows
        // only a four-digit PIN.
        com.pax.dal.entity.DUKPTResult r = ped.getDUKPTPin((byte) 1, "4", pan, EDUKPTPinMode.ISO9564_0_INC, 30000);
        System.out.println("  DUKPT PIN block " + pedHex(r.getResult()) + " KSN " + pedHex(r.getKsn()));
        com.pax.dal.entity.SM2KeyPair sm2 = ped.genSM2KeyPair(5);
        System.out.println("  SM2 key pair 5, public key " + pedHex(sm2.getPubKey()));

        IPedKeyIsolation iso = dal.getPedKeyIsolation(EPedType.INTERNAL);   // logical indexes 5/6 -> PED slots
        // This is the same key chain as above, but the TMK is at logical index 5 and all three
        // working keys are at logical index 6. The listing below prints the PED slot each of them
        // got.
        iso.writeKey(EPedKeyType.TLK, (byte) 0, EPedKeyType.TMK, (byte) 5, tmk, ECheckMode.KCV_NONE, null);
        iso.writeKey(EPedKeyType.TMK, (byte) 5, EPedKeyType.TDK, (byte) 6, wkUnderTmk, ECheckMode.KCV_NONE, null);
        iso.writeKey(EPedKeyType.TMK, (byte) 5, EPedKeyType.TPK, (byte) 6, wkUnderTmk, ECheckMode.KCV_NONE, null);
        iso.writeKey(EPedKeyType.TMK, (byte) 5, EPedKeyType.TAK, (byte) 6, wkUnderTmk, ECheckMode.KCV_NONE, null);
        System.out.println("KEY ISOLATION");
        System.out.println("  DES encipher: " + pedHex(iso.calcDes((byte) 6, data, EPedDesMode.ENCRYPT)));
        System.out.println("  MAC (X9.9):   " + pedHex(iso.getMac((byte) 6, msg, EPedMacMode.MODE_00)));
        PedKeypad.type("1234");
        PedKeypad.enter();
        System.out.println("  PIN block:    " + pedHex(iso.getPinBlock((byte) 6, "0,4,5,6", pan, EPinBlockMode.ISO9564_0, 30000)));
        // getAllocatedKeys(TWK) lists the working keys allocated above, each with its logical id,
        // sub type and physical slot.
        for (com.pax.dal.entity.AllocatedKeyInfo k : iso.getAllocatedKeys(EPedKeySort.TWK)) {
            System.out.println("  working key logical " + k.getLogicalId() + " sub type " + k.getSubType()
                    + " -> PED slot " + k.getPhysicalId());
        }
        // erase's result is printed with the number of working keys still allocated afterwards.
        System.out.println("  erase: " + iso.erase() + ", working keys left " + iso.getAllocatedKeys(EPedKeySort.TWK).size());
    }

    /**
     * Formats what EthernetManager reports for the context: host address, mask, gateway and first
     * DNS.
     */
    static String lanSettings(Context context) {
        ETHERNET_PARA p = EthernetManager.getInstance(context).ethGet();
        return "ip " + p.host_ip + " mask " + p.host_mask + " gateway " + p.gw_ip + " dns " + p.dns_ip1;
    }

    static byte[] pedHex(String s) {
        // Each byte takes two hex digits; an odd trailing digit is dropped by the integer
        // division.
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            // parseInt with radix 16 gives 0..255 and the cast wraps it, e.g. "FF" is 255 and
            // becomes -1.
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }

    static String pedHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // %02X on a Byte prints the unsigned value, so -1 comes out as "FF" and 10 as "0A".
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    // ---- cards presented to the reader stand-ins, read through the DAL ----
    static void cardExample(Context context) throws Exception {
        // The Dal is taken directly through Dal.getInstance here, not through NeptuneLiteUser.
        Dal dal = Dal.getInstance(context);
        ICardReaderHelper helper = dal.getCardReaderHelper();
        // PPSE select command as hex; the internal contactless card below is set to answer it.
        String ppse = "00A404000E325041592E5359532E444446303100";

        // present a card to each reader
        CardReaderNative.presentPicc(new Cards.Contactless('A', "04A1B2C3", "")
                .answer(ppse, "6F0A840E325041599000" + "9000"));
        // setKeys(1, A, B) gives sector 1 its two keys; the m1Auth below uses the first one as key
        // A.
        CardReaderNative.presentExternalPicc(new Cards.Contactless('M', "A1B2C3D4", "")
                .setKeys(1, "112233445566", "665544332211"));
        CardReaderNative.insertIcc(0, new Cards.Contact("3B6800000073C84013009000"));

        // contactless, internal reader: detect by polling, then an APDU exchange
        PollingResult found = helper.polling(EReaderType.PICC, 2000);
        System.out.println("card: " + found.getReaderType() + " serial " + Cards.hex(found.getSerialInfo()));
        IPicc picc = dal.getPicc(EPiccType.INTERNAL);
        System.out.println("card: PPSE answer " + Cards.hex(picc.isoCommand((byte) 0, Cards.hex(ppse))));
        // The internal card is taken away once its exchange is done.
        CardReaderNative.presentPicc(null);

        // contactless, external reader on the PINPAD serial port: detect, then Mifare authenticate/write/read
        found = helper.polling(EReaderType.PICCEXTERNAL, 2000);
        System.out.println("card: " + found.getReaderType() + " serial " + Cards.hex(found.getSerialInfo()));
        IPicc external = dal.getPicc(EPiccType.EXTERNAL);
        external.detect(EDetectMode.EMV_AB);
        // Block 4 lies in sector 1, whose key A was set above; the card serial is zero-padded to
        // the 10 bytes m1Auth is given.
        external.m1Auth(EM1KeyType.TYPE_A, (byte) 4, Cards.hex("112233445566"), Arrays.copyOf(Cards.hex("A1B2C3D4"), 10));
        // The text is exactly 16 bytes, one Mifare block, written to block 5 in the sector just
        // authenticated.
        external.m1Write((byte) 5, "Hello, Mifare!!!".getBytes());
        System.out.println("card: Mifare block 5 reads \"" + new String(external.m1Read((byte) 5)) + "\"");
        external.close();

        // contact card: detect by polling, power on
        found = helper.polling(EReaderType.ICC, 2000);
        // iccInit powers on the card in slot 0 and returns its ATR.
        System.out.println("card: " + found.getReaderType() + " detected, ATR " + Cards.hex(IccManager.getInstance().iccInit((byte) 0)));
        dal.getIcc().close((byte) 0);

        // SLE4442 memory card in the contact slot: reset, PSC, write, read back
        CardReaderNative.insertIcc(0, new Cards.Sle4442("A2131091", "FFFFFF"));
        ISle4442 sle = dal.getSle4442();
        // The order is open, reset, PSC verify, then write; CardReadersTest shows a write before
        // verification fails with -12.
        sle.sle4442Open(0);
        System.out.println("card: SLE4442 ATR " + Cards.hex(sle.sle4442Reset(0)));
        sle.sle4442VerifySc(0, Cards.hex("FFFFFF"));
        // Eight bytes are written at address 32 and read back from the same range.
        sle.sle4442WriteMMem(0, 32, 8, "SOLTATOR".getBytes());
        System.out.println("card: SLE4442 bytes 32..39 read \"" + new String(sle.sle4442ReadMMem(0, 32, 8)) + "\"");
        sle.sle4442Close(0);
        // The slot is emptied again after the SLE4442 card is closed.
        CardReaderNative.insertIcc(0, null);

        // magnetic stripe: open, swipe, read
        IMag mag = dal.getMag();
        mag.open();
        // reset comes before the swipe, so isSwiped reflects only this swipe.
        mag.reset();
        CardReaderNative.swipe(new Cards.MagStripe("B4000123412341234^EXAMPLE/CARD^29121010000", "4000123412341234=29121010000", ""));
        System.out.println("card: swiped " + mag.isSwiped() + ", track 2 " + mag.read().getTrack2());
        mag.close();
    }
}

