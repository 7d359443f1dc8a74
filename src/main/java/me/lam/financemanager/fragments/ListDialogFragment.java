/*
 * Shows a titled, read-only list of amounts in an AlertDialog that has a single OK button. The
 * title is read from the arguments under the String class name. The rows are a List of Maps under
 * the List class name, and each map holds its text under the String class name key.
 */
package me.lam.financemanager.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import me.lam.financemanager.R;
import me.lam.financemanager.faces.FormattedAmount;

public class ListDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String title = bundle.getString(String.class.getName());
        // The cast is unchecked; each map must hold its displayed value under the key
        // String.class.getName(), the only key mapped to text1 below.
        List<Map<String,?>> data = (List<Map<String,?>>)bundle.getSerializable(List.class.getName());
        ListAdapter adapter = new SimpleAdapter(getContext(), data, android.R.layout.simple_list_item_1,
                new String[]{String.class.getName()},
                new int[]{android.R.id.text1}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv= (TextView) super.getView(position, convertView, parent);
                // SimpleAdapter has already bound the raw text; it is replaced with a
                // FormattedAmount built from that text.
                tv.setText(new FormattedAmount(tv.getContext(),tv.getText().toString()));
                return tv;
            }
        };
        // The adapter has a null click listener, so tapping a row does nothing, and OK only closes
        // the dialog.
        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setAdapter(adapter, null)
                .setPositiveButton(R.string.action_ok, null)
                .create();
    }

}
