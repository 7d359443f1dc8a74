/*
 * Keeps a pattern as a string of the tapped dots' child indexes, each added at most once. The
 * continue button hands a non-empty pattern to onPatternEntered and always clears the string and
 * the dot highlights. onPatternEntered and getFirstMessage are the points a subclass overrides.
 * The base version keeps the first entry in firstPattern until a second entry matches it or breaks
 * the attempt.
 */
package me.lam.financemanager.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.lam.financemanager.R;
import me.lam.financemanager.utils.LockSettings;

/**
 * Asks for a new unlock pattern on a 3x3 grid of dots, tapped in order, twice; when both match it
 * is stored and the lock is on.
 */
public class ChooseLockPatternActivity extends BaseActivity {
    protected LockSettings lockSettings;
    protected TextView mMessageView;
    /**
     * Tapping dots 0, 4 and 8 gives "048"; a 3x3 grid has indexes 0 to 8, each one digit, so the
     * indexOf search finds exactly one dot.
     */
    private final StringBuilder pattern = new StringBuilder();
    /**
     * Null until the first entry, and again after a mismatch.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern);
        lockSettings = new LockSettings(getApplicationContext());
        mMessageView = (TextView) findViewById(R.id.lock_pattern_message);
        mMessageView.setText(getFirstMessage());
        final ViewGroup grid = (ViewGroup) findViewById(R.id.lock_pattern_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            final int index = i;
            grid.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View dot) {
                    // A dot counts once per pattern.
                    if (pattern.indexOf(String.valueOf(index)) == -1) {
                        pattern.append(index);
                        dot.setSelected(true);
                    }
                }
            });
        }
        findViewById(R.id.lock_pattern_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue with no dots selected is ignored, but the grid is still cleared.
                if (pattern.length() > 0) {
                    onPatternEntered(pattern.toString());
                }
                pattern.setLength(0);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    grid.getChildAt(i).setSelected(false);
                }
            }
        });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    protected int getFirstMessage() {
        return R.string.lock_pattern_draw;
    }

    protected void onPatternEntered(String entered) {
        if (firstPattern == null) {
            firstPattern = entered;
            mMessageView.setText(R.string.lock_pattern_confirm);
        } else if (firstPattern.equals(entered)) {
            // The pattern is saved only after two entries in a row match exactly.
            lockSettings.setPattern(entered);
            finish();
        } else {
            // On a mismatch the first entry is dropped, so the user has to draw the pattern twice
            // again.
            firstPattern = null;
            mMessageView.setText(R.string.lock_pattern_mismatch);
        }
    }
}
