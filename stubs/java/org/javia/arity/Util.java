/*
 * A small stand-in for Util of the Arity expression library (org.javia.arity), written for this
 * project (not the library's code). Only doubleToString(double, int, int) is provided.
 */
package org.javia.arity;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class Util {
    private Util() {
    }

    /**
     * Formats a value in at most maxLen characters. The last "rounding" of the 17 significant
     * digits a double holds are rounded away first, which hides binary noise (0.1 + 0.2 gives
     * "0.3"); if the text is still too long, fewer digits are kept, in plain form when it fits and
     * otherwise as mantissa and exponent ("1.2345E20").
     */
    public static String doubleToString(double value, int maxLen, int rounding) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? "Infinity" : "-Infinity";
        }
        if (value == 0) {
            return "0";
        }
        String shortest = null;
        for (int digits = Math.max(1, 17 - rounding); digits >= 1; digits--) {
            BigDecimal rounded = new BigDecimal(value)
                    .round(new MathContext(digits, RoundingMode.HALF_EVEN)).stripTrailingZeros();
            String plain = rounded.toPlainString();
            if (plain.length() <= maxLen) {
                return plain;
            }
            String scientific = scientific(rounded);
            if (scientific.length() <= maxLen) {
                return scientific;
            }
            shortest = scientific;
        }
        return shortest;
    }

    private static String scientific(BigDecimal value) {
        int exponent = value.precision() - value.scale() - 1;
        String mantissa = value.movePointLeft(exponent).stripTrailingZeros().toPlainString();
        return mantissa + "E" + exponent;
    }
}
