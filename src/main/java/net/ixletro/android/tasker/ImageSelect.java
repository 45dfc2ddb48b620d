package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The icon chooser: the built-in icons and, with flag 2, the apps' icons. "-" clears the icon.
 * The pick comes back as the bundle "icon", which getResult reads.
 */
public class ImageSelect extends Activity implements AdapterView.OnItemClickListener
{
    private final List names = new ArrayList(); // String: "-", then icon names, then app packages
    private final List apps = new ArrayList(); // ResolveInfo

    static Intent createIntent(Context context, int flags)
    {
        return new Intent(context, ImageSelect.class).putExtra("flags", flags);
    }

    /** The names of the icon sets: the built-in icons when asked; no set comes from apps yet. */
    static List getIconNames(boolean withBuiltin, boolean withApps)
    {
        List out = new ArrayList();
        if (withBuiltin)
            out.addAll(Arrays.asList(BuiltinIcons.getNames()));
        return out;
    }

    /** The picked icon, null when the icon was cleared. */
    static Attribute getResult(Intent data)
    {
        return data == null ? null : getIcon(data.getExtras());
    }

    static Attribute getIcon(Bundle extras)
    {
        return extras == null || !extras.containsKey("icon") ? null : new Attribute(new AttributeBundle(extras.getBundle("icon")));
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        names.add("-");
        names.addAll(Arrays.asList(BuiltinIcons.getNames()));
        if ((getIntent().getIntExtra("flags", 0) & 2) != 0) {
            apps.addAll(getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
            for (Object app : apps)
                names.add(((ResolveInfo) app).activityInfo.packageName);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        Intent result = new Intent();
        int app = position - 1 - BuiltinIcons.getNames().length;
        Attribute icon = new Attribute();
        if (app >= 0) {
            ResolveInfo info = (ResolveInfo) apps.get(app);
            icon.setComponent(info.activityInfo.packageName, info.activityInfo.name);
        } else if (position > 0)
            icon.setResourceName((String) names.get(position));
        if (position > 0)
            result.putExtra("icon", icon.toBundle(0).toBundle());
        setResult(RESULT_OK, result);
        finish();
    }
}
