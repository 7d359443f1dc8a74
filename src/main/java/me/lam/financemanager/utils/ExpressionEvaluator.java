/*
 * Evaluates a calculator expression typed in display symbols and reports the outcome through
 * EvaluationCallback. The text is first normalized by SymbolMapper, then trailing operators are
 * removed. A plain number or empty input is reported back without a result. Anything else is
 * evaluated by the arity Symbols parser, and the formatted result is localized, or an error string
 * resource id is reported instead. Each call reports through the callback once, on the caller's
 * thread, unless an exception other than the two caught ones escapes.
 */
package me.lam.financemanager.utils;

import me.lam.financemanager.R;
import me.lam.financemanager.faces.SymbolMapper;

import org.javia.arity.Util;
import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;

public class ExpressionEvaluator {

    public static interface EvaluationCallback {
        void onResult(final String normalizedExpression, final String result, final int resultResId);
    }

    /**
     * Passed with 12 to Util.doubleToString when the result is formatted.
     */
    private static final int SCALE = 5;

    /**
     * One Symbols instance is created per evaluator and reused for every evaluate call.
     */
    private final Symbols parser;
    private final SymbolMapper display;

    public ExpressionEvaluator(SymbolMapper display) {
        this.parser = new Symbols();
        this.display = display;
    }

    public void evaluate(CharSequence charSequence, EvaluationCallback callback) {
        evaluate(charSequence.toString(), callback);
    }

    public void evaluate(String expression, EvaluationCallback callback) {
        expression = display.normalize(expression);
        // Drop trailing operators
        while (expression.length() > 0 && "+-/*".indexOf(expression.charAt(expression.length() - 1)) != -1)
            expression = expression.substring(0, expression.length() - 1);
        try {
            // Double.valueOf either returns a value or throws, so input such as "12.5" takes this
            // branch and is returned with a null result and -1. Input such as "5+3" throws
            // NumberFormatException and falls through to evaluation. Example: "12+" is trimmed to
            // "12" and returned unevaluated.
            if (expression.length() == 0 || Double.valueOf(expression) != null) {
                callback.onResult(expression, null, -1);
                return;
            }
        } catch (NumberFormatException e) {
        }
        try {
            double value = parser.eval(expression);
            // A NaN result is reported as R.string.error_nan with a null result, rather than as a
            // number.
            if (Double.isNaN(value)) {
                callback.onResult(expression, null, R.string.error_nan);
            } else {
                // A result id of -1 means no error. The number is formatted by
                // Util.doubleToString, then converted back to display symbols.
                callback.onResult(expression, display.localize(Util.doubleToString(value, 12, SCALE)), -1);
            }
        } catch (SyntaxException e) {
            // A syntax error reports the normalized expression with R.string.error_syntax and a
            // null result.
            callback.onResult(expression, null, R.string.error_syntax);
        }
    }

}
