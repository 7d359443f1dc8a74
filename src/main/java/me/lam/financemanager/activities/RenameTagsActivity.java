/*
 * Shows two tabbed pages of the same tag-renaming fragment, one for expenses and one for incomes,
 * told apart only by the KEY_FRAGMENT_TYPE argument. onCreate inflates the layout and binds the
 * pager and the tabs. initViews then fills the pager and links the tabs to it, so it needs those
 * fields already bound.
 */
package me.lam.financemanager.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import me.lam.financemanager.R;
import me.lam.financemanager.faces.adapters.TabPagerAdapter;
import me.lam.financemanager.fragments.RenameTagsFragment;

public class RenameTagsActivity extends BaseActivity {

    @Bind(R.id.rename_tags_view_pager) ViewPager mViewPager;
    @Bind(R.id.rename_tags_tabs) TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_tags);
        setupToolbar(R.id.rename_tags_toolbar, true);
        ButterKnife.bind(this);
    }

    @Override
    protected void initViews(Bundle bundle) {

        // Type 0 goes with the expense tab and type 1 with the income tab added below.
        Bundle expenseArgs = new Bundle();
        expenseArgs.putInt("KEY_FRAGMENT_TYPE", 0);

        Bundle incomeArgs = new Bundle();
        incomeArgs.putInt("KEY_FRAGMENT_TYPE", 1);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), mViewPager);
        pagerAdapter.addFragment(Fragment.instantiate(this, RenameTagsFragment.class.getName(), expenseArgs), getString(R.string.expense));
        pagerAdapter.addFragment(Fragment.instantiate(this, RenameTagsFragment.class.getName(), incomeArgs), getString(R.string.income));

        mViewPager.setAdapter(pagerAdapter);
        // The tabs are built from the pager's adapter, one per page, in the order the pages were
        // added.
        mTabLayout.setupWithViewPager(mViewPager);
    }
}
