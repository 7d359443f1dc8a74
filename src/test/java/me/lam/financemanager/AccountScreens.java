package me.lam.financemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.Balance;

import org.robolectric.shadows.ShadowDialog;

/**
 * Android-typed steps of the transfer, currency exchange and investment account tests (test classes
 * may not carry Android or app types in their signatures): rows in the database, taps on the
 * balances page, its bottom sheets, list rows, fields, toolbars and dialogs.
 */
public final class AccountScreens {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private AccountScreens() {
    }

    /** A start-balance row dated one day ago, as ResetBalancesActivity writes it. */
    public static void startBalance(String currency, double savings, double expense) throws Exception {
        insert(currency, savings, expense, null, 1);
    }

    /** Any other row (transfer, account, deposit, withdrawal), dated `daysAgo` days ago. */
    public static void insert(String currency, Double savings, Double expense, String account, int daysAgo)
            throws Exception {
        Date date = new Date(System.currentTimeMillis() - daysAgo * DAY);
        TestApp.db(s -> s.getBalanceDao().insert(new Balance(null, currency, savings, expense, date, null, account,
                null, null)));
    }

    /** Both legs of a currency exchange (same timestamp), in the savings or the expense account. */
    public static void exchangeRows(String from, double out, String to, double in, boolean expenseAccount)
            throws Exception {
        TestApp.sleep(5); // exchanges are paired by their timestamp: one per millisecond at most
        Date date = new Date();
        TestApp.db(s -> {
            s.getBalanceDao().insertInTx(
                    new Balance(null, from, expenseAccount ? null : -out, expenseAccount ? -out : null, date, null, null, null, null),
                    new Balance(null, to, expenseAccount ? null : in, expenseAccount ? in : null, date, null, null, null, null));
            return null;
        });
    }

    /** The BALANCE rows in id order as "currency savings expense [account] [hidden]". */
    public static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        for (Balance b : TestApp.db(s -> s.getBalanceDao().queryBuilder().orderAsc(
                me.lam.financemanager.daos.BalanceDao.Properties.Id).list())) {
            rows.add(b.getCurrencyCode() + " " + b.getSavings() + " " + b.getExpense()
                    + (b.getAccount() == null ? "" : " " + b.getAccount())
                    + (Boolean.TRUE.equals(b.getHide()) ? " hidden" : ""));
        }
        return rows;
    }

    public static void openBalances(MainActivity main) {
        main.findViewById(R.id.nav_balances).performClick();
        TestApp.run();
    }

    /** Opens the incomes page; its first tab is the daily list. */
    public static void openIncomes(MainActivity main) {
        main.findViewById(R.id.nav_incomes).performClick();
        TestApp.run();
    }

    public static Activity openSettings(MainActivity main) throws Exception {
        main.openSettings();
        TestApp.run();
        return TestApp.startNext(main);
    }

    /** Taps a card or row of the balances page, then an item of the bottom sheet it shows. */
    public static void tapSheetItem(MainActivity main, String card, String item) throws Exception {
        TestApp.sleep(1000); // taps on a card are throttled to one a second
        tapText(main, card);
        tapText(main, item);
    }

    /** Same, then starts the screen the sheet item opens. */
    public static Activity openFromSheet(MainActivity main, String card, String item) throws Exception {
        tapSheetItem(main, card, item);
        return TestApp.startNext(main);
    }

    /** Whether the card of the balances page that carries this label reacts to taps. */
    public static boolean cardClickable(MainActivity main, String label) throws Exception {
        View view = waitFor(main, label, false);
        while (((View) view.getParent()).getId() != R.id.non_investment_list) view = (View) view.getParent();
        return view.isClickable();
    }

    /** Taps the shown view with this text (or its nearest clickable ancestor). */
    public static void tapText(Activity activity, String text) throws Exception {
        View view = waitFor(activity, text, false);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        TestApp.run();
    }

    /** Taps the on-screen list row that shows this text and starts the screen it opens. */
    public static Activity openRow(Activity activity, String text) throws Exception {
        tapRow(activity, text);
        return TestApp.startNext(activity);
    }

    /** Taps the on-screen list row that shows this text, as a finger does (lists react to touches). */
    public static void tapRow(Activity activity, String text) throws Exception {
        TestApp.sleep(500); // a reloaded list shows its new rows 300 ms after the data changed
        TestApp.run();
        View row = waitFor(activity, text, true);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        ((View) row.getParent()).dispatchTouchEvent(down);
        ((View) row.getParent()).dispatchTouchEvent(up);
        TestApp.run();
    }

    /** Clears the first field with this id, then types text into it key by key. */
    public static void retype(Activity activity, int viewId, String text) {
        type((EditText) activity.findViewById(viewId), text);
    }

    /** Same for the field with this id inside the layout `layoutId`. */
    public static void retypeIn(Activity activity, int layoutId, int viewId, String text) {
        type((EditText) activity.findViewById(layoutId).findViewById(viewId), text);
    }

    private static void type(EditText field, String text) {
        field.setText("");
        field.requestFocus();
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        TestApp.run();
    }

    /** Fills an exchange form: the amount sold, the currency bought (through the chooser), its amount. */
    public static void fillExchange(Activity exchange, int fromLayout, String out, int toLayout, String currency,
                                    String in) throws Exception {
        retypeIn(exchange, fromLayout, R.id.edit_text, out);
        tapText(exchange, exchange.getString(R.string.title_choose_currency));
        Activity chooser = TestApp.startNext(exchange);
        tapRow(chooser, currency);
        TestApp.deliverResult(exchange, chooser);
        retypeIn(exchange, toLayout, R.id.edit_text, in);
    }

    /** Taps the previous-day arrow `days` times. */
    public static void goBackDays(Activity activity, int arrowId, int days) {
        for (int i = 0; i < days; i++) {
            activity.findViewById(arrowId).performClick();
            TestApp.run();
        }
    }

    /** Taps Save in the toolbar; fails when Save is not shown. */
    public static void save(Activity activity, int toolbarId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(toolbarId);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_save);
        if (item == null || !item.isVisible()) throw new AssertionError("Save is not shown");
        TestApp.sleep(1000); // toolbar taps are throttled to one a second
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        TestApp.run();
    }

    /** The message of the dialog showing now, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the positive button of the dialog showing now. */
    public static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.run();
    }

    /** Types into the field of the dialog showing now and taps its positive button. */
    public static void submitDialogText(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(text);
        TestApp.run();
        confirmDialog();
    }

    /** The shown texts that follow `label` on the screen, joined by spaces. */
    public static String textsAfter(Activity activity, String label, int count) throws Exception {
        waitFor(activity, label, false);
        List<String> texts = TestApp.texts(activity.getWindow().getDecorView());
        int i = texts.indexOf(label);
        return String.join(" ", texts.subList(i + 1, i + 1 + count));
    }

    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false) != null;
    }

    private static View waitFor(Activity activity, String text, boolean onScreen) throws Exception {
        try {
            TestApp.waitFor(() -> find(activity.getWindow().getDecorView(), text, onScreen) != null);
        } catch (AssertionError e) {
            throw new AssertionError("nothing shows " + text + ": " + TestApp.texts(activity.getWindow().getDecorView()));
        }
        return find(activity.getWindow().getDecorView(), text, onScreen);
    }

    /** The last shown view with this text (sheets and dialogs are added last). */
    private static View find(View view, String text, boolean onScreen) {
        if (!view.isShown() || onScreen && !view.getGlobalVisibleRect(new Rect())) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), text, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The savings and expense rows of a withdrawal screen, as "savings|expense". */
    public static String split(Activity withdrawal) {
        return ((TextView) withdrawal.findViewById(R.id.allocate_income_savings_account_money_item).findViewById(R.id.edit_text)).getText()
                + "|" + ((TextView) withdrawal.findViewById(R.id.allocate_income_expense_account_money_item).findViewById(R.id.edit_text)).getText();
    }

    /**
     * Opens an account's exchange screen from its sheet and taps its 'to' currency; while the picker
     * is open the screen is recreated (a rotation), then EUR is picked: the recreated screen.
     */
    public static Activity pickAfterRecreate(MainActivity main, String card) throws Exception {
        tapSheetItem(main, card, "Currency exchange");
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<? extends Activity> screen = org.robolectric.Robolectric
                .buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
        tapText(screen.get(), main.getString(R.string.title_choose_currency));
        Activity chooser = TestApp.startNext(screen.get());
        screen.recreate();
        tapRow(chooser, "EUR Euro");
        TestApp.deliverResult(screen.get(), chooser);
        return screen.get();
    }
}
