/*
 * Robolectric tests for the TV variant, run through VariantRunner.Tv with the Host page and engine
 * shadows. Each test starts a fresh MainActivity with Host.start() and drives it through the
 * WebView client, the JavaScript bridge, the clock and key or lifecycle calls. Host.pages collects
 * the URLs the page loaded and Host.scripts the scripts it evaluated. Tests clear these lists just
 * before the step they check, so get(0) or contains() only sees what that step caused.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Opening, navigation, load errors and the back key on TV, with narration, recorded audio, the
 * border dialog, immersive mode and the resume event (com.soltator.app.tv).
 */
@RunWith(VariantRunner.Tv.class)
@Config(shadows = {Host.Page.class, Host.Engine.class})
public class TvTest {
  // Compared verbatim with loaded URLs, query included, so any change to the home query the app
  // builds must be copied here.
  private static final String HOME = "https://game-api.example/public/tv/?app=tv&v=1.9.27&legacy=1";

  // Gives the exact script the app must evaluate for a tracked clip or utterance; the id is
  // inserted as is, so pass the id as the app reports it, not as it was sent.
  private static String event(String id, String state) {
    return "window.dispatchEvent(new CustomEvent('bolada-tv-speech-result',{detail:{id:'" + id + "',state:'" + state + "'}}))";
  }

  // Only name and locale vary between test voices; quality, latency, network need and features are
  // fixed.
  private static Voice voice(String name, String tag) {
    return new Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, java.util.Collections.emptySet());
  }

  @Test public void opensTvDocumentAndStaysOnIt() {
    Activity activity = Host.start().get();
    WebView web = Host.web(activity);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Both must be false: database storage off, and media may play without a user gesture.
    assertFalse(web.getSettings().getDatabaseEnabled() || web.getSettings().getMediaPlaybackRequiresUserGesture());

    WebViewClient client = shadowOf(web).getWebViewClient();
    // false means the WebView keeps the load, so the host is matched without regard to case.
    assertFalse(client.shouldOverrideUrlLoading(web, Host.request("https://GAME-API.example/tv/")));
    // Cleared here so that pages.get(0) after pump() is the home load caused by the two
    // intercepted requests.
    Host.pages.clear();
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://game-api.example/hub")));
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://wa.me/1")));
    Host.pump();
    assertEquals(HOME, Host.pages.get(0));
    // The external link starts no activity; it is swallowed and home is loaded again.
    assertEquals(null, shadowOf(activity).getNextStartedActivity());

    // Back never leaves the TV; away from the TV document it loads home.
    web.loadUrl("https://game-api.example/public/outra");
    Host.pages.clear();
    activity.onBackPressed();
    Host.pump();
    assertFalse(activity.isFinishing());
    assertEquals(HOME, Host.pages.get(0));
  }

  @Test public void slowPageIsRetriedAfterThirtySeconds() {
    Activity activity = Host.start().get();
    WebView web = Host.web(activity);
    // Starting a page arms the load timeout; nothing must show before it runs out.
    shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
    Host.advance(29_000);
    assertEquals(null, Host.status(activity));
    // 29 000 + 1 000 ms puts the clock exactly at the 30 s mark, where the status text appears.
    Host.advance(1_000);
    assertEquals("A TV está demorando para carregar. Tentando novamente automaticamente…", Host.status(activity));
    Host.pages.clear();
    // The reload follows 5 s after the message, 35 s after the page started.
    Host.advance(5_000);
    assertEquals(HOME, Host.pages.get(0));
  }

  @Test public void narrationSpeaksWithBrazilianFemaleVoiceAndReports() throws Exception {
    Activity activity = Host.start().get();
    // The bridge reports not ready until the engine has called back.
    assertEquals(false, Host.bridge(activity, "isReady"));
    // The pt-PT voice comes first and the male pt-BR voice last, so the chosen voice shows that a
    // pt-BR locale wins and that the female voice is preferred over the male one.
    Host.ttsReady(voice("pt-pt-x-raquel-neural", "pt-PT"), voice("pt-br-x-feminina-local", "pt-BR"),
        voice("pt-br-x-masculino-neural", "pt-BR"));
    assertTrue(Host.scripts.contains("window.dispatchEvent(new Event('bolada-tv-voice-ready'))"));
    assertEquals("pt-br-x-feminina-local", Host.engine().getCurrentVoice().getName());
    assertEquals(true, Host.bridge(activity, "isFemaleVoiceReady"));

    // The text is trimmed before speaking, and the id "fala 1" is reported as "fala1" with its
    // space removed.
    Host.bridge(activity, "speakTracked", "  Bola sete  ", "fala 1");
    assertEquals("Bola sete", Host.engine().spoken.get(0));
    assertTrue(Host.scripts.contains(event("fala1", "start")));
    Host.speechEnds();
    assertTrue(Host.scripts.contains(event("fala1", "done")));

    Host.bridge(activity, "speakAnnouncementTracked", "Atenção", "aviso");
    // stop() reports the announcement still in progress as interrupted.
    Host.bridge(activity, "stop");
    assertTrue(Host.scripts.contains(event("aviso", "interrupted")));
    Host.bridge(activity, "speak", "   ");
    // Only "Bola sete" and "Atenção" were spoken; whitespace-only text adds nothing.
    assertEquals(2, Host.engine().spoken.size());
  }

  @Test public void ballClipsPlayFromTheBundle() throws Exception {
    Activity activity = Host.start().get();
    Host.bridge(activity, "playBallTracked", 7, "bola-7");
    Host.advance(1_000);
    assertTrue(Host.scripts.contains(event("bola-7", "start")));
    assertTrue(Host.scripts.contains(event("bola-7", "done")));
    // Ball 7 is cached under a two-digit name, "07", and must be more than 128 bytes.
    assertTrue(new File(activity.getCacheDir(), "francisca-v1-ball-07.mp3").length() > 128);

    // 0 and 91 lie just outside the range the test accepts, so each must report error.
    for (int ball : new int[] {0, 91}) {
      Host.bridge(activity, "playBallTracked", ball, "fora-" + ball);
      assertTrue(Host.scripts.contains(event("fora-" + ball, "error")));
    }
    // A clip that is not bundled streams from the server, which is not reachable here.
    Host.bridge(activity, "playNarrationTracked", "/public/audio/francisca-v1/bem-vindos.mp3", "n1");
    Host.advance(1_000);
    assertTrue(Host.scripts.contains(event("n1", "error")));
    // No clock advance is needed: a path outside the narration folder fails at once.
    Host.bridge(activity, "playNarrationTracked", "/public/other/x.mp3", "n2");
    assertTrue(Host.scripts.contains(event("n2", "error")));
  }

  @Test public void borderDialogImmersiveModeAndResumeEvent() {
    ActivityController<MainActivity> controller = Host.start();
    MainActivity activity = controller.get();
    int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
    assertNotEquals(0, ui & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // true means the menu key was consumed; the dialog appears after pump().
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    Host.pump();
    AlertDialog fit = Host.newDialogs().get(0);
    assertEquals("Ajustar bordas da TV", shadowOf(fit).getTitle().toString());
    assertEquals(4, Host.items(fit).length);
    shadowOf(fit).clickOnItem(2);
    // Item 2 stores a border of 4 percent under tvBorderPercent in the activity's private
    // preferences.
    assertEquals(4, activity.getPreferences(0).getInt("tvBorderPercent", -1));
    Host.press(fit, DialogInterface.BUTTON_POSITIVE);
    WebView web = Host.web(activity);
    // A long click on the WebView opens the same border dialog as the menu key.
    assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
    assertEquals("Ajustar bordas da TV", shadowOf(Host.newDialogs().get(0)).getTitle().toString());

    // Cleared first, so the resume event found below comes from this pause and resume and not from
    // start-up.
    Host.scripts.clear();
    controller.pause().resume();
    Host.pump();
    assertTrue(Host.scripts.contains("window.dispatchEvent(new Event('bolada-tv-resume'))"));
  }
}
