package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

public class ConfirmDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        String[] paras = h().getStringArray(String[].class.getName());
        // Anything other than exactly four strings throws. Elements 0 and 1 are the texts, 2 is
        // the button with no listener, and 3 is the button that runs the callback.
        if (paras != null && paras.length == 4) {
            return new android.support.v7.app.b_2.a_2(j())
                    .a(paras[0])
                    .b(paras[1])
                    .b(paras[2], null)
                    .a(paras[3], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback is read at click time under its interface's class name.
                            // If none was stored, the click runs nothing.
                            ConfirmCallback callback = (ConfirmCallback) h().getSerializable(
                                    ConfirmCallback.class.getName());
                            if (callback != null) {
                                callback.onConfirm();
                            }
                        }
                    })
                    .b();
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
