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
            // no more digits after the separator than the limit, however many are inserted
            if (dend > dotPos && len - dotPos - 1 - (dend - dstart) + (end - start) > maxDecimalPlaces) {
                return "";
            }
        }
        // a separator inserted before existing digits may not leave more than the limit after it
        String inserted = source.subSequence(start, end).toString();
        int insertedDot = Math.max(inserted.indexOf('.'), inserted.indexOf(','));
        if (dotPos < 0 && insertedDot >= 0 && end - start - insertedDot - 1 + len - dend > maxDecimalPlaces) {
            return "";
        }
        return null;
    }
}
