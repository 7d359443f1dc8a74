/*
 * Maps between the canonical symbols used in expressions (ASCII digits, '.', '/', '*', '-',
 * function names, "Infinity") and the strings shown to the user. The map is built once from the
 * configured locale and string resources. normalize turns display text into canonical text, and
 * localize does the reverse. Replacement goes through the map's entries in HashMap order, which is
 * unspecified, so results assume that no mapped string overlaps another entry's key or value.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.os.Build;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.lam.financemanager.R;

public class SymbolMapper {

    private final Map<String, String> symbolMap;

    public SymbolMapper(Context context) {
        symbolMap = new HashMap<>();

        // force latin digits unless localized digits are enabled for the current language
        Locale configured = context.getResources().getConfiguration().locale;
        // From Lollipop on, the "nu=latn" Unicode keyword forces ASCII digits unless the
        // use_localized_digits resource is true. Before that, the configured locale's own digits
        // are used.
        Locale numbered = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ! context.getResources().getBoolean(R.bool.use_localized_digits)) ?
            new Locale.Builder().setLocale(configured).setUnicodeLocaleKeyword("nu", "latn").build() : configured;
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(numbered);
        char zeroDigit = formatSymbols.getZeroDigit();
        // The canonical '.' maps to the locale's decimal separator, for example ',' in locales
        // that use a comma.
        symbolMap.put(".", String.valueOf(formatSymbols.getDecimalSeparator()));
        // The ten digits are taken as consecutive characters from the zero digit, so key "n" maps
        // to zeroDigit+n. With Latin digits each key maps to itself.
        for (char i = zeroDigit; i <= zeroDigit + 9; i++)
            symbolMap.put(Integer.toString(i - zeroDigit), String.valueOf(i));

        // '+' has no entry and passes through both directions unchanged.
        symbolMap.put("/", context.getString(R.string.op_div));
        symbolMap.put("*", context.getString(R.string.op_mul));
        symbolMap.put("-", context.getString(R.string.op_sub));
        symbolMap.put("cos", context.getString(R.string.fun_cos));
        symbolMap.put("ln", context.getString(R.string.fun_ln));
        symbolMap.put("log", context.getString(R.string.fun_log));
        symbolMap.put("sin", context.getString(R.string.fun_sin));
        symbolMap.put("tan", context.getString(R.string.fun_tan));
        symbolMap.put("Infinity", context.getString(R.string.inf));
    }

    public String normalize(String in) {
        for (Map.Entry<String, String> entry : symbolMap.entrySet()) {
            in = in.replace(entry.getValue(), entry.getKey());
        }
        return in;
    }

    public String localize(String in) {
        for (Map.Entry<String, String> entry : symbolMap.entrySet()) {
            in = in.replace(entry.getKey(), entry.getValue());
        }
        return in;
    }
}
