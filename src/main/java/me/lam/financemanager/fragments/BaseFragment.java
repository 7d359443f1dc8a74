/*
 * Gives fragments shared helpers: relative date labels, throttled clicks, debounced text changes,
 * tinted compound drawables and a slide transition when starting an activity. onViewCreated queues
 * the abstract onViewReady hook, so a subclass binds its views in onViewCreated and does its setup
 * in onViewReady. refresh and filter are empty hooks that container fragments override to pass
 * calls on to their pages. Activity starts go through the host activity, so results are delivered
 * to the activity rather than to this fragment.
 */
package me.lam.financemanager.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import me.lam.financemanager.R;

/**
 * Base for the app's fragments. Subclass setup goes in onViewReady, and every Rx chain here is
 * passed bindUntilEvent(DESTROY_VIEW) so its subscription is tied to the view's lifetime.
 */
public abstract class BaseFragment extends com.trello.rxlifecycle.components.support.RxFragment {

    /**
     * Does nothing while getActivity() is null. The content view is looked up once, and the runnable uses
     * that same view 50 ms later.
     */
    private void playExitAnimation() {
        // Skipped when the fragment is detached, because the content view is found through the
        // activity.
        if (getActivity() != null) {
            final View content = ButterKnife.findById(getActivity(), android.R.id.content);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    content.startAnimation(
                            AnimationUtils.loadAnimation(getActivity(), R.anim.push_out_left)
                    );
                }
            };
            content.postDelayed(runnable, 50);
        }
    }

    /**
     * Posted twice, first to the decor view's queue and then through a new Handler on the main
     * looper. onViewReady therefore runs at least two message-queue turns after onViewCreated(View, Bundle),
     * never inside it.
     */
    private void postViewReady(final View view, final Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onViewReady(view, savedInstanceState);
                    }
                });
            }
        });
    }

    /**
     * Checks run in order: today, tomorrow, yesterday, same calendar week, then a plain date. For
     * example, a date three days ago in the current week gets a weekday label, while the same gap
     * across a week boundary falls through to the default date format.
     */
    public String formatRelativeDate(long dateInMillis) {
        String dateString;

        if (DateUtils.isToday(dateInMillis)) {
            dateString = getString(R.string.today);
        } else if (DateUtils.isToday(dateInMillis - DateUtils.DAY_IN_MILLIS)) {
            dateString = getString(R.string.tomorrow);
        } else if (DateUtils.isToday(dateInMillis + DateUtils.DAY_IN_MILLIS)) {
            dateString = getString(R.string.yesterday);
        } else {
            Calendar now = Calendar.getInstance();
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(dateInMillis);
            // Both YEAR and WEEK_OF_YEAR must match, and week boundaries follow the default
            // Calendar's first day of the week.
            if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                    && now.get(Calendar.WEEK_OF_YEAR) == date.get(Calendar.WEEK_OF_YEAR)) {
                dateString = DateUtils.formatDateTime(getContext(), dateInMillis, DateUtils.FORMAT_SHOW_WEEKDAY);
            } else {
                // DateFormat.format accepts the Long as a Number and formats it as milliseconds
                // since the epoch, in the default style and locale.
                dateString = DateFormat.getDateInstance().format(dateInMillis);
            }
        }

        return dateString;
    }

    public void refresh() {
    }

    /**
     * Starts the intent from getActivity() instead of from this fragment.
     */
    @Override
    public void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super runs first, so the base classes finish their onViewCreated work before the ready
        // hook is queued.
        postViewReady(view, savedInstanceState);
    }

    /**
     * throttleFirst passes the first click and drops any others for one second after it: clicks at
     * 0 s, 0.4 s and 1.2 s deliver the ones at 0 s and 1.2 s.
     */
    public void setOnThrottledClick(View view, rx.functions.Action1<Void> actionCallback) {
        com.jakewharton.rxbinding.view.RxView.clicks(view)
                .throttleFirst(1L, TimeUnit.SECONDS)
                .compose(bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(actionCallback);
    }

    /**
     * The drawable is loaded and tinted off the main thread, then set on the main thread unless
     * the view has been destroyed. SRC_IN paints color over the drawable's opaque pixels and keeps
     * its alpha shape.
     */
    public void setLeftDrawable(TextView textView, int drawableResId, int color) {
        rx.Observable.just(drawableResId)
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<Integer, Drawable>() {
                    @Override
                    public Drawable call(Integer drawableResId) {
                        // The map runs on the io scheduler chosen by the observeOn before it;
                        // subscribeOn(computation) only covers emitting the id.
                        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(textView.getContext(), drawableResId);
                        if (drawable != null) {
                            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        }
                        return drawable;
                    }
                })
                .compose(bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Drawable>() {
                    @Override
                    public void call(Drawable drawable) {
                        // This call replaces all four compound drawables, so any top, right or
                        // bottom drawable is removed, and a null drawable also clears the left
                        // one.
                        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                });
    }

    /**
     * debounce emits only after 200 ms with no new event, so typing a, ab, abc quickly gives one
     * event for abc. It emits off the main thread, which is why observeOn follows.
     */
    public void setOnTextChanged(TextView textView, rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent> actionCallback) {
        com.jakewharton.rxbinding.widget.RxTextView.textChangeEvents(textView)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(actionCallback);
    }

    /**
     * Uses the same pipeline as setLeftDrawable, but places the tinted drawable in the right slot.
     */
    public void setRightDrawable(TextView textView, int drawableResId, int color) {
        rx.Observable.just(drawableResId)
                .subscribeOn(rx.schedulers.Schedulers.computation())
                .observeOn(rx.schedulers.Schedulers.io())
                .map(new rx.functions.Func1<Integer, Drawable>() {
                    @Override
                    public Drawable call(Integer drawableResId) {
                        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(textView.getContext(), drawableResId);
                        if (drawable != null) {
                            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        }
                        return drawable;
                    }
                })
                .compose(bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Drawable>() {
                    @Override
                    public void call(Drawable drawable) {
                        // The null arguments clear the left, top and bottom drawables.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    }
                });
    }

    /**
     * Empty hook; containers send a null filterType and query to clear filtering.
     */
    public void filter(Integer filterType, String query) {
    }

    /**
     * The pending transition must follow startActivity to apply to that start; the exit animation
     * on the old content then plays 50 ms later.
     */
    public void startActivityWithSlide(Intent intent) {
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        playExitAnimation();
    }

    /**
     * Runs on the main thread once postViewReady's two posts have passed. savedInstanceState is
     * the bundle given to onViewCreated(View, Bundle).
     */
    protected abstract void onViewReady(View view, Bundle savedInstanceState);

    /**
     * Delegates to getActivity() instead of the base implementation.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }
}
