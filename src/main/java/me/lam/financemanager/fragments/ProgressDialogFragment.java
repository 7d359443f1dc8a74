package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment {
    @Override public Dialog c(Bundle savedInstanceState) {
        cc.cloudist.acplibrary.b_2 progressDialog = new cc.cloudist.acplibrary.b_2.a_2(i())
                .c(100).a(Color.WHITE).b(Color.DKGRAY).a();
        // Neither back press nor an outside touch cancels it, so it stays until code dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }
}
