/*
 * Shows a dialog with one text field and returns the submitted text through a callback kept in the
 * fragment's arguments. The arguments must hold a String[] of exactly five entries under the
 * String[] class name: the initial text, title, message, negative label and positive label. They
 * may also hold an InputCallback under its own class name. An input filter drops any typed or
 * pasted chunk that contains a character from BaseActivity.SEPARATORS. The positive button is
 * enabled only while the text is non-empty and differs from the initial text.
 */
package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.Arrays;

import me.lam.financemanager.R;
import me.lam.financemanager.activities.BaseActivity;

public class EditTextDialogFragment extends BaseDialogFragment {

    /**
     * Extends Serializable so an implementation can be stored in the arguments Bundle with
     * putSerializable and read back in the positive button's click handler.
     */
    public interface InputCallback extends Serializable {
        void onInputSubmitted(final String value);
    }

    /**
     * The initial value is read again from the arguments on every text change event. Example with
     * initial text "Food": typing "Food" disables the button, "Foods" enables it, and clearing the
     * field disables it again.
     */
    private void bindConfirmButtonState(final EditText editText, final AlertDialog dialog) {
        setOnTextChanged(editText, new rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent>() {
            @Override
            public void call(com.jakewharton.rxbinding.widget.TextViewTextChangeEvent textChangeEvent) {
                final String[] defaultStrings = getArguments().getStringArray(String[].class.getName());
                final String defaultValue = defaultStrings[0];
                final String value = textChangeEvent.text().toString();
                // android.R.id.button1 is the AlertDialog's positive button.
                ButterKnife.findById(dialog, android.R.id.button1).setEnabled(!TextUtils.isEmpty(value) && !value.equals(defaultValue));
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle configs = getArguments();
        String[] dialogStrings = configs.getStringArray(String[].class.getName());
        // The five slots are read by fixed index below, so any other length aborts dialog
        // creation.
        if (dialogStrings == null || dialogStrings.length != 5) throw new RuntimeException();
        // The content view is passed only as the layout parent; attachToRoot is false, so the
        // dialog's setView places the layout.
        View editLayout = getActivity().getLayoutInflater().inflate(R.layout.edit_text, (ViewGroup) ButterKnife.findById(getActivity(), android.R.id.content), false);
        final EditText editText = ButterKnife.findById(editLayout, R.id.edit_text);
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rejects input that occurs in the joined separator list
                String separators = Arrays.toString(BaseActivity.SEPARATORS);
                // Returning "" drops the inserted chunk and null keeps it. Arrays.toString
                // brackets are cut off, so {"a","b"} gives "a, b". A chunk holding any of its
                // characters is dropped.
                return !source.toString().replaceAll("[" + separators.substring(1, separators.length() - 1) + "]", "").contentEquals(source) ? "" : null;
            }
        }});
        editText.setText(dialogStrings[0]);
        // Puts the cursor after the initial text, so typing appends to it.
        editText.setSelection(editText.getText().length());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(editLayout);
        builder.setTitle(dialogStrings[1]);
        builder.setMessage(dialogStrings[2]);
        // A null listener only closes the dialog; nothing is reported to the callback.
        builder.setNegativeButton(dialogStrings[3], null);
        builder.setPositiveButton(dialogStrings[4], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputCallback callback = (InputCallback) getArguments().getSerializable(InputCallback.class.getName());
                // An empty field returns without calling the callback, and so does a missing
                // callback. The button-state binding normally keeps the button disabled while the
                // field is empty.
                if (TextUtils.isEmpty(editText.getText().toString())) return;
                if (callback != null) {
                    callback.onInputSubmitted(editText.getText().toString());
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Asks the window to show the soft keyboard as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Bound after create() so the listener can look up the positive button inside this dialog.
        bindConfirmButtonState(editText, dialog);
        return dialog;
    }

}
