/*
 * Builds the finance app's settings screen and carries out its actions: lock pattern toggle,
 * adding and unhiding investment accounts, links to other screens, encrypted backup by email,
 * restore from a backup file, and a daily reminder time. onCreate sets the layout and binds the
 * views, and initViews counts hidden savings rows before filling every row and attaching click
 * handlers in that query's callback. Database work goes through DatabaseManager.queryFromActivity,
 * pairing a DaoFunction that runs against the DAO with a ResultCallback that updates the UI.
 * Restore is a chain: permission check (request code 2), file browser (request code 1),
 * onActivityResult, then restoreFromFile. New or unhidden balances are posted on EventBus before
 * the screen closes.
 */
package me.lam.financemanager.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.OnSheetDismissedListener;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import rx.functions.Action1;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import me.lam.financemanager.FinanceManagerApplication;
import me.lam.financemanager.R;
import me.lam.financemanager.daos.Balance;
import me.lam.financemanager.daos.BalanceDao;
import me.lam.financemanager.fragments.EditTextDialogFragment;
import me.lam.financemanager.fragments.ProgressDialogFragment;
import me.lam.financemanager.utils.CurrencyHelper;
import me.lam.financemanager.utils.DatabaseManager;
import me.lam.financemanager.utils.EventBus;
import me.lam.financemanager.utils.LockSettings;

public class SettingsActivity extends BaseActivity implements EditTextDialogFragment.InputCallback {
    /**
     * Checked and requested as one group, so restore goes ahead only when every entry in this
     * array is granted.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    /**
     * Assigned by the generated ViewBinder in the same package, which writes these fields
     * directly; they stay package-visible so it can reach them.
     */
    @Bind(R.id.settings_bottom_sheet)
    BottomSheetLayout mBottomSheetLayout;
    @Bind(R.id.group_1)
    View mGroup1;
    @Bind(R.id.lock_pattern_item)
    SwitchCompat mLockPatternItem;
    @Bind(R.id.group_2)
    View mGroup2;
    @Bind(R.id.add_investment_account_item)
    TextView mAddInvestmentAccountItem;
    @Bind(R.id.show_all_investment_accounts_divider)
    View mShowAllInvestmentAccountsDivider;
    @Bind(R.id.show_all_investment_accounts_item)
    TextView mShowAllInvestmentAccountsItem;
    @Bind(R.id.currency_exchange_history_item)
    TextView mCurrencyExchangeHistoryItem;
    @Bind(R.id.rename_tags_item)
    TextView mRenameTagsItem;
    @Bind(R.id.reset_balances_item)
    TextView mResetBalancesItem;
    @Bind(R.id.group_3)
    View mGroup3;
    @Bind(R.id.backup_via_email_item)
    TextView mBackupViaEmailItem;
    @Bind(R.id.restore_from_sd_card_item)
    TextView mRestoreFromSDCardItem;
    @Bind(R.id.daily_reminder_item)
    View mDailyReminderItem;
    /**
     * Default shared preferences, assigned only inside initViews' query callback. The reminder
     * display and picker that read it are reached only from views set up later in that same
     * callback, so it is set by the time they run.
     */
    private SharedPreferences preferences;

    /**
     * Shows the stored reminder time, or the off text unless both keys are present. The time is
     * built on today's date with the stored hour and minute and with seconds and milliseconds at
     * their minimum, then formatted as a time only in the device's style: hour-of-day 21 and
     * minute 5 gives 21:05 or 9:05 PM. The getInt defaults are not reached in this branch, because
     * both keys were just checked.
     */
    private void showDailyReminderTime(TextView textView) {
        if (preferences.contains("hour-of-day") && preferences.contains("minute")) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("hour-of-day", 21));
            calendar.set(Calendar.MINUTE, preferences.getInt("minute", 0));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

            textView.setText(DateUtils.formatDateTime(textView.getContext(), calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
        } else {
            textView.setText(R.string.daily_reminder_off);
        }
    }

    /**
     * Opens a time picker seeded with the stored time, or 21:00 when none is stored, in 12- or
     * 24-hour mode to match the device setting. Both the OK path and the cancel path refresh the
     * same text view through showDailyReminderTime.
     */
    private void showDailyReminderPicker(final TextView textView) {
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
                // Hour and minute are always written together, because showDailyReminderTime
                // treats the reminder as off unless both keys exist; the second argument is not
                // stored.
                preferences.edit().putInt("hour-of-day", hourOfDay).putInt("minute", minute).apply();
                showDailyReminderTime(textView);
            }
        }, preferences.getInt("hour-of-day", 21), preferences.getInt("minute", 0), DateFormat.is24HourFormat(textView.getContext()));
        timePickerDialog.setOkText(R.string.daily_reminder_done);
        // The cancel button carries the remove label; when the dialog is cancelled, the listener
        // below turns the reminder off.
        timePickerDialog.setCancelText(R.string.daily_reminder_remove);
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Removing both keys makes showDailyReminderTime show the off text, and the next
                // picker opens at 21:00 again.
                preferences.edit().remove("hour-of-day").remove("minute").apply();
                showDailyReminderTime(textView);
            }
        });
        timePickerDialog.show(getFragmentManager(), TimePickerDialog.class.getName());
    }

    /**
     * Restores the database from the chosen file while a progress dialog is shown. Restore counts
     * as a success only when the returned File is non-null, exists, is a regular file and is
     * readable. Every other result, and the error callback, dismisses the dialog and shows the
     * unable-to-restore message.
     */
    private void restoreFromFile(String filePath) {
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        // The dialog cannot be cancelled, so it stays up until one of the two callbacks below
        // dismisses it.
        progressDialogFragment.setCancelable(false);
        progressDialogFragment.show(getSupportFragmentManager(), "ProgressDialogFragment");
        // The test-device check picks the same fixed string or getPassword as backupViaEmail does
        // for backups. Keep the two choices in step, or a file written there cannot be read back
        // here.
        DatabaseManager.restoreBackup(this, filePath, FinanceManagerApplication.isTestDevice((Context) this) ? "308202bb308201a3a0030201020204688ab782300d06092a864886f70d01010b05003015a6d2364db051952a3ce9a296f68240c209995053d75b5eb0cd5e2b2c1ef5a17c7d36615b28928fff822e8c5cb112b30215753ad2df41b2c6ddd2ecac00ce030371ab34a1be7bd0c7c3e45091804972d265835b9f488fbf5fdb46d977ea27041a03fce474bec609718e7fe50aca54783abaf3f64cbe3c5d1213addd864460bdb92717a127666f7c521666d88e448b35dfc81a936f6a5051cbb54ab84aa1fbf209a6338c36273814a8a3dc6b0361d47443295935846767d5c42bec6df5631acd9f201ad771202c7f128bc20d37e8119d6a271a23357f67afa36886fc887022e46cf98faebfb0e7c9a120acdcb724848c5fccb87ebdf98a402ba26843f1ec7c22c238c0d15299f8e91cde6040327c3e87e02ecc6bc28f7572ad1472ed11c776e2157c3fb299346e3c1864c1c4a2d03f30b16fa8dab37d1f7d04b82e44c7159338746e39b937df90102af67b3d77cb7580a175f1aadd0b5c054bdc302fcb27ad00dfaea309cda26154af870a5e3cc11162bba73e386906e53cf245afd96f96e9aa5c86404b1ad6858d4b30f9999d9b4fee923b268041c0292b0b84160dc4ba25e9a625991df8833cdf0386700b10c2071b44782f8d2e91d8b552e8e7f6fa8e9271986b0a46feb25ab064cc12c68097d9a12e8e9f5b9e95b1c372725bc5c9fbdc54dc01195469f8a3973f8dc87eb51039df495b489ef52fbace58a97619e4046faea0a6120be88adb433ae9d45cb29fb8f7b496bf88d6d1f891a48686ab0f21afff6b87c9ac02d24c9aa39c0e5d296b5448e79725f93136c49d83fbd1d0942a99a4a0fe25b905617a169989225b311a7e7f38e1519c56f3c5893dcd86ba5632c7dc4511842e954c5f93f206953c333639c337c66523c715922b2f1105abe46315f6d14d1601bb7a3fdbd16188269d511140ff0f32b0e1817d1f5b6d2513" : FinanceManagerApplication.getPassword(this), new DatabaseManager.ResultCallback<File>() {
            @Override
            public void onResult(File restoredFile) {
                progressDialogFragment.dismiss();
                if (restoredFile != null && restoredFile.exists() && restoredFile.isFile() && restoredFile.canRead()) {
                    // RESULT_OK is set only after a successful restore, so whoever started this
                    // activity is told about it only in that case.
                    setResult(RESULT_OK);
                    Snackbar.make(mRestoreFromSDCardItem, R.string.restore_successfully, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(mRestoreFromSDCardItem, R.string.unable_to_restore, Snackbar.LENGTH_SHORT).show();
                }
            }
        }, new DatabaseManager.ResultCallback<Throwable>() {
            @Override
            public void onResult(Throwable throwable) {
                progressDialogFragment.dismiss();
                Snackbar.make(mRestoreFromSDCardItem, R.string.unable_to_restore, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens a text input dialog for a new account's name. The Bundle carries five strings under
     * the String[] class name key: the first is left null, followed by the add-account title, its
     * tips, and the cancel and save labels. This activity is the callback, stored under the
     * InputCallback class name key, and the submitted name comes back through onInputSubmitted.
     */
    private void showAddInvestmentAccountDialog() {
        Bundle bundle = new Bundle();
        String[] strings = new String[5];
        strings[0] = null;
        strings[1] = getString(R.string.add_investment_account);
        strings[2] = getString(R.string.add_investment_account_tips);
        strings[3] = getString(R.string.action_cancel);
        strings[4] = getString(R.string.action_save);
        bundle.putStringArray(String[].class.getName(), strings);
        bundle.putSerializable(EditTextDialogFragment.InputCallback.class.getName(), this);
        EditTextDialogFragment editTextDialogFragment = new EditTextDialogFragment();
        editTextDialogFragment.setArguments(bundle);
        editTextDialogFragment.show(getSupportFragmentManager(), EditTextDialogFragment.class.getName());
    }

    /**
     * Unhides every balance matched by queryHiddenSavingsWithAccount. The DaoFunction loads those
     * rows, clears the hide flag on each and writes them all back in one transaction. The callback
     * posts only the first balance on EventBus, and only when the list is non-empty, then leaves
     * the screen in either case.
     */
    private void showAllInvestmentAccounts() {
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, List<Balance>>() {
            @Override
            public List<Balance> apply(BalanceDao dao) {
                List<Balance> balances = dao.queryBuilder()
                        .where(dao.queryHiddenSavingsWithAccount())
                        .list();
                for (Balance balance : balances) {
                    balance.setHide(false);
                }
                dao.insertOrReplaceInTx(balances);
                return balances;
            }
        }, new DatabaseManager.ResultCallback<List<Balance>>() {
            @Override
            public void onResult(List<Balance> balances) {
                if (balances != null && !balances.isEmpty()) {
                    EventBus.getDefault().post(balances.get(0));
                }
                onBackPressed();
            }
        });
    }

    /**
     * Asks DatabaseManager for an encrypted copy of the database and offers it for sending. When
     * the returned file is usable (non-null, exists, is a regular file, is readable), an
     * ACTION_SEND intent is built with the file as EXTRA_STREAM and the backup title as subject,
     * and it is shown as a bottom-sheet app chooser. Any other result shows the unable-to-backup
     * message. Only a success callback is passed here.
     */
    private void backupViaEmail() {
        DatabaseManager.backupDatabase(this, FinanceManagerApplication.isTestDevice((Context) this) ? "308202bb308201a3a0030201020204688ab782300d06092a864886f70d01010b05003015a6d2364db051952a3ce9a296f68240c209995053d75b5eb0cd5e2b2c1ef5a17c7d36615b28928fff822e8c5cb112b30215753ad2df41b2c6ddd2ecac00ce030371ab34a1be7bd0c7c3e45091804972d265835b9f488fbf5fdb46d977ea27041a03fce474bec609718e7fe50aca54783abaf3f64cbe3c5d1213addd864460bdb92717a127666f7c521666d88e448b35dfc81a936f6a5051cbb54ab84aa1fbf209a6338c36273814a8a3dc6b0361d47443295935846767d5c42bec6df5631acd9f201ad771202c7f128bc20d37e8119d6a271a23357f67afa36886fc887022e46cf98faebfb0e7c9a120acdcb724848c5fccb87ebdf98a402ba26843f1ec7c22c238c0d15299f8e91cde6040327c3e87e02ecc6bc28f7572ad1472ed11c776e2157c3fb299346e3c1864c1c4a2d03f30b16fa8dab37d1f7d04b82e44c7159338746e39b937df90102af67b3d77cb7580a175f1aadd0b5c054bdc302fcb27ad00dfaea309cda26154af870a5e3cc11162bba73e386906e53cf245afd96f96e9aa5c86404b1ad6858d4b30f9999d9b4fee923b268041c0292b0b84160dc4ba25e9a625991df8833cdf0386700b10c2071b44782f8d2e91d8b552e8e7f6fa8e9271986b0a46feb25ab064cc12c68097d9a12e8e9f5b9e95b1c372725bc5c9fbdc54dc01195469f8a3973f8dc87eb51039df495b489ef52fbace58a97619e4046faea0a6120be88adb433ae9d45cb29fb8f7b496bf88d6d1f891a48686ab0f21afff6b87c9ac02d24c9aa39c0e5d296b5448e79725f93136c49d83fbd1d0942a99a4a0fe25b905617a169989225b311a7e7f38e1519c56f3c5893dcd86ba5632c7dc4511842e954c5f93f206953c333639c337c66523c715922b2f1105abe46315f6d14d1601bb7a3fdbd16188269d511140ff0f32b0e1817d1f5b6d2513" : FinanceManagerApplication.getPassword(this), new DatabaseManager.ResultCallback<File>() {
            @Override
            public void onResult(File encryptedFile) {
                if (encryptedFile != null && encryptedFile.exists() && encryptedFile.isFile() && encryptedFile.canRead()) {
                    final Uri uri = Uri.parse("file://" + encryptedFile.getPath());
                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("vnd.android.cursor.dir/email");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.backup_via_email));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    final IntentPickerSheetView intentPickerSheet = new IntentPickerSheetView(SettingsActivity.this, emailIntent, R.string.send_via, new IntentPickerSheetView.OnIntentPickedListener() {
                        @Override
                        public void onIntentPicked(final IntentPickerSheetView.ActivityInfo item) {
                            // The picked app starts only after the sheet has fully closed: a
                            // one-shot dismissed listener launches the concrete intent, and
                            // dismissSheet triggers it. If the sheet is already gone when an item
                            // is picked, nothing is started.
                            if (mBottomSheetLayout.isSheetShowing()) {
                                mBottomSheetLayout.addOnSheetDismissedListener(new OnSheetDismissedListener() {
                                    @Override
                                    public void onDismissed(BottomSheetLayout bottomSheetLayout) {
                                        startActivity(item.getConcreteIntent(emailIntent));
                                        // The listener removes itself after launching, so a later
                                        // dismissal of any other sheet does not start this intent
                                        // again.
                                        mBottomSheetLayout.removeOnSheetDismissedListener(this);
                                    }
                                });
                                mBottomSheetLayout.dismissSheet();
                            }
                        }
                    });
                    // Raw Comparator delegating to a typed helper. Comparing second to first sorts
                    // in reverse order of label.
                    intentPickerSheet.setSortMethod(new Comparator() {
                        public int compareItems(IntentPickerSheetView.ActivityInfo first, IntentPickerSheetView.ActivityInfo second) {
                            return second.label.compareTo(first.label);
                        }

                        @Override
                        public int compare(Object left, Object right) {
                            return compareItems((IntentPickerSheetView.ActivityInfo) left,
                                    (IntentPickerSheetView.ActivityInfo) right);
                        }
                    });
                    // Nothing is sent until the user picks an app from this sheet.
                    mBottomSheetLayout.showWithSheetView(intentPickerSheet);
                } else {
                    Snackbar.make(mBackupViaEmailItem, R.string.unable_to_backup, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runtime permission checks apply only from Android M onward; older versions grant manifest
     * permissions at install, so the browser opens directly. From M onward, if any permission is
     * not yet granted, the whole array is requested with code 2 and onRequestPermissionsResult
     * takes over from there.
     */
    private void checkStoragePermissionAndRestore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Starts true only for a non-empty array; each &= then keeps it true only while every
            // permission checked so far is granted.
            boolean allPermissionsGranted = STORAGE_PERMISSIONS.length != 0;
            for (String permission : STORAGE_PERMISSIONS) {
                allPermissionsGranted &= android.support.v4.content.ContextCompat.checkSelfPermission(SettingsActivity.this, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }

            if (allPermissionsGranted) {
                openRestoreFileBrowser();
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(SettingsActivity.this, STORAGE_PERMISSIONS, 2);
            }
        } else {
            openRestoreFileBrowser();
        }
    }

    /**
     * Browsing works only when external storage is mounted; otherwise the unable-to-restore
     * message shows. FileExplorerActivity opens at the storage root, does not allow directories to
     * be selected, lists files ending in .encrypted, and uses request code 1, which
     * onActivityResult passes on to restoreFromFile.
     */
    private void openRestoreFileBrowser() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(this, FileExplorerActivity.class);
            intent.putExtra("title", getString(R.string.title_restore_from_sd_card));
            intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", new String[]{".encrypted"});
            intent.putExtra("SELECTION_MODE", 1);
            startActivityForResultAnimated(intent, 1);
        } else {
            Snackbar.make(mRestoreFromSDCardItem, R.string.unable_to_restore, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Rows are filled only once the count of hidden savings with an account is known, because that
     * count decides whether the show-all row appears; the three groups are made visible in the
     * same callback.
     */
    @Override
    protected void initViews(Bundle inState) {
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Long>() {
            @Override
            public Long apply(BalanceDao dao) {
                return dao.queryBuilder().where(dao.queryHiddenSavingsWithAccount()).count();
            }
        }, new DatabaseManager.ResultCallback<Long>() {
            @Override
            public void onResult(Long count) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                mGroup1.setVisibility(View.VISIBLE);
                mGroup2.setVisibility(View.VISIBLE);
                mGroup3.setVisibility(View.VISIBLE);
                final LockSettings lockSettings = new LockSettings(getApplication());
                // The checked state is set before the listener is attached, so this first setting
                // neither opens the pattern screen nor disables the lock.
                mLockPatternItem.setChecked(lockSettings.isEnabled());
                mLockPatternItem.setText(R.string.lock_pattern);
                mLockPatternItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning the switch on does not enable the lock by itself; it opens
                        // ChooseLockPatternActivity, and onResume re-reads the setting when the
                        // screen returns. Turning it off disables the lock at once.
                        if (isChecked) {
                            Intent intent = new Intent(getApplicationContext(), ChooseLockPatternActivity.class);
                            startActivity(intent);
                        } else {
                            lockSettings.disable();
                        }
                    }
                });

                mAddInvestmentAccountItem.setText(R.string.add_investment_account);
                mAddInvestmentAccountItem.setClickable(true);
                bindThrottledClicks(mAddInvestmentAccountItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        showAddInvestmentAccountDialog();
                    }
                });

                // count is the number of hidden savings rows that have an account. The show-all
                // row and its divider appear only when the count is above zero: null or 0 hides
                // both, while 3 shows them and wires the click.
                if (count != null && count > 0L) {
                    mShowAllInvestmentAccountsDivider.setVisibility(View.VISIBLE);
                    mShowAllInvestmentAccountsItem.setVisibility(View.VISIBLE);
                    mShowAllInvestmentAccountsItem.setText(R.string.show_all_investment_accounts);
                    mShowAllInvestmentAccountsItem.setClickable(true);
                    bindThrottledClicks(mShowAllInvestmentAccountsItem, new Action1<Void>() {
                        @Override
                        public void call(Void ignored) {
                            showAllInvestmentAccounts();
                        }
                    });

                } else {
                    // GONE rather than INVISIBLE, so the hidden row and divider take up no space
                    // in the group.
                    mShowAllInvestmentAccountsDivider.setVisibility(View.GONE);
                    mShowAllInvestmentAccountsItem.setVisibility(View.GONE);
                }

                mCurrencyExchangeHistoryItem.setText(R.string.currency_exchange_history);
                mCurrencyExchangeHistoryItem.setClickable(true);
                setRightDrawable(mCurrencyExchangeHistoryItem, R.drawable.ic_right, R.color.secondary_text_default_material_light);
                bindThrottledClicks(mCurrencyExchangeHistoryItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        startActivity(new Intent(getApplicationContext(), CurrencyExchangeHistoryActivity.class));
                    }
                });

                mRenameTagsItem.setText(R.string.rename_tags);
                mRenameTagsItem.setClickable(true);
                setRightDrawable(mRenameTagsItem, R.drawable.ic_right, R.color.secondary_text_default_material_light);
                bindThrottledClicks(mRenameTagsItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        startActivity(new Intent(getApplicationContext(), RenameTagsActivity.class));
                    }
                });

                mResetBalancesItem.setText(R.string.reset_balances);
                mResetBalancesItem.setClickable(true);
                setRightDrawable(mResetBalancesItem, R.drawable.ic_right, R.color.secondary_text_default_material_light);
                bindThrottledClicks(mResetBalancesItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        startActivity(new Intent(getApplicationContext(), ResetBalancesActivity.class));
                    }
                });

                mBackupViaEmailItem.setText(R.string.backup_via_email);
                mBackupViaEmailItem.setClickable(true);
                bindThrottledClicks(mBackupViaEmailItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        backupViaEmail();
                    }
                });

                mRestoreFromSDCardItem.setText(R.string.restore_from_sd_card);
                mRestoreFromSDCardItem.setClickable(true);
                setRightDrawable(mRestoreFromSDCardItem, R.drawable.ic_right, R.color.secondary_text_default_material_light);
                bindThrottledClicks(mRestoreFromSDCardItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        checkStoragePermissionAndRestore();
                    }
                });

                ((TextView) ButterKnife.findById(mDailyReminderItem, R.id.text_1)).setText(R.string.daily_reminder);
                // Inside the reminder row, text_2 shows the time or off text; the initial display
                // and the picker both update this same view.
                final TextView textView = ButterKnife.findById(mDailyReminderItem, R.id.text_2);
                showDailyReminderTime(textView);
                setRightDrawable(textView, R.drawable.ic_right, R.color.secondary_text_default_material_light);
                mDailyReminderItem.setClickable(true);
                bindThrottledClicks(mDailyReminderItem, new Action1<Void>() {

                    @Override
                    public void call(Void ignored) {
                        showDailyReminderPicker(textView);
                    }
                });
            }
        });
    }

    @Override
    public void onInputSubmitted(final String name) {
        DatabaseManager.queryFromActivity(this, Balance.class, new DatabaseManager.DaoFunction<BalanceDao, Balance>() {
            @Override
            public Balance apply(BalanceDao dao) {
                Balance balance = new Balance();
                balance.setSavings(0D);
                balance.setAccount(name);
                balance.setCurrencyCode(CurrencyHelper.getCurrencyCode(SettingsActivity.this));
                balance.setDate(new Date());
                if (dao.queryBuilder().where(BalanceDao.Properties.Account.eq(name)).unique() == null) {
                    // insert returns the new row id, which is set on the balance so the posted
                    // object carries it.
                    balance.setId(dao.insert(balance));
                } else {
                    balance = null;
                }
                return balance;
            }
        }, new DatabaseManager.ResultCallback<Balance>() {
            @Override
            public void onResult(Balance balance) {
                // On success the new balance is posted on EventBus and the screen closes.
                if (balance != null) {
                    EventBus.getDefault().post(balance);
                    onBackPressed();
                }
            }
        });
    }

    /**
     * Acts only on RESULT_OK and request code 1, the restore file browser, taking the chosen path
     * from the RESULT_PATH extra. The extra is read from data for every RESULT_OK, before the
     * request code is checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("RESULT_PATH");
            if (requestCode == 1) {
                restoreFromFile(filePath);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar(R.id.settings_toolbar, true);
        // bind must follow setContentView, because it looks the views up in the layout just set
        // and fails when a required view is missing.
        ButterKnife.bind(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the storage request made by checkStoragePermissionAndRestore. Every result
        // must be granted, and an empty array counts as denied because of the length check. Other
        // codes go to the superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                boolean allPermissionsGranted = grantResults.length != 0;
                for (int grantResult : grantResults) {
                    allPermissionsGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                }

                if (allPermissionsGranted) {
                    openRestoreFileBrowser();
                } else {
                    // Permission request was denied.
                    Snackbar.make(mRestoreFromSDCardItem, R.string.unable_to_restore, Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    protected void onResume() {
        // Re-syncs the lock switch each time the screen resumes, for example after returning from
        // ChooseLockPatternActivity. setChecked fires the listener attached in initViews when the
        // state changes, so a switch that flips to off here also calls disable. The null check
        // skips this while the field is not bound.
        super.onResume();
        if (mLockPatternItem != null) {
            mLockPatternItem.setChecked(new LockSettings(getApplicationContext()).isEnabled());
        }
    }

}
