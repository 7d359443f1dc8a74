/*
 * Relabels a calculator pad's digit and decimal-point buttons after inflation, while the grid
 * placement comes from CalculatorPadLayoutV14. On Lollipop and later, the buttons use Latin digits
 * unless the use_localized_digits resource is true. That is done by adding the Unicode "nu"="latn"
 * keyword to the current locale. On older versions, the locale's own symbols are used. Each digit
 * label is derived from the locale's zero digit, and the decimal-point label comes from the
 * locale's decimal separator.
 */
package me.lam.financemanager.faces;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import me.lam.financemanager.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalculatorNumericPadLayoutV14 extends CalculatorPadLayoutV14 {
    public CalculatorNumericPadLayoutV14(Context context) {
        this(context, null);
    }

    public CalculatorNumericPadLayoutV14(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalculatorNumericPadLayoutV14(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        // Runs after the base inflation so that every child button already exists.
        super.onFinishInflate();

        // use latin digits unless localized digits are enabled
        final Locale locale = getResources().getConfiguration().locale;
        final DecimalFormatSymbols decimalFormatSymbols;
        // Locale.Builder and setUnicodeLocaleKeyword exist only from API 21, so older devices take
        // the else branch whatever the flag says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !getResources().getBoolean(R.bool.use_localized_digits)) {
            decimalFormatSymbols = DecimalFormatSymbols.getInstance(new Locale.Builder().setLocale(locale)
                    .setUnicodeLocaleKeyword("nu", "latn").build());
        } else {
            decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
        }

        // Unicode digit sets are contiguous, so zero plus n gives digit n; for example, '0'
        // (U+0030) + 3 gives U+0033, '3'.
        final char zeroDigit = decimalFormatSymbols.getZeroDigit();

        // Order does not matter because each button is matched by id. Non-Button children and
        // buttons with other ids are left as inflated.
        for (int index = getChildCount() - 1; index >= 0; --index) {
            final View child = getChildAt(index);
            if (child instanceof Button) {
                final Button button = (Button) child;
                switch (button.getId()) {
                case R.id.digit_0:
                    button.setText(String.valueOf(zeroDigit));
                    break;
                case R.id.digit_1:
                    button.setText(String.valueOf((char) (zeroDigit + 1)));
                    break;
                case R.id.digit_2:
                    button.setText(String.valueOf((char) (zeroDigit + 2)));
                    break;
                case R.id.digit_3:
                    button.setText(String.valueOf((char) (zeroDigit + 3)));
                    break;
                case R.id.digit_4:
                    button.setText(String.valueOf((char) (zeroDigit + 4)));
                    break;
                case R.id.digit_5:
                    button.setText(String.valueOf((char) (zeroDigit + 5)));
                    break;
                case R.id.digit_6:
                    button.setText(String.valueOf((char) (zeroDigit + 6)));
                    break;
                case R.id.digit_7:
                    button.setText(String.valueOf((char) (zeroDigit + 7)));
                    break;
                case R.id.digit_8:
                    button.setText(String.valueOf((char) (zeroDigit + 8)));
                    break;
                case R.id.digit_9:
                    button.setText(String.valueOf((char) (zeroDigit + 9)));
                    break;
                case R.id.dec_point:
                    // Follows the locale, for example ',' under a German locale and '.' under an
                    // English one.
                    button.setText(String.valueOf(decimalFormatSymbols.getDecimalSeparator()));
                    break;
                }
            }
        }
    }
}
