package me.lam.financemanager.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.faces.adapters.TabPagerAdapter;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBusManager;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts four income pages in a tabbed ViewPager with a menu search box. It receives EventBus
 * events between a(Bundle) and u().
 */
public class IncomesFragment extends BaseFragment {

    @Bind(R.id.incomes_tabs) TabLayout mTabLayout;
    @Bind(R.id.incomes_view_pager) ViewPager mViewPager;

    private SearchView searchView;
    private TabPagerAdapter pagerAdapter;

    /**
     * Acts only while the search is expanded. It then clears the filter on every page.
     */
    private void collapseSearch() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.clearFocus();
            filter(null, null);
        }
    }

    /**
     * paras[0] is parsed as a page index and paras[1] is the query. Both are read later, by the
     * page-change handler and by the next query text change.
     */
    private void applySearchTag(String[] paras) {
        if (searchView != null) {
            searchView.setTag(paras);
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Called from both onViewReady and g(). The pagerAdapter == null check ensures the pages are
     * set up only once, and only while q() is true.
     */
    private void setupViewPager() {
        if (q() && mViewPager != null && pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(m(), mViewPager);
            pagerAdapter.addFragment(android.support.v4.app.l.a(j(), IncomeTagsFragment.class.getName(), null),
                    a(R.string.title_daily));
            pagerAdapter.addFragment(android.support.v4.app.l.a(j(), IncomeDateFragment.class.getName(), null),
                    a(R.string.title_monthly));
            pagerAdapter.addFragment(android.support.v4.app.l.a(j(), IncomesByMonthFragment.class.getName(), null),
                    a(R.string.title_yearly));
            pagerAdapter.addFragment(android.support.v4.app.l.a(j(), IncomesListFragment.class.getName(), null),
                    a(R.string.title_summary));
            // The offscreen limit equals the page count, so every page stays created and refresh
            // and filter can reach all of them.
            mViewPager.setOffscreenPageLimit(pagerAdapter.b());
            mViewPager.setAdapter(pagerAdapter);
            // Restores the last saved page without animation, or page 0 if nothing was saved.
            mViewPager.a(
                    PreferenceManager.getDefaultSharedPreferences(j()).getInt(
                            "KEY_INCOMES_VIEW_PAGER_INDEX", 0), false);
            // Every page change saves its index. Search then collapses if no tag is pending;
            // otherwise it opens with paras[1] as the query, which is not submitted.
            com.jakewharton.rxbinding.support.a.a.a_2.a(mViewPager)
                    .a(a(com.trello.rxlifecycle.b_2.DESTROY_VIEW))
                    .a(c.a.b.a_2.a())
                    .a(new c.c.b_2<Integer>() {
                        @Override
                        public void a(Integer integer) {
                            PreferenceManager.getDefaultSharedPreferences(j()).edit()
                                    .putInt("KEY_INCOMES_VIEW_PAGER_INDEX", integer)
                                    .apply();
                            // Clear or apply the search tags
                            if (searchView != null) {
                                if (searchView.getTag() == null) {
                                    collapseSearch();
                                } else {
                                    String[] paras = (String[]) searchView.getTag();
                                    searchView.setIconified(false);
                                    searchView.setQuery(paras[1], false);
                                    // Posted so the keyboard is hidden after the expansion and
                                    // query above have been handled.
                                    searchView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            InputMethodManager imm = (InputMethodManager)
                                                    searchView.getContext().getSystemService(
                                                            Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(
                                                    searchView.getWindowToken(), 0);
                                        }
                                    });
                                }
                            }
                        }
                    });
            // Widths above 480 px get fixed tabs. At 480 px or less the tabs scroll. The width is
            // in pixels, not dp.
            mTabLayout.setTabMode(j().getResources().getDisplayMetrics().widthPixels > 480 ?
                    TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
            mTabLayout.setupWithViewPager(mViewPager);
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_incomes, container, false);
    }

    /**
     * Calls j().c() and refreshes only the pages whose n() is true.
     */
    @Override
    public void refresh() {
        if (j() != null) {
            j().c();
        }
        if (pagerAdapter != null) {
            for (int i = 0, count = pagerAdapter.b(); i < count; i++) {
                if (pagerAdapter.a(i) instanceof BaseFragment) {
                    BaseFragment fragment = (BaseFragment) pagerAdapter.a(i);
                    if (fragment.n()) {
                        fragment.refresh();
                    }
                }
            }
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(true);
        // Registration pairs with the unregister in u().
        EventBusManager.getDefault().register(this);
    }

    @Override
    public void a(final Menu menu) {
        // The search item is shown only when the count query returns more than 0 and the main
        // pager is on index 1. A null count hides it, and the update arrives after the query
        // finishes.
        DatabaseManager.queryFromFragment(this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, Long>() {
                    @Override
                    public Long apply(BalanceDao balanceDao) {
                        return balanceDao
                                .f()
                                .a(
                                        balanceDao.incomeCondition(),
                                        balanceDao.firstSearchCondition(),
                                        new a.a.a.c.i[]{
                                                balanceDao.secondSearchCondition(),
                                                balanceDao.thirdSearchCondition(),
                                                balanceDao.fourthSearchCondition()})
                                .e();
                    }
                }, new DatabaseManager.ResultCallback<Long>() {
                    @Override
                    public void onResult(Long count) {
                        if (j() instanceof MainActivity) {
                            ViewPager viewPager = ((MainActivity) j()).getViewPager();
                            if (viewPager != null) {
                                MenuItem itemSearch = menu.findItem(R.id.action_search);
                                if (itemSearch != null) {
                                    itemSearch.setVisible(count != null && count > 0
                                            && viewPager.getCurrentItem() == 1);
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_main_menu, menu);
        // Initialize search UI
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        if (itemSearch != null) {
            searchView = (SearchView) itemSearch.getActionView();
            if (searchView != null) {
                // Disable text copy
                View searchPlate = ButterKnife.findById(searchView, R.id.search_src_text);
                if (searchPlate != null) {
                    searchPlate.setLongClickable(false);
                }
                searchView.setQueryHint(searchView.getResources().getString(R.string.action_search));
                // Losing focus collapses search, clears filters and calls a() on the FAB. The nav
                // view is hidden while the search has focus.
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            searchView.setIconified(true);
                            searchView.clearFocus();
                            filter(null, null);
                            if (j() instanceof MainActivity) {
                                ((FloatingActionButton) ButterKnife.findById(
                                        j(), R.id.main_fab)).a();
                            }
                        }

                        if (j() instanceof MainActivity) {
                            ButterKnife.findById(
                                    j(), R.id.main_nav_view)
                                    .setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                            android.support.v7.app.a_2 actionBar = ((MainActivity) j()).f();
                            if (actionBar != null) {
                                actionBar.a(hasFocus);
                            }
                        }
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.c_2() {
                    @Override
                    public boolean a(String query) {
                        // Submitting collapses search and clears every filter.
                        searchView.setIconified(true);
                        searchView.clearFocus();
                        filter(null, null);
                        return false;
                    }

                    @Override
                    public boolean b(String newText) {
                        // A pending tag sends the first text change to its page, then the tag is
                        // cleared, so later typing filters with a null page index. A non-numeric
                        // tag[0] makes parseInt throw NumberFormatException.
                        if (searchView.getTag() == null) {
                            filter(null, newText);
                        } else {
                            String[] tag = (String[]) searchView.getTag();
                            int pageIndex = Integer.parseInt(tag[0]);
                            filter(pageIndex, newText);
                            // Reset the tag
                            searchView.setTag(null);
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        super.a(view, savedInstanceState);
    }

    @Override
    public void filter(Integer pageIndex, String query) {
        // Forwards to pages whose n() is true. Does nothing before setupViewPager has run.
        if (pagerAdapter != null) {
            for (int i = 0, count = pagerAdapter.b(); i < count; i++) {
                if (pagerAdapter.a(i) instanceof BaseFragment) {
                    BaseFragment fragment = (BaseFragment) pagerAdapter.a(i);
                    if (fragment.n()) {
                        fragment.filter(pageIndex, query);
                    }
                }
            }
        }
    }

    @Override
    public boolean a(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share:
                if (j() instanceof MainActivity) {
                    ((MainActivity) j()).shareApp();
                }
                break;
            case R.id.action_settings:
                if (j() instanceof MainActivity) {
                    ((MainActivity) j()).openSettings();
                }
                break;
        }
        return super.a(item);
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        setupViewPager();
    }

    @Override
    public void f() {
        ButterKnife.unbind(this);
        super.f();
    }

    @Override
    public void g(boolean isVisibleToUser) {
        super.g(isVisibleToUser);
        // Setup is tried here as well. The pagerAdapter check prevents a second build.
        setupViewPager();
    }

    @org.greenrobot.eventbus.j(a = ThreadMode.MAIN)
    public void onBalanceEvent(String paras) {
        // Expected form: class name, ';', page index, ';', query. For example,
        // "me.lam.financemanager.fragments.IncomesFragment;1;salary" gives {"1", "salary"}.
        if (q() && !TextUtils.isEmpty(paras) && paras.startsWith(getClass().getName()) && j() != null) {
            // The part after the first ';' holds the page index and the query
            applySearchTag(paras.substring(paras.indexOf(";") + ";".length()).split(";"));
        }
    }

    @org.greenrobot.eventbus.j(a = ThreadMode.MAIN)
    public void onBalanceEvent(Balance balance) {
        if (q()) {
            // Only these five kinds of balance call j().c(), and other balances are ignored.
            // balance must not be null.
            if (balance.isTaggedSavingsAndExpense()
                    || balance.isZeroExpenseWithdrawal()
                    || balance.isAccountedSavingsAndExpense()
                    || balance.isTransfer()
                    || balance.isUntaggedSavingsAndExpense()) {
                if (j() != null) {
                    j().c();
                }
            }
        }
    }

    @Override
    public void t() {
        // Collapses search and clears filters before the base call.
        collapseSearch();
        super.t();
    }

    @Override
    public void u() {
        // Pairs with the register in a(Bundle).
        EventBusManager.getDefault().unregister(this);
        super.u();
    }
}
