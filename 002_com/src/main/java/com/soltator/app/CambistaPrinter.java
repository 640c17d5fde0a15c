package com.soltator.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.webkit.JsPromptResult;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag;
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult;
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterData;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CambistaPrinter {
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    private static final int PRINTER_PERMISSION_REQUEST = 6201;
    private static final String PAX_PRINTER_PERMISSION = "com.pax.permission.PRINTER";
    private static final int PAX_READABLE_COLUMNS = 16;
    private static volatile Class<?> paxPrinterClass;
    private static volatile String lastPaxRoute = "Ainda não testado";
    private static volatile String lastPaxStage = "Ainda não testado";

    public static boolean isBusy() { return busy.get(); }

    public static void print(Activity activity, String json) throws Exception {
        print(activity, json, null);
    }

    public static void print(Activity activity, String json, JsPromptResult promptResult) throws Exception {
        if (!busy.compareAndSet(false, true)) {
            if (promptResult != null) promptResult.confirm("busy");
            else notice(activity, "Uma impressão já está em andamento.");
            return;
        }
        final JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (Exception ex) {
            busy.set(false);
            throw ex;
        }
        if (requestPrinterPermission(activity, promptResult)) {
            busy.set(false);
            return;
        }
        final Runnable cancel = () -> {
            busy.set(false);
            if (promptResult != null) promptResult.confirm("declined");
        };
        final Runnable confirm = () -> {
            if (promptResult != null) promptResult.confirm("queued");
            startPrint(activity, parsed, false);
        };
        Runnable showPrompt = () -> {
            if (activity.isFinishing()) {
                cancel.run();
                return;
            }
            Log.i("SoltaTor", "PAX confirmation dialog opening");
            boolean summary = isSummary(parsed);
            int quantity = summary ? parsed.optInt("total_tickets", 0)
                    : ticketArray(parsed).length();
            JSONObject first = ticketArray(parsed).optJSONObject(0);
            String code = first == null ? "—" : first.optString("card_code", "—");
            String draw = first == null ? "—" : first.optString("draw_id", "—");
            String amount = first == null ? "R$ 0,00" : String.format(
                    Locale.forLanguageTag("pt-BR"), "R$ %.2f", first.optDouble("amount"));
            String message = summary ? summaryConfirmation(parsed)
                    : hasBatchSummary(parsed) ? batchConfirmation(parsed)
                    : (quantity > 1 ? quantity + " cartelas" : "Cartela " + code)
                    + "\nPartida #" + draw + "\nValor unitário: " + amount;
            new AlertDialog.Builder(activity)
                    .setTitle(summary || hasBatchSummary(parsed) ? "Imprimir venda?"
                            : quantity > 1 ? "Imprimir cartelas?" : "Imprimir cartela?")
                    .setMessage(message + "\n\nEnviar agora para a impressora da POS?")
                    .setNegativeButton("Agora não", (dialog, which) -> cancel.run())
                    .setPositiveButton("Imprimir", (dialog, which) -> confirm.run())
                    .setOnCancelListener(dialog -> cancel.run())
                    .show();
            Log.i("SoltaTor", "PAX confirmation dialog shown");
        };
        if (activity.getMainLooper() == Looper.myLooper()) showPrompt.run();
        else activity.runOnUiThread(showPrompt);
    }

    private static boolean usesPlugPag(Activity activity) {
        try {
            activity.getPackageManager()
                    .getPackageInfo("br.com.obnelia.pagseguro.plugpagservice", 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static boolean usesSunmi(Activity activity) {
        return SunmiPrinterDriver.available(activity);
    }

    private static PermissionInfo printerPermission(Activity activity) {
        try {
            return activity.getPackageManager()
                    .getPermissionInfo(PAX_PRINTER_PERMISSION, 0);
        } catch (PackageManager.NameNotFoundException | SecurityException ex) {
            return null;
        }
    }

    private static boolean requestPrinterPermission(
            Activity activity, JsPromptResult promptResult) {
        if (IposPrinterDriver.available(activity)) return false;
        if (usesSunmi(activity)) return false;
        if (usesPlugPag(activity)) return false;
        PermissionInfo permission = printerPermission(activity);
        if (permission == null
                || (permission.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                        != PermissionInfo.PROTECTION_DANGEROUS
                || ContextCompat.checkSelfPermission(activity, PAX_PRINTER_PERMISSION)
                        == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (promptResult != null) promptResult.confirm("permission_required");
            notice(activity,
                    "O Android não concedeu a permissão da impressora na instalação. "
                            + "Verifique a autorização do aplicativo no terminal.");
            return true;
        }
        if (promptResult != null) promptResult.confirm("permission_required");
        activity.runOnUiThread(() -> {
            try {
                ActivityCompat.requestPermissions(activity,
                        new String[] {PAX_PRINTER_PERMISSION}, PRINTER_PERMISSION_REQUEST);
            } catch (RuntimeException ex) {
                notice(activity, "O Android não abriu a autorização da impressora. "
                        + "Verifique a liberação do aplicativo com o responsável pela Moderninha.");
            }
        });
        return true;
    }

    public static void diagnose(Activity activity) {
        activity.runOnUiThread(() -> {
            String versionName = "não identificada";
            boolean declared = false;
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                versionName = info.versionName;
                if (info.requestedPermissions != null) {
                    for (String permission : info.requestedPermissions) {
                        if (PAX_PRINTER_PERMISSION.equals(permission)) declared = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            PermissionInfo permission = printerPermission(activity);
            int protection = permission == null
                    ? -1 : permission.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            String availability = protection < 0 ? "não definida pelo Android"
                    : protection == PermissionInfo.PROTECTION_DANGEROUS
                            ? "solicitável pelo Android"
                    : protection == PermissionInfo.PROTECTION_NORMAL
                            ? "normal" : "protegida pelo terminal";
            String grant = ContextCompat.checkSelfPermission(
                    activity, PAX_PRINTER_PERMISSION) == PackageManager.PERMISSION_GRANTED
                            ? "concedida" : "não concedida";
            new AlertDialog.Builder(activity)
                    .setTitle("Verificar impressora")
                    .setMessage(
                            "Cambista: " + versionName
                            + "\nModelo: " + Build.MODEL
                            + "\nAndroid: " + Build.VERSION.RELEASE
                            + "\nImpressão: " + (IposPrinterDriver.available(activity)
                                    ? "iPOS Q2/Q2S" : usesSunmi(activity) ? "SUNMI V1"
                                    : usesPlugPag(activity) ? "PlugPag" : "PAX")
                            + "\nPermissão PAX declarada no APK: "
                            + (declared ? "sim" : "não")
                            + "\nPermissão PAX no Android: " + grant
                            + "\nTipo: " + availability
                            + "\nÚltimo caminho PAX: " + lastPaxRoute
                            + "\nÚltima etapa PAX: " + lastPaxStage
                            + "\nPerfil pela internet: " + PaxPrinterPolicy.driver(activity)
                            + "\nInstalação: " + PaxPrinterPolicy.installation(activity)
                            + "\n\nO teste imprime somente um aviso, sem criar venda ou cartela. "
                            + "Autorizações protegidas precisam ser liberadas pelo responsável "
                            + "pelo terminal.")
                    .setNegativeButton("Fechar", null)
                    .setPositiveButton("Imprimir teste", (dialog, which) -> {
                        if (!busy.compareAndSet(false, true)) {
                            notice(activity, "Uma impressão já está em andamento.");
                            return;
                        }
                        if (requestPrinterPermission(activity, null)) {
                            busy.set(false);
                            return;
                        }
                        startPrint(activity, new JSONObject(), true);
                    })
                    .show();
        });
    }

    private static void startPrint(Activity activity, JSONObject parsed, boolean test) {
        new Thread(() -> {
            // The PAX path releases the busy flag from its own printing thread.
            boolean release = true;
            try {
                if (IposPrinterDriver.available(activity)) {
                    printIpos(activity, parsed, test);
                    return;
                }
                if (usesSunmi(activity)) {
                    printSunmi(activity, parsed, test);
                    return;
                }
                if (usesPlugPag(activity)) {
                    if (test) {
                        File directory = new File(activity.getFilesDir(), "receipts");
                        if (!directory.exists() && !directory.mkdirs()) {
                            throw new IOException("Não foi possível preparar o teste.");
                        }
                        PlugPag plugPag = new PlugPag(activity.getApplicationContext());
                        printPlugPagBitmap(plugPag, directory, renderPrinterTest(), "teste-");
                    } else if (isSummary(parsed)) printPlugPagSummary(activity, parsed);
                    else printPlugPagBatch(activity, parsed);
                    notice(activity, test
                            ? "O driver concluiu o teste. Confira a impressão de TESTE DE IMPRESSÃO na bobina."
                            : printCompletedMessage(parsed));
                    return;
                }
                if (paxPrint(activity, parsed, test)) {
                    release = false;
                    return;
                }
                notice(activity, "Nenhum serviço de impressão compatível foi encontrado neste terminal.");
            } catch (Exception ex) {
                notice(activity, test
                        ? "O teste de impressão falhou: " + printerMessage(ex)
                        : "Não foi possível imprimir: " + ex.getMessage()
                        + "\nA cartela continua comprada. Tente reimprimir, sem comprar novamente.");
            } finally {
                if (release) busy.set(false);
            }
        }, "cartela-printer-dispatch").start();
    }

    private static void printIpos(
            Activity activity, JSONObject parsed, boolean test) throws Exception {
        try (IposPrinterDriver.Session printer = IposPrinterDriver.connect(activity)) {
            printer.init();
            if (test) {
                printIposTextLines(printer, Arrays.asList(
                        "TESTE DE IMPRESSAO",
                        "SEM VALOR / SEM VENDA",
                        "Diagnostico local da impressora",
                        "FIM DO TESTE"));
            } else if (isSummary(parsed)) {
                printIposTextLines(printer, Arrays.asList(summaryLines(parsed)));
            } else if (identifiersOnly(parsed)) {
                printIposTextLines(printer, identifierLines(parsed));
            } else {
                if (hasBatchSummary(parsed)) {
                    printIposTextLines(printer, batchSummaryLines(parsed));
                }
                JSONArray tickets = ticketArray(parsed);
                for (int index = 0; index < tickets.length(); index++) {
                    JSONObject ticket = tickets.optJSONObject(index);
                    if (ticket == null) {
                        throw new IOException(
                                "Cartela inválida na posição " + (index + 1) + ".");
                    }
                    if (!"paid".equals(ticket.optString("payment_status"))) {
                        throw new IOException("Cartela não confirmada.");
                    }
                    printIposTextLines(printer, Arrays.asList(paxLines(ticket)));
                }
            }
            printer.start();
            notice(activity, test
                    ? "O serviço iPOS concluiu o teste. Confira TESTE DE IMPRESSAO na bobina."
                    : "O serviço iPOS concluiu o envio. Confira o comprovante na bobina.");
        }
    }

    private static void printSunmi(
            Activity activity, JSONObject parsed, boolean test) throws Exception {
        try (SunmiPrinterDriver.Session printer = SunmiPrinterDriver.connect(activity)) {
            printer.setLeftAlignment();
            if (test) {
                printer.printLines(Arrays.asList(
                        "TESTE DE IMPRESSAO",
                        "SEM VALOR / SEM VENDA",
                        "Diagnostico local da impressora",
                        "FIM DO TESTE"));
            } else if (isSummary(parsed)) {
                printer.printLines(Arrays.asList(summaryLines(parsed)));
            } else if (identifiersOnly(parsed)) {
                printer.printLines(identifierLines(parsed));
            } else {
                if (hasBatchSummary(parsed)) {
                    printer.printLines(batchSummaryLines(parsed));
                }
                JSONArray tickets = ticketArray(parsed);
                for (int index = 0; index < tickets.length(); index++) {
                    JSONObject ticket = tickets.optJSONObject(index);
                    if (ticket == null) {
                        throw new IOException(
                                "Cartela inválida na posição " + (index + 1) + ".");
                    }
                    if (!"paid".equals(ticket.optString("payment_status"))) {
                        throw new IOException("Cartela não confirmada.");
                    }
                    printer.printLines(Arrays.asList(paxLines(ticket)));
                }
            }
            printer.finish();
            notice(activity, test
                    ? "O serviço SUNMI concluiu o teste. Confira TESTE DE IMPRESSAO na bobina."
                    : "O serviço SUNMI concluiu o envio. Confira o comprovante na bobina.");
        }
    }

    private static void printIposTextLines(
            IposPrinterDriver.Session printer, List<String> lines) throws Exception {
        StringBuilder segment = new StringBuilder();
        int segmentFontSize = -1;
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine;
            int fontSize;
            int columns;
            // Marker \u0001 selects the largest font, \u0002 the readable one.
            if (line.startsWith("\u0001")) {
                fontSize = 48;
                line = line.substring(1);
                columns = 16;
            } else if (line.startsWith("\u0002")) {
                fontSize = 24;
                line = line.substring(1);
                columns = 32;
            } else {
                fontSize = 16;
                columns = 48;
            }
            if (segmentFontSize != -1 && segmentFontSize != fontSize) {
                printer.text(segment.toString(), segmentFontSize);
                segment.setLength(0);
            }
            segmentFontSize = fontSize;
            while (line.length() > columns) {
                int split = line.lastIndexOf(' ', columns);
                if (split <= 0) split = columns;
                segment.append(line, 0, split).append('\n');
                line = line.substring(split).trim();
            }
            segment.append(line).append('\n');
        }
        if (segment.length() > 0) printer.text(segment.toString(), segmentFontSize);
    }

    private static void printPlugPagBatch(Activity activity, JSONObject parsed) throws Exception {
        JSONArray tickets = ticketArray(parsed);
        if (tickets == null || tickets.length() == 0) {
            throw new IllegalArgumentException("Nenhuma cartela para imprimir.");
        }
        File directory = new File(activity.getFilesDir(), "receipts");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Não foi possível preparar o comprovante.");
        }
        PlugPag plugPag = new PlugPag(activity.getApplicationContext());
        if (identifiersOnly(parsed)) {
            printPlugPagBitmap(plugPag, directory,
                    renderIdentifiersReceipt(parsed), "venda-codigos-");
            return;
        }
        if (hasBatchSummary(parsed)) {
            printPlugPagBitmap(plugPag, directory, renderBatchHeader(parsed), "venda-");
        }
        int printed = 0;
        for (int index = 0; index < tickets.length(); index++) {
            JSONObject ticket = tickets.optJSONObject(index);
            if (ticket == null) throw new IOException("Cartela inválida na posição " + (index + 1) + " de " + tickets.length() + ".");
            Bitmap bitmap = null;
            File file = null;
            try {
                bitmap = render(ticket);
                file = File.createTempFile("cartela-", ".png", directory);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                PlugPagPrintResult result = plugPag.printFromFile(
                        new PlugPagPrinterData(file.getAbsolutePath(), 4, 120));
                if (result.getResult() != 0) {
                    throw new IOException("Falha na cartela " + (index + 1) + " de " + tickets.length() + " (" + printed + " já confirmadas nesta tentativa): " + result.getMessage());
                }
                printed++;
            } catch (Exception ex) {
                if (ex instanceof IOException && ex.getMessage() != null && ex.getMessage().startsWith("Falha na cartela ")) throw ex;
                throw new IOException("Falha ao preparar a cartela " + (index + 1) + " de " + tickets.length() + " (" + printed + " já confirmadas nesta tentativa): " + ex.getMessage(), ex);
            } finally {
                if (bitmap != null) bitmap.recycle();
                if (file != null) file.delete();
            }
        }
    }

    private static void printPlugPagBitmap(
            PlugPag plugPag, File directory, Bitmap bitmap, String prefix) throws Exception {
        File file = null;
        try {
            file = File.createTempFile(prefix, ".png", directory);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            PlugPagPrintResult result = plugPag.printFromFile(
                    new PlugPagPrinterData(file.getAbsolutePath(), 4, 120));
            if (result.getResult() != 0) throw new IOException(result.getMessage());
        } finally {
            if (bitmap != null) bitmap.recycle();
            if (file != null) file.delete();
        }
    }

    private static void printPlugPagSummary(Activity activity, JSONObject parsed) throws Exception {
        File directory = new File(activity.getFilesDir(), "receipts");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Não foi possível preparar o comprovante.");
        }
        Bitmap bitmap = null;
        File file = null;
        try {
            bitmap = renderSummary(parsed);
            file = File.createTempFile("resumo-", ".png", directory);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            PlugPagPrintResult result = new PlugPag(activity.getApplicationContext()).printFromFile(
                    new PlugPagPrinterData(file.getAbsolutePath(), 4, 120));
            if (result.getResult() != 0) throw new IOException(result.getMessage());
        } finally {
            if (bitmap != null) bitmap.recycle();
            if (file != null) file.delete();
        }
    }

    private static JSONArray ticketArray(JSONObject parsed) {
        JSONArray tickets = parsed.optJSONArray("tickets");
        if (tickets != null && tickets.length() > 0) return tickets;
        JSONArray single = new JSONArray();
        single.put(parsed);
        return single;
    }

    private static JSONArray ticketGrid(JSONObject ticket) {
        JSONArray grid = ticket.optJSONArray("grid");
        if (grid != null && grid.length() == 27) return grid;
        JSONArray numbers = ticket.optJSONArray("numbers");
        JSONArray expanded = new JSONArray();
        int next = 0;
        for (int cell = 0; cell < 27; cell++) {
            if (cell % 9 < 5 && numbers != null && next < numbers.length()) {
                expanded.put(numbers.opt(next));
                next += 1;
            } else {
                expanded.put(JSONObject.NULL);
            }
        }
        return expanded;
    }

    private static JSONArray ticketRowValues(JSONObject ticket, int row) {
        JSONArray grid = ticketGrid(ticket);
        JSONArray values = new JSONArray();
        int start = Math.max(0, Math.min(2, row)) * 9;
        for (int column = 0; column < 9 && values.length() < 5; column++) {
            Object value = grid.opt(start + column);
            if (value != null && value != JSONObject.NULL) values.put(value);
        }
        return values;
    }

    private static List<String> receiptFooterLines(JSONObject parsed) {
        String footer = parsed.optString("receipt_footer", "")
                .replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "")
                .replace("\t", "    ");
        if (footer.length() > 2000) footer = footer.substring(0, 2000);
        ArrayList<String> lines = new ArrayList<>();
        if (footer.isEmpty()) return lines;
        for (String part : footer.split("\n", -1)) {
            String line = part;
            while (line.length() > 32) {
                lines.add(line.substring(0, 32));
                line = line.substring(32);
            }
            lines.add(line);
        }
        return lines;
    }

    private static boolean isSummary(JSONObject parsed) {
        return parsed != null && (parsed.optBoolean("summary", false)
                || "summary".equalsIgnoreCase(parsed.optString("print_mode", "")));
    }

    private static boolean hasBatchSummary(JSONObject parsed) {
        return parsed != null
                && !isSummary(parsed)
                && parsed.optInt("total_tickets", 0) > 0
                && parsed.optJSONArray("tickets") != null;
    }

    private static boolean identifiersOnly(JSONObject parsed) {
        JSONArray tickets = parsed == null ? null : parsed.optJSONArray("tickets");
        return parsed != null && (parsed.optBoolean("identifiers_only", false)
                || (tickets != null && tickets.length() > 10));
    }

    private static String printCompletedMessage(JSONObject parsed) {
        if (isSummary(parsed)) return "Resumo da venda impresso.";
        JSONArray tickets = ticketArray(parsed);
        int quantity = tickets == null ? 0 : tickets.length();
        if (identifiersOnly(parsed)) {
            return "Comprovante compacto impresso: "
                    + quantity + " códigos de cartelas. Total pago: "
                    + String.format(Locale.forLanguageTag("pt-BR"), "R$ %.2f",
                            parsed.optDouble("total_amount", 0)) + ".";
        }
        return "Impressão concluída: " + quantity
                + (quantity == 1 ? " cartela." : " cartelas.");
    }

    private static List<String> identifierLines(JSONObject parsed) throws IOException {
        JSONArray tickets = ticketArray(parsed);
        if (tickets == null || tickets.length() == 0) {
            throw new IOException("Nenhuma cartela para imprimir.");
        }
        LinkedHashMap<String, ArrayList<String>> codesByDraw = new LinkedHashMap<>();
        LinkedHashMap<String, String> schedules = new LinkedHashMap<>();
        for (int index = 0; index < tickets.length(); index++) {
            JSONObject ticket = tickets.optJSONObject(index);
            if (ticket == null) {
                throw new IOException("Cartela inválida na posição " + (index + 1) + " de " + tickets.length() + ".");
            }
            String code = formatStockCode(ticket.optString("card_code", ""));
            if (code.isEmpty() || "—".equals(code)) {
                throw new IOException("Falta o código de identificação da cartela " + (index + 1) + ".");
            }
            String draw = ticket.optString("draw_id", "—");
            ArrayList<String> codes = codesByDraw.get(draw);
            if (codes == null) {
                codes = new ArrayList<>();
                codesByDraw.put(draw, codes);
                schedules.put(draw, ticket.optString("schedule", ""));
            }
            codes.add(code);
        }
        ArrayList<String> lines = new ArrayList<>();
        lines.add("================================");
        lines.add("       TOTAL DA VENDA");
        lines.add("Cartelas: " + tickets.length());
        lines.add("Total pago: " + String.format(Locale.forLanguageTag("pt-BR"),
                "R$ %.2f", parsed.optDouble("total_amount", 0)));
        lines.add("================================");
        for (Map.Entry<String, ArrayList<String>> entry : codesByDraw.entrySet()) {
            lines.add("Partida #" + entry.getKey());
            String schedule = schedules.get(entry.getKey());
            if (schedule != null && !schedule.trim().isEmpty()) lines.add(schedule);
            lines.add("Identificação das cartelas:");
            StringBuilder row = new StringBuilder();
            for (String code : entry.getValue()) {
                int separatorLength = row.length() == 0 ? 0 : 2;
                if (row.length() > 0 && row.length() + separatorLength + code.length() > 28) {
                    lines.add(row.toString());
                    row.setLength(0);
                }
                if (row.length() > 0) row.append(", ");
                row.append(code);
            }
            if (row.length() > 0) lines.add(row.toString());
            lines.add("--------------------------------");
        }
        lines.add("Confira os códigos antes de entregar.");
        lines.addAll(receiptFooterLines(parsed));
        return lines;
    }

    private static Bitmap renderIdentifiersReceipt(JSONObject parsed) throws IOException {
        List<String> lines = identifierLines(parsed);
        Bitmap bitmap = Bitmap.createBitmap(576, Math.max(80, lines.size() * 27 + 13),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint text = thermalTextPaint();
        text.setTextSize(21);
        int y = 26;
        for (String line : lines) {
            text.setTextSize(text.measureText(line) > 540 ? 18 : 21);
            canvas.drawText(line, 18, y, text);
            y += 27;
        }
        return bitmap;
    }

    private static String batchConfirmation(JSONObject parsed) {
        String mode = identifiersOnly(parsed) ? "\nImpressão compacta: somente os códigos" : "";
        StringBuilder message = new StringBuilder()
                .append(parsed.optInt("total_tickets", 0))
                .append(" cartelas")
                .append(mode);
        JSONArray drawSummaries = parsed.optJSONArray("draws");
        if (drawSummaries != null && drawSummaries.length() > 0) {
            for (int index = 0; index < drawSummaries.length(); index += 1) {
                JSONObject summary = drawSummaries.optJSONObject(index);
                if (summary == null) continue;
                String draw = summary.optString("draw_id", "—");
                String schedule = summary.optString("schedule", "").trim();
                if (schedule.isEmpty()) schedule = scheduleForTicket(parsed, draw);
                message.append("\nPartida #").append(draw);
                if (!schedule.isEmpty()) message.append(" · ").append(schedule).append(" (Brasília)");
            }
        } else {
            JSONObject firstTicket = ticketArray(parsed).optJSONObject(0);
            if (firstTicket != null) {
                String draw = firstTicket.optString("draw_id", "—");
                String schedule = firstTicket.optString("schedule", "").trim();
                message.append("\nPartida #").append(draw);
                if (!schedule.isEmpty()) {
                    message.append(" · ").append(schedule).append(" (Brasília)");
                }
            }
        }
        message.append("\nTotal pago: ")
                .append(String.format(Locale.forLanguageTag("pt-BR"), "R$ %.2f",
                        parsed.optDouble("total_amount", 0)));
        return message.toString();
    }

    private static String scheduleForTicket(JSONObject parsed, String drawId) {
        JSONArray tickets = ticketArray(parsed);
        if (tickets == null) return "";
        for (int index = 0; index < tickets.length(); index += 1) {
            JSONObject ticket = tickets.optJSONObject(index);
            if (ticket != null && drawId.equals(ticket.optString("draw_id", ""))) {
                String schedule = ticket.optString("schedule", "").trim();
                if (!schedule.isEmpty()) return schedule;
            }
        }
        return "";
    }

    private static List<String> batchSummaryLines(JSONObject parsed) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("================================");
        lines.add("          TOTAL DA VENDA");
        lines.add("Cartelas: " + parsed.optInt("total_tickets", 0));
        lines.add("Total pago: " + String.format(
                Locale.forLanguageTag("pt-BR"), "R$ %.2f",
                parsed.optDouble("total_amount", 0)));
        JSONArray drawSummaries = parsed.optJSONArray("draws");
        if (drawSummaries != null) {
            for (int index = 0; index < drawSummaries.length(); index += 1) {
                JSONObject summary = drawSummaries.optJSONObject(index);
                if (summary == null) continue;
                lines.add("Partida #" + summary.optString("draw_id", "—"));
                String schedule = summary.optString("schedule", "");
                if (!schedule.isEmpty()) lines.add(schedule);
            }
        }
        lines.add("================================");
        return lines;
    }

    private static Bitmap renderBatchHeader(JSONObject parsed) {
        JSONArray drawSummaries = parsed.optJSONArray("draws");
        int draws = drawSummaries == null ? 0 : drawSummaries.length();
        int height = Math.max(150, 102 + draws * 48);
        Bitmap bitmap = Bitmap.createBitmap(576, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint text = thermalTextPaint();
        text.setTextSize(26);
        canvas.drawText("TOTAL DA VENDA", 26, 30, text);
        text.setTextSize(21);
        canvas.drawText("Cartelas: " + parsed.optInt("total_tickets", 0), 26, 58, text);
        canvas.drawText("Total pago: " + String.format(
                Locale.forLanguageTag("pt-BR"), "R$ %.2f",
                parsed.optDouble("total_amount", 0)), 26, 84, text);
        int y = 112;
        if (drawSummaries != null) {
            for (int index = 0; index < drawSummaries.length(); index += 1) {
                JSONObject summary = drawSummaries.optJSONObject(index);
                if (summary == null) continue;
                String line = "Partida #" + summary.optString("draw_id", "—");
                text.setTextSize(18);
                canvas.drawText(line.substring(0, Math.min(34, line.length())), 26, y, text);
                String schedule = summary.optString("schedule", "");
                if (!schedule.isEmpty()) {
                    canvas.drawText(schedule.substring(0, Math.min(36, schedule.length())), 26, y + 22, text);
                }
                y += 48;
            }
        }
        return bitmap;
    }

    private static String summaryConfirmation(JSONObject parsed) {
        int totalTickets = parsed.optInt("total_tickets", 0);
        double totalAmount = parsed.optDouble("total_amount", 0);
        StringBuilder message = new StringBuilder("Resumo de ")
                .append(totalTickets).append(" cartelas");
        JSONArray drawSummaries = parsed.optJSONArray("draws");
        if (drawSummaries != null) {
            for (int index = 0; index < drawSummaries.length(); index += 1) {
                JSONObject summary = drawSummaries.optJSONObject(index);
                if (summary == null) continue;
                message.append("\nPartida #").append(summary.optString("draw_id", "—"))
                        .append(": ").append(summary.optInt("quantity", 0)).append(" cartelas")
                        .append(" · ").append(String.format(Locale.forLanguageTag("pt-BR"),
                                "R$ %.2f", summary.optDouble("total", 0)));
            }
        }
        message.append("\nTotal: ").append(String.format(Locale.forLanguageTag("pt-BR"),
                "R$ %.2f", totalAmount));
        return message.toString();
    }

    private static boolean paxPrint(Activity activity, JSONObject parsed, boolean test) {
        try {
            ensurePaxServices(activity);
            Context pax = null;
            try {
                pax = activity.createPackageContext("com.pax.ipp.neptune",
                        Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (Exception ignored) {}
            String selectedDriver = PaxPrinterPolicy.driver(activity);
            if (!"auto".equals(selectedDriver)
                    && !"neptune".equals(selectedDriver)
                    && !"legacy".equals(selectedDriver)) {
                throw new PaxPrinterDriver.Failure("selecionar caminho",
                        new IllegalArgumentException(
                                "Perfil de impressão inválido."));
            }
            if (!"legacy".equals(selectedDriver)) {
                lastPaxRoute = "Neptune API";
                lastPaxStage = "conectar serviço";
                PaxPrinterDriver.Session neptune = PaxPrinterDriver.connect(
                        pax == null ? activity.getClassLoader() : pax.getClassLoader(),
                        activity.getApplicationContext());
                if (neptune != null) {
                    printNeptune(activity, parsed, test, neptune);
                    return true;
                }
                if ("neptune".equals(selectedDriver)) {
                    throw new PaxPrinterDriver.Failure("carregar API",
                            new ClassNotFoundException(
                                    "API Neptune não disponível neste firmware."));
                }
            }
            lastPaxRoute = "PAX legado";
            lastPaxStage = "carregar driver";
            Class<?> printerClass = paxPrinterClass;
            if (printerClass == null) {
                synchronized (CambistaPrinter.class) {
                    printerClass = paxPrinterClass;
                    if (printerClass == null) {
                        printerClass = loadPaxPrinterClass(activity, pax);
                        paxPrinterClass = printerClass;
                    }
                }
            }
            Log.i("SoltaTor", "PAX DAL carregado: " + printerClass.getClassLoader());
            printerClass.newInstance();
            Method init = printerClass.getMethod("PrnInit");
            Method open = printerClass.getMethod("PrnOpen");
            Method fontSet = printerClass.getMethod("PrnFontSet", byte.class, byte.class);
            Method printStr = printerClass.getMethod("PrnStr", String.class);
            Method step = printerClass.getMethod("PrnStep", short.class);
            Method spaceSet = optionalMethod(printerClass, "PrnSpaceSet", byte.class, byte.class);
            Method setGray = optionalMethod(printerClass, "PrnSetGray", int.class);
            Method doubleHeight = optionalMethod(printerClass, "PrnDoubleHeight", int.class, int.class);
            Method doubleWidth = optionalMethod(printerClass, "PrnDoubleWidth", int.class, int.class);
            Method start = printerClass.getMethod("PrnStart");
            new Thread(() -> {
                try {
                    String stage = "inicializar";
                    lastPaxStage = stage;
                    requirePrinterCode(init.invoke(null), stage);
                    stage = "abrir";
                    lastPaxStage = stage;
                    requirePrinterCode(open.invoke(null), stage);
                    applyPaxGray(setGray, 4);
                    fontSet.invoke(null, (byte) 1, (byte) 1);
                    resetTextSize(doubleHeight, doubleWidth);
                    if (spaceSet != null) {
                        try { spaceSet.invoke(null, (byte) 0, (byte) 0); }
                        catch (Exception | LinkageError ignored) {}
                    }
                    if (test) {
                        stage = "preparar teste";
                        lastPaxStage = stage;
                        for (String line : new String[] {
                                "TESTE DE IMPRESSAO",
                                "SEM VALOR - SEM VENDA",
                                "Diagnostico local da impressora"}) {
                            requirePrinterCode(printStr.invoke(null, line + "\n"),
                                    "imprimir o teste");
                        }
                        requirePrinterCode(step.invoke(null, (short) 32),
                                "avançar o papel");
                        submitPaxPrint(start, "teste");
                    } else if (isSummary(parsed)) {
                        for (String line : summaryLines(parsed)) {
                            requirePrinterCode(printStr.invoke(null, line + "\n"), "imprimir");
                        }
                        step.invoke(null, (short) 32);
                        submitPaxPrint(start, "resumo");
                    } else if (identifiersOnly(parsed)) {
                        for (String line : identifierLines(parsed)) {
                            requirePrinterCode(printStr.invoke(null, line + "\n"),
                                    "imprimir os códigos das cartelas");
                        }
                        step.invoke(null, (short) 32);
                        submitPaxPrint(start, "lista de códigos");
                    } else {
                        JSONArray tickets = ticketArray(parsed);
                        if (hasBatchSummary(parsed)) {
                            for (String line : readablePaxLines(batchSummaryLines(parsed))) {
                                boolean doubleHeightLine = line.startsWith("\u0002");
                                if (doubleHeightLine) {
                                    fontSet.invoke(null, (byte) 7, (byte) 7);
                                    setTextSize(doubleHeight, doubleWidth, false);
                                }
                                requirePrinterCode(
                                        printStr.invoke(null, (doubleHeightLine
                                                ? line.substring(1) : line) + "\n"),
                                        "imprimir");
                                if (doubleHeightLine) {
                                    fontSet.invoke(null, (byte) 1, (byte) 1);
                                    resetTextSize(doubleHeight, doubleWidth);
                                }
                            }
                        }
                        for (int index = 0; index < tickets.length(); index++) {
                            JSONObject ticket = tickets.optJSONObject(index);
                            if (ticket == null) {
                                throw new IOException("Cartela inválida na posição "
                                        + (index + 1) + " de " + tickets.length() + ".");
                            }
                            if (!"paid".equals(ticket.optString("payment_status"))) {
                                throw new IOException("Cartela não confirmada.");
                            }
                            for (String line : paxLines(ticket)) {
                                boolean doubleAll = line.startsWith("\u0001");
                                boolean doubleHeightLine = line.startsWith("\u0002");
                                if (doubleAll || doubleHeightLine) line = line.substring(1);
                                if (doubleHeightLine) {
                                    fontSet.invoke(null, (byte) 7, (byte) 7);
                                    setTextSize(doubleHeight, doubleWidth, false);
                                } else if (doubleAll) {
                                    fontSet.invoke(null, (byte) 7, (byte) 7);
                                    setTextSize(doubleHeight, doubleWidth, true);
                                }
                                requirePrinterCode(printStr.invoke(null, line + "\n"), "imprimir");
                                if (doubleAll || doubleHeightLine) {
                                    fontSet.invoke(null, (byte) 1, (byte) 1);
                                    resetTextSize(doubleHeight, doubleWidth);
                                }
                            }
                            if (index + 1 < tickets.length()) {
                                requirePrinterCode(step.invoke(null, (short) 8),
                                        "separar cartelas");
                            }
                        }
                        step.invoke(null, (short) 32);
                        submitPaxPrint(start, "cartelas");
                    }
                    notice(activity, test
                            ? "O driver concluiu o teste. Confira a impressão de TESTE DE IMPRESSÃO na bobina."
                            : printCompletedMessage(parsed));
                    stage = "concluído pelo driver";
                    lastPaxStage = stage;
                } catch (Exception ex) {
                    Log.e("SoltaTor", "PAX printer failed", ex);
                    notice(activity, (test ? "O teste de impressão falhou: "
                            : "Não foi possível concluir a impressão: ")
                            + printerMessage(ex) + "\nCaminho: " + lastPaxRoute
                            + " · Etapa: " + lastPaxStage
                            + (test ? "" : "\nA venda continua confirmada. Use ‘Reimprimir última venda’; se saiu parte na bobina, confira antes para não duplicar cartelas."));
                } finally {
                    busy.set(false);
                }
            }, "pax-cartela-printer").start();
            return true;
        } catch (PaxPrinterDriver.Failure ex) {
            lastPaxStage = ex.stage;
            Log.e("SoltaTor", "PAX API não confirmou a conexão", ex);
            notice(activity, (test ? "O teste de impressão falhou: "
                    : "Não foi possível iniciar a impressão: ")
                    + printerMessage(ex)
                    + (test ? ""
                            : "\nA venda continua confirmada. Use a reimpressão da venda existente."));
            busy.set(false);
            return true;
        } catch (Throwable ex) {
            Log.e("SoltaTor", "PAX DAL indisponível", ex);
            return false;
        }
    }

    private static void printNeptune(Activity activity, JSONObject parsed, boolean test,
            PaxPrinterDriver.Session printer) {
        new Thread(() -> {
            try {
                printer.init();
                printer.darken();
                printer.font(false);
                printer.spacing();
                if (test) {
                    for (String line : new String[] {
                            "TESTE DE IMPRESSAO",
                            "SEM VALOR - SEM VENDA",
                            "Caminho: Neptune API"}) printer.text(line + "\n");
                } else if (isSummary(parsed)) {
                    for (String line : summaryLines(parsed)) printer.text(line + "\n");
                } else if (identifiersOnly(parsed)) {
                    for (String line : identifierLines(parsed)) printer.text(line + "\n");
                } else {
                    JSONArray tickets = ticketArray(parsed);
                    if (hasBatchSummary(parsed)) {
                        for (String line : readablePaxLines(batchSummaryLines(parsed))) {
                            boolean doubleHeight = line.startsWith("\u0002");
                            if (doubleHeight) printer.fontReadable();
                            printer.text((doubleHeight ? line.substring(1) : line) + "\n");
                            if (doubleHeight) printer.font(false);
                        }
                    }
                    for (int index = 0; index < tickets.length(); index += 1) {
                        JSONObject ticket = tickets.optJSONObject(index);
                        if (ticket == null) {
                            throw new IOException("Cartela inválida na posição " + (index + 1) + ".");
                        }
                        if (!"paid".equals(ticket.optString("payment_status"))) {
                            throw new IOException("Cartela não confirmada.");
                        }
                        for (String line : paxLines(ticket)) {
                            boolean doubleAll = line.startsWith("\u0001");
                            boolean doubleHeight = line.startsWith("\u0002");
                            if (doubleHeight) printer.fontReadable();
                            else if (doubleAll) printer.font(true);
                            printer.text((doubleAll || doubleHeight ? line.substring(1) : line) + "\n");
                            if (doubleHeight || doubleAll) printer.font(false);
                        }
                        if (index + 1 < tickets.length()) printer.feed((short) 8);
                    }
                }
                printer.feed((short) 32);
                printer.start();
                lastPaxStage = "concluído pelo driver";
                notice(activity, test
                        ? "O driver concluiu o teste. Confira a impressão de TESTE DE IMPRESSÃO na bobina."
                        : printCompletedMessage(parsed));
            } catch (Exception ex) {
                lastPaxStage = printer.stage();
                Log.e("SoltaTor", "PAX Neptune falhou", ex);
                notice(activity, (test ? "O teste de impressão falhou: "
                        : "Não foi possível concluir a impressão: ")
                        + printerMessage(ex) + "\nCaminho: Neptune API · Etapa: "
                        + lastPaxStage
                        + (test ? ""
                                : "\nA venda continua confirmada. Use ‘Reimprimir última venda’; confira a bobina antes para não duplicar cartelas."));
            } finally {
                busy.set(false);
            }
        }, "neptune-cartela-printer").start();
    }

    private static void ensurePaxServices(Activity activity) {
        for (String action : new String[] {
                "com.pax.ipp.service.aidl.INeptune",
                "com.pax.neptunelite.provider.NeptuneLiteProvider",
                "com.pax.neptunelite.provider.InternalServiceProvider"}) {
            try {
                activity.startService(new Intent(action)
                        .setPackage("com.pax.ipp.neptune"));
            } catch (Throwable ex) {
                Log.w("SoltaTor", "Serviço PAX não iniciado: " + action, ex);
            }
        }
    }

    private static Class<?> loadPaxPrinterClass(
            Activity activity, Context pax) throws Exception {
        if (pax != null) {
            try {
                return pax.getClassLoader()
                        .loadClass("pax.util.MonPrinter");
            } catch (ClassNotFoundException ignored) {}
        }
        File dex = new File(activity.getFilesDir(), "PaxDALImpl.dex");
        if (!dex.exists() || dex.length() < 1000) {
            try (InputStream in = pax == null
                    ? activity.getAssets().open("PaxDALImpl_V2.04.00_20180329.dex")
                    : pax.getAssets().open("PaxDALImpl_V2.04.00_20180329.dex");
                    FileOutputStream out = new FileOutputStream(dex)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        }
        File optimized = new File(activity.getCodeCacheDir(), "pax-dex");
        String optimizedPath = optimized.getAbsolutePath();
        if (!optimized.exists() && !optimized.mkdirs()) {
            throw new IOException("Não foi possível preparar o driver da impressora.");
        }
        String libraries = pax != null && pax.getApplicationInfo().nativeLibraryDir != null
                ? pax.getApplicationInfo().nativeLibraryDir + File.pathSeparator + "/system/lib"
                : "/system/lib";
        ClassLoader parent = pax == null
                ? activity.getClassLoader() : pax.getClassLoader();
        DexClassLoader loader = new DexClassLoader(
                dex.getAbsolutePath(), optimizedPath, libraries, parent);
        return loader.loadClass("pax.util.MonPrinter");
    }

    private static List<String> readablePaxLines(List<String> queuedLines) {
        ArrayList<String> lines = new ArrayList<>();
        if (queuedLines == null) return lines;
        for (String rawLine : queuedLines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty() || line.matches("[=-]{3,}")) {
                lines.add(line);
            } else {
                addReadablePaxLines(lines, line);
            }
        }
        return lines;
    }

    private static void addReadablePaxLines(List<String> lines, String text) {
        String normalized = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n');
        for (String rawLine : normalized.split("\n", -1)) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                lines.add("");
                continue;
            }
            while (line.length() > PAX_READABLE_COLUMNS) {
                int split = line.lastIndexOf(' ', PAX_READABLE_COLUMNS);
                if (split <= 0) split = PAX_READABLE_COLUMNS;
                lines.add("\u0002" + line.substring(0, split).trim());
                line = line.substring(split).trim();
            }
            if (!line.isEmpty()) lines.add("\u0002" + line);
        }
    }

    private static String[] paxLines(JSONObject ticket) throws JSONException {
        String code = ticket.optString("card_code", "—");
        String draw = ticket.optString("draw_id", "—");
        String schedule = ticket.optString("schedule", "Horário não informado");
        String price = String.format(Locale.forLanguageTag("pt-BR"),
                "R$ %.2f", ticket.optDouble("amount"));
        JSONArray numbers = ticket.optJSONArray("numbers");
        ArrayList<String> lines = new ArrayList<>();
        addReadablePaxLines(lines, "Nº da cartela: " + code);
        addReadablePaxLines(lines, "Partida: " + draw);
        addReadablePaxLines(lines, schedule);
        addReadablePaxLines(lines, "Valor: " + price);
        lines.add("--------------------------------");
        if (numbers != null) {
            lines.add("  B    I    N    G    O");
            for (int row = 0; row < 3; row++) {
                StringBuilder line = new StringBuilder();
                JSONArray rowNumbers = ticketRowValues(ticket, row);
                for (int column = 0; column < 5; column++) {
                    String number;
                    if (column < rowNumbers.length()) {
                        Object value = rowNumbers.opt(column);
                        int parsed = value instanceof Number
                                ? ((Number) value).intValue()
                                : Integer.parseInt(String.valueOf(value));
                        if (parsed < 1 || parsed > 90) {
                            throw new JSONException("Bola inválida.");
                        }
                        number = String.format(Locale.US, "%02d", parsed);
                    } else {
                        number = "  ";
                    }
                    if (column > 0) line.append(' ');
                    line.append(number);
                }
                lines.add("\u0001" + line.toString());
            }
        }
        lines.add("--------------------------------");
        addReadablePaxLines(lines, "Guarde o código para conferência.");
        for (String footerLine : receiptFooterLines(ticket)) {
            addReadablePaxLines(lines, footerLine);
        }
        return lines.toArray(new String[0]);
    }

    private static String[] summaryLines(JSONObject parsed) {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("================================");
        lines.add("         BOLADA BINGO");
        lines.add("          RESUMO DA VENDA");
        lines.add("================================");
        lines.add("Cartelas: " + parsed.optInt("total_tickets", 0));
        lines.add("--------------------------------");
        JSONArray drawSummaries = parsed.optJSONArray("draws");
        if (drawSummaries != null) {
            for (int index = 0; index < drawSummaries.length(); index += 1) {
                JSONObject summary = drawSummaries.optJSONObject(index);
                if (summary == null) continue;
                lines.add("Partida #" + summary.optString("draw_id", "—"));
                lines.add(summary.optInt("quantity", 0) + " cartelas   "
                        + String.format(Locale.forLanguageTag("pt-BR"),
                        "R$ %.2f", summary.optDouble("total", 0)));
                String schedule = summary.optString("schedule", "");
                if (!schedule.isEmpty()) lines.add(schedule);
                JSONArray codes = summary.optJSONArray("card_codes");
                if (codes != null && codes.length() > 0) {
                    lines.add("Identificação das cartelas:");
                    StringBuilder row = new StringBuilder();
                    for (int codeIndex = 0; codeIndex < codes.length(); codeIndex += 1) {
                        if (row.length() > 0) row.append(", ");
                        row.append(formatStockCode(codes.optString(codeIndex, "—")));
                        if (row.length() > 56
                                || codeIndex == codes.length() - 1) {
                            lines.add(row.toString());
                            row.setLength(0);
                        }
                    }
                }
                lines.add("");
            }
        }
        lines.add("--------------------------------");
        lines.add("Total geral: " + String.format(Locale.forLanguageTag("pt-BR"),
                "R$ %.2f", parsed.optDouble("total_amount", 0)));
        lines.add("Venda confirmada.");
        lines.addAll(receiptFooterLines(parsed));
        lines.add("");
        return lines.toArray(new String[0]);
    }

    private static String formatStockCode(String value) {
        String code = value == null ? "" : value.trim();
        if (code.matches("\\d{1,5}")) {
            try {
                return String.format(Locale.US, "%05d", Integer.parseInt(code));
            } catch (NumberFormatException ignored) {
            }
        }
        return code.isEmpty() ? "—" : code;
    }

    private static Method optionalMethod(
            Class<?> cls, String name, Class<?>... parameters) {
        try {
            return cls.getMethod(name, parameters);
        } catch (Exception ex) {
            return null;
        }
    }

    private static void applyPaxGray(Method setGray, int level) {
        if (setGray == null) return;
        try {
            Object result = setGray.invoke(null, level);
            if (result instanceof Number && ((Number) result).intValue() != 0) {
                Log.w("SoltaTor",
                        "PAX recusou o nível de tonalidade " + level
                                + "; mantendo a impressão normal.");
            }
        } catch (Exception | LinkageError ex) {
            Log.w("SoltaTor",
                    "PAX não aplicou a tonalidade reforçada; continuando a impressão", ex);
        }
    }

    private static void setTextSize(
            Method doubleHeight, Method doubleWidth, boolean enabled) {
        try {
            if (doubleHeight != null) {
                doubleHeight.invoke(null, enabled ? 1 : 0, enabled ? 1 : 0);
            }
            if (doubleWidth != null) {
                doubleWidth.invoke(null, enabled ? 1 : 0, enabled ? 1 : 0);
            }
        } catch (Exception ex) {
            Log.w("SoltaTor", "Controle de tamanho da fonte indisponível", ex);
        }
    }

    private static void resetTextSize(Method doubleHeight, Method doubleWidth) {
        setTextSize(doubleHeight, doubleWidth, false);
    }

    private static void requirePrinterCode(Object result, String operation) throws IOException {
        if (result instanceof Number && ((Number) result).intValue() != 0) {
            throw new IOException(
                    "Falha ao " + operation + " (código " + result + ").");
        }
    }

    private static void submitPaxPrint(Method start, String operation) throws Exception {
        lastPaxStage = "enviar " + operation;
        Object result = start.invoke(null);
        if (result instanceof Number) {
            int code = ((Number) result).intValue();
            if (code == 1) {
                throw new IOException(
                        "Impressora ocupada. Aguarde alguns segundos e tente reimprimir a venda confirmada.");
            }
            if (code == 2) {
                throw new IOException(
                        "A impressora informou falta de papel (código 2). Recoloque a bobina térmica e feche a tampa antes de reimprimir.");
            }
            if (code == 3) {
                throw new IOException(
                        "A impressora recusou os dados do trabalho (código 3).");
            }
        }
        requirePrinterCode(result, "enviar " + operation);
    }

    private static String printerMessage(Exception ex) {
        Throwable failure = ex instanceof InvocationTargetException
                && ((InvocationTargetException) ex).getCause() != null
                        ? ((InvocationTargetException) ex).getCause() : ex;
        String message = failure.getMessage();
        if (message != null
                && (message.toUpperCase(Locale.US).contains("NO PERMISSION")
                        || message.contains("0x60000202"))) {
            return "O serviço PAX recusou o acesso à impressora. A permissão Android "
                    + "pode estar concedida e ainda existir uma recusa no serviço. "
                    + "Confira o caminho e a etapa da falha em ‘Verificar impressora’ para revisar "
                    + "a integração ou a liberação do aplicativo no terminal. Retorno: "
                    + message;
        }
        return message == null || message.trim().isEmpty()
                ? "verifique o papel e tente novamente." : message;
    }

    private static Bitmap renderPrinterTest() {
        int width = 576;
        int height = 160;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        text.setTextSize(24);
        canvas.drawText("TESTE DE IMPRESSAO", 20, 35, text);
        canvas.drawText("SEM VALOR - SEM VENDA", 20, 70, text);
        text.setTextSize(20);
        canvas.drawText("Diagnostico local da impressora", 20, 105, text);
        return bitmap;
    }

    private static Paint thermalTextPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.8f);
        return paint;
    }

    private static Bitmap render(JSONObject ticket) throws Exception {
        if (!"paid".equals(ticket.optString("payment_status"))) throw new IllegalArgumentException("Cartela não confirmada.");
        String code = formatStockCode(ticket.getString("card_code"));
        if (!code.matches("\\d{5}") && !code.matches("BG-[A-Za-z0-9-]{5,50}")) {
            throw new IllegalArgumentException("Código inválido.");
        }
        JSONArray numbers = ticket.getJSONArray("numbers");
        if (numbers.length() < 1 || numbers.length() > 90) throw new IllegalArgumentException("Números inválidos.");
        List<String> footerLines = receiptFooterLines(ticket);
        int width = 576, visualHeight = 370 + footerLines.size() * 22;
        Bitmap bitmap = Bitmap.createBitmap(width, visualHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); canvas.drawColor(Color.WHITE);
        Paint black = thermalTextPaint();
        black.setTextSize(30); Paint line = new Paint(); line.setColor(Color.BLACK); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(4);
        canvas.drawText("Nº da cartela: " + code, 30, 34, black);
        black.setTextSize(22); canvas.drawText("Partida: " + ticket.optString("draw_id"), 30, 62, black);
        canvas.drawText(ticket.optString("schedule").substring(0, Math.min(38, ticket.optString("schedule").length())), 30, 90, black);
        canvas.drawText("Valor: R$ " + String.format(Locale.forLanguageTag("pt-BR"), "%.2f", ticket.optDouble("amount")), 30, 118, black);
        canvas.drawText("B    I    N    G    O", 30, 148, black); black.setTextSize(40);
        for (int i = 0; i < 15; i++) {
            int col = i % 5, row = i / 5, x = 14 + col * 112, y = 200 + row * 54;
            JSONArray values = ticketRowValues(ticket, row);
            String number = "";
            if (col < values.length()) {
                Object value = values.opt(col);
                int parsed = value instanceof Number
                        ? ((Number) value).intValue()
                        : Integer.parseInt(String.valueOf(value));
                if (parsed < 1 || parsed > 90) {
                    throw new IllegalArgumentException("Bola inválida.");
                }
                number = String.format(Locale.US, "%02d", parsed);
            }
            canvas.drawRect(x, y - 44, x + 104, y + 6, line);
            if (!number.isEmpty()) canvas.drawText(number, x + 27, y, black);
        }
        black.setTextSize(16); canvas.drawText("Guarde o código para conferência.", 30, 348, black);
        black.setTextSize(22);
        for (int i = 0; i < footerLines.size(); i++) {
            canvas.drawText(footerLines.get(i), 30, 370 + i * 22, black);
        }
        return bitmap;
    }

    private static Bitmap renderSummary(JSONObject parsed) {
        JSONArray drawSummaries = parsed.optJSONArray("draws");
        int draws = drawSummaries == null ? 0 : drawSummaries.length();
        int contentHeight = Math.max(500, 316 + draws * 92);
        List<String> footerLines = receiptFooterLines(parsed);
        int height = contentHeight + footerLines.size() * 27;
        Bitmap bitmap = Bitmap.createBitmap(576, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint text = thermalTextPaint();
        text.setTextSize(30); canvas.drawText("BOLADA BINGO", 30, 45, text);
        text.setTextSize(23); canvas.drawText("RESUMO DA VENDA", 30, 82, text);
        text.setTextSize(21); canvas.drawText("Cartelas: " + parsed.optInt("total_tickets", 0), 30, 125, text);
        int y = 175;
        if (drawSummaries != null) {
            for (int index = 0; index < drawSummaries.length(); index += 1) {
                JSONObject summary = drawSummaries.optJSONObject(index);
                if (summary == null) continue;
                text.setTextSize(25);
                canvas.drawText("Partida #" + summary.optString("draw_id", "—"), 30, y, text);
                text.setTextSize(22);
                canvas.drawText(summary.optInt("quantity", 0) + " cartelas   "
                        + String.format(Locale.forLanguageTag("pt-BR"), "R$ %.2f",
                        summary.optDouble("total", 0)), 30, y + 34, text);
                String schedule = summary.optString("schedule", "");
                if (!schedule.isEmpty()) {
                    text.setTextSize(18);
                    canvas.drawText(schedule.substring(0, Math.min(39, schedule.length())),
                            30, y + 62, text);
                }
                y += 92;
            }
        }
        text.setTextSize(22); canvas.drawText("--------------------------------", 30, y + 8, text);
        canvas.drawText("Total: " + String.format(Locale.forLanguageTag("pt-BR"),
                "R$ %.2f", parsed.optDouble("total_amount", 0)), 30, y + 48, text);
        text.setTextSize(18); canvas.drawText("Venda confirmada.", 30, contentHeight - 35, text);
        for (int index = 0; index < footerLines.size(); index += 1) {
            canvas.drawText(footerLines.get(index), 30, contentHeight - 8 + index * 27, text);
        }
        return bitmap;
    }

    private static void notice(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
        });
    }
}
