/*
 * Builds one argument row per value of the context in onCreate and shows each row in the view its
 * argument kind needs. On save it first copies the views back into the arguments (readRows) and
 * then writes the arguments into the context bundle's own keys (store). The args, names and
 * options lists run in parallel, indexed by row, and store relies on their order. For the time,
 * from is row 0 and to is row 1. For the day, the week days are rows 0 to 6 and the month days row
 * 7. For the place, the rows are 0 and 1.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The editor of one context of a profile. Main hands it the context's bundle under "ctx" and its
 * type under "type", and gets the edited bundle back under "ctx". Each value is an argument row
 * of HasArgsEdit: a state's or an event's arguments as their table gives them, the time's from
 * and to, the day's week days and month days, the place's latitude, longitude and radius, the
 * app. Back or Home checks the rows and returns them; the cancel item (6) returns nothing.
 */
public class ContextEdit extends HasArgsEdit
{
    /**
     * Context kind from the intent: 0 app, 1 time, 2 day, 3 place, 7 event. Any other value from 4
     * up goes through the state branch.
     */
    private int type;
    /**
     * The working copy that store writes into and save returns. Keys other than the ones store
     * puts are passed back unchanged.
     */
    private AttributeBundle context;
    // the table row of a state or an event, null for the other types
    private FeatureSpec spec;
    private final List args = new ArrayList(); // BaseArg, one a row
    private final List names = new ArrayList(); // String
    private final List options = new ArrayList(); // String[], null for a row without fixed choices

    @Override
    public void onCreate(Bundle bundle)
    {
        // The action editor's layout is reused, which is why its action-only parts are hidden just
        // below.
        super.initialise(bundle, R.layout.actionedit);
        // the parts of the layout that only an action has
        for (int id : new int[] {R.id.label_layout, R.id.list_builder_layout, R.id.condition_layout, R.id.continue_on_error_layout})
            findViewById(id).setVisibility(View.GONE);
        type = getIntent().getIntExtra("type", 0);
        // the context's bundle as the context itself writes it, so each value it holds is there
        context = ProfileContext.fromBundle(type, new AttributeBundle(getIntent().getBundleExtra("ctx"))).serialize(0);
        // Only the first four types take a title from the array. Events and states set theirs from
        // their tables in the switch.
        if (type < 4)
            setTitle(resources.getStringArray(R.array.context_types)[type]);
        switch (type) {
            case 0:
                String pkg = context.getString("pkg");
                addRow(new AppArg(pkg, context.getStringOrDefault("act", ""), pkg), R.string.context_app);
                break;
            case 1:
                addRow(new TextArg(clock(context.getInt("from"))), R.string.context_from);
                addRow(new TextArg(clock(context.getInt("to"))), R.string.context_to);
                break;
            case 2:
                // getWeekdays is indexed 1 to 7 with an empty entry at 0, so d serves both as the
                // label index and as the bit number.
                String[] days = DateFormatSymbols.getInstance().getWeekdays();
                for (int d = 1; d <= 7; d++) {
                    BoolArg day = new BoolArg(null);
                    // Week day d is bit 1 << d of "wday", and bit 0 is never used. Example: wday
                    // 130 (bits 1 and 7) ticks the first and the last of the seven rows.
                    day.setOn((context.getInt("wday", 0) & 1 << d) != 0);
                    addRow(day, days[d], null);
                }
                StringBuilder month = new StringBuilder();
                // Month days are bits 1 to 31 of "mday", shown as a comma list the user edits as
                // text.
                for (int d = 1; d <= 31; d++)
                    if ((context.getInt("mday", 0) & 1 << d) != 0)
                        month.append(month.length() > 0 ? ", " : "").append(d);
                addRow(new TextArg(month.toString()), R.string.context_month_days);
                break;
            case 3:
                // Latitude and longitude share one row as "lat,lon", and store parses it back into
                // two values.
                addRow(new TextArg(context.getString("lat") + "," + context.getString("lon")), R.string.context_lat_long);
                addRow(new TextArg(context.getString("rad")), R.string.context_radius);
                break;
            default:
                int code = context.getInt("code");
                // code picks the table entry, whose argument count and kinds decide how many rows
                // there are and what each holds.
                spec = type == 7 ? EventSpecs.getSpec(code) : StateRegistry.getStateInfo(code);
                setTitle(type == 7 ? EventSpecs.getEventLabel(code) : StateRegistry.getStateName(code));
                for (int i = 0; i < spec.getArgCount(); i++) {
                    // An event's choice list comes from its options resource, or there is none
                    // when that id is -1. A state's list comes from StateRegistry.getOptionNames.
                    int optionsId = type == 7 ? EventSpecs.getOptionsResId(code, i) : -1;
                    addRow(BaseArg.fromBundle(spec.getArgKind(i), context.getBundle(AttributeBundle.indexedKey("arg", i))),
                            type == 7 ? EventSpecs.getArgName(resources, code, i) : StateRegistry.getOptionLabel(resources, code, i),
                            type != 7 ? StateRegistry.getOptionNames(resources, code, i)
                                    : optionsId == -1 ? null : Strings.getStringArray(resources, optionsId));
                }
                break;
        }
        // Views are built for exactly args.size() rows, and labels, editTexts and the other view
        // arrays are then indexed by the same row number as args.
        buildArgViews(args.size(), 0x26f);
        for (int i = 0; i < args.size(); i++) {
            labels[i].setText((String) names.get(i));
            showRow(i);
        }
    }

    /**
     * Every row goes through here, which keeps args, names and options the same length and in
     * step.
     */
    private void addRow(BaseArg arg, String name, String[] choices)
    {
        args.add(arg);
        names.add(name);
        options.add(choices);
    }

    private void addRow(BaseArg arg, int nameId)
    {
        addRow(arg, getString(nameId), null);
    }

    private static String clock(int minute)
    {
        // Example: 75 minutes gives "01:15". Locale.ROOT keeps ASCII digits whatever the device
        // language.
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    // "hh:mm" as minutes after midnight, -1 when it is no time of day
    private static int minutes(String text)
    {
        String[] parts = text.split(":");
        Integer h = parts.length == 2 ? AppUtils.parseInteger(parts[0]) : null;
        Integer m = parts.length == 2 ? AppUtils.parseInteger(parts[1]) : null;
        // Example: "7:05" gives 425, while "24:00", "7" and "7:5:0" all give -1.
        return h == null || m == null || h < 0 || h > 23 || m < 0 || m > 59 ? -1 : h * 60 + m;
    }

    // the row's value in the view of its kind, as ActionEdit shows an argument of that kind
    private void showRow(int i)
    {
        Object arg = args.get(i);
        // All six views are hidden first, so a row shown again after a pick never keeps a view
        // left from before. Exactly one is then made visible, plus the value text for an app.
        for (View v : new View[] {editTexts[i], spinners[i], checkBoxes[i], iconFrames[i], cropButtons[i], valueTexts[i]})
            v.setVisibility(View.GONE);
        View shown;
        // A number with a choice list shows a spinner set to its value. A number without one falls
        // through to the edit text.
        if (arg instanceof Argument && options.get(i) != null) {
            setSpinnerOptions(i, (String[]) options.get(i), ((Argument) arg).getValue());
            shown = spinners[i];
        } else if (arg instanceof BoolArg) {
            checkBoxes[i].setChecked(((BoolArg) arg).getValue());
            shown = checkBoxes[i];
        } else if (arg instanceof AppArg) {
            AppArg app = (AppArg) arg;
            Drawable icon = app.isSet() ? app.getIcon(getPackageManager()) : null;
            // no app, or one whose icon can't be loaded, shows the warning icon
            if (icon == null)
                icons[i].setImageResource(R.drawable.cust_warning);
            else
                icons[i].setImageDrawable(icon);
            valueTexts[i].setText(app.getLabel());
            valueTexts[i].setVisibility(View.VISIBLE);
            // The icon's frame is what becomes visible. onClick matches a tap on icons[i] to start
            // the app picker for this row.
            shown = iconFrames[i];
        } else {
            editTexts[i].setText(((BaseArg) arg).getText());
            shown = editTexts[i];
        }
        shown.setVisibility(View.VISIBLE);
        updateRowVisibility(i);
    }

    // the code's error for a value out of its range
    private boolean outOfRange(int i, String range)
    {
        // Returns whatever showErrorText returns, so callers can pass it straight back as their
        // own result.
        return AppUtils.showErrorText(this, names.get(i) + " : " + Strings.getString(this, 1399) + " (" + range + ")");
    }

    // the rows' values into their arguments, as ActionEdit checks them; false after the first error
    private boolean readRows()
    {
        for (int i = 0; i < args.size(); i++) {
            Object arg = args.get(i);
            String name = names.get(i) + " ";
            String text = AppUtils.getText(editTexts[i]);
            // Types without a table get an empty spec. Their rows are never Argument rows, so the
            // min and max lookups are never reached for them.
            String argSpec = spec == null ? "" : spec.getArgSpec(i);
            if (arg instanceof Argument) {
                Argument number = (Argument) arg;
                Integer value = AppUtils.parseInteger(text);
                // A spinner row takes the selected position as its value, whatever the edit text
                // holds.
                if (options.get(i) != null)
                    number.setValue(getSelectedSpinnerPosition(i));
                // an event's unset number matches any
                else if (text.length() == 0 && type == 7)
                    args.set(i, new Argument());
                else if (text.length() == 0)
                    return AppUtils.showError(this, 853, name);
                else if (Variables.isVarName(text))
                    number.setVariable(text);
                else if (value == null)
                    return AppUtils.showErrorText(this, name + ":" + Strings.getString(this, 1383));
                else if (value < ArgTable.getMin(argSpec) || value > ArgTable.getMax(argSpec))
                    return outOfRange(i, ArgTable.getMin(argSpec) + "-" + ArgTable.getMax(argSpec));
                else {
                    number.setValue(value);
                    // The variable is cleared so that a row changed from a variable to a number
                    // holds only the number.
                    number.setVariable(null);
                }
            } else if (arg instanceof BoolArg)
                ((BoolArg) arg).setOn(checkBoxes[i].isChecked());
            else if (arg instanceof TextArg) {
                // a state's text is needed unless its table marks it optional; a variable's is a name
                if (spec instanceof StateInfo && text.length() == 0 && !ArgTable.isOptional(argSpec))
                    return AppUtils.showError(this, 631, name);
                // Only a state argument whose spec name is "var" must hold a variable name.
                if (spec instanceof StateInfo && ArgTable.getName(argSpec).equals("var") && !Variables.isVarName(text))
                    return AppUtils.showError(this, 612, text);
                ((TextArg) arg).setValue(text);
            } else if (arg instanceof AppArg && type == 0 && !((AppArg) arg).isSet())
                return AppUtils.showErrorText(this, name + Strings.getString(this, 805));
        }
        return true;
    }

    // the arguments into the context's own keys; false after the error of a value it can't hold
    private boolean store()
    {
        switch (type) {
            case 0:
                // Row 0 holds the single AppArg that onCreate built for this type.
                AppArg app = (AppArg) args.get(0);
                context.putString("pkg", app.getPackageName());
                context.putString("act", app.getClassName());
                break;
            case 1:
                for (int i = 0; i < 2; i++) {
                    // The texts were copied into the TextArgs by readRows, which must run first. A
                    // failure on "to" leaves "from" already written in the working copy.
                    int minute = minutes(((TextArg) args.get(i)).getValue());
                    if (minute == -1)
                        return outOfRange(i, "00:00-23:59");
                    context.putInt(i == 0 ? "from" : "to", minute);
                }
                break;
            case 2:
                int week = 0, month = 0;
                for (int d = 1; d <= 7; d++)
                    if (((BoolArg) args.get(d - 1)).getValue())
                        week |= 1 << d;
                // Days may be separated by commas, spaces or both, and empty pieces, such as from
                // a leading comma, are skipped. Example: "1, 15" sets bits 1 and 15, giving 32770.
                for (String day : ((TextArg) args.get(7)).getValue().split("[, ]+"))
                    if (day.length() > 0) {
                        Integer d = AppUtils.parseInteger(day);
                        if (d == null || d < 1 || d > 31)
                            return outOfRange(7, "1-31");
                        // 1 << 31 is the sign bit, so mday is negative whenever day 31 is chosen.
                        month |= 1 << d;
                    }
                context.putInt("wday", week);
                context.putInt("mday", month);
                break;
            case 3:
                String place = ((TextArg) args.get(0)).getValue();
                double[] latLong = GeoUtils.parseLatLong(place);
                // A null result refuses the whole text, which the error message shows.
                if (latLong == null)
                    return AppUtils.showError(this, 1575, names.get(0) + " ", place);
                Integer radius = AppUtils.parseInteger(((TextArg) args.get(1)).getValue());
                if (radius == null)
                    return AppUtils.showErrorText(this, names.get(1) + " :" + Strings.getString(this, 1383));
                // A radius of 0 or below is refused. The upper bound is only the int limit.
                if (radius < 1)
                    return outOfRange(1, "1-" + Integer.MAX_VALUE);
                context.putString("lat", String.valueOf(latLong[0]));
                context.putString("lon", String.valueOf(latLong[1]));
                context.putInt("rad", radius);
                break;
            default:
                // Every state or event argument is written back under its indexed key, including
                // any that readRows replaced with an unset Argument.
                for (int i = 0; i < args.size(); i++)
                    context.putBundle(AttributeBundle.indexedKey("arg", i), ((BaseArg) args.get(i)).toBundle(0));
                break;
        }
        return true;
    }

    // back to Main with the context, or false when a value is refused and the editor stays
    final boolean save()
    {
        // readRows must come first, because store reads the values it put into the arguments. A
        // refusal by either leaves the result unset and the editor open.
        if (!readRows() || !store())
            return false;
        setResult(RESULT_OK, new Intent().putExtra("ctx", context.toBundle()));
        finish();
        return true;
    }

    @Override
    public void onClick(View view)
    {
        // Only a tap on a row's icon counts. argIndex remembers which row onActivityResult should
        // fill.
        for (int i = 0; i < args.size(); i++)
            if (view == icons[i]) {
                argIndex = i;
                // Request code 6 is the one onActivityResult checks for.
                startActivityForResult(AppSelect.createIntent(true, false, false, null), 6);
            }
    }

    // the app that AppSelect returns, the whole app
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 6 && resultCode == RESULT_OK) {
            AppSelection app = new AppSelection(new AttributeBundle(intent.getBundleExtra("ssc")));
            ((AppArg) args.get(argIndex)).setApp(app.getPackage(), "", app.getLabel());
            showRow(argIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return addArgMenu(menu, 1222, -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item 6 finishes without calling setResult, so no "ctx" goes back.
        if (item.getItemId() == 6)
            finish();
        else if (item.getItemId() == android.R.id.home)
            save();
        else
            return handleMenuItem(item, "index.html", "activity_contextedit.html");
        return true;
    }

    // Back saves as Home does; a refused value keeps the editor open
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When save succeeds it has already called finish, and the key is still passed on to the
        // superclass.
        return keyCode == KeyEvent.KEYCODE_BACK && !save() ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * No context row shows a seek bar, so the three seek bar callbacks do nothing.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar)
    {
    }
}
