package com.soltator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag;
import com.iposprinter.iposprinterservice.IPosPrintService;
import woyou.aidlservice.jiuiv5.SunmiPrinterService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The hosts' part, for the launcher and the tests: the WebView (page loads, the page's prompts and
 * bridge calls, the page's answers to the app's scripts), the printer service apps, the
 * text-to-speech engine and the media player. Needs @Config(shadows = {Host.Page.class,
 * Host.Engine.class}).
 */
public final class Host {
  /** Where the host reports what a person would see; quiet in tests. */
  static Consumer<String> log = line -> {};
  /** Every script the app sent to the page, oldest first. */
  static final List<String> scripts = new CopyOnWriteArrayList<>();
  /** Every page load played, oldest first. */
  static final List<String> pages = new CopyOnWriteArrayList<>();
  /** The page's answer to a script that the app evaluates with a callback. */
  static Function<String, String> pageAnswer = script -> "null";
  /** False: pages of the game's server fail to load, as with no network. */
  static boolean network = true;
  private static final Deque<Object[]> loads = new ArrayDeque<>();
  private static int dialogsSeen;

  private Host() {}

  /** The WebView as the app sees it; it also plays the page. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    @RealObject WebView real;

    @Implementation @Override protected void loadUrl(String url) {
      super.loadUrl(url);
      synchronized (loads) { loads.add(new Object[] {real, url}); }
    }

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
      log.accept("app -> page: " + script);
      if (callback == null) return;
      String answer = pageAnswer.apply(script);
      new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
  }

  /**
   * The text-to-speech engine: an utterance starts when spoken and ends at speechEnds(), or is
   * interrupted by stop() or a flushing speak (Robolectric's own engine ends it at once).
   */
  @Implements(TextToSpeech.class)
  public static class Engine extends ShadowTextToSpeech {
    final List<String> spoken = new ArrayList<>();
    private final Deque<String> speaking = new ArrayDeque<>();

    @Implementation @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
      if (isShutdown()) return TextToSpeech.ERROR;
      if (queueMode == TextToSpeech.QUEUE_FLUSH) interrupt();
      log.accept("tts speaks" + (getCurrentVoice() == null ? "" : " (" + getCurrentVoice().getName() + ")")
          + ": " + text);
      spoken.add(text.toString());
      speaking.add(id);
      if (speaking.size() == 1 && listener() != null) listener().onStart(id);
      return TextToSpeech.SUCCESS;
    }

    @Implementation @Override protected int stop() {
      interrupt();
      return super.stop();
    }

    private UtteranceProgressListener listener() { return getUtteranceProgressListener(); }

    private void interrupt() {
      for (String id; (id = speaking.poll()) != null; ) if (listener() != null) listener().onStop(id, true);
    }

    void end() {
      for (String id; (id = speaking.poll()) != null; ) {
        if (listener() == null) continue;
        listener().onDone(id);
        if (speaking.peek() != null) listener().onStart(speaking.peek());
      }
    }
  }

  /** Starts MainActivity and plays its first page load. */
  static ActivityController<MainActivity> start() {
    scripts.clear();
    pages.clear();
    synchronized (loads) { loads.clear(); }
    dialogsSeen = 0;
    ShadowMediaPlayer.setMediaInfoProvider(Host::clip);
    // The cashier's update check (PosUpdates) stays on this machine unless a run named a server.
    android.content.SharedPreferences updates = RuntimeEnvironment.getApplication()
        .getSharedPreferences("pos-updates", 0);
    if (!updates.contains("server")) updates.edit().putString("server", "http://127.0.0.1:9").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    pump();
    return controller;
  }

  /** Runs what is due on the main thread and plays the page loads the app asked for. */
  static void pump() {
    for (int round = 0; round < 20; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Object[] load;
      synchronized (loads) {
        load = loads.pollLast(); // a newer load replaces the older ones
        loads.clear();
      }
      if (load == null) return;
      playLoad((WebView) load[0], (String) load[1]);
    }
  }

  /** Lets the clock run on, playing what falls due. */
  static void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    pump();
  }

  private static void playLoad(WebView web, String url) {
    ShadowWebView shadow = shadowOf(web);
    WebViewClient client = shadow.getWebViewClient();
    log.accept("page load: " + url);
    pages.add(url);
    client.onPageStarted(web, url, null);
    WebResourceResponse local = client.shouldInterceptRequest(web, request(url));
    if (local != null) {
      log.accept("  served by the app: " + local.getMimeType() + ", " + size(local) + " bytes");
    } else if (!network) {
      log.accept("  no network: the page failed");
      client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
      return;
    } else {
      log.accept("  answered by the game's server (played by the host: no content)");
    }
    shadow.pushEntryToHistory(url);
    shadow.getWebChromeClient().onProgressChanged(web, 100);
    client.onPageFinished(web, url);
  }

  private static int size(WebResourceResponse response) {
    try (InputStream in = response.getData()) {
      return in.readAllBytes().length;
    } catch (Exception e) {
      return -1;
    }
  }

  /** A main-frame GET request for the url, as the WebView hands it to the app. */
  static WebResourceRequest request(String url) {
    return request(url, true);
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static WebView web(Activity activity) {
    return find(activity.getWindow().getDecorView(), WebView.class);
  }

  /** The status text the app shows over the page, or null while it is hidden. */
  static String status(Activity activity) {
    TextView status = statusView(activity);
    return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
  }

  static TextView statusView(Activity activity) {
    return find((View) web(activity).getParent(), TextView.class);
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** What the page gets back from window.prompt: null while unsettled or when cancelled. */
  static final class Answer {
    volatile boolean settled;
    volatile String value;

    @Override public String toString() { return settled ? String.valueOf(value) : "(no answer yet)"; }
  }

  /** The page on the WebView's current URL calls window.prompt(message, value). */
  static Answer prompt(Activity activity, String message, String value) {
    return prompt(activity, web(activity).getUrl(), message, value);
  }

  static Answer prompt(Activity activity, String pageUrl, String message, String value) {
    WebView web = web(activity);
    Answer answer = new Answer();
    JsPromptResult result = new JsPromptResult(r -> {
      answer.value = r.getResult() ? ((JsPromptResult) r).getStringResult() : null;
      answer.settled = true;
      log.accept("page <- prompt " + message + ": " + answer.value);
    });
    log.accept("page -> prompt " + message + " (" + (value == null ? "null" : value.length() + " chars") + ")");
    shadowOf(web).getWebChromeClient().onJsPrompt(web, pageUrl, message, value, result);
    // Robolectric's JsResult keeps a cancel to itself instead of telling the page.
    if (((ShadowJsResult) Shadow.extract(result)).wasCancelled()) {
      answer.settled = true;
      log.accept("page <- prompt " + message + ": null (cancelled)");
    }
    pump();
    return answer;
  }

  /** The page calls window.BoladaTvVoice.method(args) on the WebView's JavaBridge thread. */
  static Object bridge(Activity activity, String method, Object... args) throws Exception {
    Object bridge = shadowOf(web(activity)).getJavascriptInterface("BoladaTvVoice");
    if (bridge == null) throw new IllegalStateException("no BoladaTvVoice bridge on this page");
    Method target = null;
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) target = m;
    }
    if (target == null) throw new IllegalArgumentException("BoladaTvVoice has no " + method);
    target.setAccessible(true);
    Method call = target;
    Object[] out = new Object[1];
    Thread js = new Thread(() -> {
      try {
        out[0] = call.invoke(bridge, args);
      } catch (Exception e) {
        out[0] = e;
      }
    }, "JavaBridge");
    js.start();
    js.join();
    if (out[0] instanceof Exception) throw (Exception) out[0];
    pump();
    return out[0];
  }

  /** The engine starts up with these voices offered, and tells the app it is ready. */
  static void ttsReady(Voice... voices) {
    for (Voice voice : voices) {
      ShadowTextToSpeech.addVoice(voice);
      ShadowTextToSpeech.addLanguageAvailability(voice.getLocale());
    }
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    pump();
  }

  static Engine engine() {
    return (Engine) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  /** The utterances being spoken come to their end. */
  static void speechEnds() {
    engine().end();
    pump();
  }

  /** The media player's view of a data source: a local MP3 plays for its length, others fail. */
  private static ShadowMediaPlayer.MediaInfo clip(DataSource source) {
    String path = ReflectionHelpers.getField(source, "dataSource");
    Integer millis = mp3Millis(new File(path));
    if (millis == null) {
      log.accept("media player cannot open " + path);
      return null;
    }
    log.accept("media player plays " + new File(path).getName() + " (" + millis + " ms)");
    return new ShadowMediaPlayer.MediaInfo(millis, 10);
  }

  /** The length of an MPEG-1 Layer III file, from its frame headers; null when it is none. */
  static Integer mp3Millis(File file) {
    byte[] b;
    try {
      b = Files.readAllBytes(file.toPath());
    } catch (Exception e) {
      return null;
    }
    int at = 0;
    if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
      at = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
    }
    int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    int[] rates = {44100, 48000, 32000};
    int frames = 0;
    int rate = 0;
    while (at + 4 <= b.length && (b[at] & 0xff) == 0xff && (b[at + 1] & 0xfe) == 0xfa) {
      int bitrate = (b[at + 2] & 0xff) >> 4;
      int rateIndex = (b[at + 2] >> 2) & 3;
      if (bitrate == 0 || bitrate > 14 || rateIndex > 2) break;
      rate = rates[rateIndex];
      at += 144 * kbps[bitrate] * 1000 / rate + ((b[at + 2] >> 1) & 1);
      frames++;
    }
    return frames == 0 || at > b.length ? null : frames * 1152 * 1000 / rate;
  }

  /** Installs a package on the terminal, with no code of its own. */
  static void installPackage(String name) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }

  private static void service(String pkg, String cls, IBinder binder) {
    installPackage(pkg);
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(pkg, cls), binder);
  }

  /**
   * Installs the printer service app named (ipos, sunmi, plugpag or none) and gives what it prints
   * from now on.
   */
  static Supplier<List<String>> installPrinter(String name) {
    switch (name) {
      case "ipos": {
        IPosPrintService printer = new IPosPrintService(1000);
        service("com.iposprinter.iposprinterservice", IPosPrintService.class.getName(), printer);
        return printer::printed;
      }
      case "sunmi": {
        SunmiPrinterService printer = new SunmiPrinterService(1000);
        service("woyou.aidlservice.jiuiv5", SunmiPrinterService.class.getName(), printer);
        return printer::printed;
      }
      case "plugpag": {
        installPackage("br.com.obnelia.pagseguro.plugpagservice");
        int before = PlugPag.printed().size();
        return () -> PlugPag.printed().stream().skip(before).map(Object::toString)
            .collect(Collectors.toList());
      }
      case "none":
        return Collections::emptyList;
      default:
        throw new IllegalArgumentException("printer must be ipos, sunmi, plugpag or none: " + name);
    }
  }

  /**
   * Waits while a print runs, playing the main thread for it (binding, notices); a new dialog ends
   * the wait, as the printer stays busy while the confirmation is open.
   */
  static void waitPrint() throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    pump();
    while (CambistaPrinter.isBusy() && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      if (ShadowDialog.getShownDialogs().size() > dialogsSeen) break;
      pump();
    }
    pump();
  }

  /** Dialogs shown since the last call. */
  static List<AlertDialog> newDialogs() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    List<AlertDialog> fresh = new ArrayList<>();
    for (Dialog d : shown.subList(Math.min(dialogsSeen, shown.size()), shown.size())) {
      if (d instanceof AlertDialog) fresh.add((AlertDialog) d);
    }
    dialogsSeen = shown.size();
    return fresh;
  }

  /** Title, text, choices and buttons of a dialog, as a person reads them. */
  static String describe(AlertDialog d) {
    StringBuilder s = new StringBuilder();
    CharSequence title = shadowOf(d).getTitle();
    if (title != null && title.length() > 0) s.append('[').append(title).append("] ");
    if (shadowOf(d).getMessage() != null) s.append(shadowOf(d).getMessage());
    CharSequence[] items = items(d);
    if (items != null) s.append(" choices: ").append(String.join(" | ", items));
    for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
      Button b = d.getButton(which);
      if (b != null && b.getVisibility() == View.VISIBLE) s.append(" (").append(b.getText()).append(')');
    }
    return s.toString().replace("\n", " / ");
  }

  /** The choices of a single-choice dialog, or null. */
  static CharSequence[] items(AlertDialog d) {
    return d.getListView() == null ? null : shadowOf(d).getItems();
  }

  /** A person presses a dialog button. */
  static void press(AlertDialog d, int which) {
    d.getButton(which).performClick();
    pump();
  }
}
