/*
 * Builds a progress dialog with a white theme color fading to dark gray, which the user cannot
 * dismiss.
 */
package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment {
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        cc.cloudist.acplibrary.ACProgressFlower progressDialog = new cc.cloudist.acplibrary.ACProgressFlower.Builder(getContext())
                .direction(100).themeColor(Color.WHITE).fadeColor(Color.DKGRAY).build();
        // Neither the back key nor a touch outside closes it, so the dialog must be dismissed in
        // code.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
