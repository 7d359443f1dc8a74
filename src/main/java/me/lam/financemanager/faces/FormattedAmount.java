/*
 * Builds styled amount text: bold up to the last '.', and a colour chosen by sign. Negative
 * amounts get the accent colour over the whole string. Non-negative ones get grey from the '.'
 * onwards, so the fraction looks muted. Three constructors take preformatted text, a symbol plus a
 * number, or text with one colour.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.Locale;

import me.lam.financemanager.R;

public class FormattedAmount extends SpannableString{

    public FormattedAmount(Context context, String text) {
        super(text);

        // Text without a '.' is only made bold and gets no colour.
        if (text.contains(".")) {
            this.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    this.toString().lastIndexOf("."),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // In this constructor the sign colour is applied only when a '.' exists, so "-5" stays
            // uncoloured.
            if (this.toString().startsWith("-")) {
                this.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                        0,
                        this.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                this.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.secondary_text_default_material_light)),
                        this.toString().lastIndexOf("."),
                        this.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            this.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public FormattedAmount(Context context, String symbol, double amount) {
        // With Locale.ENGLISH the decimal point is always '.', whatever the device locale; for
        // example "$" and -1234.5 give "-$1,234.50", with "-$1,234" in bold. An infinite or NaN
        // amount formats without a '.', so it gets no bold.
        super(
            amount < 0
            ? "-" + symbol + String.format(Locale.ENGLISH, "%,.2f", Math.abs(amount))
            : symbol + String.format(Locale.ENGLISH, "%,.2f", amount)
        );

        if(this.toString().contains(".")) {
            this.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    this.toString().lastIndexOf("."),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        // The sign check here does not depend on the '.', unlike in the text constructor.
        if (this.toString().startsWith("-")) {
            this.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)),
                    0,
                    this.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            if(this.toString().contains(".")) {
                this.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(context, R.color.secondary_text_default_material_light)),
                        this.toString().lastIndexOf("."),
                        this.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * colorId is a colour resource id applied to the whole text, with no bold.
     */
    public FormattedAmount(Context context, String text, int colorId) {
        super(text);
        this.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(context, colorId)),
                0,
                this.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
