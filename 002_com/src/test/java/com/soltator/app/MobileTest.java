/*
 * Drives MainActivity under Robolectric, with Host's page and engine shadows, to check four
 * things. It checks the WebView setup and home URL and a restore from saved state, and how the
 * WebViewClient routes links. It checks how load, HTTP, SSL and renderer failures become status
 * text with timed retries or a restart, and how the back key walks history before a confirm
 * dialog. Each test starts its own activity with Host.start and reads results from Robolectric
 * shadows, Host.pages and Host.status. loadErrorsShowTextAndRetry turns off the shared
 * Host.network flag and turns it back on in finally, so later steps and tests see a working
 * network.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Opening, navigation and links, load errors and the back key on the mobile package (com.soltator.app). */
@RunWith(VariantRunner.class)
@Config(shadows = {Host.Page.class, Host.Engine.class})
public class MobileTest {
  // The first load must use this exact URL, query included; the restore test and the tap retry
  // compare against it character for character.
  private static final String HOME = "https://game-api.example/hub?app=mobile&v=2.9";

  @Test public void opensHomeAndRestoresState() {
    ActivityController<MainActivity> controller = Host.start();
    MainActivity activity = controller.get();
    WebView web = Host.web(activity);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getUseWideViewPort() && settings.getDatabaseEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

    // Navigating away before saving puts a different page into the saved bundle; clearing
    // Host.pages afterwards leaves only the rebuilt activity's loads to check.
    web.loadUrl("https://game-api.example/hub/perfil");
    Host.pump();
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    Host.pages.clear();
    // setup(saved) passes the bundle into onCreate as a real recreation would; if the activity
    // ignored it and loaded HOME, the assertion below fails.
    Robolectric.buildActivity(MainActivity.class).setup(saved);
    Host.pump();
    assertFalse("a restored page must not load home again", Host.pages.contains(HOME));
  }

  @Test public void keepsHostPagesAndOpensOtherLinksOutside() {
    MainActivity activity = Host.start().get();
    WebView web = Host.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // False means the WebView keeps navigation on the home host itself.
    assertFalse(client.shouldOverrideUrlLoading(web, Host.request("https://game-api.example/hub/x")));

    // Any other https link is handed to the system as an ACTION_VIEW intent carrying the same URL,
    // and true stops the WebView from loading it.
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://wa.me/5511")));
    Intent other = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, other.getAction());
    assertEquals("https://wa.me/5511", other.getDataString());

    // An ftp link is also taken from the WebView, yet no intent is started and no status text is
    // set, so that scheme is dropped without notice.
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("ftp://example.org/f")));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertNull(Host.status(activity));

    // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so the
    // next link reaches the app's failure path and its notice.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("whatsapp://send?text=oi")));
    assertEquals("Não foi possível abrir o link. Instale um navegador ou o WhatsApp.", Host.status(activity));
  }

  @Test public void loadErrorsShowTextAndRetry() {
    MainActivity activity = Host.start().get();
    WebView web = Host.web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    Host.network = false;
    try {
      Host.pages.clear();
      // ERROR_HOST_LOOKUP is -2, which is why the status text ends with the description followed
      // by "(-2)".
      client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", web.getUrl());
      // The failed load finishes too; its error text and retry stay.
      client.onPageFinished(web, web.getUrl());
      assertTrue(Host.status(activity).startsWith("Não foi possível conectar ao Bolada Bingo."));
      assertTrue(Host.status(activity).endsWith("net::ERR_NAME_NOT_RESOLVED (-2)"));
      assertEquals(View.GONE, web.getVisibility());
      // Retries back off: 5 s after the first failure, then 10 s after the retry failed too.
      Host.advance(4_900);
      assertEquals(0, Host.pages.size());
      Host.advance(100);
      assertEquals(1, Host.pages.size());
      client.onPageFinished(web, web.getUrl());
      Host.advance(9_900);
      assertEquals(1, Host.pages.size());
      Host.advance(100);
      assertEquals(2, Host.pages.size());
      // A subresource failure is no page failure.
      client.onReceivedHttpError(web, Host.request("https://game-api.example/app.js", false), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
      assertFalse(Host.status(activity).contains("Código 503"));
    } finally {
      Host.network = true;
    }
    // A tap retries at once; the page loads.
    Host.pages.clear();
    // A tap on the status view retries at once instead of waiting out the backoff, and a
    // successful load clears the status.
    Host.statusView(activity).performClick();
    Host.pump();
    assertEquals(HOME, Host.pages.get(0));
    assertNull(Host.status(activity));

    // A 503 on the main page URL counts as a page failure; its text is checked after
    // onPageFinished, like the load error above.
    client.onReceivedHttpError(web, Host.request(HOME), new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    client.onPageFinished(web, HOME);
    assertTrue(Host.status(activity).contains("temporariamente indisponível.\nCódigo 503."));
    boolean[] cancelled = {false};
    // Only cancel is overridden; the assertion requires that an untrusted certificate is
    // cancelled, not proceeded.
    client.onReceivedSslError(web, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
    assertTrue(cancelled[0]);
    assertTrue(Host.status(activity).startsWith("A Moderninha não conseguiu validar a conexão segura."));

    // Returning true tells the WebView the app handled the lost renderer; didCrash true takes the
    // crash path.
    assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertEquals("O aplicativo está retomando a conexão…", Host.status(activity));
    // The restart is delayed: after 800 ms an intent with FLAG_ACTIVITY_CLEAR_TASK is started and
    // this activity finishes.
    Host.advance(800);
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    assertTrue(activity.isFinishing());
  }

  @Test public void backStepsThroughHistoryThenAsksBeforeLeaving() {
    MainActivity activity = Host.start().get();
    WebView web = Host.web(activity);
    // With history available, back steps one page and opens no dialog.
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(Host.newDialogs().isEmpty());

    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    AlertDialog exit = Host.newDialogs().get(0);
    assertEquals("Sair do Bolada Bingo?", shadowOf(exit).getMessage().toString());
    // The negative button keeps the app open; the next back press opens a fresh dialog, whose
    // positive button finishes the activity.
    Host.press(exit, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    Host.press(Host.newDialogs().get(0), DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }
}
