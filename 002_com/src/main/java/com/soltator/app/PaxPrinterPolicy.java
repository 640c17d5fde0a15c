package com.soltator.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaxPrinterPolicy {
    private PaxPrinterPolicy() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("pos-printer-policy", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls cannot each generate and store a different id.
     */
    public static synchronized String installation(Context context) {
        SharedPreferences preferences = prefs(context);
        String id = preferences.getString("installation", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // If the write fails, an exception is thrown instead of returning an id that would
            // change on the next call.
            if (!preferences.edit().putString("installation", id).commit()) {
                throw new IllegalStateException("Não foi possível identificar a instalação.");
            }
        }
        return id;
    }

    public static boolean valid(String driver) {
        return "auto".equals(driver) || "neptune".equals(driver) || "legacy".equals(driver);
    }

    /**
     * Every rule is validated, including rules that do not match, so one bad rule rejects the
     * whole policy. A rule with no model matches every model. Model matching ignores case. Among
     * matches of the same kind, the last one in the list wins.
     */
    static String select(JSONObject policy, String installation, String model) throws Exception {
        String result = policy.optString("default_driver", "auto");
        if (!valid(result)) {
            throw new IllegalArgumentException("Perfil padrão inválido.");
        }
        JSONArray rules = policy.optJSONArray("rules");
        if (rules != null && rules.length() > 100) {
            throw new IllegalArgumentException("Regras demais.");
        }
        String forModel = null;
        String forInstallation = null;
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String driver = rule.getString("driver");
            String ruleInstallation = rule.optString("installation_id", "");
            String ruleModel = rule.optString("model", "");
            if (!valid(driver) || ruleInstallation.isEmpty() && ruleModel.isEmpty()) {
                throw new IllegalArgumentException("Regra inválida.");
            }
            if (ruleModel.isEmpty() || ruleModel.equalsIgnoreCase(model)) {
                // A instalação é o critério mais específico. Portanto, ela vence o modelo
                // independentemente da ordem da lista.
                if (!ruleInstallation.isEmpty()) {
                    if (ruleInstallation.equals(installation)) forInstallation = driver;
                }
                else {
                    forModel = driver;
                }
            }
        }
        if (forInstallation != null) result = forInstallation;
        else if (forModel != null) result = forModel;
        return result;
    }

    public static synchronized void acceptVerified(Context context, JSONObject root) throws Exception {
        JSONObject policy = root.optJSONObject("printer");
        if (policy == null) return;
        long sequence = policy.getLong("sequence");
        SharedPreferences preferences = prefs(context);
        // Only a strictly higher sequence is applied, so a replayed or older policy is ignored.
        // Because the stored default is 0, the first policy must use a sequence above 0.
        if (sequence <= preferences.getLong("sequence", 0)) return;
        String driver = select(policy, installation(context), Build.MODEL);
        // Driver and sequence are committed together so neither is saved without the other.
        if (!preferences.edit()
                .putString("driver", driver)
                .putLong("sequence", sequence)
                .commit()) {
            throw new IllegalStateException("Não foi possível salvar o perfil da impressora.");
        }
    }

    public static String driver(Context context) {
        String result = prefs(context).getString("driver", "auto");
        // An unknown stored value falls back to "auto".
        return valid(result) ? result : "auto";
    }
}
