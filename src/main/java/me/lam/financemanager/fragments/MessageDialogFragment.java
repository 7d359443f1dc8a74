package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.os.Bundle;

import me.lam.financemanager.R;

public class MessageDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The array is stored under String[].class.getName(), which is "[Ljava.lang.String;". It
        // needs at least two elements, or indexing below throws ArrayIndexOutOfBoundsException.
        String[] paras = getArguments().getStringArray(String[].class.getName());
        assert paras != null;
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(paras[0])
                .setMessage(paras[1])
                .setPositiveButton(R.string.action_ok, null)
                .create();
    }
}
