/*
 * Robolectric tests of the action editor, driven the way Main starts it. editIntent opens a task
 * in a real Main, calls editAction, and captures the intent it starts for a result; start builds
 * ActionEdit from that intent. back sends the back key and drains the main looper, and result
 * reads the returned action. A refused save keeps the editor open and shows its message as the
 * latest toast. The data store lives as long as the test process, so pickers search for their
 * items instead of relying on positions.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The runner supplies the Android framework, so activities, dialogs, toasts, content providers and
 * the main looper all run in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEditTest {

    // the intent as Main's task view starts the editor: the action at index 0 of the open task,
    // or none (the picker) for a new action
    static Intent editIntent(Param action) {
        // The action becomes the task's only step, so index 0 refers to it. With no action, index
        // -1 is passed for a new one.
        ProfileTask task = new ProfileTask(7);
        if (action != null)
            task.getParams().add(action);
        return editIntent(task, action == null ? -1 : 0);
    }

    static Intent editIntent(ProfileTask task, int index) {
        // A fully set-up Main is needed because editAction starts ActionEdit for a result from it.
        // The intent is only read from the shadow, never launched.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.openTask(task);
        main.editAction(index);
        // getNextStartedActivityForResult removes the entry it returns, so each editIntent call
        // reads the intent its own editAction started.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static ActionEdit start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the editor's views, and any
        // dialog it opens at once, exist on return.
        return Robolectric.buildActivity(ActionEdit.class, intent).setup().get();
    }

    static void back(ActionEdit edit) {
        // Only a key-down is sent, as a back press reaches onKeyDown. The idle lets whatever the
        // editor posted run before assertions.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Param result(ActionEdit edit) {
        ShadowActivity shadow = shadowOf(edit);
        // A result only counts if the editor is finishing with RESULT_OK. The returned actionindex
        // must echo the actioncode extra it was started with, and the action is rebuilt from the
        // bundle under "actisss".
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(edit.getIntent().getIntExtra("actioncode", -9), shadow.getResultIntent().getIntExtra("actionindex", -1));
        return new Param(new AttributeBundle(shadow.getResultIntent().getBundleExtra("actisss")));
    }

    static void assertRefused(ActionEdit edit, String error) {
        // A refusal must leave the editor open, with error as the exact text of the latest toast.
        assertFalse(edit.isFinishing());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anActionsArgsAreShownEditedAndReturned() {
        // A string arg 0 is shown in its text field and a bool arg 1 in its check box. Both edits
        // come back in the result with code 548 kept.
        Param flash = new Param(548);
        flash.setArg(0, "before");
        ActionEdit edit = start(editIntent(flash));
        assertEquals("before", edit.editTexts[0].getText().toString());
        edit.editTexts[0].setText("hello");
        edit.checkBoxes[1].setChecked(true);
        back(edit);
        Param back = result(edit);
        assertEquals(548, back.getCode());
        assertEquals("hello", back.getStringArg(0).getValue());
        assertTrue(back.getBoolArg(1).getValue());
    }

    @Test
    public void thePickerPicksByCategoryThenAction() {
        // With no action, the editor opens the picker dialog as soon as it starts.
        ActionEdit edit = start(editIntent(null));
        ActionPickerDialog picker = (ActionPickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // the plugin group offers its scan button; back returns to the groups
        int plugins = ActionSpecs.indexOfGroup(100);
        picker.listView.performItemClick(null, plugins, plugins);
        assertEquals(View.VISIBLE, picker.pluginButton.getVisibility());
        // Back inside a group returns to the group list instead of closing the picker, and hides
        // the plugin button again.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isGroupMode());
        assertEquals(View.GONE, picker.pluginButton.getVisibility());

        int group = ActionSpecs.indexOfGroup(10);
        picker.listView.performItemClick(null, group, group);
        assertFalse(picker.isGroupMode());
        int position = 0;
        // The group is searched for code 548 rather than using a fixed row, so the test holds if
        // the group's order changes.
        while (ActionSpecs.getActionCode(group, position, 2) != 548)
            position++;
        picker.listView.performItemClick(null, position, position);
        // The looper is drained so that everything the pick posted has run before the dialog and
        // the editor's action are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(548, edit.action.getCode());
        edit.editTexts[0].setText("x");
        back(edit);
        assertEquals(548, result(edit).getCode());
    }

    @Test
    public void thePickerPicksByName() {
        ActionEdit edit = start(editIntent(null));
        ActionPickerDialog picker = (ActionPickerDialog) ShadowDialog.getLatestDialog();
        // search must list the exact title among its results when given that title.
        String name = ActionSpecs.getActionTitle(547);
        assertTrue(picker.search(name).contains(name));
        // The search box is the first child of the list's parent. Its item click listener is
        // called directly with a one-row list holding the title, as a tap in its dropdown would
        // call it.
        AutoCompleteTextView box = (AutoCompleteTextView) ((android.view.ViewGroup) picker.listView.getParent()).getChildAt(0);
        ListView matches = new ListView(edit);
        matches.setAdapter(new ArrayAdapter(edit, android.R.layout.simple_list_item_1, new ArrayList(Arrays.asList(name))));
        box.getOnItemClickListener().onItemClick(matches, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(547, edit.action.getCode());
    }

    @Test
    public void aConditionNeedsAVariableAndARightSide() {
        // Args 0 and 1 are filled first, so only the condition can cause a refusal.
        ActionEdit edit = start(editIntent(new Param(547)));
        edit.editTexts[0].setText("%target");
        edit.editTexts[1].setText("1");
        // Clicking the checkbox turns the condition on and shows its left, right and label fields.
        edit.findViewById(R.id.condition_checkbox).performClick();
        android.widget.EditText lhs = edit.findViewById(R.id.lhs_edittext);
        lhs.setText("nopercent");
        back(edit);
        // A left side without % is refused. With "%count" and still no right side, the refusal
        // changes to a different message.
        assertRefused(edit, "#1523");
        lhs.setText("%count");
        back(edit);
        assertRefused(edit, "#975");

        // the operator comes from the operator list; one that tests only the left side hides the
        // right side
        edit.findViewById(R.id.condition_button).performClick();
        // After item 10 of the operator list, the right field is invisible.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.rhs_edittext).getVisibility());
        edit.findViewById(R.id.condition_button).performClick();
        android.app.AlertDialog ops = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 brings the right field back, and its list position, 3, is what the returned
        // condition holds as its operator.
        shadowOf(ops).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) edit.findViewById(R.id.rhs_edittext)).setText("5");
        ((android.widget.EditText) edit.findViewById(R.id.label_edittext)).setText("step");
        back(edit);
        Param back = result(edit);
        assertEquals(3, back.getConditionOp());
        assertEquals("%count", back.getConditionLhs());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rhs_edittext).getVisibility());
        assertEquals("5", back.getConditionRhs());
        assertEquals("step", back.getLabel());
    }

    @Test
    public void checksKeepTheEditorOpen() {
        // a wait of nothing
        ActionEdit wait = start(editIntent(new Param(30)));
        // Leaving with nothing set is refused with a message, and the editor stays open.
        back(wait);
        assertRefused(wait, "#145");

        // an Anchor label that another action of the task has: Main sends the others' labels
        ProfileTask task = new ProfileTask(7);
        // The action at index 0 is the one edited. The second action already carries the label
        // "here", which Main passes in with the other labels.
        task.getParams().add(new Param(300));
        Param other = new Param(548);
        other.setLabel("here");
        task.getParams().add(other);
        ActionEdit anchor = start(editIntent(task, 0));
        ((android.widget.EditText) anchor.findViewById(R.id.label_edittext)).setText("here");
        back(anchor);
        // A label already used in the task is refused, with the label inside the message. Changing
        // it to a fresh one lets the save through.
        assertRefused(anchor, "#1408(here)");
        ((android.widget.EditText) anchor.findViewById(R.id.label_edittext)).setText("there");
        back(anchor);
        assertEquals("there", result(anchor).getLabel());

        // a variable name without %
        ActionEdit set = start(editIntent(new Param(547)));
        set.editTexts[0].setText("target");
        set.editTexts[1].setText("1");
        back(set);
        // Without % the editor stays open. Only that is checked, not the message.
        assertFalse(set.isFinishing());
    }

    @Test
    public void aFileArgIsPickedWithTheFileChooser() throws Exception {
        // The file button of arg 0 starts FileSelect under request code 7.
        ActionEdit edit = start(editIntent(new Param(405)));
        edit.chooseButtons[0].performClick();
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(FileSelect.class.getName(), started.intent.getComponent().getClassName());

        // A real folder under the app's files directory, with one subfolder and one file. The root
        // extra makes FileSelect start there.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
        new File(dir, "sub").mkdirs();
        new File(dir, "a.txt").createNewFile();
        started.intent.putExtra("root", dir.getPath());
        FileSelect select = Robolectric.buildActivity(FileSelect.class, started.intent).setup().get();
        ListView files = (ListView) ((android.view.ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        // "..", "a.txt", "sub/"
        assertEquals(3, files.getCount());
        // Row 1 is a.txt in the listing order noted above. Clicking it ends the chooser with
        // RESULT_OK.
        files.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

        // The chooser's result is delivered to the editor as the answer to the same request, and
        // arg 0 then holds the file's full path.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals(new File(dir, "a.txt").getPath(), edit.editTexts[0].getText().toString());
    }

    // the page that the latest help dialog loads, as the app's assets hold it
    private static String helpShown() throws IOException {
        // The help dialog's content is expected to hold the WebView as its first child.
        Dialog help = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The asset name is the URL with HTMLView.ROOT cut from its front, so the returned string
        // covers both the loaded URL and the page's text.
        try (InputStream in = help.getContext().getAssets().open(url.substring(HTMLView.ROOT.length()))) {
            return url + " " + new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void helpShowsTheActionsPage() throws IOException {
        ActionEdit edit = start(editIntent(new Param(548)));
        // Menu item 7777 opens the page named after action 548. The dialog then loads it from the
        // help folder of the assets.
        edit.onOptionsItemSelected(new RoboMenuItem(7777));
        assertEquals("file:///android_asset/help/ah_flash.html <h1>flash</h1>\n", helpShown());

        // the editor's own page, from the menu that addArgMenu builds
        edit.onOptionsItemSelected(new RoboMenuItem(4));
        // Menu item 4 opens the editor's own page, which sits at the asset root rather than under
        // help.
        assertEquals("file:///android_asset/activity_actionedit.html <h1>activity_actionedit</h1>\n", helpShown());
    }

    @Test
    public void numbersBySliderAndSpinnerOrByVariable() {
        ActionEdit wait = start(editIntent(new Param(30)));
        // Slider progress 5 for arg 0 comes back as the int value 5.
        wait.sliders[0].setProgress(5);
        // arg 1 switches from its slider to a variable
        wait.swapButtons[1].performClick();
        wait.editTexts[1].setText("%mins");
        back(wait);
        Param back = result(wait);
        assertEquals(5, back.getIntArg(0).getValue());
        // A swapped arg saves the typed variable name in place of a number.
        assertEquals("%mins", back.getIntArg(1).getVariable());

        ActionEdit wifi = start(editIntent(new Param(426)));
        // Action 426 edits arg 0 with a spinner. Position 2 is saved as the value 2.
        assertEquals(View.VISIBLE, wifi.spinners[0].getVisibility());
        wifi.spinners[0].setSelection(2);
        back(wifi);
        assertEquals(2, result(wifi).getIntArg(0).getValue());
    }

    @Test
    public void aVariableIsInsertedFromTheList() {
        ActionEdit edit = start(editIntent(new Param(547)));
        edit.editTexts[0].setText("%target");
        edit.editTexts[1].setText("x");
        // The variable button of arg 1 opens a list dialog, and the text of its first entry is
        // read before that entry is clicked.
        edit.variableButtons[1].performClick();
        android.app.AlertDialog vars = ShadowAlertDialog.getLatestAlertDialog();
        String name = vars.getListView().getAdapter().getItem(0).toString();
        shadowOf(vars).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Whatever the first entry is, the field then holds a % name, and that same text is saved
        // as arg 1.
        assertTrue(edit.editTexts[1].getText().toString().contains("%"));
        back(edit);
        assertEquals(edit.editTexts[1].getText().toString(), result(edit).getStringArg(1).getValue());
    }

    @Test
    public void valuesArePickedByKind() {
        // a time zone from the zone list
        ActionEdit zone = start(editIntent(new Param(440)));
        // Arg 0's button opens the zone list. The picked entry's text goes into arg 0 exactly as
        // the list shows it.
        zone.chooseButtons[0].performClick();
        android.app.AlertDialog zones = ShadowAlertDialog.getLatestAlertDialog();
        String picked = zones.getListView().getAdapter().getItem(0).toString();
        shadowOf(zones).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(picked, zone.editTexts[0].getText().toString());

        // a colour typed into the colour dialog
        ActionEdit colour = start(editIntent(new Param(54)));
        colour.chooseButtons[2].performClick();
        android.app.AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(colours).getView()).setText("#FF00FF00");
        // The colour dialog's view is a text field. Confirming copies the typed value into arg 2
        // unchanged.
        colours.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#FF00FF00", colour.editTexts[2].getText().toString());

        // a named task of the data store
        ActionEdit run = start(editIntent(new Param(130)));
        ProfileTask morning = new ProfileTask(-1);
        morning.setName("Morning");
        // The task is added to the store before the picker opens, so the list offers it. As the
        // first item it is clicked at position 0.
        SceneManager.getPassiveInstance(run).addTask(morning);
        run.chooseButtons[0].performClick();
        android.app.AlertDialog tasks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Morning", tasks.getListView().getAdapter().getItem(0));
        shadowOf(tasks).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning", run.editTexts[0].getText().toString());

        // a ringtone through the system picker
        ActionEdit tone = start(editIntent(new Param(457)));
        tone.chooseButtons[1].performClick();
        ShadowActivity.IntentForResult started = shadowOf(tone).getNextStartedActivityForResult();
        // Arg 1 of action 457 is chosen through the platform's ringtone picker, started for
        // request code 52, rather than through a dialog.
        assertEquals(52, started.requestCode);
        assertEquals("android.intent.action.RINGTONE_PICKER", started.intent.getAction());
    }

    @Test
    public void aMenusItemsAreAddedEditedMovedAndDeleted() {
        ActionEdit menu = start(editIntent(new Param(551)));
        // A menu with no items is refused.
        back(menu);
        assertRefused(menu, "#650");
        // Each New adds one row. Once rows exist, the list builder is visible.
        menu.findViewById(R.id.button_new).performClick();
        menu.findViewById(R.id.button_new).performClick();
        assertEquals(2, menu.listBuilder.getAdapter().getCount());
        assertEquals(View.VISIBLE, menu.listBuilder.getVisibility());

        // an item's action is edited in a nested editor and comes back as request 5
        menu.listBuilder.getAdapter().getView(1, null, menu.listBuilder).performClick();
        // Clicking row 1 starts a nested ActionEdit for request code 5, with the row index, 1,
        // passed as its actioncode extra.
        ShadowActivity.IntentForResult nested = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(5, nested.requestCode);
        assertEquals(1, nested.intent.getIntExtra("actioncode", -1));
        // The nested editor opens on its picker. The test picks 548 through onActionSelected,
        // fills arg 0 and presses back.
        ActionEdit sub = start(nested.intent);
        shadowOf(Looper.getMainLooper()).idle();
        ((ActionPickerDialog) ShadowDialog.getLatestDialog()).onActionSelected(548);
        shadowOf(Looper.getMainLooper()).idle();
        sub.editTexts[0].setText("item");
        back(sub);
        // The nested result is handed to the outer editor, which stores the returned action in
        // item 1.
        shadowOf(menu).receiveResult(nested.intent, Activity.RESULT_OK, shadowOf(sub).getResultIntent());
        assertEquals(548, menu.action.getList().getItem(1).getAction().getCode());

        // dragged onto the first row, then dropped on the bin
        menu.listHelper.dragIndex = 1;
        // dragIndex set to 1 stands for a drag in progress. Drop on row 0 moves item 1 to the top,
        // and then DropBin removes the new item 1, leaving one row.
        menu.onListBuilderEvent(ListBuilderEvent.Drop, 0);
        assertEquals(548, menu.action.getList().getItem(0).getAction().getCode());
        menu.listHelper.dragIndex = 1;
        menu.onListBuilderEvent(ListBuilderEvent.DropBin, -1);
        assertEquals(1, menu.listBuilder.getAdapter().getCount());
        back(menu);
        assertEquals(1, result(menu).getItems().size());
    }

    @Test
    public void cancelReturnsNothingAndExeRunsTheActionAtOnce() {
        ActionEdit cancel = start(editIntent(new Param(548)));
        // Menu item 6 closes the editor with RESULT_CANCELED.
        cancel.onOptionsItemSelected(new RoboMenuItem(6));
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());

        Intent intent = editIntent(new Param(548));
        // With "raf" set to EditMode.Exe, leaving the editor also starts ExecuteService, so the
        // action runs at once.
        intent.putExtra("raf", EditMode.Exe.toString());
        ActionEdit run = start(intent);
        run.editTexts[0].setText("now");
        back(run);
        assertTrue(run.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExecuteService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void appAndIconArgsComeFromTheirChoosers() {
        // A launcher entry labelled Clock is registered with the package manager, so AppSelect has
        // a row for it.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.clock";
        app.activityInfo.name = "org.example.clock.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "org.example.clock";
        app.nonLocalizedLabel = "Clock";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);

        ActionEdit load = start(editIntent(new Param(20)));
        // The icon of arg 0 opens AppSelect under request code 6.
        load.icons[0].performClick();
        ShadowActivity.IntentForResult started = shadowOf(load).getNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        AppSelect apps = Robolectric.buildActivity(AppSelect.class, started.intent).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) apps.findViewById(android.R.id.content)).getChildAt(0);
        int clock = 0;
        // Rows are matched by the start of their label, because other launcher entries may be
        // listed too.
        while (!list.getAdapter().getItem(clock).toString().startsWith("Clock"))
            clock++;
        list.performItemClick(null, clock, clock);
        shadowOf(load).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(apps).getResultIntent());
        back(load);
        // The saved app arg keeps both the package name and the label.
        AppArg picked = result(load).getAppArg(0);
        assertEquals("org.example.clock", picked.getPackageName());
        assertEquals("Clock", picked.getLabel());

        ActionEdit notify = start(editIntent(new Param(523)));
        notify.editTexts[0].setText("title");
        // The icon of arg 2 opens ImageSelect under request code 58. Row 1 comes back as the first
        // built-in icon name.
        notify.icons[2].performClick();
        started = shadowOf(notify).getNextStartedActivityForResult();
        assertEquals(58, started.requestCode);
        ImageSelect icons = Robolectric.buildActivity(ImageSelect.class, started.intent).setup().get();
        list = (ListView) ((android.view.ViewGroup) icons.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 1, 1);
        shadowOf(notify).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(icons).getResultIntent());
        back(notify);
        assertEquals(BuiltinIcons.getNames()[0], result(notify).getAttribute(2).getIconName());
    }

    @Test
    public void editsSurviveRecreation() {
        ActivityController<ActionEdit> controller = Robolectric.buildActivity(ActionEdit.class, editIntent(new Param(548))).setup();
        controller.get().editTexts[0].setText("kept");
        // recreate destroys the activity and builds it again from its saved state. The typed text
        // must survive that and still be returned.
        controller.recreate();
        ActionEdit edit = controller.get();
        assertEquals("kept", edit.editTexts[0].getText().toString());
        back(edit);
        assertEquals("kept", result(edit).getStringArg(0).getValue());
    }

    // the contacts app's numbers: one row for any picked contact
    public static class Numbers extends android.content.ContentProvider {
        /**
         * Every query returns one row in whatever single column the caller asked for, so the
         * number reaches the editor under the editor's own column name.
         */
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
            c.addRow(new Object[]{"+44 (20) 555-0100"});
            return c;
        }
        public String getType(android.net.Uri uri) { return null; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aPhoneNumberIsPickedFromContacts() {
        // The provider is registered under the contacts authority, so the editor's number lookup
        // reads from it.
        Robolectric.setupContentProvider(Numbers.class, "com.android.contacts");
        ActionEdit sms = start(editIntent(new Param(41)));
        sms.editTexts[0].setText("100");
        sms.chooseButtons[0].performClick();
        ShadowActivity.IntentForResult started = shadowOf(sms).getNextStartedActivityForResult();
        // The contact is picked through ACTION_PICK, and the answer is a phone data URI.
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        // "+44 (20) 555-0100" loses its spaces, brackets and dash to become +44205550100, which is
        // then joined to the existing "100" with a comma.
        shadowOf(sms).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://com.android.contacts/data/phones/7")));
        // a message recipient is added to those there, without separators
        assertEquals("100,+44205550100", sms.editTexts[0].getText().toString());
    }

    @Test
    public void continueOnErrorIsSetByItsCheckbox() {
        Param make = new Param(409);
        make.setArg(0, "/tmp/x");
        ActionEdit edit = start(editIntent(make));
        // Action 409 has a continue-on-error row, shown and unchecked at first. Checking it makes
        // stopOnError false in the result.
        View row = edit.findViewById(R.id.continue_on_error_layout);
        assertEquals(View.VISIBLE, row.getVisibility());
        android.widget.CheckBox box = (android.widget.CheckBox) edit.findViewById(R.id.continue_on_error_checkbox);
        assertFalse(box.isChecked());
        box.setChecked(true);
        back(edit);
        assertFalse(result(edit).stopOnError());
        // an action that cannot fail has no such row
        assertEquals(View.GONE, start(editIntent(new Param(548))).findViewById(R.id.continue_on_error_layout).getVisibility());
    }

    @Test
    public void uiModeRefusesGlobalsAndRunsWithALocal() {
        Intent intent = editIntent(new Param(547));
        // In UI mode, "%Glob" is refused and the editor stays open. "%loc" is accepted, and the
        // editor closes and starts ExecuteService.
        intent.putExtra("raf", EditMode.UI.toString());
        ActionEdit edit = start(intent);
        edit.editTexts[0].setText("%Glob");
        edit.editTexts[1].setText("1");
        back(edit);
        assertFalse(edit.isFinishing());
        edit.editTexts[0].setText("%loc");
        back(edit);
        assertTrue(edit.isFinishing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExecuteService.class.getName(), service.getComponent().getClassName());
    }

    // the store is shared by the tests, so the item is looked for among the offered ones
    static void pick(ActionEdit edit, int arg, String expected) {
        // The offered list's items are compared by their toString text.
        edit.chooseButtons[arg].performClick();
        android.app.AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        int i = 0;
        while (!expected.equals(list.getListView().getAdapter().getItem(i).toString()))
            i++;
        shadowOf(list).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, edit.editTexts[arg].getText().toString());
    }

    @Test
    public void scenesElementsProfilesAndFoldersArePicked() {
        ActionEdit test = start(editIntent(new Param(195)));
        SceneManager data = SceneManager.getPassiveInstance(test);
        // no scene yet: the element picker only tells so
        test.editTexts[0].setText("Gauges");
        // The element button of arg 1 looks up the scene named in arg 0. With no scene called
        // Gauges, it only shows a message naming it.
        test.chooseButtons[1].performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#1487(Gauges)", ShadowToast.getTextOfLatestToast());
        Scene scene = new Scene();
        scene.setName("Gauges");
        TextElement text = new TextElement();
        text.setName("Title");
        scene.addElement(text);
        // A scene with one named text element is added. Arg 0 is cleared, and then the scene and
        // its element are picked by name.
        data.addScene(scene, -1);
        test.editTexts[0].setText("");
        pick(test, 0, "Gauges");
        pick(test, 1, "Title");

        ActionEdit toggle = start(editIntent(new Param(159)));
        // The profile is built with the editor as its context and added to the store before its
        // picker opens.
        Profile night = new Profile(toggle, 90);
        night.setName("Night");
        SceneManager.getPassiveInstance(toggle).addProfile(night, -1);
        pick(toggle, 0, "Night");

        // a folder: the chooser opens in folder mode
        ActionEdit dir = start(editIntent(new Param(409)));
        dir.chooseButtons[0].performClick();
        ShadowActivity.IntentForResult started = shadowOf(dir).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // Action 409's folder arg starts FileSelect for request code 7, with the "kind" extra set
        // to Dir.
        assertEquals(FileKind.Dir.toString(), started.intent.getStringExtra("kind"));
    }

    @Test
    public void aPluginsSettingsComeFromItsEditActivity() {
        // An activity answering the plugin edit intent is registered, and a scan then gives the
        // plugin an action code that getCodeForName finds by its label.
        android.content.ComponentName editor = new android.content.ComponentName("com.example.light", "com.example.light.Edit");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(editor).nonLocalizedLabel = "Light";
        packages.addIntentFilterForActivity(editor, new android.content.IntentFilter(Plugins.editAction(PluginType.Action)));
        PluginHelper.scan(RuntimeEnvironment.getApplication(), PluginType.Action);
        ActionEdit edit = start(editIntent(new Param(PluginHelper.getCodeForName(PluginType.Action, "Light"))));
        // The plugin edit button starts the plugin's own activity under request code 51.
        edit.findViewById(R.id.button_plugin_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(51, started.requestCode);
        assertEquals(editor, started.intent.getComponent());
        android.os.Bundle settings = new android.os.Bundle();
        settings.putString("level", "5");
        // The returned settings become bundle arg 0, and the plugin's label is stored in arg 2.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", settings));
        // the second argument is required text
        back(edit);
        // While arg 1 is empty the save is refused with exactly this text. Once it is filled, the
        // result is returned.
        assertRefused(edit, "#631(#461 )");
        edit.editTexts[1].setText("bright");
        back(edit);
        Param back = result(edit);
        assertEquals("5", back.getBundleArg(0).getBundle().getString("level"));
        assertEquals("Light", back.getStringArg(2).getValue());
    }

    @Test
    public void aSceneArgShowsItsSceneAsAPreview() {
        // no scene named: the action's own default scene is previewed and returned
        ActionEdit popup = start(editIntent(new Param(941)));
        // With no scene named, arg 1 is filled with a default name and its preview icon is shown.
        // That name is also what gets saved.
        String name = popup.editTexts[1].getText().toString();
        assertFalse(name.isEmpty());
        assertEquals(View.VISIBLE, popup.icons[1].getVisibility());
        popup.editTexts[0].setText("<b>hi</b>");
        back(popup);
        assertEquals(name, result(popup).getStringArg(1).getValue());

        // a user's scene (here a renamed copy of the default) of the named one
        Param named = new Param(941);
        named.setArg(1, "Board");
        Intent intent = editIntent(named);
        // A default scene for action 941 is created, renamed Board and stored before the editor
        // starts. The editor then keeps Board in arg 1.
        Scene scene = ActionSpecs.createSceneFor(RuntimeEnvironment.getApplication(), 941, 1);
        scene.setName("Board");
        SceneManager.getPassiveInstance(RuntimeEnvironment.getApplication()).addScene(scene, -1);
        assertEquals("Board", start(intent).editTexts[1].getText().toString());
    }

    // the device's calendars, Work (1) and Home (2); an event query gives the titles in the
    // calendar asked for
    public static class Calendars extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(columns);
            // Calendar queries get ids 1 and 2. Event queries add Standup when the first selection
            // arg is "1" or absent, and Gym when it is "2" or absent.
            if (uri.getPath().startsWith("/calendars")) {
                c.addRow(new Object[]{1L, "Work"});
                c.addRow(new Object[]{2L, "Home"});
            } else if (args == null || args[0].equals("1"))
                c.addRow(new Object[]{"Standup"});
            if (uri.getPath().startsWith("/events") && (args == null || args[0].equals("2")))
                c.addRow(new Object[]{"Gym"});
            return c;
        }
        public String getType(android.net.Uri uri) { return null; }
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        public int delete(android.net.Uri uri, String where, String[] args) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void aCalendarAndItsEventTitleArePicked() {
        Robolectric.setupContentProvider(Calendars.class, android.provider.CalendarContract.AUTHORITY);
        ActionEdit insert = start(editIntent(new Param(567)));
        // arg 0 is "a" or "a/b" in numbers or variables
        insert.editTexts[0].setText("30/%len");
        // The picker stores the label Home, but the test expects later queries to use its id, 2.
        pick(insert, 1, "Home");
        // the titles offered are those of the calendar picked
        insert.chooseButtons[2].performClick();
        android.widget.ListAdapter titles = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Because Home is id 2, the titles query asks for calendar 2, so Gym is the only title
        // offered.
        assertEquals(1, titles.getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Gym", insert.editTexts[2].getText().toString());
        back(insert);
        Param back = result(insert);
        assertEquals("Home", back.getStringArg(1).getValue());
        assertEquals("Gym", back.getStringArg(2).getValue());
    }
}
