/*
 * Shows a folder as a list and lets the user walk the tree until a file or folder is picked,
 * returning its path through setResult. createIntent packs root, kind, ending and the hidden flag
 * into extras, onCreate reads them back, and open rebuilds the names list for each folder.
 * onItemClick tells entries apart by their text alone: ".", "..", a trailing separator for
 * folders, or a plain file name.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file and folder chooser; its pick comes back with the extra "path". A folder opens on a
 * click; "." picks the open folder when a folder is asked for, and ".." goes up.
 */
public class FileSelect extends Activity implements AdapterView.OnItemClickListener
{
    private File dir;
    private FileKind kind;
    private String ending;
    private boolean showHidden;
    private ListView list;
    private final List names = new ArrayList(); // String

    // context may be null: the intent names this app's own class
    static Intent createIntent(Context context, String rootDir, FileKind kind, String restrictedPath, boolean showHidden, boolean allowNew)
    {
        Intent intent = new Intent().setClassName(FileSelect.class.getPackage().getName(), FileSelect.class.getName());
        // A null root opens the chooser at "/".
        intent.putExtra("root", rootDir == null ? "/" : rootDir);
        intent.putExtra("kind", kind.toString());
        intent.putExtra("ending", restrictedPath);
        intent.putExtra("hidden", showHidden);
        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // valueOf throws when the extra is missing or not a FileKind name, so the intent must
        // carry the kind as createIntent writes it.
        kind = FileKind.valueOf(intent.getStringExtra("kind"));
        ending = intent.getStringExtra("ending");
        showHidden = intent.getBooleanExtra("hidden", false);
        list = new ListView(this);
        list.setOnItemClickListener(this);
        setContentView(list);
        open(new File(intent.getStringExtra("root")));
    }

    private void open(File folder)
    {
        dir = folder;
        setTitle(dir.getPath());
        names.clear();
        if (kind == FileKind.Dir)
            names.add(".");
        // The file system root has no parent, so it gets no ".." entry.
        if (dir.getParentFile() != null)
            names.add("..");
        String[] entries = dir.list();
        if (entries != null) {
            Arrays.sort(entries);
            for (String name : entries) {
                boolean isDir = new File(dir, name).isDirectory();
                // Hidden names start with a dot. Folders are always listed; files only when files
                // are asked for and, with an ending set, when the name ends with it, e.g. ending
                // ".txt" keeps "a.txt" and drops "b.jpg".
                if ((showHidden || !name.startsWith(".")) && (isDir || kind == FileKind.File && (ending == null || name.endsWith(ending))))
                    names.add(isDir ? name + File.separator : name);
            }
        }
        // A new adapter is set on every open, so the list shows only the current folder.
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        String name = (String) names.get(position);
        if (name.equals("."))
            finishWith(dir);
        else if (name.equals(".."))
            open(dir.getParentFile());
        else if (name.endsWith(File.separator))
            open(new File(dir, name));
        else
            finishWith(new File(dir, name));
    }

    private void finishWith(File picked)
    {
        setResult(RESULT_OK, new Intent().putExtra("path", picked.getPath()));
        finish();
    }
}
