/*
 * A small stand-in for IntentPickerSheetView of Flipboard's bottomsheet-commons library, written
 * for this project (not the library's code). It holds only the members the app calls.
 */
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A sheet listing the activities that PackageManager finds for an intent, under a title. A tap on
 * a row hands that activity to the OnIntentPickedListener.
 */
public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    /**
     * One activity that can handle the intent.
     */
    public static class ActivityInfo {
        public final String label;
        private final ComponentName componentName;
        private final Drawable icon;

        ActivityInfo(String label, ComponentName componentName, Drawable icon) {
            this.label = label;
            this.componentName = componentName;
            this.icon = icon;
        }

        /**
         * A copy of the intent aimed at this activity.
         */
        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    private final List<ActivityInfo> activities = new ArrayList<>();
    private final LinearLayout itemsView;
    private final OnIntentPickedListener listener;

    public IntentPickerSheetView(Context context, Intent intent, int titleRes,
                                 OnIntentPickedListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        TextView titleView = new TextView(context);
        titleView.setText(titleRes);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setPadding(dp(16), dp(16), dp(16), dp(8));
        addView(titleView);
        ScrollView scrollView = new ScrollView(context);
        itemsView = new LinearLayout(context);
        itemsView.setOrientation(VERTICAL);
        scrollView.addView(itemsView);
        addView(scrollView);

        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            activities.add(new ActivityInfo(String.valueOf(info.loadLabel(pm)),
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                    info.loadIcon(pm)));
        }
        showActivities();
    }

    /**
     * Orders the listed activities with the given comparator.
     */
    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        Collections.sort(activities, sortMethod);
        showActivities();
    }

    /**
     * Rows form one vertical list of icon and label in this stub, unlike the library's view, which
     * lays the activities out as a grid of icons.
     */
    private void showActivities() {
        itemsView.removeAllViews();
        for (final ActivityInfo info : activities) {
            TextView row = new TextView(getContext());
            row.setText(info.label);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(dp(48));
            row.setPadding(dp(16), 0, dp(16), 0);
            row.setCompoundDrawablePadding(dp(16));
            if (info.icon != null) {
                info.icon.setBounds(0, 0, dp(32), dp(32));
            }
            row.setCompoundDrawables(info.icon, null, null, null);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIntentPicked(info);
                    }
                }
            });
            itemsView.addView(row);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
