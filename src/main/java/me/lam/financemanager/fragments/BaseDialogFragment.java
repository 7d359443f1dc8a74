/*
 * Base for the app's dialog fragments: activity starts go through the host activity, and
 * text-change streams are bound to the dialog's view lifetime.
 */
package me.lam.financemanager.fragments;

import android.content.Intent;
import android.widget.TextView;

public abstract class BaseDialogFragment extends com.trello.rxlifecycle.components.support.RxDialogFragment {

    @Override
    public void startActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    /**
     * Unlike the fragment version there is no debounce, so every text change event reaches
     * actionCallback on the main thread until DESTROY_VIEW.
     */
    public void setOnTextChanged(TextView textView, rx.functions.Action1<com.jakewharton.rxbinding.widget.TextViewTextChangeEvent> actionCallback) {
        com.jakewharton.rxbinding.widget.RxTextView.textChangeEvents(textView)
                .compose(bindUntilEvent(com.trello.rxlifecycle.FragmentEvent.DESTROY_VIEW))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(actionCallback);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }
}
