package me.lam.financemanager;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.fragments.IncomeTagsFragment;

/**
 * Drives the balances page and the start-balance screens (reset balances, re-split) for the
 * Balances*, ResetBalances* and AllocationAdjustment* tests.
 */
public final class BalanceScreens {
    private BalanceScreens() {
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Stores a BALANCE row dated daysAgo days back, of one of the kinds the app's screens write (gaps.md §3.2). */
    public static void row(String currency, Double savings, Double expense, double daysAgo, String account, Boolean hide,
            Long tagGroupId) throws Exception {
        Balance balance = new Balance(null, currency, savings, expense,
                new Date(System.currentTimeMillis() - (long) (daysAgo * DAY)), null, account, hide, tagGroupId);
        TestApp.db(session -> session.getBalanceDao().insert(balance));
    }

    /** A start balance as ResetBalancesActivity writes it. */
    public static void startBalance(String currency, double savings, double expense, double daysAgo) throws Exception {
        row(currency, savings, expense, daysAgo, null, null, null);
    }

    /** A tagged expense (expense account) or income (savings and expense parts). */
    public static void expense(String currency, double amount, double daysAgo) throws Exception {
        row(currency, null, -amount, daysAgo, null, null, 1L);
    }

    public static void income(String currency, double savings, double expense, double daysAgo) throws Exception {
        row(currency, savings, expense, daysAgo, null, null, 2L);
    }

    /** An investment account with its total value, as Settings adds it and its value update stores it. */
    public static void investment(String name, String currency, double value, boolean hidden) throws Exception {
        row(currency, value, null, 0, name, hidden, null);
    }

    /** The start balances stored, as "id currency savings/expense", by currency. */
    public static List<String> startBalances() throws Exception {
        List<String> rows = new ArrayList<>();
        for (Balance b : TestApp.db(session -> session.getBalanceDao().loadAll())) {
            if (b.isUntaggedSavingsAndExpense()) {
                rows.add(b.getCurrencyCode() + " " + b.getSavings() + "/" + b.getExpense() + " id " + b.getId());
            }
        }
        Collections.sort(rows);
        return rows;
    }

    /** Time of the start balance of a currency. */
    public static long startBalanceTime(String currency) throws Exception {
        for (Balance b : TestApp.db(session -> session.getBalanceDao().loadAll())) {
            if (b.isUntaggedSavingsAndExpense() && b.getCurrencyCode().equals(currency)) return b.getDate().getTime();
        }
        return -1;
    }

    /**
     * What the balances page shows, once it shows `expected` or after 10 s: total assets (in any
     * order), investment accounts, the non-investment total, the savings and the expense account
     * per currency, and whether the prompt to enable balances is shown.
     */
    public static String page(MainActivity main, String expected) throws Exception {
        try {
            TestApp.waitFor(() -> summary(main).equals(expected));
        } catch (AssertionError e) {
            // the caller's assertion shows what the page shows instead
        }
        return summary(main);
    }

    private static String summary(MainActivity main) {
        StringBuilder page = new StringBuilder();
        View total = main.findViewById(R.id.total_assets_layout);
        if (total.isShown()) {
            List<String> totals = TestApp.texts(total.findViewById(R.id.texts));
            Collections.sort(totals);
            page.append("total ").append(totals);
        }
        ViewGroup investments = (ViewGroup) main.findViewById(R.id.investment_list);
        if (investments.isShown()) {
            page.append(" investments");
            for (int i = 0; i < investments.getChildCount(); i++) {
                View item = investments.getChildAt(i);
                if (item.findViewById(R.id.text_1) != null) {
                    page.append(" ").append(((TextView) item.findViewById(R.id.text_1)).getText())
                            .append(" ").append(((TextView) item.findViewById(R.id.text_3)).getText());
                }
            }
        }
        ViewGroup accounts = (ViewGroup) main.findViewById(R.id.non_investment_list);
        if (accounts.isShown()) {
            page.append(" non-investment ").append(nonInvestmentTotal(main).getText().toString().trim())
                    .append(" savings ").append(TestApp.texts(accounts.getChildAt(0).findViewById(R.id.texts)))
                    .append(" expense ").append(TestApp.texts(accounts.getChildAt(2).findViewById(R.id.texts)));
        }
        if (main.findViewById(R.id.enable_the_balances_function_text).isShown()) page.append(" prompt");
        return page.toString().trim();
    }

    /** The per-currency total in the non-investment title; tapping it lists the currencies. */
    public static TextView nonInvestmentTotal(MainActivity main) {
        return (TextView) main.findViewById(R.id.non_investment_list_title_item).findViewById(R.id.text_2);
    }

    /** Texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        return TestApp.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Opens Settings from the page's menu and its "Reset balances" item. */
    public static Activity resetFromSettings(MainActivity main) throws Exception {
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.action_settings);
        Activity settings = TestApp.startNext(main);
        TestApp.waitFor(() -> settings.findViewById(R.id.reset_balances_item).isShown());
        click(settings.findViewById(R.id.reset_balances_item));
        return TestApp.startNext(settings);
    }

    public static void awaitShown(Activity activity, int id) throws Exception {
        TestApp.waitFor(() -> activity.findViewById(id).isShown());
    }

    public static void awaitFinish(Activity activity) throws Exception {
        TestApp.waitFor(() -> activity.isFinishing());
        TestApp.run();
    }

    /** Opens the balances page from the bottom navigation. */
    public static void showBalances(MainActivity main) {
        click(main.findViewById(R.id.nav_balances));
    }

    public static List<String> texts(Activity activity) {
        return TestApp.texts(activity.getWindow().getDecorView());
    }

    public static void click(View view) {
        view.performClick();
        TestApp.run();
    }

    /** Taps the toolbar's Save action. */
    public static void save(Activity activity, int toolbarId) {
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(R.id.action_save, 0);
        TestApp.run();
    }

    /** Types into the amount field of a money row (currency label, amount, calculator icon) or money item. */
    public static void type(View row, String text) {
        ((EditText) row.findViewById(R.id.edit_text)).setText(text);
        TestApp.run();
    }

    public static String text(View row) {
        return ((EditText) row.findViewById(R.id.edit_text)).getText().toString();
    }

    /** The n-th extra currency row of the reset screen: item_1 money row, item_2 savings, item_3 expense. */
    public static View extraRow(Activity reset, int n, int itemId) {
        return ((ViewGroup) reset.findViewById(R.id.reset_balances_extra_currency_layout)).getChildAt(n).findViewById(itemId);
    }

    /** Picks a currency in the chooser the caller just opened and hands it back. */
    public static void chooseCurrency(Activity caller, String code) throws Exception {
        FragmentActivity chooser = TestApp.startNext(caller);
        TestApp.waitFor(() -> itemWith(list(chooser), code) != null);
        tap(list(chooser), itemWith(list(chooser), code));
        TestApp.deliverResult(caller, chooser);
    }

    private static RecyclerView list(FragmentActivity chooser) {
        for (Fragment f : chooser.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) {
                return (RecyclerView) f.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /** Taps a row's calculator icon, types an expression, presses "=" and hands the result back. */
    public static void calculate(Activity caller, View row, String keys) throws Exception {
        android.widget.ImageView icon = (android.widget.ImageView) row.findViewById(R.id.image);
        TestApp.waitFor(() -> icon.getDrawable() != null);  // the icon takes taps once its image is loaded
        click(icon);
        Activity calculator = TestApp.startNext(caller);
        for (char key : keys.toCharArray()) {
            button(calculator.getWindow().getDecorView(), String.valueOf(key)).performClick();
        }
        calculator.findViewById(R.id.calculator_equals).performClick();
        TestApp.run();
        TestApp.deliverResult(caller, calculator);
    }

    private static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Taps the row of the incomes daily tab that shows the given text. */
    public static void tapDailyIncomeRow(MainActivity main, String text) throws Exception {
        click(main.findViewById(R.id.nav_incomes));
        TestApp.waitFor(() -> itemWith(dailyIncomes(main), text) != null);
        tap(dailyIncomes(main), itemWith(dailyIncomes(main), text));
    }

    private static RecyclerView dailyIncomes(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof IncomeTagsFragment) return (RecyclerView) f.getView();
        }
        return null;
    }

    private static View itemWith(RecyclerView list, String text) {
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String t : TestApp.texts(list.getChildAt(i))) {
                if (t.contains(text)) return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger tap on a list row, as the lists' touch listeners expect. */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.run();
    }

    public static String label(View row) {
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    /** Leaves the chooser the caller just opened with Back, picking nothing. */
    public static void cancelChooser(Activity caller) throws Exception {
        Activity chooser = TestApp.startNext(caller);
        chooser.onBackPressed();
        TestApp.run();
        TestApp.deliverResult(caller, chooser);
    }
}
