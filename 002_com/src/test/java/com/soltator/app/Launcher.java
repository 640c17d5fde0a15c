/*
 * Runs MainActivity under Robolectric as a scripted session that prints what a person would see.
 * main parses the --option pairs, puts the variant and the raw arguments into system properties,
 * runs the single test method start through JUnitCore and exits 0 on success or 1 on failure.
 * start reads the arguments back, wires Host's log, network and printer, starts the activity,
 * readies text-to-speech when the page has the bridge, then plays each step in order. After the
 * start, after the update follow and after every step, settle reports printing, status text,
 * printer output and dialogs, and answers the dialogs.
 */
package com.soltator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.webkit.WebView;

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: MainActivity under Robolectric in one variant. The launcher plays the hosts' part
 * (Host) and prints what a person would see. Run with
 * mvn -q test-compile exec:exec -Dargs="--variant cambista --printer ipos --steps print=FILE,diagnose"
 *
 * Options: --variant mobile|cambista|tv, --printer ipos|sunmi|plugpag|pax|none, --batch FILE (for a
 * plain "print" step), --save DIR (PNG copies of what PlugPag printed), --answer
 * positive|negative (dialog choices), --net up|down, --voices name/lang-COUNTRY;... (TTS voices
 * offered), --steps a,b=value,... in order:
 * print[=FILE], diagnose, speak=TEXT, announce=TEXT, ball=N, narration=PATH, stop, stopBall,
 * open=URL, back, menu=CHOICE, error, wait=SECONDS, resume, answer=positive|negative.
 * Updates (PosUpdateStart): --updates FOLDER, --corrupt NAME, --can-update true|false; steps
 * status, update=check|install.
 * PAX (PaxTerminal): --pax-permission none|normal|dangerous|signature, --pax-grant yes|no,
 * --pax-profile auto|neptune|legacy; step paper=out|in.
 */
@RunWith(VariantRunner.class)
@Config(shadows = {Host.Page.class, Host.Engine.class})
public class Launcher {
  private Map<String, String> options;
  private String answer;
  private Supplier<List<String>> printer;
  // Printer lines already reported, so settle says only the ones past this count.
  private int printed;
  // Last status text reported, or null while hidden, so unchanged text is not repeated.
  private String status;
  // Item index clicked in any single-choice dialog; set by a menu step and 0 until then.
  private int menuChoice;
  private MainActivity activity;
  // PlugPag images already written; the next file is numbered saved + 1.
  private int saved;

  public static void main(String[] args) {
    String variant = options(args).getOrDefault("variant", "mobile");
    // "mobile" becomes an empty app.variant; any other variant name passes as given.
    System.setProperty("app.variant", "mobile".equals(variant) ? "" : variant);
    // Arguments are joined with newlines so start can split them back; an argument holding a
    // newline would come back as two.
    System.setProperty("launcher.args", String.join("\n", args));
    Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
    for (Failure failure : result.getFailures()) System.out.println("[start] FAILED: " + failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  // Reads --name value pairs in order, a later duplicate replacing the earlier value; e.g.
  // {"--printer", "ipos", "--net", "down"} gives {printer=ipos, net=down}.
  static Map<String, String> options(String[] args) {
    Map<String, String> options = new LinkedHashMap<>();
    for (int i = 0; i < args.length; i++) {
      // Splitting an unset property yields one empty string, which is skipped here.
      if (args[i].isEmpty()) continue;
      // A value with no --name before it, or a trailing --name with no value, stops the run.
      if (!args[i].startsWith("--") || i + 1 >= args.length) {
        throw new IllegalArgumentException("expected --option value, got " + args[i]);
      }
      options.put(args[i].substring(2), args[++i]);
    }
    return options;
  }

  static void say(String line) {
    System.out.println("[start] " + line);
  }

  @Test public void start() throws Exception {
    options = options(System.getProperty("launcher.args", "").split("\n"));
    Host.log = Launcher::say;
    Host.network = !"down".equals(options.get("net"));
    answer = options.getOrDefault("answer", "positive");
    // The printer service is installed before the activity starts; an unknown printer name throws
    // inside Host.installPrinter.
    printer = "pax".equals(options.get("printer")) ? PaxTerminal.install(options) // pax
        : Host.installPrinter(options.getOrDefault("printer", "none"));
    // Updates (PosUpdates): the options, the update server and the page's answers.
    PosUpdateStart.serve(options);
    ActivityController<MainActivity> controller = Host.start();
    activity = controller.get();
    WebView web = Host.web(activity);
    say("started " + activity.getPackageName() + ", page " + web.getUrl());
    // Speech is readied only when the page exposes the bridge; the default voices are two pt-BR
    // and one pt-PT.
    if (shadowOf(web).getJavascriptInterface("BoladaTvVoice") != null) {
      Host.ttsReady(voices(options.getOrDefault("voices",
          "pt-br-x-feminina-local/pt-BR;pt-pt-x-helia-local/pt-PT;pt-br-x-masculino-local/pt-BR")));
      Voice voice = Host.engine().getCurrentVoice();
      say("tts ready, voice " + (voice == null ? "none" : voice.getName()) + ", BoladaTvVoice.isReady()="
          + Host.bridge(activity, "isReady"));
    }
    settle();
    // The update check may recreate the activity, so the activity and WebView are fetched again
    // and settled once more.
    activity = PosUpdateStart.follow(controller); // updates: the start's check, a recreate
    web = Host.web(activity);
    settle();
    // Numbers the steps for utterance ids; a first step speak=Hi gets the id speak-1.
    int n = 0;
    for (String step : options.getOrDefault("steps", "").split(",")) {
      if (step.isEmpty()) continue;
      // Splits at the first '=', so values may hold '='; speak=a=b gives name speak and value a=b.
      int eq = step.indexOf('=');
      String name = eq < 0 ? step : step.substring(0, eq);
      String value = eq < 0 ? null : step.substring(eq + 1);
      String id = name + "-" + (++n);
      say("--- " + step);
      switch (name) {
        // The step's file wins over --batch; read throws when neither is given.
        case "print": Host.prompt(activity, "BOLADA_PRINT_V1", read(value == null ? options.get("batch") : value)); break;
        case "diagnose": Host.prompt(activity, "BOLADA_PRINTER_TOOLS_V1", ""); break;
        // Speech steps end the utterance at once; the ball and narration steps below instead let
        // the clock run two seconds.
        case "speak": Host.bridge(activity, "speakTracked", value, id); Host.speechEnds(); break;
        case "announce": Host.bridge(activity, "speakAnnouncementTracked", value, id); Host.speechEnds(); break;
        case "ball": Host.bridge(activity, "playBallTracked", Integer.parseInt(value), id); Host.advance(2000); break;
        case "narration": Host.bridge(activity, "playNarrationTracked", value, id); Host.advance(2000); break;
        case "stop": Host.bridge(activity, "stop"); break;
        case "stopBall": Host.bridge(activity, "stopBall"); break;
        case "open": open(activity, web, value); break;
        case "back": activity.onBackPressed(); Host.pump(); break;
        case "menu":
          // The choice is stored here and clicked by settle when the menu dialog shows.
          menuChoice = Integer.parseInt(value);
          activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
          break;
        case "error": shadowOf(web).getWebViewClient().onReceivedError(web, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", web.getUrl()); break;
        case "wait": Host.advance(Long.parseLong(value) * 1000); break;
        // Plays a pause and resume of the activity's lifecycle.
        case "resume": controller.pause().resume(); Host.pump(); break;
        case "answer": answer = value; break;
        case "paper": pax.util.MonPrinter.setPaperOut("out".equals(value)); break; // pax
        case "status": case "update": // updates (PosUpdateStart)
          activity = PosUpdateStart.step(controller, name, value);
          web = Host.web(activity);
          break;
        default: throw new IllegalArgumentException("unknown step " + name);
      }
      settle();
    }
    say("done; page " + web.getUrl() + (activity.isFinishing() ? " (the app closed)" : ""));
  }

  /** Waits for printing, shows new dialogs, status text and printer output; answers dialogs. */
  private void settle() throws Exception {
    // Up to ten rounds, since pressing a button can open another dialog; a round with no new
    // dialog ends the wait.
    for (int round = 0; round < 10; round++) {
      Host.waitPrint();
      String now = Host.status(activity);
      if (now != null && !now.equals(status)) say("status text: " + now.replace("\n", " / "));
      status = now;
      PaxTerminal.reportPermission(activity, Launcher::say); // pax
      List<String> out = printer.get();
      // The lower bound is clamped so a list shorter than the reported count does not throw.
      for (String line : out.subList(Math.min(printed, out.size()), out.size())) say("printer: " + line);
      printed = out.size();
      saveImages();
      List<AlertDialog> dialogs = Host.newDialogs();
      if (dialogs.isEmpty()) return;
      for (AlertDialog d : dialogs) {
        say("dialog: " + Host.describe(d));
        // A dialog already dismissed is only described, not answered.
        if (!d.isShowing()) continue;
        if (Host.items(d) != null) {
          // menuChoice indexes the items directly; an index past the end throws.
          say("  chooses " + Host.items(d)[menuChoice]);
          shadowOf(d).clickOnItem(menuChoice);
        }
        // Negative is pressed only when a negative button is visible and answer is not positive;
        // with answer=negative a one-button dialog still gets positive.
        boolean choice = d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE;
        int which = choice && !"positive".equals(answer) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
        say("  presses " + d.getButton(which).getText());
        Host.press(d, which);
      }
    }
  }

  /** With --save DIR, the images the PlugPag stand-in printed go to DIR as PNG files. */
  private void saveImages() throws Exception {
    List<PlugPag.Printed> images = PlugPag.printed();
    // Runs only with --save; the counter lasts across settle calls, so each image is written once,
    // as plugpag-1.png, plugpag-2.png and so on.
    for (; options.containsKey("save") && saved < images.size(); saved++) {
      java.nio.file.Path file = Paths.get(options.get("save"), "plugpag-" + (saved + 1) + ".png");
      Files.createDirectories(file.getParent());
      Files.write(file, images.get(saved).png);
      say("  saved " + file);
    }
  }

  /** The page follows a link: the app either lets the WebView load it or handles it itself. */
  private static void open(MainActivity activity, WebView web, String url) {
    // True means the app took the link; any activity it started is reported, otherwise the WebView
    // queues the load and the pump plays it.
    boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Host.request(url));
    say(handled ? "the app took the link" : "the WebView loads the link in place");
    Intent other = shadowOf(activity).getNextStartedActivity();
    if (other != null) say("  opened in another app: " + other.getAction() + " " + other.getData());
    if (!handled) web.loadUrl(url);
    Host.pump();
  }

  private static String read(String file) throws Exception {
    if (file == null) throw new IllegalArgumentException("print needs a batch file: print=FILE or --batch FILE");
    // The batch is read as UTF-8 text and handed to the page's prompt unchanged.
    return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
  }

  // Items are name/lang-COUNTRY separated by ';'; pt-br-x-feminina-local/pt-BR gives that voice
  // with locale pt-BR, high quality, normal latency and no network. An item without '/' throws.
  private static Voice[] voices(String list) {
    String[] items = list.split(";");
    Voice[] voices = new Voice[items.length];
    for (int i = 0; i < items.length; i++) {
      String[] parts = items[i].split("/");
      voices[i] = new Voice(parts[0], Locale.forLanguageTag(parts[1]), Voice.QUALITY_HIGH,
          Voice.LATENCY_NORMAL, false, java.util.Collections.emptySet());
    }
    return voices;
  }
}
