/*
 * Drives the cashier activity under VariantRunner.Cambista with the Host helpers. Host starts the
 * activity, delivers page prompts, collects dialogs, and records what a chosen printer backend
 * prints as strings. Printing is a sequence: the prompt opens a confirmation, pressing the
 * positive button starts the job, and Host.waitPrint waits for it before output or the closing
 * message is checked. The tests cover WebView setup and request interception, the redirect home,
 * batches and summaries on the ipos, sunmi and plugpag backends, each refusal the print path
 * makes, and the printer diagnosis dialog.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Opening, navigation, the bundled shell, printing a sale and the printer diagnosis on the cashier
 * package (com.soltator.app.cambista).
 */
@RunWith(VariantRunner.Cambista.class)
@Config(shadows = {Host.Page.class, Host.Engine.class})
public class CambistaTest {
  // The first URL the activity loads, and the page any navigation off /hub is sent back to.
  private static final String HOME = "https://game-api.example/hub/sorteios?app=cambista&receive-ui-check=1#home";

  // Reads a JSON fixture from the test resources under /batches/ as UTF-8.
  private static String batch(String name) throws Exception {
    try (InputStream in = CambistaTest.class.getResourceAsStream("/batches/" + name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  // Reads an intercepted response body whole, to check bundled content such as the shell
  // placeholder or the font signature.
  private static String text(WebResourceResponse response) throws Exception {
    try (InputStream in = response.getData()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Prints a batch, pressing [Imprimir]; gives the prompt's answer. */
  private static Host.Answer print(Activity activity, String json) throws Exception {
    // The answer object is kept from the prompt, and the first dialog it opened, the confirmation,
    // is accepted.
    Host.Answer answer = Host.prompt(activity, "BOLADA_PRINT_V1", json);
    Host.press(Host.newDialogs().get(0), DialogInterface.BUTTON_POSITIVE);
    Host.waitPrint();
    return answer;
  }

  private static String lastMessage() {
    // The newest of the collected dialogs is taken, which after a print is the result notice
    // rather than the confirmation.
    List<AlertDialog> shown = Host.newDialogs();
    return shadowOf(shown.get(shown.size() - 1)).getMessage().toString();
  }

  @Test public void opensCashierShellFromTheBundle() throws Exception {
    Activity activity = Host.start().get();
    WebView web = Host.web(activity);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    // The user agent keeps the WebView's own string and gains a " BoladaCambista/1.9" suffix.
    assertTrue(web.getSettings().getUserAgentString().endsWith(" BoladaCambista/1.9"));
    assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // An injected script marks the page as running in the native shell.
    assertTrue(Host.scripts.contains("document.documentElement.setAttribute('data-cambista-native','true')"));

    WebViewClient client = shadowOf(web).getWebViewClient();
    // The /hub request is answered from the bundled shell as text/html instead of going to the
    // network.
    WebResourceResponse shell = client.shouldInterceptRequest(web, Host.request("https://game-api.example/hub"));
    assertEquals("text/html", shell.getMimeType());
    assertTrue(text(shell).contains("Placeholder for the cashier web shell"));
    assertEquals("application/javascript",
        client.shouldInterceptRequest(web, Host.request("https://game-api.example/app.js")).getMimeType());
    WebResourceResponse font = client.shouldInterceptRequest(web,
        Host.request("https://game-api.example/public/vendor/webfonts/fa-solid-900.woff2"));
    assertEquals("font/woff2", font.getMimeType());
    assertTrue(text(font).startsWith("wOF2"));
    assertEquals("image/jpeg", client.shouldInterceptRequest(web,
        Host.request("https://game-api.example/public/reference/sky.jpg")).getMimeType());
    // Unlisted paths on the same host, and any other host, return null, so the WebView loads them
    // itself.
    assertNull(client.shouldInterceptRequest(web, Host.request("https://game-api.example/public/other.js")));
    assertNull(client.shouldInterceptRequest(web, Host.request("https://cdn.example/hub")));

    // The cashier stays on /hub: other pages of the host lead home.
    Host.pages.clear();
    // Returning true stops the WebView from opening /play; pump runs the queued load of HOME that
    // the pages list then records.
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://game-api.example/play")));
    Host.pump();
    assertEquals(HOME, Host.pages.get(0));
  }

  @Test public void printsBatchWithHeaderOnIpos() throws Exception {
    Supplier<List<String>> printer = Host.installPrinter("ipos");
    Activity activity = Host.start().get();
    Host.Answer answer = Host.prompt(activity, "BOLADA_PRINT_V1", batch("two-tickets.json"));
    AlertDialog confirm = Host.newDialogs().get(0);
    assertEquals("Imprimir venda?", shadowOf(confirm).getTitle().toString());
    // The confirmation shows the ticket count and the match number before anything is sent.
    assertTrue(shadowOf(confirm).getMessage().toString().startsWith("2 cartelas\nPartida #1042"));
    Host.press(confirm, DialogInterface.BUTTON_POSITIVE);
    // The answer reads "queued" once the positive button is pressed, before waitPrint finishes the
    // job.
    assertEquals("queued", answer.value);
    Host.waitPrint();
    List<String> out = printer.get();
    assertEquals("[16]           TOTAL DA VENDA", out.get(1));
    assertTrue(out.contains("[24] 00317") && out.contains("[24] 00318"));
    assertTrue(out.contains("[48] 03 17 24 38 45") && out.contains("[24] Boa sorte!"));
    assertEquals("O serviço iPOS concluiu o envio. Confira o comprovante na bobina.", lastMessage());
  }

  @Test public void printsSummaryOnSunmi() throws Exception {
    Supplier<List<String>> printer = Host.installPrinter("sunmi");
    Activity activity = Host.start().get();
    assertEquals("queued", print(activity, batch("summary.json")).value);
    List<String> out = printer.get();
    assertTrue(out.contains("[16]           RESUMO DA VENDA"));
    // The summary lists every ticket code on one line, separated by commas.
    assertTrue(out.contains("[16] 00317, 00318, 00319, 00320, 00321, 00322, 00323, 00324"));
    assertTrue(out.contains("[16] Total geral: R$ 60,00"));
    assertEquals("O serviço SUNMI concluiu o envio. Confira o comprovante na bobina.", lastMessage());
  }

  @Test public void printsBatchAndIdentifiersOnPlugPag() throws Exception {
    Supplier<List<String>> printer = Host.installPrinter("plugpag");
    Activity activity = Host.start().get();
    print(activity, batch("two-tickets.json"));
    assertEquals("Impressão concluída: 2 cartelas.", lastMessage());
    print(activity, batch("identifiers.json"));
    assertEquals("Comprovante compacto impresso: 3 códigos de cartelas. Total pago: R$ 15,00.", lastMessage());
    List<String> out = printer.get();
    assertEquals(4, out.size()); // header, two tickets, one list of codes
    // On plugpag each ticket is printed as an image, and its width and height show in the recorded
    // entry.
    assertTrue(out.get(1).startsWith("image 576x392 px"));
  }

  @Test public void summaryOnPlugPagGrowsWithItsDraws() throws Exception {
    Supplier<List<String>> printer = Host.installPrinter("plugpag");
    Activity activity = Host.start().get();
    String draw = "{\"draw_id\": \"1042\", \"schedule\": \"17/12 às 20:00\", \"quantity\": 4, \"total\": 20.0}";
    // Runs with 2 and then 4 identical draws of 4 tickets each, so total_tickets is 8 and then 16.
    for (int draws : new int[]{2, 4}) {
      print(activity, "{\"summary\": true, \"total_tickets\": " + 4 * draws + ", \"draws\": ["
          + String.join(",", java.util.Collections.nCopies(draws, draw)) + "]}");
      assertEquals("Resumo da venda impresso.", lastMessage());
    }
    List<String> out = printer.get();
    // The regex keeps only the height from "image WxH px", giving the printed image's height for
    // each run.
    int two = Integer.parseInt(out.get(0).replaceAll("image \\d+x(\\d+) px.*", "$1"));
    int four = Integer.parseInt(out.get(1).replaceAll("image \\d+x(\\d+) px.*", "$1"));
    // Each draw takes a 92 px block above the total, the confirmation and the footer.
    assertTrue(two + " then " + four, four >= two + 2 * 92);
  }

  @Test public void printRefusesWhatTheCodeChecks() throws Exception {
    Supplier<List<String>> printer = Host.installPrinter("ipos");
    Activity activity = Host.start().get();
    String json = batch("two-tickets.json");
    // The host only starts with game-api.example, so the prompt is settled with a null value and
    // no dialog opens.
    Host.Answer outside = Host.prompt(activity, "https://game-api.example.evil.example/hub", "BOLADA_PRINT_V1", json);
    assertTrue(outside.settled);
    assertNull(outside.value);
    assertNull(Host.prompt(activity, "http://game-api.example/hub", "BOLADA_PRINT_V1", json).value);
    assertTrue(Host.newDialogs().isEmpty());

    StringBuilder big = new StringBuilder(json);
    while (big.length() <= 512_000) big.append(' ');
    assertNull(Host.prompt(activity, "BOLADA_PRINT_V1", big.toString()).value);
    assertTrue(lastMessage().startsWith("O lote é grande demais para enviar à impressora."));
    // Malformed JSON is answered null, and the page sees the "unavailable" notice instead of a
    // parse error.
    assertNull(Host.prompt(activity, "BOLADA_PRINT_V1", "{not json").value);
    assertEquals("Impressão indisponível nesta versão.", lastMessage());

    // While a confirmation is open, another print is busy; declining frees the printer.
    Host.Answer first = Host.prompt(activity, "BOLADA_PRINT_V1", json);
    AlertDialog confirm = Host.newDialogs().get(0);
    // A second print while the confirmation is open is answered "busy" at once.
    assertEquals("busy", Host.prompt(activity, "BOLADA_PRINT_V1", json).value);
    Host.press(confirm, DialogInterface.BUTTON_NEGATIVE);
    assertEquals("declined", first.value);
    assertTrue(printer.get().isEmpty());

    // Changing the status from paid to pending makes the print fail after confirmation, with
    // nothing sent to the printer.
    print(activity, json.replace("\"paid\"", "\"pending\""));
    assertTrue(lastMessage().startsWith("Não foi possível imprimir: Cartela não confirmada.\nA cartela continua comprada."));
    assertTrue(printer.get().isEmpty());
  }

  @Test public void diagnosisShowsPrinterAndPrintsTest() throws Exception {
    Supplier<List<String>> printer = Host.installPrinter("sunmi");
    Activity activity = Host.start().get();
    // The tools prompt from a /hub subpath other than the home page is answered null.
    assertNull(Host.prompt(activity, "https://game-api.example/hub/outra", "BOLADA_PRINTER_TOOLS_V1", "").value);
    assertEquals("accepted", Host.prompt(activity, "BOLADA_PRINTER_TOOLS_V1", "").value);
    AlertDialog tools = Host.newDialogs().get(0);
    assertEquals("Verificar impressora", shadowOf(tools).getTitle().toString());
    String text = shadowOf(tools).getMessage().toString();
    assertTrue(text.contains("\nImpressão: SUNMI V1\nPermissão PAX declarada no APK: sim\n"));
    // Accepting the diagnosis prints the test page on the installed backend.
    Host.press(tools, DialogInterface.BUTTON_POSITIVE);
    Host.waitPrint();
    assertEquals("[16] TESTE DE IMPRESSAO", printer.get().get(0));
    assertEquals("O serviço SUNMI concluiu o teste. Confira TESTE DE IMPRESSAO na bobina.", lastMessage());

    // With a print waiting for its confirmation, the tools only ask to wait.
    Host.prompt(activity, "BOLADA_PRINT_V1", batch("two-tickets.json"));
    AlertDialog confirm = Host.newDialogs().get(0);
    // With a print still waiting for confirmation, the tools open only a wait notice; declining
    // afterwards closes the pending print.
    Host.prompt(activity, "BOLADA_PRINTER_TOOLS_V1", "");
    assertEquals("Aguarde a impressão terminar antes de continuar.", lastMessage());
    Host.press(confirm, DialogInterface.BUTTON_NEGATIVE);
  }
}
