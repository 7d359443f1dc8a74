/*
 * Walks the file system one folder at a time: showDir rebuilds the list, and a tap either opens a
 * folder or returns a file. The entries list and the adapter's names are filled in step, so a list
 * position selects the matching File. The title, START_PATH and FORMAT_FILTER all come from the
 * launching Intent.
 */
package me.lam.financemanager.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the folders and the files matching FORMAT_FILTER under START_PATH; a tap opens a folder,
 * "../" goes up, and a tapped file is handed back under RESULT_PATH.
 */
public class FileExplorerActivity extends BaseListActivity {
    /**
     * Filled alongside the displayed names, which is why the same position indexes both.
     */
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        // START_PATH is required: a missing extra makes new File(null) throw NullPointerException.
        showDir(new File(getIntent().getStringExtra("START_PATH")));
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    private void showDir(File dir) {
        entries.clear();
        List<String> names = new ArrayList<>();
        // The root has no parent, so it shows no "../" entry.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("../");
        }
        // listFiles returns null for a folder that cannot be read; then only "../" is listed.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted by path name; all folders are listed before the matching files.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    names.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (file.isFile() && matchesFilter(file.getName())) {
                    entries.add(file);
                    names.add(file.getName());
                }
            }
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean matchesFilter(String name) {
        String[] formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
        // With no filter every file is shown.
        if (formats == null) return true;
        for (String format : formats) {
            // The suffix test ignores case, so a ".CSV" format matches "data.csv".
            if (name.toLowerCase().endsWith(format.toLowerCase())) return true;
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            // The absolute path is returned, whatever START_PATH was.
            setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
            finish();
        }
    }
}
