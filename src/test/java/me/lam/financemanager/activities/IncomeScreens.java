package me.lam.financemanager.activities;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import me.lam.financemanager.R;
import me.lam.financemanager.TestApp;
import me.lam.financemanager.daos.Currency;
import me.lam.financemanager.utils.CurrencyHelper;

import org.robolectric.shadows.ShadowDialog;

/** Drives the income screens as a user does; Android types stay out of the test classes (TESTING.md). */
public final class IncomeScreens {
    /** The income form that openAllocation went through. */
    private static Activity form;

    private IncomeScreens() {
    }

    /** From the incomes page: FAB, amount, tags, Next; returns the allocation screen. */
    public static Activity openAllocation(MainActivity main, String amount, String tags) throws Exception {
        click(main, R.id.nav_incomes);
        click(main, R.id.main_fab);
        Activity create = TestApp.startNext(main);
        form = create;
        type(create, 0, R.id.edit_text, amount);
        type(create, 0, R.id.create_income_tags_completion_view, tags);
        clickMenu(create, R.id.create_income_toolbar, R.id.action_next);
        return TestApp.startNext(create);
    }

    /** Adds an income as the user does: FAB, amount, tags, Next, expense-account part, Save. */
    public static void addIncome(MainActivity main, String amount, String tags, String toExpense) throws Exception {
        Activity allocate = openAllocation(main, amount, tags);
        type(allocate, R.id.allocate_income_expense_account_money_item, R.id.edit_text, toExpense);
        saveAllocation(allocate);
    }

    /** Saves the allocation and waits until it and the income form have closed. */
    public static void saveAllocation(Activity allocate) throws Exception {
        clickMenu(allocate, R.id.allocate_income_toolbar, R.id.action_save);
        TestApp.waitFor(() -> allocate.isFinishing() && form.isFinishing());
        TestApp.run();
    }

    /** The name of the screen `from` last asked to start, without starting it. */
    public static String nextScreen(Activity from) {
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** Taps tab `index` of the incomes page and returns its list. */
    public static RecyclerView incomesTab(MainActivity main, int index) {
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) main.findViewById(R.id.incomes_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        TestApp.run();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.incomes_view_pager);
        return (RecyclerView) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The number of rows in the list on page `index` of a pager. */
    public static int rowCount(Activity activity, int pagerId, int index) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(pagerId);
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        return ((RecyclerView) page).getAdapter().getItemCount();
    }

    public static boolean menuShown(Activity activity, int toolbarId, int itemId) {
        android.view.MenuItem item = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId);
        return item != null && item.isVisible();
    }

    /** Taps a toolbar action, as the user does. */
    public static void clickMenu(Activity activity, int toolbarId, int itemId) {
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        TestApp.run();
    }

    /** Types into an edit field key by key (found under `parentId` when it is not 0). */
    public static void type(Activity activity, int parentId, int id, CharSequence text) {
        EditText edit = (EditText) find(activity, parentId, id);
        edit.requestFocus();
        edit.getText().clear();
        for (int i = 0; i < text.length(); i++) edit.append(text.subSequence(i, i + 1));
        TestApp.run();
    }

    public static String text(Activity activity, int parentId, int id) {
        return ((TextView) find(activity, parentId, id)).getText().toString();
    }

    private static View find(Activity activity, int parentId, int id) {
        View parent = parentId == 0 ? activity.getWindow().getDecorView() : activity.findViewById(parentId);
        return parent.findViewById(id);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestApp.run();
    }

    public static java.util.List<String> texts(Activity activity) {
        return TestApp.texts(activity.getWindow().getDecorView());
    }

    /** Waits until the screen shows all these texts; fails with what it shows. */
    public static void awaitTexts(Activity activity, String... expected) throws Exception {
        try {
            TestApp.waitFor(() -> texts(activity).containsAll(java.util.Arrays.asList(expected)));
        } catch (AssertionError e) {
            throw new AssertionError("expected " + java.util.Arrays.toString(expected) + " in " + texts(activity));
        }
    }

    /** Taps the list row that shows `text` (a tap goes down and up on the row). */
    public static void tapRow(Activity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        try {
            TestApp.waitFor(() -> findShown(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no row shows " + text + " in " + TestApp.texts(root));
        }
        TextView label = findShown(root, text);
        View row = label;
        ViewParent parent = row.getParent();
        while (!(parent instanceof RecyclerView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        RecyclerView list = (RecyclerView) parent;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestApp.run();
    }

    private static TextView findShown(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findShown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Taps tab `index` of a TabLayout, waits until its page shows all `expected` texts, and
     * returns the texts the page shows.
     */
    public static java.util.List<String> showTab(Activity activity, int tabsId, int pagerId, int index,
            String... expected) throws Exception {
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) activity.findViewById(tabsId);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        TestApp.run();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(pagerId);
        if (pager.getCurrentItem() != index) throw new AssertionError("tab " + index + " not shown");
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        try {
            TestApp.waitFor(() -> TestApp.texts(page).containsAll(java.util.Arrays.asList(expected)));
        } catch (AssertionError e) {
            throw new AssertionError("tab " + index + " shows " + TestApp.texts(page));
        }
        return TestApp.texts(page);
    }

    /** Opens the toolbar's search action and types a query into it. */
    public static void search(Activity activity, int toolbarId, String query) {
        android.view.MenuItem item = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(R.id.action_search);
        if (!menuShown(activity, toolbarId, R.id.action_search)) throw new AssertionError("no search action");
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView) item.getActionView();
        search.setIconified(false);
        search.setQuery(query, false);
        TestApp.run();
    }

    /** Waits until the current page of a pager shows the expected texts; returns its texts. */
    public static java.util.List<String> showPage(Activity activity, int pagerId, String... expected) throws Exception {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(pagerId);
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        TestApp.waitFor(() -> TestApp.texts(page).containsAll(java.util.Arrays.asList(expected)));
        return TestApp.texts(page);
    }

    /** The currency rows ("EUR Euro") among a page's texts. */
    public static java.util.List<String> codeRows(java.util.List<String> texts) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (String text : texts) if (text.matches("[A-Z]{3} .+")) rows.add(text);
        return rows;
    }

    public static boolean isShown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /**
     * Loads the currency catalogue (or the supported list) through CurrencyHelper from a page of
     * the main screen, as ChooseCurrencyFragment does from its own.
     */
    public static java.util.List<Currency> currencies(MainActivity main, boolean supported) throws Exception {
        com.trello.rxlifecycle.components.support.RxFragment page =
                (com.trello.rxlifecycle.components.support.RxFragment) main.getSupportFragmentManager().getFragments().get(0);
        final java.util.List<java.util.List<Currency>> results = new java.util.ArrayList<>();
        CurrencyHelper.Callback<java.util.List<Currency>> callback = new CurrencyHelper.Callback<java.util.List<Currency>>() {
            @Override
            public void onResult(java.util.List<Currency> result) {
                results.add(result);
            }
        };
        if (supported) CurrencyHelper.loadSupportedCurrencies(page, callback);
        else CurrencyHelper.loadCurrencies(page, callback);
        TestApp.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Drops the catalogue CurrencyHelper keeps for the process, so that the next load parses again. */
    public static void forgetCurrencies() throws Exception {
        java.lang.reflect.Field cache = CurrencyHelper.class.getDeclaredField("currencyCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** Presses the calculator keys with these labels, in order. */
    public static void press(Activity activity, String... labels) {
        for (String label : labels) {
            TextView key = findShown(activity.getWindow().getDecorView(), label);
            if (!(key instanceof android.widget.Button)) throw new AssertionError("no key " + label);
            key.performClick();
        }
        TestApp.run();
    }

    /**
     * Opens the calculator from a form's calculator icon, presses the keys, leaves it (with back
     * if it stays open) and returns {error shown by the calculator, the form's amount}.
     */
    public static String[] calculate(Activity caller, String... keys) throws Exception {
        click(caller, R.id.image);
        Activity calculator = TestApp.startNext(caller);
        press(calculator, keys);
        String error = text(calculator, 0, R.id.calculator_result);
        if (!calculator.isFinishing()) calculator.onBackPressed();
        TestApp.deliverResult(caller, calculator);
        return new String[] {error, text(caller, 0, R.id.edit_text)};
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.run();
    }
}
