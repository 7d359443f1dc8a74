package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

public class ConfirmDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] paras = getArguments().getStringArray(String[].class.getName());
        // Anything other than exactly four strings throws. Elements 0 and 1 are the texts, 2 is
        // the button with no listener, and 3 is the button that runs the callback.
        if (paras != null && paras.length == 4) {
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(paras[0])
                    .setMessage(paras[1])
                    .setNegativeButton(paras[2], null)
                    .setPositiveButton(paras[3], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback is read at click time under its interface's class name.
                            // If none was stored, the click runs nothing.
                            ConfirmCallback callback = (ConfirmCallback) getArguments().getSerializable(
                                    ConfirmCallback.class.getName());
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }
                    })
                    .create();
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Extends Serializable so an instance can be put in the arguments Bundle.
     */
    public interface ConfirmCallback extends Serializable {
        void onConfirm();
    }
}
