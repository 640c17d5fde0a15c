/*
 * Runs print jobs and the test print from a page prompt through to the lines pax.util.MonPrinter
 * records, for each stored driver profile, under VariantRunner.Cambista. Each test first calls
 * PaxTerminal.install with its options and then starts the activity with Host.start. install
 * returns a supplier that drains newly printed MonPrinter lines into one growing list. print and
 * testPrint send the prompt, press the dialog's positive button and wait for printing. The tests
 * then compare the last dialog message and the printed lines with the expected text.
 */
package com.soltator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import pax.util.MonPrinter;

/**
 * Printing and the test print on a PAX terminal: the Neptune route (001_com's DAL down to
 * MonPrinter) and the legacy route (MonPrinter's static calls), the permission request, the stored
 * profile, a device error.
 */
@RunWith(VariantRunner.Cambista.class)
@Config(shadows = {Host.Page.class, Host.Engine.class})
public class PaxPrintTest {
  // The notice expected as the last dialog after a successful test print, on either route.
  private static final String TEST_DONE =
      "O driver concluiu o teste. Confira a impressão de TESTE DE IMPRESSÃO na bobina.";

  // Reads a JSON job from the test resources under /batches/ as UTF-8; an unknown name gives a
  // null stream, and readAllBytes then throws NullPointerException.
  private static String batch(String name) throws Exception {
    try (InputStream in = PaxPrintTest.class.getResourceAsStream("/batches/" + name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The page asks to print, the cashier presses [Imprimir]; gives the last notice. */
  private static String print(Activity activity, String json) throws Exception {
    // "queued" is the prompt's answer once the job is accepted; print then returns the notice
    // shown after printing ends.
    assertEquals("queued", printAnswer(activity, json));
    return lastMessage();
  }

  private static String printAnswer(Activity activity, String json) throws Exception {
    Host.Answer answer = Host.prompt(activity, "BOLADA_PRINT_V1", json);
    // A settled answer means the prompt ended without a confirm dialog, as with
    // "permission_required" in asksForTheDangerousPaxPermission, so no button is pressed and
    // nothing waits.
    if (answer.settled) return answer.value;
    // Otherwise the first new dialog is the confirm; pressing it starts the job, and waitPrint
    // returns after it ends, so the answer and notice are final.
    Host.press(Host.newDialogs().get(0), DialogInterface.BUTTON_POSITIVE);
    Host.waitPrint();
    return answer.value;
  }

  /** Opens the printer tools, presses [Imprimir teste]; gives the diagnosis text. */
  private static String testPrint(Activity activity) throws Exception {
    assertEquals("accepted", Host.prompt(activity, "BOLADA_PRINTER_TOOLS_V1", "").value);
    AlertDialog tools = Host.newDialogs().get(0);
    Host.press(tools, DialogInterface.BUTTON_POSITIVE);
    Host.waitPrint();
    // The message is read after the print, so it carries the diagnosis of that run.
    return shadowOf(tools).getMessage().toString();
  }

  private static String lastMessage() {
    List<AlertDialog> shown = Host.newDialogs();
    // The newest notice is in the last dialog shown.
    return shadowOf(shown.get(shown.size() - 1)).getMessage().toString();
  }

  private static void printsEveryJob(String profile, String route, String testLine) throws Exception {
    // The supplier is cumulative: each get appends new lines to the same list, so the indexes
    // below count every job printed since install.
    Supplier<List<String>> printer = PaxTerminal.install(Map.of("pax-profile", profile));
    Activity activity = Host.start().get();
    assertEquals("Impressão concluída: 2 cartelas.", print(activity, batch("two-tickets.json")));
    List<String> out = printer.get();
    // Index 1 is the second line of the first ticket job; the expectations pin the font sizes,
    // wide and tall flags and gray level in the recorded line format.
    assertEquals("[font 7/7 gray 4] TOTAL DA VENDA", out.get(1));
    assertTrue(out.contains("[font 7/7 wide tall gray 4] 03 17 24 38 45"));
    // The feed of 8 must follow the closing line directly, and the whole output ends with a feed
    // of 32.
    assertEquals(out.indexOf("[font 7/7 gray 4] Boa sorte!") + 1, out.indexOf("[feed 8]"));
    assertTrue(out.contains("[font 7/7 gray 4] 00318") && out.get(out.size() - 1).equals("[feed 32]"));

    assertEquals("Resumo da venda impresso.", print(activity, batch("summary.json")));
    assertTrue(printer.get().contains("[font 1/1 gray 4] Total geral: R$ 60,00"));
    assertEquals("Comprovante compacto impresso: 3 códigos de cartelas. Total pago: R$ 15,00.",
        print(activity, batch("identifiers.json")));
    assertTrue(printer.get().contains("[font 1/1 gray 4] 00401, 00402"));

    String tools = testPrint(activity);
    // The diagnosis names the route and stage of the last print and the stored profile, which each
    // caller passes for its route.
    assertTrue(tools.contains("\nÚltimo caminho PAX: " + route + "\nÚltima etapa PAX: concluído pelo driver"
        + "\nPerfil pela internet: " + profile + "\n"));
    out = printer.get();
    // The second-to-last line is the test print's route-specific text line, which differs between
    // the two routes.
    assertEquals("[font 1/1 gray 4] " + testLine, out.get(out.size() - 2));
    assertEquals(TEST_DONE, lastMessage());
  }

  @Test public void printsEveryJobOnTheNeptuneRoute() throws Exception {
    printsEveryJob("neptune", "Neptune API", "Caminho: Neptune API");
  }

  @Test public void printsEveryJobOnTheLegacyRoute() throws Exception {
    printsEveryJob("legacy", "PAX legado", "Diagnostico local da impressora");
  }

  @Test public void refusesAnUnpaidTicketOnBothRoutes() throws Exception {
    Supplier<List<String>> printer = PaxTerminal.install(Map.of("pax-profile", "legacy"));
    Activity activity = Host.start().get();
    // Every "paid" in the batch becomes "pending"; both routes must refuse the job and print
    // nothing.
    String pending = batch("two-tickets.json").replace("\"paid\"", "\"pending\"");
    assertTrue(print(activity, pending).startsWith("Não foi possível concluir a impressão: Cartela não confirmada."
        + "\nCaminho: PAX legado"));
    // Rewriting the stored profile between prints switches the route without restarting the
    // activity, so the driver is read for each job.
    activity.getSharedPreferences("pos-printer-policy", 0).edit().putString("driver", "neptune").commit();
    assertTrue(print(activity, pending).startsWith("Não foi possível concluir a impressão: Cartela não confirmada."
        + "\nCaminho: Neptune API"));
    assertTrue(printer.get().isEmpty());
  }

  @Test public void asksForTheDangerousPaxPermission() throws Exception {
    Supplier<List<String>> printer = PaxTerminal.install(Map.of("pax-permission", "dangerous"));
    Activity activity = Host.start().get();
    // With the permission defined as dangerous and not granted, the diagnosis calls it
    // requestable, and the test print causes a runtime request with code 6201.
    assertTrue(testPrint(activity).contains("\nPermissão PAX no Android: não concedida\nTipo: solicitável pelo Android\n"));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals("com.pax.permission.PRINTER", request.requestedPermissions[0]);
    assertEquals(6201, request.requestCode);
    // Until it is granted, printing answers at once with no dialog and nothing printed.
    assertEquals("permission_required", printAnswer(activity, batch("summary.json")));
    assertTrue(Host.newDialogs().isEmpty() && printer.get().isEmpty());

    // Once granted, the same steps print.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.pax.permission.PRINTER");
    testPrint(activity);
    assertEquals(TEST_DONE, lastMessage());
    assertEquals("Resumo da venda impresso.", print(activity, batch("summary.json")));
  }

  @Test public void unknownStoredProfileIsTakenAsAuto() throws Exception {
    Supplier<List<String>> printer = PaxTerminal.install(Map.of("pax-profile", "bluetooth"));
    Activity activity = Host.start().get();
    // PaxPrinterPolicy.driver reads an unknown value as "auto", which takes the Neptune API here.
    assertTrue(testPrint(activity).contains("\nPerfil pela internet: auto\n"));
    assertTrue(printer.get().contains("[font 1/1 gray 4] Caminho: Neptune API"));
    assertEquals(TEST_DONE, lastMessage());
  }

  @Test public void paperOutReachesTheNotice() throws Exception {
    Supplier<List<String>> printer = PaxTerminal.install(Map.of("pax-profile", "legacy"));
    Activity activity = Host.start().get();
    // The paper-out flag is static on MonPrinter, so it is turned off again at the end; install
    // also clears it.
    MonPrinter.setPaperOut(true);
    String legacy = print(activity, batch("two-tickets.json"));
    assertTrue(legacy, legacy.startsWith("Não foi possível concluir a impressão: A impressora informou "
        + "falta de papel (código 2). Recoloque a bobina térmica e feche a tampa antes de reimprimir."
        + "\nCaminho: PAX legado · Etapa: enviar cartelas\nA venda continua confirmada."));

    activity.getSharedPreferences("pos-printer-policy", 0).edit().putString("driver", "neptune").commit();
    String neptune = print(activity, batch("identifiers.json"));
    // The "neptune" route passes on the driver's own message with code 2, and both routes name the
    // stage that failed.
    assertTrue(neptune, neptune.startsWith("Não foi possível concluir a impressão: PAX Neptune — enviar "
        + "impressão: 2: Printer out of paper\nCaminho: Neptune API · Etapa: enviar impressão\n"));
    assertTrue(printer.get().isEmpty());
    MonPrinter.setPaperOut(false);
  }
}
