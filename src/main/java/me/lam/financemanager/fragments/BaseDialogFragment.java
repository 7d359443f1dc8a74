package me.lam.financemanager.fragments;

import android.content.Intent;
import android.widget.TextView;

/**
 * Dialog counterpart of BaseFragment. Its setOnTextChanged has no 200 ms step, so text changes are
 * passed on as they come.
 */
public abstract class BaseDialogFragment extends com.trello.rxlifecycle.components.a.b_2 {

    @Override
    public void a(Intent intent) {
        j().startActivity(intent);
    }

    public void setOnTextChanged(TextView textView, c.c.b_2<com.jakewharton.rxbinding.c.b_2> actionCallback) {
        com.jakewharton.rxbinding.c.a_2.a(textView)
                .a(a(com.trello.rxlifecycle.b_2.DESTROY_VIEW))
                .a(c.a.b.a_2.a())
                .a(actionCallback);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        j().startActivityForResult(intent, requestCode);
    }
}
