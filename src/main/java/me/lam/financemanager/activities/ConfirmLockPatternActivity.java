package me.lam.financemanager.activities;

import me.lam.financemanager.R;

/**
 * Asks for the stored unlock pattern; the right one returns RESULT_OK, a wrong one says so and
 * lets the user try again. Leaving it returns no result, which BaseActivity answers by closing
 * the app.
 */
public class ConfirmLockPatternActivity extends ChooseLockPatternActivity {

    @Override
    protected int getFirstMessage() {
        return R.string.lock_pattern_unlock;
    }

    @Override
    protected void onPatternEntered(String entered) {
        if (lockSettings.checkPattern(entered)) {
            setResult(RESULT_OK);
            finish();
        } else {
            mMessageView.setText(R.string.lock_pattern_wrong);
        }
    }
}
