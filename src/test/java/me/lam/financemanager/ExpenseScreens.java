package me.lam.financemanager;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.Tag;
import me.lam.financemanager.daos.TagDao;
import me.lam.financemanager.daos.TagGroup;
import me.lam.financemanager.daos.TagGroupDao;
import me.lam.financemanager.daos.TagJoin;
import me.lam.financemanager.daos.TagType;

import org.robolectric.shadows.ShadowDialog;

/**
 * The expense tests' steps that need Android or app types (test classes may not carry them in
 * their signatures): the FAB, typing key by key, toolbar items, taps on rows, chips and sticky
 * headers, the expenses tabs as drawn, and stored data for tests that start from existing entries.
 */
public final class ExpenseScreens {
    private ExpenseScreens() {
    }

    /** Taps the FAB on the expenses page and starts the screen the app opens. */
    public static Activity openCreateExpense(MainActivity main) throws Exception {
        main.findViewById(R.id.main_fab).performClick();
        TestApp.run();
        return TestApp.startNext(main);
    }

    /** Opens the app again over the stored data, as the user does. */
    public static MainActivity reopenMain() {
        return TestApp.start(MainActivity.class, null);
    }

    /** Types into a field key by key, so its input filters see each character. */
    public static void type(Activity activity, int viewId, String text) {
        EditText field = (EditText) activity.findViewById(viewId);
        field.requestFocus();
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
        TestApp.run();
    }

    public static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Whether the toolbar shows the item. */
    public static boolean shows(Activity activity, int toolbarId, int itemId) {
        MenuItem item = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId);
        return item != null && item.isVisible();
    }

    public static void waitUntilShown(Activity activity, int toolbarId, int itemId) throws Exception {
        TestApp.waitFor(() -> shows(activity, toolbarId, itemId));
    }

    public static void tapToolbarItem(Activity activity, int toolbarId, int itemId) {
        if (!shows(activity, toolbarId, itemId)) throw new AssertionError("toolbar item not shown");
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        TestApp.run();
    }

    /** A finger tap at (x, y) in the view's own coordinates. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        TestApp.run();
    }

    /** Taps the first shown list row under root that shows the given text, once it is there. */
    public static void tapRow(View root, String text) throws Exception {
        TestApp.waitFor(() -> row(root, text) != null);
        View row = row(root, text);
        tap((View) row.getParent(), row.getX() + row.getWidth() / 2f, row.getY() + row.getHeight() / 2f);
    }

    private static View row(View view, String text) {
        if (!view.isShown()) return null;
        if (view.getParent() instanceof RecyclerView && texts(view).contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = row(((ViewGroup) view).getChildAt(i), text);
            if (row != null) return row;
        }
        return null;
    }

    /** Taps the first chip (token) of a token field. */
    public static void tapFirstChip(Activity activity, int viewId) {
        TestApp.run();
        TextView field = (TextView) activity.findViewById(viewId);
        Spanned text = (Spanned) field.getText();
        ReplacementSpan chip = text.getSpans(0, text.length(), ReplacementSpan.class)[0];
        Layout layout = field.getLayout();
        int start = text.getSpanStart(chip);
        int line = layout.getLineForOffset(start);
        float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(text.getSpanEnd(chip))) / 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        tap(field, x + field.getTotalPaddingLeft(), y + field.getTotalPaddingTop());
    }

    /** The texts of the dialog shown last. */
    public static List<String> lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<String>() : TestApp.texts(dialog.getWindow().getDecorView());
    }

    public static List<String> waitForDialog() throws Exception {
        TestApp.waitFor(() -> !lastDialog().isEmpty());
        return lastDialog();
    }

    public static void waitForText(Activity activity, String text) throws Exception {
        TestApp.waitFor(() -> TestApp.texts(activity.getWindow().getDecorView()).contains(text));
    }

    public static void dismissLastDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.run();
    }

    /** Presses the positive button of the alert shown last. */
    public static void confirmLastDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.run();
    }

    /**
     * Stores a tagged entry as the create screens do (tags by name, a group named by the sorted
     * tag ids, joins): an expense when savings is null (stored negative), else an income part.
     */
    public static void store(String tagNames, String currency, Double savings, double amount, String day) throws Exception {
        final java.util.Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day);
        final int type = (savings == null ? TagType.EXPENSE : TagType.INCOME).ordinal();
        TestApp.db(session -> {
            List<Long> ids = new ArrayList<>();
            for (String name : tagNames.split(", ")) {
                Tag tag = session.getTagDao().queryBuilder().where(TagDao.Properties.Name.eq(name),
                        TagDao.Properties.Type.eq(type)).unique();
                ids.add(tag != null ? tag.getId() : session.getTagDao().insert(new Tag(null, type, name, date)));
            }
            Collections.sort(ids);
            TagGroup group = session.getTagGroupDao().queryBuilder().where(
                    TagGroupDao.Properties.Name.eq(ids.toString()), TagGroupDao.Properties.Type.eq(type)).unique();
            if (group == null) {
                group = new TagGroup(null, type, ids.toString());
                session.getTagGroupDao().insert(group);
                for (Long id : ids) session.getTagJoinDao().insert(new TagJoin(null, id, group.getId()));
            }
            Balance balance = new Balance();
            balance.setCurrencyCode(currency);
            balance.setSavings(savings);
            balance.setExpense(savings == null ? -amount : amount);
            balance.setDate(date);
            balance.setTagGroup(group);
            return session.getBalanceDao().insert(balance);
        });
    }

    /** All stored entries, oldest first. */
    public static List<Balance> rows() throws Exception {
        return TestApp.db(session -> session.getBalanceDao().queryBuilder()
                .orderAsc(me.lam.financemanager.daos.BalanceDao.Properties.Id).list());
    }

    /** How many tags, tag groups and tag joins are stored, e.g. "2 tags, 2 groups, 3 joins". */
    public static String tagCounts() throws Exception {
        return TestApp.db(session -> session.getTagDao().count() + " tags, " + session.getTagGroupDao().count()
                + " groups, " + session.getTagJoinDao().count() + " joins");
    }

    /** Taps a tab of the expenses page and returns its list. */
    public static RecyclerView showExpensesTab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.expenses_tabs)).getTabAt(index).select();
        TestApp.run();
        ViewPager pager = (ViewPager) main.findViewById(R.id.expenses_view_pager);
        return (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /**
     * Scrolls through the list as the user does, drawing it so the sticky headers bind, and
     * returns the texts of each header, as "[...]", and of each row, in order, once they have
     * stopped changing (rows, merged rows and header totals arrive in the background).
     */
    public static List<String> listTexts(RecyclerView list) throws Exception {
        List<String> last = null;
        for (int pass = 0; pass < 10; pass++) {
            List<String> texts = scrollThrough(list);
            if (!texts.isEmpty() && texts.equals(last)) return texts;
            last = texts;
        }
        return last;
    }

    private static List<String> scrollThrough(RecyclerView list) throws Exception {
        List<String> texts = new ArrayList<>();
        StickyRecyclerHeadersAdapter adapter = (StickyRecyclerHeadersAdapter) list.getAdapter();
        list.scrollToPosition(0);
        TestApp.run();
        int next = 0;
        long lastHeader = Long.MIN_VALUE;
        while (next < list.getAdapter().getItemCount()) {
            draw(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                int position = list.getChildAdapterPosition(list.getChildAt(i));
                if (position != next) continue;
                if (adapter.getHeaderId(position) != lastHeader) {
                    lastHeader = adapter.getHeaderId(position);
                    texts.add("[" + String.join(" | ", texts(headers(list).getHeaderView(list, position))) + "]");
                }
                texts.add(String.join(" | ", texts(list.getChildAt(i))));
                next++;
            }
            list.scrollBy(0, list.getHeight() / 2);
        }
        list.scrollToPosition(0);
        TestApp.run();
        return texts;
    }

    /** Taps the sticky header drawn for the given adapter position (the list scrolled to its top). */
    @SuppressWarnings("unchecked")
    public static void tapHeader(RecyclerView list, int position) throws Exception {
        draw(list);
        Field rects = StickyRecyclerHeadersDecoration.class.getDeclaredField("mHeaderRects");
        rects.setAccessible(true);
        Rect rect = ((SparseArray<Rect>) rects.get(headers(list))).get(position);
        tap(list, rect.exactCenterX(), rect.exactCenterY());
    }

    /** The trimmed texts of the visible TextViews under a view, in a window or not (headers are not). */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static StickyRecyclerHeadersDecoration headers(RecyclerView list) throws Exception {
        Field decorations = RecyclerView.class.getDeclaredField("mItemDecorations");
        decorations.setAccessible(true);
        for (Object decoration : (List<?>) decorations.get(list)) {
            if (decoration instanceof StickyRecyclerHeadersDecoration) return (StickyRecyclerHeadersDecoration) decoration;
        }
        throw new AssertionError("no sticky headers");
    }

    private static void draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }
}
