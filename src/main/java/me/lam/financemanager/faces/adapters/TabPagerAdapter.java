/*
 * Supplies a ViewPager's tab fragments and titles from two parallel lists filled by addFragment,
 * whose call order sets each page's position. getItem prefers a fragment the FragmentManager
 * already holds for that position.
 */
package me.lam.financemanager.faces.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    private final ViewPager viewPager;

    private final List<Fragment> fragments = new ArrayList<>();

    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm, ViewPager viewPager) {
        super(fm);
        this.fragmentManager = fm;
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        // Prefer a fragment already attached under the pager's default tag
        Fragment fragment =
                fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);

        return fragment == null ? fragments.get(position) : fragment;
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
