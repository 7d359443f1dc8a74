/*
 * Turns a ViewPager into a pager over its own inflated child views: the adapter hands back
 * existing children instead of creating pages. Page 1 is 7/9 of the pager's width. When a page is
 * selected, the listener enables only the leaf views of that page and disables those on every
 * other page. The transformer keeps a page that scrolls off to the left in place while it fades,
 * so the next page slides over it. Below Honeycomb it uses NineOldAndroids' ViewHelper in place of
 * View's translation and alpha setters.
 */
package me.lam.financemanager.faces;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.lam.financemanager.R;

public class CalculatorPadViewPager extends ViewPager {

    public CalculatorPadViewPager(Context context) {
        this(context, null);
    }

    public CalculatorPadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run right after super(), so pagerAdapter, pageChangeListener and
        // pageTransformer are already set here even though they are declared below. At this point
        // no XML children exist yet; onFinishInflate later tells the adapter they have arrived.
        setAdapter(pagerAdapter);
        setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), android.R.color.black));
        addOnPageChangeListener(pageChangeListener);
        setPageMargin(getResources().getDimensionPixelSize(R.dimen.pad_page_margin));
        setPageTransformer(false, pageTransformer);
    }

    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The child at this position already lives in the pager, so it is returned as the page
            // without being added to the container.
            return getChildAt(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            removeViewAt(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the child view itself as the page object.
            return view == object;
        }

        @Override
        public int getCount() {
            // The page count tracks the current child count, so it is 0 until inflation adds the
            // children.
            return getChildCount();
        }

        @Override
        public float getPageWidth(int position) {
            // Page 1 takes 7/9 of the width, so part of the following page shows in the remaining
            // 2/9; every other page fills the width.
            if (position != 1) {
                return 1.f;
            } else {
                return 7.f / 9.f;
            }
        }
    };

    private final OnPageChangeListener pageChangeListener = new SimpleOnPageChangeListener() {
        // Recurses down to leaf views; ViewGroups along the way are not toggled, only their
        // leaves.
        private void setChildrenEnabled(View root, boolean enabled) {
            if (root instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) root;
                for (int index = 0; index < viewGroup.getChildCount(); ++index) {
                    setChildrenEnabled(viewGroup.getChildAt(index), enabled);
                }
            } else {
                root.setEnabled(enabled);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only applies while this pager's own adapter is in use.
            if (getAdapter() == pagerAdapter) {
                for (int index = 0; index < getChildCount(); ++index) {
                    setChildrenEnabled(getChildAt(index), index == position);
                }
            }
        }
    };

    private final PageTransformer pageTransformer = new PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            // A negative position means the page lies to the left of the current one. Translating
            // by width × -position cancels the scroll, and alpha drops with it. For example, at
            // -0.25 the page is shifted back a quarter width and drawn at alpha 0.75; at -1 or
            // less, alpha is 0.
            if (position < 0.f) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    page.setTranslationX(getWidth() * -position);
                    float alpha = Math.max(1 + position, 0.f);
                    page.setAlpha(alpha);
                } else {
                    com.nineoldandroids.view.ViewHelper.setTranslationX(page, getWidth() * -position);
                    final float alpha = Math.max(1 + position, 0.f);
                    com.nineoldandroids.view.ViewHelper.setAlpha(page, alpha);
                }
            } else {
                // Resets pages at or right of the current one, so a page that earlier faded out is
                // shown normally again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    page.setTranslationX(0.f);
                    page.setAlpha(1.f);
                } else {
                    com.nineoldandroids.view.ViewHelper.setTranslationX(page, 0.f);
                    com.nineoldandroids.view.ViewHelper.setAlpha(page, 1.f);
                }
            }
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation ends, so the adapter is notified for the ViewPager to
        // pick up the pages.
        if (getAdapter() == pagerAdapter) {
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
