package me.lam.financemanager.faces;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

/**
 * Editable that filters typing at the end of an arithmetic expression. Edits anywhere else pass
 * through unchanged and mark the input dirty.
 */
public class ExpressionEditable extends SpannableStringBuilder {

    private final SymbolMapper symbols;
    private boolean inputDirty;

    public ExpressionEditable(CharSequence text, SymbolMapper symbols, boolean inputDirty) {
        super(text);
        this.symbols = symbols;
        this.inputDirty = inputDirty;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        // Only single-character input gets the operator rules, so multi-character pastes skip
        // them.
        if (start == length() && end == length()) {
            String input = symbols.normalize(tb.subSequence(tbstart, tbend).toString()); // normalize input

            // filter out undesired entries
            String expression = symbols.normalize(toString()); // compare against the canonical symbols
            if (input.length() == 1) switch (input.charAt(0)) {
                case '+':
                case '/':
                case '*':
                    // don't start with an operator
                    if (start == 0) {
                        input = "";
                        break;
                        // trailing operators are replaced by the new one
                    } else while (start > 0 && "+-*/".indexOf(expression.charAt(start - 1)) != -1) start--;

                    if (start > 0 && "+-".indexOf(expression.charAt(start - 1)) != -1) start--;
                    inputDirty = true;
                    break;
                case '-':
                    // a minus replaces a preceding plus or minus, but may follow other operators ("1/-")
                    if (start > 0 && "+-".indexOf(expression.charAt(start - 1)) != -1) start--;
                    inputDirty = true;
                    break;
                case '.':
                    // other separators in the current number are not allowed
                    int separatorPos = expression.lastIndexOf('.');
                    // isDigitsOnly is true for an empty range, so "1." followed by "." is dropped
                    // too. "1.5+3" followed by "." passes, because "5+3" is not all digits.
                    if (separatorPos != -1 && TextUtils.isDigitsOnly(expression.substring(separatorPos + 1, start))) {
                        input = "";
                    }
                    break;
            }

            // the first input replaces the initial content
            if (!inputDirty && input.length() > 0) {
                inputDirty = true;
                start = 0;
            }
            // Filtering works on canonical symbols, and the input is converted back to display
            // form just before insertion.
            input = symbols.localize(input);
            return super.replace(start, end, input, 0, input.length());
        } else {
            inputDirty = true;
            return super.replace(start, end, tb, tbstart, tbend);
        }
    }
}
