/*
 * Gives subclasses list handling in the manner of ListActivity: the content must hold a ListView
 * with id android.R.id.list, which is looked up on every content change, given the optional
 * android.R.id.empty view, and made to forward item clicks to onListItemClick. If no list has been
 * found when the adapter, the list or restored state is needed, a simple default list layout is
 * set first. A focus request for the list is posted after each content change and dropped on
 * destroy.
 */
package me.lam.financemanager.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import me.lam.financemanager.R;

/**
 * Base activity for lists.
 */
public abstract class BaseListActivity extends me.lam.financemanager.activities.BaseActivity {
    protected ListAdapter listAdapter;
    protected ListView listView;

    private Handler handler = new Handler();
    private boolean contentInitialized = false;

    private Runnable focusListRunnable = new Runnable() {
        @Override
        public void run() {
            // Lets the list take initial focus once the layout is attached.
            listView.focusableViewAvailable(listView);
        }
    };
     private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((ListView)parent, view, position, id);
        }
    };

    /**
     * Ignores clicks by default; subclasses override to react.
     */
    protected void onListItemClick(ListView list, View v, int position, long id) {

    }

    /**
     * Sets the default list layout if no list view was found yet.
     */
    private void ensureList() {
        if (listView == null) {
            // setContentView leads to onContentChanged, which fills listView.
            setContentView(R.layout.list_content_simple);
        }
    }

    public void setListAdapter(ListAdapter listAdapter) {
        synchronized (this) {
            ensureList();

            this.listAdapter = listAdapter;
            listView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        if (emptyView != null) {
            listView.setEmptyView(emptyView);
        }
        listView.setOnItemClickListener(itemClickListener);
        // On a later content change the kept adapter is attached to the new ListView; on the first
        // change there is none to reattach.
        if (contentInitialized) {
            setListAdapter(listAdapter);
        }
        handler.post(focusListRunnable);
        contentInitialized = true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(focusListRunnable);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The list must exist before super restores saved view state into it.
        ensureList();
        super.onRestoreInstanceState(state);
    }

    /**
     * @return The ListView for this ListActivity. See {@link android.app.ListActivity} for details.
     */
    public ListView getListView() {
        ensureList();
        return listView;
    }

}
