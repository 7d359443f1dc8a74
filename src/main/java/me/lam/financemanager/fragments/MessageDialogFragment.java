package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.os.Bundle;

import me.lam.financemanager.R;

public class MessageDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        // The array is stored under String[].class.getName(), which is "[Ljava.lang.String;". It
        // needs at least two elements, or indexing below throws ArrayIndexOutOfBoundsException.
        String[] paras = h().getStringArray(String[].class.getName());
        assert paras != null;
        return new android.support.v7.app.b_2.a_2(j())
                .a(paras[0])
                .b(paras[1])
                .a(R.string.action_ok, null)
                .b();
    }
}
