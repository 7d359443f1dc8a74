/*
 * Shows four income pages in a tabbed pager, plus a search box in the options menu whose text is
 * forwarded to every added page through filter. setupViewPager builds the pages only once the view
 * is ready and the fragment is visible, and the adapter is dropped along with the view. A String
 * event can preset a filter type and query on the search view's tag; the next page selection opens
 * the search, and the resulting text change applies that filter once. Balance events and a
 * database count decide whether the search item is shown.
 */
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
import me.lam.financemanager.utils.EventBus;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts four income pages in a tabbed ViewPager with a menu search box. It receives EventBus
 * events between onCreate(Bundle) and onDestroy().
 */
public class IncomesFragment extends BaseFragment {

    /**
     * Set by ButterKnife.bind in onViewCreated, and null after onDestroyView unbinds them.
     */
    @Bind(R.id.incomes_tabs) TabLayout mTabLayout;
    @Bind(R.id.incomes_view_pager) ViewPager mViewPager;

    /**
     * Created in onCreateOptionsMenu, so it is null until the menu exists; its tag holds a pending
     * {filterType, query} pair or null.
     */
    private SearchView searchView;
    /**
     * Null means no pages have been built for the current view.
     */
    private TabPagerAdapter pagerAdapter;

    /**
     * Acts only when the search is expanded, and then filter(null, null) clears the filter on
     * every added page.
     */
    private void collapseSearch() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            searchView.clearFocus();
            filter(null, null);
        }
    }

    /**
     * searchTag[0] is parsed as a filter type and searchTag[1] is the query. Both are read later, by the
     * page-change handler and by the next query text change.
     */
    private void applySearchTag(String[] searchTag) {
        // A tag that arrives before the menu exists is dropped.
        if (searchView != null) {
            searchView.setTag(searchTag);
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Called from both onViewReady and setUserVisibleHint(). The pagerAdapter == null check ensures the pages are
     * set up only once, and only while getUserVisibleHint() is true.
     */
    private void setupViewPager() {
        if (getUserVisibleHint() && mViewPager != null && pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getFragmentManager(), mViewPager);
            // Pages are added in tab order, at indexes 0 to 3, and the index saved in preferences
            // refers to this order.
            pagerAdapter.addFragment(android.support.v4.app.Fragment.instantiate(getActivity(), IncomeTagsFragment.class.getName(), null),
                    getString(R.string.title_daily));
            pagerAdapter.addFragment(android.support.v4.app.Fragment.instantiate(getActivity(), IncomeDateFragment.class.getName(), null),
                    getString(R.string.title_monthly));
            pagerAdapter.addFragment(android.support.v4.app.Fragment.instantiate(getActivity(), IncomesByMonthFragment.class.getName(), null),
                    getString(R.string.title_yearly));
            pagerAdapter.addFragment(android.support.v4.app.Fragment.instantiate(getActivity(), IncomesListFragment.class.getName(), null),
                    getString(R.string.title_summary));
            // An offscreen limit equal to the page count (4) keeps every page within range of the
            // current one, so the pager does not destroy distant pages.
            mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
            mViewPager.setAdapter(pagerAdapter);
            // Restores the last selected page without animation, and defaults to page 0 on first
            // use.
            mViewPager.setCurrentItem(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                            "KEY_INCOMES_VIEW_PAGER_INDEX", 0), false);
            // Every page change saves its index. Search then collapses if no tag is pending;
            // otherwise it opens with searchTag[1] as the query, which is not submitted.
            com.jakewharton.rxbinding.support.v4.view.RxViewPager.pageSelections(mViewPager)
                    .compose(bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<Integer>() {
                        @Override
                        public void call(Integer position) {
                            // apply writes asynchronously, so a page change does not block the
                            // main thread.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                    .putInt("KEY_INCOMES_VIEW_PAGER_INDEX", position)
                                    .apply();
                            // Clear or apply the search tags
                            if (searchView != null) {
                                // With no pending tag this is a plain page change, so any open
                                // search is closed.
                                if (searchView.getTag() == null) {
                                    collapseSearch();
                                } else {
                                    String[] searchTag = (String[]) searchView.getTag();
                                    searchView.setIconified(false);
                                    // setQuery fires onQueryTextChange, which reads the tag,
                                    // filters with its type and then clears it.
                                    searchView.setQuery(searchTag[1], false);
                                    // Posted to run after the expand, and then hides the keyboard
                                    // for the search view's window.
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
            // Screens wider than 480 pixels get fixed tabs: a 1080-pixel-wide screen uses
            // MODE_FIXED, while a 480-pixel one scrolls.
            mTabLayout.setTabMode(getActivity().getResources().getDisplayMetrics().widthPixels > 480 ?
                    TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
            // Called after setAdapter, so the tabs are created from the adapter's page titles.
            mTabLayout.setupWithViewPager(mViewPager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_incomes, container, false);
    }

    /**
     * Calls getActivity().supportInvalidateOptionsMenu() and refreshes only the pages whose isAdded() is true.
     */
    @Override
    public void refresh() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (pagerAdapter != null) {
            for (int i = 0, count = pagerAdapter.getCount(); i < count; i++) {
                if (pagerAdapter.getItem(i) instanceof BaseFragment) {
                    BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(i);
                    if (fragment.isAdded()) {
                        fragment.refresh();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        // Registration pairs with the unregister in onDestroy().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Counts balances in any of five categories through DatabaseManager. The search item is
        // shown only when that count is above zero and the main activity's pager is on page 1; for
        // example, a count of 3 with that pager on page 0 hides it.
        DatabaseManager.queryFromFragment(this, Balance.class,
                new DatabaseManager.DaoFunction<BalanceDao, Long>() {
                    @Override
                    public Long apply(BalanceDao balanceDao) {
                        return balanceDao
                                .queryBuilder()
                                .whereOr(
                                        balanceDao.queryTaggedSavingsAndExpense(),
                                        balanceDao.queryDeposits(),
                                        new de.greenrobot.dao.query.WhereCondition[]{
                                                balanceDao.queryAccountedSavingsAndExpense(),
                                                balanceDao.queryTransfers(),
                                                balanceDao.queryUntaggedSavingsAndExpense()})
                                .count();
                    }
                }, new DatabaseManager.ResultCallback<Long>() {
                    @Override
                    public void onResult(Long count) {
                        // If the fragment has been detached, getActivity() is null, the instanceof
                        // check fails and the menu stays as it is.
                        if (getActivity() instanceof MainActivity) {
                            ViewPager viewPager = ((MainActivity) getActivity()).getViewPager();
                            if (viewPager != null) {
                                MenuItem searchItem = menu.findItem(R.id.action_search);
                                if (searchItem != null) {
                                    // A null count hides the item in the same way as zero.
                                    searchItem.setVisible(count != null && count > 0
                                            && viewPager.getCurrentItem() == 1);
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The whole main activity menu is inflated here, including the share and settings items
        // handled below.
        inflater.inflate(R.menu.activity_main_menu, menu);
        // Initialize search UI
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // Kept in the field so that page changes, search events and collapseSearch can reach
            // it.
            searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                // Disable text copy
                View searchTextView = ButterKnife.findById(searchView, R.id.search_src_text);
                if (searchTextView != null) {
                    searchTextView.setLongClickable(false);
                }
                searchView.setQueryHint(searchView.getResources().getString(R.string.action_search));
                // Losing focus collapses search, clears filters and calls show() on the FAB. The nav
                // view is hidden while the search has focus.
                searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            searchView.setIconified(true);
                            searchView.clearFocus();
                            filter(null, null);
                            if (getActivity() instanceof MainActivity) {
                                ((FloatingActionButton) ButterKnife.findById(
                                        getActivity(), R.id.main_fab)).show();
                            }
                        }

                        if (getActivity() instanceof MainActivity) {
                            ButterKnife.findById(
                                    getActivity(), R.id.main_nav_view)
                                    .setVisibility(hasFocus ? View.GONE : View.VISIBLE);
                            android.support.v7.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
                            if (actionBar != null) {
                                // The home icon is shown only while the search has focus.
                                actionBar.setDisplayShowHomeEnabled(hasFocus);
                            }
                        }
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting collapses the search and clears filters; returning false
                        // leaves the SearchView's own submit handling in place.
                        searchView.setIconified(true);
                        searchView.clearFocus();
                        filter(null, null);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // A pending tag sends the first text change to its page, then the tag is
                        // cleared, so later typing filters with a null filter type. A non-numeric
                        // tag[0] makes parseInt throw NumberFormatException.
                        if (searchView.getTag() == null) {
                            filter(null, newText);
                        } else {
                            String[] tag = (String[]) searchView.getTag();
                            int filterType = Integer.parseInt(tag[0]);
                            filter(filterType, newText);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding before super sets mViewPager and mTabLayout before BaseFragment queues
        // onViewReady, which uses them.
        ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void filter(Integer filterType, String query) {
        // Forwards to pages whose isAdded() is true. Does nothing before setupViewPager has run.
        if (pagerAdapter != null) {
            for (int i = 0, count = pagerAdapter.getCount(); i < count; i++) {
                if (pagerAdapter.getItem(i) instanceof BaseFragment) {
                    BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(i);
                    if (fragment.isAdded()) {
                        fragment.filter(filterType, query);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Share and settings are handled only when the host is MainActivity.
            case R.id.action_share:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).shareApp();
                }
                break;
            case R.id.action_settings:
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).openSettings();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onViewReady(View view, Bundle savedInstanceState) {
        // Builds the pages once the view is ready, if the fragment is visible by then.
        setupViewPager();
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the view fields, which setupViewPager checks.
        ButterKnife.unbind(this);
        // A new view gets a new pager, which setupViewPager fills only without an adapter.
        pagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The visible hint can arrive before or after the view exists. setupViewPager waits for
        // mViewPager, so whichever of the two comes last builds the pages.
        super.setUserVisibleHint(isVisibleToUser);
        setupViewPager();
    }

    /**
     * Acts only while the fragment is visible and attached, and only for strings that start with
     * this class's name.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchEvent(String event) {
        // Expected form: class name, ';', filter type, ';', query. For example,
        // "me.lam.financemanager.fragments.IncomesFragment;1;salary" gives {"1", "salary"}.
        if (getUserVisibleHint() && !TextUtils.isEmpty(event) && event.startsWith(getClass().getName()) && getActivity() != null) {
            // The part after the first ';' holds the filter type and the query
            applySearchTag(event.substring(event.indexOf(";") + ";".length()).split(";"));
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onBalanceEvent(Balance balance) {
        // Ignored while the fragment is not marked visible to the user.
        if (getUserVisibleHint()) {
            // Only these five kinds of balance call getActivity().supportInvalidateOptionsMenu(), and other balances are ignored.
            // balance must not be null.
            if (balance.isTaggedSavingsAndExpense()
                    || balance.isDeposit()
                    || balance.isAccountedSavingsAndExpense()
                    || balance.isTransfer()
                    || balance.isUntaggedSavingsAndExpense()) {
                if (getActivity() != null) {
                    // Invalidating the menu makes onPrepareOptionsMenu run the count again.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Collapsing on pause also clears any filter applied to the pages.
        collapseSearch();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate(Bundle).
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
