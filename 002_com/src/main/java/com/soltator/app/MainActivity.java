/*
 * Hosts one WebView for a single HTTPS origin and adapts it to three modes chosen at runtime:
 * television (TV UI mode, a ".tv" package suffix or a saved "tv" preference), cashier for packages
 * ending ".cambista", and a default mobile mode. onCreate builds a vertical layout of a thin
 * progress bar, a tappable status text and the WebView, configures settings for the mode, and
 * loads homeUrl unless mobile state was restored. Failed loads show the status text and schedule a
 * capped backoff retry on mainHandler, and a clean onPageFinished resets that backoff. On TV, page
 * JavaScript drives a text-to-speech engine and a MediaPlayer through TvNarrationBridge, and
 * playback states come back to the page as window events. In cashier mode, prompt() messages from
 * the page reach the printer and PosUpdates, and a staged web release is applied with recreate()
 * only when the printer is idle and the page reports a safe state.
 */
package com.soltator.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
    /**
     * Compared case-sensitively in most checks and case-insensitively only in isTvDocument; ORIGIN
     * is the exact scheme-plus-host string that isCambistaRoute and onPageFinished match against.
     */
    private static final String HOST = "game-api.example";
    private static final String ORIGIN = "https://" + HOST;
    private WebView web;
    private ProgressBar progress;
    private LinearLayout layout;
    private TextView status;
    /**
     * Decided once in onCreate and never changed later, so every mode branch in the class sees the
     * same value for the life of the activity.
     */
    private boolean television;
    /**
     * Non-null only in cashier builds, and many paths use that nullness as their cashier test, for
     * example the prompt handlers, localAssetResponse and the update timers.
     */
    private PosUpdates posUpdates;
    private int posActivationAttempts;
    /**
     * Set once so that repeated renderer-loss callbacks schedule only one restart; it is never
     * reset because the activity finishes right after the restart.
     */
    private boolean rendererRestartScheduled;
    /**
     * True only between onResume and onPause; the update check, the activation retry and their
     * callbacks all stop acting once it turns false.
     */
    private boolean posResumed;
    /**
     * All delayed work (retries, the TV load watchdog, update checks) is posted here, so it runs
     * on the UI thread and can be cancelled later by Runnable identity.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While resumed in cashier mode, this checks for updates every 60 seconds and reschedules
     * itself. onResume posts the first run 60 seconds out, onPause removes it, and the guard ends
     * the chain if a run is already queued when the activity pauses or finishes.
     */
    private final Runnable posForegroundCheck = new Runnable() {
        @Override public void run() {
            if (!posResumed || posUpdates == null || isFinishing()) return;
            posUpdates.check(true, () -> applyReadyPosUpdate());
            mainHandler.postDelayed(this, 60_000L);
        }
    };
    
    /**
     * Watchdog for the page currently loading on TV; it is kept so that the next onPageStarted,
     * onPageFinished or onDestroy can remove it.
     */
    private Runnable tvLoadTimeout;
    private TextToSpeech tvNarrator;
    /**
     * Becomes true only after a suitable voice was set successfully; the bridge's isReady reports
     * it and speakTvNarration refuses to speak while it is false.
     */
    private boolean tvNarratorReady;
    /**
     * The single active recording player; playback callbacks compare against it so that events
     * from a replaced or released player are ignored.
     */
    private MediaPlayer tvBallPlayer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV by default when the system UI mode is television or the package ends with ".tv"; a
        // stored boolean under "tv" in the activity preferences overrides this default either way.
        boolean televisionDefault = (uiModeManager != null
            && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            || getPackageName().endsWith(".tv");
        television = getPreferences(MODE_PRIVATE).getBoolean("tv", televisionDefault);
        // Routes the hardware volume keys to the media stream, which is the usage that both
        // narration and recorded clips set in their audio attributes.
        if (television) setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        int bg = Color.rgb(6, 22, 47);
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(bg);
        // On TV the padding comes from the user-chosen border percentage rather than from system
        // insets; in other modes padding by the insets keeps content out from under the system
        // bars. The insets are returned unconsumed.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            if (television) applyTvMargins(); else view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Border padding is a percentage of the layout size, so it is recomputed only when width
        // or height changes; changes of position alone are skipped.
        layout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (television && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) applyTvMargins();
        });

        // A 2-pixel-high bar across the top, driven by onProgressChanged and hidden once progress
        // reaches 100.
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        layout.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setGravity(Gravity.CENTER);
        status.setPadding(24, 24, 24, 24);
        status.setTextSize(16);
        status.setVisibility(View.GONE);
        // Tapping the error text retries at once and resets the backoff count through retryHome.
        status.setOnClickListener(view -> retryHome());
        layout.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(6, 22, 47));
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        if (getPackageName().endsWith(".cambista")) posUpdates = new PosUpdates(this);
        // A long press opens the same border dialog that the menu key opens in onKeyDown.
        if (television) web.setOnLongClickListener(view -> { showTvFit(); return true; });
        if (television) {
            // The init callback runs asynchronously; the null check covers onDestroy clearing
            // tvNarrator before initialisation reports back.
            tvNarrator = new TextToSpeech(this, ttsStatus -> {
                if (ttsStatus != TextToSpeech.SUCCESS || tvNarrator == null) return;
                tvNarrator.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                // Maps each utterance's lifecycle to a state string that is posted to the page
                // under the same id; a stop that was not an interruption is reported as "done".
                tvNarrator.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String utteranceId) { notifyTvNarrationEvent(utteranceId, "start"); }
                    public void onDone(String utteranceId) { notifyTvNarrationEvent(utteranceId, "done"); }
                    public void onError(String utteranceId) { notifyTvNarrationEvent(utteranceId, "error"); }
                    public void onError(String utteranceId, int errorCode) { notifyTvNarrationEvent(utteranceId, "error"); }
                    public void onStop(String utteranceId, boolean interrupted) {
                        notifyTvNarrationEvent(utteranceId, interrupted ? "interrupted" : "done");
                    }
                });
                // The setLanguage result shows whether Brazilian Portuguese data is usable; when
                // it is missing or unsupported the voice search is skipped and the narrator stays
                // not ready.
                int portuguese = tvNarrator.setLanguage(new Locale("pt", "BR"));
                boolean offlinePortugueseAvailable = portuguese != TextToSpeech.LANG_MISSING_DATA
                    && portuguese != TextToSpeech.LANG_NOT_SUPPORTED;
                // Only ready once a matching voice has been selected below.
                tvNarratorReady = false;
                // Base settings; speakTvNarration sets the rate and pitch again before every
                // utterance.
                tvNarrator.setSpeechRate(0.95f);
                tvNarrator.setPitch(1.0f);
                if (offlinePortugueseAvailable) {
                    Voice selectedVoice = null;
                    int bestScore = Integer.MIN_VALUE;
                    // getVoices may return null, so an empty set stands in for it and the loop
                    // then selects nothing.
                    Set<Voice> voices = tvNarrator.getVoices() == null
                        ? Collections.<Voice>emptySet()
                        : tvNarrator.getVoices();
                    for (Voice candidate : voices) {
                        Locale locale = candidate.getLocale();
                        // Only voices whose locale language is Portuguese are considered at all.
                        if (locale == null || !"pt".equalsIgnoreCase(locale.getLanguage())) continue;
                        String country = locale.getCountry() == null ? "" : locale.getCountry();
                        // String.valueOf turns a null name into a non-null string, and lowercasing
                        // with Locale.ROOT keeps the substring tests independent of the device
                        // language.
                        String name = String.valueOf(candidate.getName()).toLowerCase(Locale.ROOT);
                        // Never pick a Portuguese *Portugal* voice.
                        boolean isPortugal = "PT".equalsIgnoreCase(country)
                            || name.contains("pt-pt")
                            || name.contains("portugal")
                            || name.contains("helia")
                            || name.contains("duarte")
                            || name.contains("raquel")
                            || name.contains("helena");
                        if (isPortugal) continue;
                        // A voice counts as Brazilian through its country code or through a hint
                        // in its name.
                        boolean brazilian = "BR".equalsIgnoreCase(country)
                            || name.contains("pt-br")
                            || name.contains("brazil")
                            || name.contains("brasil");
                        // Only Brazilian voices whose name marks them as female are accepted.
                        boolean explicitFemale = name.matches(
                            ".*(female|feminina|francisca|thalita|leticia|letícia|luciana|maria|bruna|camila|vitoria|vitória).*"
                        );
                        // A voice is rejected if any male hint is present, even when a female hint
                        // also matches. The word-boundary test stops "female" from matching: in
                        // "pt-br-female", "male" follows the letter "e", so there is no boundary
                        // before it.
                        boolean explicitMale = name.matches(
                            ".*(masculin|antonio|antônio|daniel|felipe|duarte).*"
                        ) || name.matches(".*\\bmale\\b.*");
                        // A voice is kept only when it is Brazilian, has a female name hint and
                        // has no male name hint.
                        if (!brazilian || !explicitFemale || explicitMale) continue;
                        // Score by quality, latency and name hints; keep the highest.
                        int score;
                        // Worked example: very high quality (95) plus very low latency (+8) plus a
                        // "neural" name (+35) gives 138, while a high-quality "compact" voice
                        // gives 75 - 30 = 45.
                        if (candidate.getQuality() >= Voice.QUALITY_VERY_HIGH) score = 95;
                        else if (candidate.getQuality() >= Voice.QUALITY_HIGH) score = 75;
                        else score = 50;
                        if (candidate.getLatency() <= Voice.LATENCY_VERY_LOW) score += 8;
                        if (name.contains("neural") || name.contains("natural")
                            || name.contains("enhanced") || name.contains("premium")
                            || name.contains("francisca") || name.contains("antonio")
                            || name.contains("thalita") || name.contains("leticia")
                            || name.contains("luciana") || name.contains("maria")
                            || name.contains("daniel") || name.contains("bruna")
                            || name.contains("camila") || name.contains("felipe")
                            || name.contains("google") || name.contains("microsoft")) score += 35;
                        if (name.contains("compact") || name.contains("espeak")
                            || name.contains("default") || name.contains("standard")) score -= 30;
                        // The strict comparison keeps the first voice met among equal scores, and
                        // which one that is depends on the set's iteration order.
                        if (score > bestScore) {
                            bestScore = score;
                            selectedVoice = candidate;
                        }
                    }
                    // If no voice passes the filters, the narrator stays not ready even though the
                    // language was set.
                    if (selectedVoice != null) {
                        tvNarratorReady = tvNarrator.setVoice(selectedVoice) == TextToSpeech.SUCCESS;
                    }
                }
                // The page is told the outcome of initialisation in every case where
                // initialisation succeeded, including when no voice was selected, and can then ask
                // isReady.
                notifyTvNarratorReady();
            });
            // Registered only on TV and before the first load, so page scripts can call the bridge
            // methods from the first page onward.
            web.addJavascriptInterface(new TvNarrationBridge(), "BoladaTvVoice");
        }

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The database API is turned off on TV only.
        settings.setDatabaseEnabled(!television);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setSupportMultipleWindows(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Cashier builds append a marker to the user agent, raise render priority, bypass the HTTP
        // cache and pin the text zoom to 100 percent.
        if (getPackageName().endsWith(".cambista")) {
            settings.setUserAgentString(settings.getUserAgentString() + " BoladaCambista/1.9");
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
            settings.setTextZoom(100);
        }
        // No file or content-provider access, and HTTP subresources are never loaded into HTTPS
        // pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // TV pages may start media without a user gesture; the other modes require one.
        settings.setMediaPlaybackRequiresUserGesture(!television);
        // This runs after the cashier block, so TV and cashier keep their fixed viewport settings
        // and only the mobile mode turns on the wide viewport and overview mode.
        if (television) {
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
            settings.setTextZoom(100);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else if (!getPackageName().endsWith(".cambista")) {
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted in general, but third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The page calls prompt() with fixed message strings as a request channel. A recognised
        // message is answered with confirm or cancel and returns true, so no dialog appears; any
        // other message gets the default prompt handling.
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                    String defaultValue, JsPromptResult result) {
                // Printer tools require a cashier build and an HTTPS page on a cashier route of
                // HOST. The prompt is confirmed first so the page's prompt() returns at once, and
                // the dialog or diagnosis then runs on the UI thread.
                if ("BOLADA_PRINTER_TOOLS_V1".equals(message)) {
                    Uri origin = Uri.parse(url);
                    if (posUpdates == null || !isCambistaRoute(url)
                            || !"https".equals(origin.getScheme())
                            || !HOST.equals(origin.getHost())) {
                        result.cancel();
                        return true;
                    }
                    result.confirm("accepted");
                    runOnUiThread(() -> {
                        if (CambistaPrinter.isBusy()) {
                            new AlertDialog.Builder(MainActivity.this)
                                .setMessage("Aguarde a impressão terminar antes de continuar.")
                                .setPositiveButton("OK", null).show();
                        } else CambistaPrinter.diagnose(MainActivity.this);
                    });
                    return true;
                }
                // isCambistaRoute already requires the exact origin, which includes HTTPS and
                // HOST, so the scheme test here only repeats part of that check.
                if ("BOLADA_POS_STATUS_V1".equals(message) || "BOLADA_POS_UPDATE_V1".equals(message)) {
                    Uri origin = Uri.parse(url);
                    if (posUpdates == null || !isCambistaRoute(url)
                            || !"https".equals(origin.getScheme())) {
                        result.cancel();
                        return true;
                    }
                    // A status request returns the posUpdates.status() string as prompt()'s
                    // result. An update request reads its action from defaultValue ("check" or
                    // "install"); any other value is accepted and then does nothing.
                    if ("BOLADA_POS_STATUS_V1".equals(message)) {
                        result.confirm(posUpdates.status());
                    } else {
                        result.confirm("accepted");
                        // Install waits for whenPosIdle, and whenPosIdle is also passed to
                        // requestInstall so that later steps can use the same idle gate.
                        if ("check".equals(defaultValue)) posUpdates.check(true, () -> applyReadyPosUpdate());
                        else if ("install".equals(defaultValue)) whenPosIdle(() -> posUpdates.requestInstall(
                            MainActivity.this,
                            MainActivity.this::whenPosIdle
                        ));
                    }
                    return true;
                }
                if (!"BOLADA_PRINT_V1".equals(message)) return super.onJsPrompt(view, url, message, defaultValue, result);
                Uri origin = Uri.parse(url);
                // Printing requires a cashier build, an HTTPS page on HOST and a non-null payload;
                // any other case cancels the prompt.
                if (!getPackageName().endsWith(".cambista") || !"https".equals(origin.getScheme())
                        || !HOST.equals(origin.getHost()) || defaultValue == null) {
                    result.cancel();
                    return true;
                }
                // The limit is 500 × 1024 = 512,000 characters. Larger payloads are refused, and
                // the message tells the cashier that the sale stands and to reprint it rather than
                // buy again.
                if (defaultValue.length() > 500 * 1024) {
                    result.cancel();
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage("O lote é grande demais para enviar à impressora. A venda continua confirmada; use Reimprimir última venda e não compre novamente.")
                        .setPositiveButton("OK", null).show();
                    return true;
                }
                // Looked up by reflection. Any failure, such as a missing class or method or an
                // exception thrown inside print, cancels the prompt and shows an
                // unavailable-printing message; on success the result is passed on unanswered
                // here.
                try {
                    Class<?> printer = Class.forName("com.soltator.app.CambistaPrinter");
                    printer.getMethod("print", android.app.Activity.class, String.class, JsPromptResult.class)
                        .invoke(null, MainActivity.this, defaultValue, result);
                } catch (Exception ignored) {
                    result.cancel();
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Impressão indisponível nesta versão.")
                        .setPositiveButton("OK", null).show();
                }
                return true;
            }
            @Override public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // In cashier builds some same-origin requests are answered from local assets; a null
            // response lets the request go to the network as usual.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse local = localAssetResponse(request.getUrl());
                return local == null ? super.shouldInterceptRequest(view, request) : local;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleNavigation(request.getUrl());
            }
            // Handle the legacy callback too, with the same navigation rules.
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
                return handleNavigation(Uri.parse(stringUrl));
            }
            // Returning true stops the WebView from loading the URL itself. The rules run in
            // order: cashier redirects, then the TV lock, then the same-origin allowance, then the
            // hand-off to outside apps.
            private boolean handleNavigation(Uri uri) {
                // In cashier builds, any path on HOST other than /hub or /hub/sorteios, including
                // /play and /tv, is replaced by the home page.
                if (getPackageName().endsWith(".cambista") && HOST.equals(uri.getHost())
                        && ("/play".equals(uri.getPath()) || "/tv".equals(uri.getPath()))) {
                    web.loadUrl(homeUrl());
                    return true;
                }
                if (getPackageName().endsWith(".cambista") && HOST.equals(uri.getHost())
                        && !isCambistaPath(uri.getPath())) {
                    web.loadUrl(homeUrl());
                    return true;
                }
                // On TV only the TV document may load; any other URL returns home with the history
                // cleared.
                if (television) {
                    if (isTvDocument(uri)) return false; // stay on the TV document
                    web.clearHistory();
                    web.loadUrl(homeUrl());
                    return true;
                }
                // HTTPS pages on HOST load inside the WebView in the mobile and TV modes.
                if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost())) return false;
                // http, https and whatsapp links go to another app; links with any other scheme
                // are blocked without a message because the method still returns true.
                if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()) || "whatsapp".equals(uri.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException ignored) {
                        status.setText("Não foi possível abrir o link. Instale um navegador ou o WhatsApp.");
                        status.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a failure of the URL the view is currently showing counts; failures for
                // other URLs are ignored.
                if (failingUrl == null || !failingUrl.equals(view.getUrl())) return;
                status.setText((television ? "A TV não conseguiu carregar a transmissão." : "Não foi possível conectar ao Bolada Bingo.") + "\nVerifique a internet e toque aqui para tentar novamente.\n"
                    + (description == null ? "falha de rede" : description) + " (" + errorCode + ")");
                status.setVisibility(View.VISIBLE);
                web.setVisibility(View.GONE);
                pageLoadFailed = true;
                scheduleAutomaticRetry();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame responses with status 400 or higher count as page failures;
                // subresource errors are ignored.
                if (!request.isForMainFrame() || errorResponse == null || errorResponse.getStatusCode() < 400) return;
                status.setText((television ? "A TV recebeu um erro ao carregar a transmissão." : "O servidor do Bolada Bingo está temporariamente indisponível.") + "\nCódigo " + errorResponse.getStatusCode() + ". Toque aqui para tentar novamente.");
                status.setVisibility(View.VISIBLE);
                web.setVisibility(View.GONE);
                pageLoadFailed = true;
                scheduleAutomaticRetry();
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is cancelled outright; certificate errors are never bypassed, and the
                // normal backoff retry follows.
                handler.cancel();
                status.setText((television ? "A TV não conseguiu validar a conexão segura." : "A Moderninha não conseguiu validar a conexão segura.") + "\nConfira data e hora do aparelho e atualize o Android System WebView.\nToque aqui para tentar novamente.");
                status.setVisibility(View.VISIBLE);
                web.setVisibility(View.GONE);
                pageLoadFailed = true;
                scheduleAutomaticRetry();
            }
            @SuppressLint("NewApi")
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Recover from a lost renderer by restarting the activity in a fresh task.
                if (rendererRestartScheduled) return true;
                rendererRestartScheduled = true;
                status.setText(television
                    ? "A TV está retomando a transmissão…"
                    : "O aplicativo está retomando a conexão…");
                status.setVisibility(View.VISIBLE);
                if (web != null) web.setVisibility(View.GONE);
                mainHandler.postDelayed(() -> {
                    Intent restart = new Intent(MainActivity.this, MainActivity.class);
                    restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restart);
                    finish();
                }, 800L);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Every page start clears the failure flag and any pending automatic retry, so a
                // load already underway is not interrupted by a retry.
                pageLoadFailed = false;
                cancelAutomaticRetry();
                status.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                if (television) {
                    if (tvLoadTimeout != null) mainHandler.removeCallbacks(tvLoadTimeout);
                    // The watchdog captures this start's URL and fires after 30 seconds only if
                    // the view is still on that URL and below 100 percent; it shows a notice and
                    // schedules a retry but keeps the WebView visible.
                    tvLoadTimeout = () -> {
                        // Only recover pages that never finished loading.
                        if (web != null && web.getProgress() < 100 && String.valueOf(web.getUrl()).equals(url)) {
                            status.setText("A TV está demorando para carregar. Tentando novamente automaticamente…");
                            status.setVisibility(View.VISIBLE);
                            scheduleAutomaticRetry();
                        }
                    };
                    mainHandler.postDelayed(tvLoadTimeout, 30000L);
                }
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (tvLoadTimeout != null) {
                    mainHandler.removeCallbacks(tvLoadTimeout);
                    tvLoadTimeout = null;
                }
                // A load that failed also finishes; its error text and pending retry stay.
                if (pageLoadFailed) return;
                cancelAutomaticRetry();
                // A clean finish resets the backoff, so the next failure waits 5 seconds again.
                loadFailureCount = 0;
                status.setVisibility(View.GONE);
                if (television) {
                    Uri uri = Uri.parse(url);
                    // Pages other than the TV document that finish loading on TV are replaced by
                    // the home page.
                    if (!isTvDocument(uri)) {
                        view.clearHistory();
                        view.loadUrl(homeUrl());
                        return;
                    }
                    // Keep no history behind the TV document.
                    view.clearHistory();
                }
                // Marks cashier pages from ORIGIN with a root attribute that page scripts and
                // styles can test for.
                if (getPackageName().endsWith(".cambista") && url.startsWith(ORIGIN + "/")) {
                    view.evaluateJavascript("document.documentElement.setAttribute('data-cambista-native','true')", null);
                }
                if (television) return;
                // Open target=_blank links inside this WebView.
                view.evaluateJavascript("document.querySelectorAll('a[target=\"_blank\"]').forEach(function(a){a.removeAttribute('target')})", null);
            }
        });

        // Weight 1 with zero height lets the WebView fill whatever height the progress bar and
        // status text leave.
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        applyMode();

        // Cashier and TV always start from the home URL.
        boolean restored = !getPackageName().endsWith(".cambista")
            && !television
            && savedInstanceState != null
            && web.restoreState(savedInstanceState) != null;
        // restoreState returns null when the bundle holds no WebView state, so that case also
        // falls back to loading the home page.
        if (!restored) web.loadUrl(homeUrl());
    }


    /**
     * Builds the start URL; a cashier package takes priority over TV mode, and mobile is used only
     * when neither applies.
     */
    private String homeUrl() {
        return ORIGIN + (getPackageName().endsWith(".cambista")
            ? "/hub/sorteios?app=cambista&receive-ui-check=1#home"
            : television
                ? "/public/tv/?app=tv&v=1.9.27&legacy=1"
                : "/hub?app=mobile&v=2.9");
    }

    /**
     * Non-null while a retry is pending, which keeps at most one automatic retry queued at a time.
     */
    private Runnable automaticRetry;
    private int loadFailureCount;
    private boolean pageLoadFailed;

    /**
     * Delays grow with consecutive failures: 1 → 5 s, 2 → 10 s, 3 → 20 s, 4 → 40 s, 5 → min(80 s,
     * 60 s) = 60 s. The count is capped at 5, so later failures also wait 60 s.
     */
    private void scheduleAutomaticRetry() {
        // Further failures while a retry is already pending neither raise the count nor queue
        // another retry.
        if (web == null || automaticRetry != null) return;
        loadFailureCount = Math.min(5, loadFailureCount + 1);
        // Capped exponential backoff.
        long delay = Math.min(60_000L, 5_000L * (1L << Math.max(0, loadFailureCount - 1)));
        automaticRetry = () -> {
            // Cleared before loading, so a failure of this load can schedule the next retry.
            automaticRetry = null;
            if (web == null) return;
            web.setVisibility(View.VISIBLE);
            web.loadUrl(homeUrl());
        };
        mainHandler.postDelayed(automaticRetry, delay);
    }

    private void cancelAutomaticRetry() {
        if (automaticRetry == null) return;
        mainHandler.removeCallbacks(automaticRetry);
        automaticRetry = null;
    }


    /**
     * Scheme and host are compared case-insensitively, and the path must be exactly /tv or
     * /public/tv, with or without a trailing slash.
     */
    private boolean isTvDocument(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !HOST.equalsIgnoreCase(uri.getHost())) return false;
        String path = uri.getPath();
        return "/tv".equals(path) || "/tv/".equals(path) || "/public/tv".equals(path) || "/public/tv/".equals(path);
    }

    /**
     * A manual retry resets the backoff, and on TV it also clears the WebView cache, memory and
     * disk, before loading home.
     */
    private void retryHome() {
        cancelAutomaticRetry();
        loadFailureCount = 0;
        status.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        if (television) web.clearCache(true);
        web.clearHistory();
        web.loadUrl(homeUrl());
    }


    /**
     * Posted to the WebView because the TTS init callback may not run on the UI thread.
     */
    private void notifyTvNarratorReady() {
        if (!television || web == null) return;
        web.post(() -> web.evaluateJavascript(
            "window.dispatchEvent(new Event('bolada-tv-voice-ready'))",
            null
        ));
    }

    private void notifyTvNarrationEvent(String id, String state) {
        if (!television || web == null || id == null) return;
        // Only characters that are safe inside the single-quoted JavaScript string remain: "a'b c"
        // becomes "abc", and the state keeps letters only. A null id sends nothing.
        String safeId = id.replaceAll("[^A-Za-z0-9_-]", "");
        String safeState = state.replaceAll("[^A-Za-z]", "");
        web.post(() -> web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('bolada-tv-speech-result',"
            + "{detail:{id:'" + safeId + "',state:'" + safeState + "'}}))",
            null
        ));
    }

    /** Plays one number recording and reports its playback lifecycle to the page. */
    private void playTvBall(int ball, String id) {
        // Ball numbers outside 1 to 90, or a blank id, are reported to the page as an error; a
        // null id sends nothing.
        if (!television || ball < 1 || ball > 90 || id == null || id.trim().isEmpty()) {
            notifyTvNarrationEvent(id, "error");
            return;
        }
        // Worked example: ball 7 becomes "/public/audio/balls/ball-07-number.mp3", with the number
        // padded to two digits using the US locale.
        playTvRecording(
            "/public/audio/balls/" + String.format(Locale.US, "ball-%02d-number.mp3", ball),
            id
        );
    }

    private void playTvRecording(String path, String id) {
        // Unlike playTvBall, a blank id returns here without any event.
        if (!television || id == null || id.trim().isEmpty()) return;
        String safeId = id.replaceAll("[^A-Za-z0-9_-]", "");
        // The player work runs on the UI thread. Any previous clip and any speech are stopped
        // first, so only one sound plays at a time.
        runOnUiThread(() -> {
            releaseTvBallPlayer();
            if (tvNarrator != null) tvNarrator.stop();
            final MediaPlayer player = new MediaPlayer();
            // Stored before the listeners are set, so each callback can check whether its player
            // is still the current one.
            tvBallPlayer = player;
            try {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                player.setVolume(1f, 1f);
                player.setOnPreparedListener(ready -> {
                    if (tvBallPlayer != player) return;
                    try {
                        ready.start();
                        notifyTvNarrationEvent(safeId, "start");
                    } catch (RuntimeException ignored) {
                        finishTvBallPlayback(player, safeId, "error");
                    }
                });
                player.setOnCompletionListener(done ->
                        finishTvBallPlayback(player, safeId, "done"));
                player.setOnErrorListener((failed, what, extra) -> {
                    finishTvBallPlayback(player, safeId, "error");
                    return true;
                });
                // A locally stored copy of the clip is played when TvRecordedAudio.localClip
                // provides one; otherwise the clip streams from ORIGIN plus the path.
                File localClip = TvRecordedAudio.localClip(this, path);
                if (localClip != null) player.setDataSource(localClip.getAbsolutePath());
                else player.setDataSource(ORIGIN + path);
                player.prepareAsync();
            } catch (Exception ignored) {
                finishTvBallPlayback(player, safeId, "error");
            }
        });
    }

    private void finishTvBallPlayback(MediaPlayer player, String id, String state) {
        // Only the current player finishes, so a player already replaced or released by
        // releaseTvBallPlayer is neither released twice nor reported twice.
        if (tvBallPlayer != player) return;
        tvBallPlayer = null;
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
        } catch (Exception ignored) { }
        try { player.release(); } catch (Exception ignored) { }
        notifyTvNarrationEvent(id, state);
    }

    /**
     * Stops and releases the current player without sending any event to the page; it is used
     * before a new clip starts, by stopBall and in onDestroy.
     */
    private void releaseTvBallPlayer() {
        MediaPlayer player = tvBallPlayer;
        tvBallPlayer = null;
        if (player == null) return;
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
        } catch (Exception ignored) { }
        try { player.stop(); } catch (Exception ignored) { }
        try { player.release(); } catch (Exception ignored) { }
    }

    /**
     * Serves cashier pages and a fixed set of files from local storage. For example, "/app.js"
     * maps to asset "legacy/app.js" and both hub paths map to "shell.html". Fonts and the image
     * get a null encoding because they are binary.
     */
    private WebResourceResponse localAssetResponse(Uri uri) {
        if (!getPackageName().endsWith(".cambista") || uri == null
                || !"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return null;
        String path = uri.getPath();
        String asset, type, encoding = "UTF-8";
        if (isCambistaPath(path)) { asset = "shell.html"; type = "text/html"; }
        else if ("/app.js".equals(path)) { asset = "legacy/app.js"; type = "application/javascript"; }
        else if ("/public/mobile-compat.js".equals(path)) { asset = "legacy/mobile-compat.js"; type = "application/javascript"; }
        else if ("/public/cambista-fast.css".equals(path)) { asset = "css/cambista-fast.css"; type = "text/css"; }
        else if ("/public/vendor/webfonts/fa-solid-900.woff2".equals(path)) {
            asset = "fonts/fa-solid-900.woff2";
            type = "font/woff2";
            encoding = null;
        }
        else if ("/public/vendor/webfonts/fa-regular-400.woff2".equals(path)) {
            asset = "fonts/fa-regular-400.woff2";
            type = "font/woff2";
            encoding = null;
        }
        else if ("/public/reference/sky.jpg".equals(path)) {
            asset = "images/sky.jpg";
            type = "image/jpeg";
            encoding = null;
        }
        else {
            return null;
        }
        try {
            InputStream input = null;
            // A downloaded copy from posUpdates can replace the four text assets; fonts and the
            // image always come from the APK assets.
            if (posUpdates != null) {
                String updateName = "shell.html".equals(asset) ? "shell.html"
                    : "legacy/app.js".equals(asset) ? "app.js"
                    : "legacy/mobile-compat.js".equals(asset) ? "mobile-compat.js"
                    : "css/cambista-fast.css".equals(asset) ? "cambista-fast.css"
                    : null;
                if (updateName != null) input = posUpdates.openAsset(updateName);
            }
            if (input == null) input = getAssets().open(asset);
            return new WebResourceResponse(type, encoding, input);
        } catch (Exception ignored) { return null; }
    }

    private boolean isCambistaPath(String path) {
        return "/hub".equals(path) || "/hub/sorteios".equals(path);
    }

    /**
     * Runs the action only when the view is on a cashier route, the printer reports not busy, and
     * the page's own check returns true; evaluateJavascript delivers that check as the JSON text
     * "true". A reflection failure quietly skips the action.
     */
    private void whenPosIdle(Runnable action) {
        if (web == null || isFinishing() || !isCambistaRoute(web.getUrl())) return;
        try {
            if (Boolean.TRUE.equals(Class.forName("com.soltator.app.CambistaPrinter")
                    .getMethod("isBusy").invoke(null))) {
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Aguarde a impressão terminar antes de continuar.")
                    .setPositiveButton("OK", null).show();
                return;
            }
        } catch (Exception ignored) { return; }
        web.evaluateJavascript("typeof window.boladaPosCanUpdate === 'function'"
            + " && window.boladaPosCanUpdate() === true", result -> {
                if ("true".equals(result)) action.run();
                else if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage("Conclua a venda ou o recolhimento pendente antes de continuar.")
                        .setPositiveButton("OK", null).show();
                }
            });
    }

    private boolean posActivationScheduled;
    private Runnable posActivationRetry;

    private void applyReadyPosUpdate() {
        // Apply a staged web release only while the printer is idle and the page
        // reports a safe state; otherwise retry later.
        if (!posResumed || posActivationScheduled || posUpdates == null
                || !posUpdates.hasReadyWebRelease()
                || web == null || isFinishing() || !isCambistaRoute(web.getUrl())) return;
        // Any queued retry is removed first, so this call becomes the only pending activation
        // attempt.
        if (posActivationRetry != null) {
            mainHandler.removeCallbacks(posActivationRetry);
            posActivationRetry = null;
        }
        posActivationAttempts++;
        try {
            if (Boolean.TRUE.equals(Class.forName("com.soltator.app.CambistaPrinter")
                    .getMethod("isBusy").invoke(null))) {
                retryReadyPosUpdate();
                return;
            }
        } catch (Exception ignored) { return; }
        // The page decides whether an automatic update may interrupt it; a missing function counts
        // as "not now" and leads to a retry.
        web.evaluateJavascript(
            "typeof window.boladaPosCanAutoUpdate === 'function'"
                + " && window.boladaPosCanAutoUpdate() === true",
            result -> {
                // Checked again because the script result arrives asynchronously, after the
                // activity may have paused or scheduled recreation.
                if (posResumed && !isFinishing() && !posActivationScheduled) {
                    if ("true".equals(result)) {
                        posActivationScheduled = true;
                        // recreate() rebuilds the activity and its WebView, and the flag stops a
                        // second recreate from this instance.
                        recreate();
                    } else retryReadyPosUpdate();
                }
            });
    }

    /**
     * Retries activation every 5 seconds while resumed, with each call replacing the previous
     * pending one; onPause cancels it.
     */
    private void retryReadyPosUpdate() {
        if (!posResumed || posActivationScheduled) return;
        if (posActivationRetry != null) mainHandler.removeCallbacks(posActivationRetry);
        posActivationRetry = this::applyReadyPosUpdate;
        mainHandler.postDelayed(posActivationRetry, 5_000L);
    }

    private boolean isCambistaRoute(String raw) {
        if (raw == null || raw.length() == 0) return false;
        Uri location = Uri.parse(raw);
        return ORIGIN.equals(location.getScheme() + "://" + location.getHost())
            && isCambistaPath(location.getPath());
    }

    /**
     * TV keeps the screen on, locks to landscape and hides the bars; cashier locks to portrait;
     * mobile follows the sensor.
     */
    private void applyMode() {
        if (television) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            hideSystemUi();
        } else if (getPackageName().endsWith(".cambista")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Sets the legacy fullscreen flags on every version and also uses the insets controller on API
     * 30 and later, where bars reappear only temporarily after a swipe.
     */
    @SuppressWarnings("deprecation")
    private void hideSystemUi() {
        if (!television) return;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            getWindow().setDecorFitsSystemWindows(false);
        }
    }

    private void goBack() {
        // Back navigates the WebView history first and asks for confirmation before finishing the
        // activity.
        if (web.canGoBack()) web.goBack();
        else new AlertDialog.Builder(this).setMessage("Sair do Bolada Bingo?")
            .setPositiveButton("Sair", (d, w) -> finish()).setNegativeButton("Continuar", null).show();
    }

    /**
     * The stored percentage is clamped to 0 to 6. For example, 4 percent of a 1920 × 1080 layout
     * gives 77 px horizontal and 43 px vertical padding. The padding is set only when it differs,
     * which avoids a needless relayout.
     */
    private void applyTvMargins() {
        int percent = Math.max(0, Math.min(6, getPreferences(MODE_PRIVATE).getInt("tvBorderPercent", 0)));
        int horizontal = Math.round(layout.getWidth() * percent / 100f);
        int vertical = Math.round(layout.getHeight() * percent / 100f);
        if (layout.getPaddingLeft() != horizontal || layout.getPaddingTop() != vertical
                || layout.getPaddingRight() != horizontal || layout.getPaddingBottom() != vertical)
            layout.setPadding(horizontal, vertical, horizontal, vertical);
    }

    private void showTvFit() {
        String[] labels = {"Tela inteira — sem margem", "Margem pequena — 2%", "Margem média — 4%", "Margem maior — 6%"};
        // The stored percentage divided by 2 gives the selected row, so 4 selects "Margem média";
        // choosing row n saves n × 2 and applies it at once.
        int current = Math.max(0, Math.min(3, getPreferences(MODE_PRIVATE).getInt("tvBorderPercent", 0) / 2));
        new AlertDialog.Builder(this).setTitle("Ajustar bordas da TV")
            .setSingleChoiceItems(labels, current, (dialog, which) -> {
                getPreferences(MODE_PRIVATE).edit().putInt("tvBorderPercent", which * 2).apply();
                applyTvMargins();
            })
            .setPositiveButton("Concluir", (dialog, which) -> hideSystemUi())
            .show();
    }

    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Only the first press of the menu key acts, and the key is consumed so the system does
        // not handle it.
        if (television && keyCode == android.view.KeyEvent.KEYCODE_MENU) {
            // The menu key opens the border dialog; repeated key events are ignored.
            if (event.getRepeatCount() == 0) showTvFit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onBackPressed() { if (television) {
        // On TV, Back never leaves; it only returns to the TV document if needed.
        if (web != null) {
            web.clearHistory();
            // A null URL parses as empty, which isTvDocument rejects, so the home page loads.
            Uri current = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
            if (!isTvDocument(current)) web.loadUrl(homeUrl());
        }
        return; }
        goBack(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemUi(); }
    /**
     * Only non-TV modes save WebView state, matching the restore step in onCreate, which is also
     * limited to the mobile mode.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (!television) web.saveState(outState); }
    @Override protected void onStart() {
        super.onStart();
        // Checks for a release each time the activity becomes visible; the callback applies it
        // only if applyReadyPosUpdate's conditions hold when it runs.
        if (posUpdates != null) posUpdates.check(true, this::applyReadyPosUpdate);
    }
    /**
     * Resets the activation attempt count, restarts the 60-second check timer, resumes the
     * WebView, tells a TV page it has resumed, and tries to apply any release that is already
     * staged.
     */
    @Override protected void onResume() {
        super.onResume();
        posResumed = true;
        posActivationAttempts = 0;
        mainHandler.removeCallbacks(posForegroundCheck);
        if (posUpdates != null) mainHandler.postDelayed(posForegroundCheck, 60_000L);
        if (web != null) web.onResume();
        if (television && web != null) {
            web.post(() -> web.evaluateJavascript(
                "window.dispatchEvent(new Event('bolada-tv-resume'))",
                null
            ));
        }
        applyReadyPosUpdate();
    }
    /**
     * Stops the periodic check and any pending activation retry before pausing the WebView, so no
     * update is applied while the activity is in the background.
     */
    @Override protected void onPause() {
        posResumed = false;
        mainHandler.removeCallbacks(posForegroundCheck);
        if (posActivationRetry != null) {
            mainHandler.removeCallbacks(posActivationRetry);
            posActivationRetry = null;
        }
        if (web != null) web.onPause();
        super.onPause();
    }
    /**
     * Cancels the pending timers, releases audio and shuts down TTS, then detaches the WebView
     * from the layout before destroying it.
     */
    @Override protected void onDestroy() {
        if (tvLoadTimeout != null) mainHandler.removeCallbacks(tvLoadTimeout);
        cancelAutomaticRetry();
        releaseTvBallPlayer();
        if (tvNarrator != null) {
            tvNarrator.stop();
            tvNarrator.shutdown();
            tvNarrator = null;
            tvNarratorReady = false;
        }
        if (web != null) { layout.removeView(web); web.destroy(); }
        super.onDestroy();
    }

    /** JavaScript bridge for TV narration and recorded audio. */
    private final class TvNarrationBridge {
        @JavascriptInterface public boolean isReady() {
            return television && tvNarratorReady;
        }

        @JavascriptInterface public boolean isFemaleVoiceReady() {
            return television && tvNarratorReady;
        }

        /**
         * Untracked calls share a fixed utterance id, so the page cannot tell their events apart.
         */
        @JavascriptInterface public void speak(String text) {
            speakTvNarration(text, false, "bolada-tv-narration");
        }

        @JavascriptInterface public void speakTracked(String text, String id) {
            speakTvNarration(text, false, id);
        }

        @JavascriptInterface public void speakAnnouncement(String text) {
            speakTvNarration(text, true, "bolada-tv-narration");
        }

        @JavascriptInterface public void speakAnnouncementTracked(String text, String id) {
            speakTvNarration(text, true, id);
        }

        @JavascriptInterface public void playBallTracked(int ball, String id) {
            MainActivity.this.playTvBall(ball, id);
        }

        @JavascriptInterface public void playNarrationTracked(String path, String id) {
            // Accept only narration clips under the francisca-v1 audio path.
            if (path == null || !path.matches("/public/audio/francisca-v1/[a-zA-Z0-9-]+\\.mp3")) {
                notifyTvNarrationEvent(id, "error");
                return;
            }
            MainActivity.this.playTvRecording(path, id);
        }

        @JavascriptInterface public void stopBall() {
            runOnUiThread(MainActivity.this::releaseTvBallPlayer);
        }

        private void speakTvNarration(String text, boolean announcement, String id) {
            // Nothing is spoken, and no event is sent, when not on TV, before a voice is ready, or
            // for blank text.
            if (!television || !tvNarratorReady || text == null || text.trim().isEmpty()) return;
            runOnUiThread(() -> {
                if (tvNarrator != null) {
                    // Announcements are spoken slightly slower than regular narration.
                    tvNarrator.setSpeechRate(announcement ? 0.88f : 0.95f);
                    tvNarrator.setPitch(1.0f);
                    // QUEUE_FLUSH drops any speech already queued. The id becomes the utterance
                    // id, so the progress listener reports events under it; a blank id falls back
                    // to the shared fixed id.
                    int result = tvNarrator.speak(
                        text.trim(),
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        id == null || id.trim().isEmpty() ? "bolada-tv-narration" : id
                    );
                    // Only an immediate failure to queue is reported here; later failures arrive
                    // through the progress listener.
                    if (result == TextToSpeech.ERROR) {
                        notifyTvNarrationEvent(id, "error");
                    }
                }
            });
        }

        /**
         * Stops speech only; a recording that is playing continues until stopBall releases it.
         */
        @JavascriptInterface public void stop() {
            runOnUiThread(() -> {
                if (tvNarrator != null) tvNarrator.stop();
            });
        }
    }
}
