/*
 * Lists launcher activities and returns the one tapped. onCreate fills the parallel lists picks
 * and labels, so a row's position indexes both. onItemClick packs the pick into an AttributeBundle
 * under AppSelection's keys and finishes with RESULT_OK.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app (or activity) chooser over the launchable activities, one row an app unless activities
 * are asked for; its pick comes back as the bundle "ssc", read by AppSelection.
 */
public class AppSelect extends Activity implements AdapterView.OnItemClickListener
{
    private final List picks = new ArrayList(); // ResolveInfo

    static Intent createIntent(boolean apps, boolean multiple, boolean activities, String current)
    {
        // The chooser reads only the activities flag from the intent.
        Intent intent = new Intent().setClassName(AppSelect.class.getPackage().getName(), AppSelect.class.getName());
        return intent.putExtra("activities", activities);
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        boolean activities = getIntent().getBooleanExtra("activities", false);
        PackageManager pm = getPackageManager();
        List labels = new ArrayList(); // String
        List packages = new ArrayList(); // String
        // In app mode only the first launcher activity of each package is kept, so an app with two
        // launcher entries shows once. packages is filled in both modes but checked only in app
        // mode.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
            if (activities || !packages.contains(info.activityInfo.packageName)) {
                packages.add(info.activityInfo.packageName);
                picks.add(info);
                // Activity rows show the label and the class name, since one app's activities may
                // share a label.
                labels.add(activities ? info.loadLabel(pm) + " (" + info.activityInfo.name + ")" : info.loadLabel(pm).toString());
            }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        ResolveInfo info = (ResolveInfo) picks.get(position);
        AttributeBundle pick = new AttributeBundle("AppSelection", 1);
        pick.putString(AppSelection.PACKAGE, info.activityInfo.packageName);
        pick.putString(AppSelection.CLASS, info.activityInfo.name);
        // The label is loaded again from the package manager rather than taken from the row, so in
        // activity mode it lacks the class name.
        pick.putString(AppSelection.LABEL, info.loadLabel(getPackageManager()).toString());
        setResult(RESULT_OK, new Intent().putExtra("ssc", pick.toBundle()));
        finish();
    }
}
