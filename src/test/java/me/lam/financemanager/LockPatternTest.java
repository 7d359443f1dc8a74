/*
 * Checks the lock pattern. Settings has a switch that opens a screen where a pattern is drawn
 * twice. After that, each start and each return from the background shows a prompt that must be
 * answered with the same pattern. Dots are referred to by index. The app's state is checked
 * through MainActivity, the finishing of the prompt activities and LockSettings.isEnabled.
 */
package me.lam.financemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import me.lam.financemanager.activities.MainActivity;
import me.lam.financemanager.utils.LockSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternTest {

    @Test
    public void lockSwitchedOnAsksAtStartAndOnReturnAndSwitchedOffStopsAsking() throws Exception {
        MainActivity main = TestApp.startMain();
        assertFalse(SettingsScreens.askedForPattern(main));
        android.app.Activity settings = SettingsScreens.openSettings(main);
        // The switch's checked state is read before and after the pattern is chosen.
        android.support.v7.widget.SwitchCompat lockSwitch = (android.support.v7.widget.SwitchCompat) settings.findViewById(R.id.lock_pattern_item);
        assertFalse(lockSwitch.isChecked());
        lockSwitch.performClick();
        TestApp.run();
        android.app.Activity choose = TestApp.startNext(settings);
        SettingsScreens.drawPattern(choose, 0, 4, 8, 5);
        // The same pattern is drawn a second time as confirmation, which closes the screen and
        // leaves the switch on.
        SettingsScreens.drawPattern(choose, 0, 4, 8, 5);
        assertTrue(choose.isFinishing());
        assertTrue(lockSwitch.isChecked());

        // The next start asks; the right pattern opens the app.
        org.robolectric.android.controller.ActivityController<MainActivity> app = SettingsScreens.launch();
        main = app.get();
        assertTrue(SettingsScreens.askedForPattern(main));
        org.robolectric.android.controller.ActivityController<android.app.Activity> prompt = SettingsScreens.openPrompt(app);
        SettingsScreens.drawPattern(prompt.get(), 0, 4, 8, 5);
        assertTrue(prompt.get().isFinishing());
        // Closing the prompt returns to MainActivity, and with the right pattern the app keeps
        // running and stops asking.
        SettingsScreens.closePrompt(prompt, app);
        assertFalse(main.isFinishing());
        assertFalse(SettingsScreens.askedForPattern(main));

        // Leaving for the background asks at once, so the app returns behind the prompt; leaving
        // the prompt closes the app.
        SettingsScreens.leaveAndReturn(app);
        assertTrue(SettingsScreens.askedForPattern(main));
        prompt = SettingsScreens.openPrompt(app);
        // Backing out of the prompt without a pattern finishes MainActivity too.
        prompt.get().onBackPressed();
        SettingsScreens.closePrompt(prompt, app);
        assertTrue(main.isFinishing());

        // Switched off in Settings, the next start opens without asking.
        main = TestApp.startMain();
        // With the lock still on, starting main opens the prompt first, and its result is
        // delivered back to main to unlock it.
        android.app.Activity confirm = TestApp.startNext(main);
        SettingsScreens.drawPattern(confirm, 0, 4, 8, 5);
        TestApp.deliverResult(main, confirm);
        settings = SettingsScreens.openSettings(main);
        lockSwitch = (android.support.v7.widget.SwitchCompat) settings.findViewById(R.id.lock_pattern_item);
        assertTrue(lockSwitch.isChecked());
        lockSwitch.performClick();
        TestApp.run();
        // Switching the lock off opens no screen at all, so it does not ask for the pattern.
        assertNull(shadowOf(settings).getNextStartedActivity());
        main = TestApp.startMain();
        assertFalse(SettingsScreens.askedForPattern(main));
        assertFalse(new LockSettings(RuntimeEnvironment.getApplication()).isEnabled());
    }

    @Test
    public void patternMustMatchTwiceAndAWrongOneIsRefused() throws Exception {
        MainActivity main = TestApp.startMain();
        android.app.Activity settings = SettingsScreens.openSettings(main);
        settings.findViewById(R.id.lock_pattern_item).performClick();
        TestApp.run();
        android.app.Activity choose = TestApp.startNext(settings);
        assertEquals("Tap the dots of a new pattern in order, then Continue", SettingsScreens.message(choose));
        // An empty pattern is ignored and the first message stays.
        SettingsScreens.drawPattern(choose);
        assertEquals("Tap the dots of a new pattern in order, then Continue", SettingsScreens.message(choose));
        // A dot tapped twice counts once: 1-2-1-3 is 1-2-3.
        SettingsScreens.drawPattern(choose, 1, 2, 1, 3);
        assertEquals("Tap the same pattern again to confirm", SettingsScreens.message(choose));
        // The same dots in reverse order do not match, so order counts.
        SettingsScreens.drawPattern(choose, 3, 2, 1);
        assertEquals("The patterns did not match. Start again", SettingsScreens.message(choose));
        assertFalse(new LockSettings(RuntimeEnvironment.getApplication()).isEnabled());
        // After a mismatch both entries start again.
        SettingsScreens.drawPattern(choose, 6, 7);
        // After the mismatch, 6-7 becomes the new first entry, so 1-2-3 fails to match it.
        SettingsScreens.drawPattern(choose, 1, 2, 3);
        assertEquals("The patterns did not match. Start again", SettingsScreens.message(choose));
        // Leaving the screen without a pattern leaves the switch off.
        choose.onBackPressed();
        assertFalse(new LockSettings(RuntimeEnvironment.getApplication()).isEnabled());
        settings = SettingsScreens.openSettings(main);
        // The switch is shown off when Settings is opened again.
        assertFalse(((android.widget.CompoundButton) settings.findViewById(R.id.lock_pattern_item)).isChecked());

        settings.findViewById(R.id.lock_pattern_item).performClick();
        TestApp.run();
        choose = TestApp.startNext(settings);
        SettingsScreens.drawPattern(choose, 1, 2, 3);
        SettingsScreens.drawPattern(choose, 1, 2, 3);
        main = TestApp.startMain();
        android.app.Activity confirm = TestApp.startNext(main);
        assertEquals("Tap your pattern to unlock", SettingsScreens.message(confirm));
        // The wrong entries are the reverse, a prefix, a longer pattern that begins with the right
        // one, and no dots at all. None of them closes the prompt.
        for (int[] wrong : new int[][] {{3, 2, 1}, {1, 2}, {1, 2, 3, 4}, {}}) {
            SettingsScreens.drawPattern(confirm, wrong);
            assertFalse(confirm.isFinishing());
        }
        assertEquals("Wrong pattern. Try again", SettingsScreens.message(confirm));
        SettingsScreens.drawPattern(confirm, 1, 2, 3);
        assertTrue(confirm.isFinishing());
        // Only the matching pattern finishes the prompt, with RESULT_OK for the activity that
        // started it.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(confirm).getResultCode());
    }
}
