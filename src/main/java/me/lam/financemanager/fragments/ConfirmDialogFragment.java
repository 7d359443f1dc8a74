package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.Serializable;

public class ConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Taken out of the arguments, which are saved with the screen's state, where a callback that
     * holds a screen cannot be written.
     */
    private ConfirmCallback confirmCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        confirmCallback = (ConfirmCallback) getArguments().getSerializable(ConfirmCallback.class.getName());
        getArguments().remove(ConfirmCallback.class.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] dialogStrings = getArguments().getStringArray(String[].class.getName());
        // Anything other than exactly four strings throws. Elements 0 and 1 are the texts, 2 is
        // the button with no listener, and 3 is the button that runs the callback.
        if (dialogStrings != null && dialogStrings.length == 4) {
            return new android.support.v7.app.AlertDialog.Builder(getActivity())
                    .setTitle(dialogStrings[0])
                    .setMessage(dialogStrings[1])
                    .setNegativeButton(dialogStrings[2], null)
                    .setPositiveButton(dialogStrings[3], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback from the arguments, or after a recreation the host screen
                            // when it is one. If there is none, the click runs nothing.
                            ConfirmCallback callback = confirmCallback != null || !(getActivity() instanceof ConfirmCallback)
                                    ? confirmCallback : (ConfirmCallback) getActivity();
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
