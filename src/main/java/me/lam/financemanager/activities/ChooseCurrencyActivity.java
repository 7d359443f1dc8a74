/*
 * Builds a currency picker in two steps. onCreate inflates the layout and keeps the pager and tab
 * views. initViews then fills a TabPagerAdapter with ChooseCurrencyFragment pages, so it needs
 * those views and must run afterwards. Each page is configured only by the arguments Bundle it is
 * created with.
 */
package me.lam.financemanager.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import me.lam.financemanager.R;
import me.lam.financemanager.faces.adapters.TabPagerAdapter;
import me.lam.financemanager.fragments.ChooseCurrencyFragment;

/**
 * Hosts ChooseCurrencyFragment, which hands the chosen Currency back. With a String[] of allowed
 * codes it shows one page of just those; otherwise two tabs, the supported currencies (type 0)
 * and all currencies with search (type 1).
 */
public class ChooseCurrencyActivity extends BaseActivity {
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_currency);
        setupToolbar(R.id.choose_currency_toolbar, true);
        mViewPager = (ViewPager) findViewById(R.id.choose_currency_view_pager);
        mTabLayout = (TabLayout) findViewById(R.id.choose_currency_tabs);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), mViewPager);
        // Both this extra and the argument below are keyed by the class name of String[].
        String[] codes = getIntent().getStringArrayExtra(String[].class.getName());
        if (codes != null) {
            Bundle args = new Bundle();
            args.putStringArray(String[].class.getName(), codes);
            pagerAdapter.addFragment(Fragment.instantiate(this, ChooseCurrencyFragment.class.getName(), args), getString(R.string.title_choose_currency));
            // A single page needs no tab bar.
            mTabLayout.setVisibility(View.GONE);
        } else {
            Bundle supported = new Bundle();
            // The fragment has to read this same key; 0 and 1 choose the page type.
            supported.putInt("KEY_FRAGMENT_TYPE", 0);
            Bundle all = new Bundle();
            all.putInt("KEY_FRAGMENT_TYPE", 1);
            pagerAdapter.addFragment(Fragment.instantiate(this, ChooseCurrencyFragment.class.getName(), supported), getString(R.string.currencies_supported));
            pagerAdapter.addFragment(Fragment.instantiate(this, ChooseCurrencyFragment.class.getName(), all), getString(R.string.currencies_all));
        }
        mViewPager.setAdapter(pagerAdapter);
        // Tabs are created from the adapter's page titles, so the adapter has to be set first.
        mTabLayout.setupWithViewPager(mViewPager);
    }
}
