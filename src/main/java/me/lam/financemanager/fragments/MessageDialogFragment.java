/*
 * Shows a simple dialog whose title and message are the first two strings of the String[]
 * argument, with an OK button that only dismisses it.
 */
package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.os.Bundle;

import me.lam.financemanager.R;

public class MessageDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] dialogStrings = getArguments().getStringArray(String[].class.getName());
        assert dialogStrings != null;
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(dialogStrings[0])
                .setMessage(dialogStrings[1])
                .setPositiveButton(R.string.action_ok, null)
                .create();
    }
}
