package me.lam.financemanager.faces;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalPlacesFilter implements InputFilter {

    private final int maxDecimalPlaces;

    public DecimalPlacesFilter(int maxDecimalPlaces) {
        this.maxDecimalPlaces = maxDecimalPlaces;
    }

    /**
     * Returning "" rejects the edit and null keeps it. The first '.' or ',' found counts as the
     * separator.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Find the position of decimal separator
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        if (dotPos >= 0) {
            // only one separator allowed
            if (source.equals(".") || source.equals(",")) return "";
            // no further digits after the separator once the limit is reached
            if (dend > dotPos && len - dotPos > maxDecimalPlaces) {
                return "";
            }
        }
        return null;
    }
}
