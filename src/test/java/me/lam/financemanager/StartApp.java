package me.lam.financemanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import me.lam.financemanager.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the host does it: launches the app's MainActivity in Robolectric with the storage
 * mounted and its permissions granted, lets the main looper run, prints what the screen shows and saves a
 * screenshot to target/start-screenshot.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestApp.startMain();
        System.out.println("Database ready: " + TestApp.isDatabaseReady() + ", default currency: "
                + me.lam.financemanager.utils.CurrencyHelper.getCurrencyCode(activity));
        View root = activity.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Page: " + pager.getCurrentItem());
        System.out.println("Visible texts:");
        for (String text : TestApp.texts(root)) {
            System.out.println("  " + text);
        }

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
