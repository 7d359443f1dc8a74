/*
 * A small stand-in for ACProgressFlower of the ACProgressLite library (cc.cloudist.acplibrary),
 * written for this project (not the library's code). Only the members the app calls.
 */
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;

/**
 * A progress dialog: a dark rounded box with a ring of petals, one after another lit in the theme
 * colour and fading to the fade colour, turning clockwise (direction 100) or anticlockwise.
 */
public class ACProgressFlower extends Dialog {
    private static final int DIRECT_CLOCKWISE = 100;
    private static final int PETALS = 12;
    private static final long FRAME_MILLIS = 80;

    private ACProgressFlower(Builder builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(new FlowerView(builder));
    }

    public static class Builder {
        private final Context context;
        private int direction = DIRECT_CLOCKWISE;
        private int themeColor = Color.WHITE;
        private int fadeColor = Color.DKGRAY;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder direction(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }

    private static class FlowerView extends View {
        private final Builder builder;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;
        private int step;
        private boolean running;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                step = (step + 1) % PETALS;
                invalidate();
                if (running) {
                    postDelayed(this, FRAME_MILLIS);
                }
            }
        };

        FlowerView(Builder builder) {
            super(builder.context);
            this.builder = builder;
            size = Math.round(100 * getResources().getDisplayMetrics().density);
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.argb(0xCC, 0, 0, 0));
            box.setCornerRadius(size / 10f);
            setBackground(box);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(size / 20f);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(size, size);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            running = true;
            postDelayed(tick, FRAME_MILLIS);
        }

        @Override
        protected void onDetachedFromWindow() {
            running = false;
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float center = size / 2f;
            int sign = builder.direction == DIRECT_CLOCKWISE ? 1 : -1;
            for (int i = 0; i < PETALS; i++) {
                // Petal i lags the lit petal by "age" steps; older petals are closer to the fade colour.
                int age = ((step - i * sign) % PETALS + PETALS) % PETALS;
                paint.setColor(blend(builder.themeColor, builder.fadeColor, age / (float) (PETALS - 1)));
                canvas.save();
                canvas.rotate(i * 360f / PETALS, center, center);
                canvas.drawLine(center, size * 0.2f, center, size * 0.38f, paint);
                canvas.restore();
            }
        }

        private static int blend(int from, int to, float ratio) {
            return Color.argb(
                    Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * ratio),
                    Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * ratio),
                    Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * ratio),
                    Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio));
        }
    }
}
