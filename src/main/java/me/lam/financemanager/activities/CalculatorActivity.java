/*
 * Runs a calculator whose formula field holds ExpressionEditable text built through a custom
 * Editable.Factory, with symbols shared with the evaluator. Pad buttons, set up in the layout,
 * edit the text via onButtonClick and onFunctionClick. The equals key hands the text to
 * ExpressionEvaluator, whose callback either shows an error string or ends the activity with a
 * value.
 */
package me.lam.financemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.lam.financemanager.R;
import me.lam.financemanager.faces.ExpressionEditable;
import me.lam.financemanager.faces.LinearLayoutWithDefaultTouchRecipient;
import me.lam.financemanager.faces.SymbolMapper;
import me.lam.financemanager.utils.ExpressionEvaluator;

/**
 * Evaluates an expression typed on the calculator pads and hands the result back as a plain
 * '.'-decimal number under String's class name; an invalid expression shows its error instead.
 */
public class CalculatorActivity extends BaseActivity {
    private SymbolMapper symbols;
    private ExpressionEvaluator evaluator;
    private EditText mFormulaView;
    private TextView mResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        symbols = new SymbolMapper(this);
        evaluator = new ExpressionEvaluator(symbols);
        mResultView = (TextView) findViewById(R.id.calculator_result);
        mFormulaView = (EditText) findViewById(R.id.calculator_formula);
        // setText builds its Editable through this factory, so every text the field holds becomes
        // an ExpressionEditable.
        mFormulaView.setEditableFactory(new Editable.Factory() {
            @Override
            public Editable newEditable(CharSequence source) {
                return new ExpressionEditable(source, symbols, source.length() > 0);
            }
        });
        // Set after the factory is installed, so even the first, empty, text is created by it.
        mFormulaView.setText("");
        // Swipes that start outside the pads still move between them.
        ((LinearLayoutWithDefaultTouchRecipient) findViewById(R.id.calculator_root))
                .setDefaultTouchRecepient(findViewById(R.id.calculator_pad_pager));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    public void onButtonClick(View view) {
        Editable formula = mFormulaView.getText();
        switch (view.getId()) {
            case R.id.calculator_delete:
                // Drops one character from the end; nothing happens when the formula is empty.
                if (formula.length() > 0) formula.delete(formula.length() - 1, formula.length());
                break;
            case R.id.calculator_equals:
                evaluator.evaluate(formula, new ExpressionEvaluator.EvaluationCallback() {
                    @Override
                    public void onResult(String normalizedExpression, String result, int resultResId) {
                        // -1 means no error; any other value is a string resource shown in place
                        // of a result.
                        if (resultResId != -1) {
                            mResultView.setText(resultResId);
                        } else if (result != null || normalizedExpression.length() > 0) {
                            // A computed result is converted with symbols.normalize; otherwise the
                            // normalized expression itself is returned.
                            String value = result != null ? symbols.normalize(result) : normalizedExpression;
                            setResult(RESULT_OK, new Intent().putExtra(String.class.getName(), value));
                            finish();
                        }
                    }
                });
                break;
            default:
                // Any other button, such as digits or operators, appends its own label.
                formula.append(((Button) view).getText());
                break;
        }
    }

    public void onFunctionClick(View view) {
        // A function button labelled "sin" appends "sin(", leaving the argument and the closing
        // bracket to the user.
        mFormulaView.getText().append(((Button) view).getText() + "(");
    }
}
