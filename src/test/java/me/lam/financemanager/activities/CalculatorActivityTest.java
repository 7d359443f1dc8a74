/*
 * Checks the calculator opened from the expense form's amount. A finished expression puts its
 * result in the amount, while a bad one shows a message, keeps the calculator open and leaves the
 * amount as it was.
 */
package me.lam.financemanager.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    @Test
    public void calculatorPutsTheResultInTheAmountAndABadExpressionReturnsNothing() throws Exception {
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.main_fab);
        CreateExpenseActivity form = TestApp.startNext(main);
        IncomeScreens.click(form, R.id.image);
        CalculatorActivity calculator = TestApp.startNext(form);
        // 12.5 + 3 × 2 gives 18.5, so multiplication is done before addition, and "=" with a valid
        // result finishes the calculator.
        IncomeScreens.press(calculator, "1", "2", ".", "5", "+", "3", "×", "2", "=");
        assertTrue(calculator.isFinishing());
        TestApp.deliverResult(form, calculator);
        assertEquals("18.5", IncomeScreens.text(form, 0, R.id.edit_text));

        IncomeScreens.click(form, R.id.image);
        CalculatorActivity again = TestApp.startNext(form);
        IncomeScreens.press(again, "(", "2", "=");
        assertEquals("Error", IncomeScreens.text(again, 0, R.id.calculator_result));
        assertFalse(again.isFinishing());
        // Leaving with back also delivers the calculator's result, and the amount must keep 18.5.
        again.onBackPressed();
        TestApp.deliverResult(form, again);
        assertEquals("18.5", IncomeScreens.text(form, 0, R.id.edit_text));
    }

    @Test
    public void resultIsAPlainDotDecimalAndTrailingOperatorsAndNaNAreHandled() throws Exception {
        // In a German locale the decimal key reads ",", yet the result must still come back as
        // "2.5".
        RuntimeEnvironment.setQualifiers("de-rDE");
        MainActivity main = TestApp.startMain();
        IncomeScreens.click(main, R.id.main_fab);
        CreateExpenseActivity form = TestApp.startNext(main);
        // Each array holds first the calculator's message, empty on success, and then the form's
        // amount. A trailing "×" is dropped (7), DEL removes the 8 (9), and 0 ÷ 0 shows "Not a
        // number" while keeping the previous 9.
        assertArrayEquals(new String[] {"", "2.5"}, IncomeScreens.calculate(form, "1", ",", "5", "+", "1", "="));
        assertArrayEquals(new String[] {"", "7"}, IncomeScreens.calculate(form, "7", "×", "="));
        assertArrayEquals(new String[] {"", "9"}, IncomeScreens.calculate(form, "9", "8", "DEL", "="));
        assertArrayEquals(new String[] {"Not a number", "9"}, IncomeScreens.calculate(form, "0", "÷", "0", "="));
    }
}
