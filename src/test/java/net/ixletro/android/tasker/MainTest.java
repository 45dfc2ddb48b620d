/*
 * Drives Main, whose four tabs hold profiles, tasks, scenes and variables in that order, through
 * its menus, dialogs and list rows as a user would. Each test checks main.data, the list adapters,
 * toasts and the activities or services Main starts, and often whether the data survives
 * destroying Main and building a new one. The helpers act on the latest alert dialog, so each step
 * relies on the step before having shown the dialog the next one expects. Editors that Main opens
 * for a result are built from the recorded intent, and their result is handed back with
 * receiveResult. The @Before step clears the store's static instances and mounts storage, so data
 * from one test never reaches the next.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    // the store's instances outlive a test in the sandbox; each test starts from no data
    @Before
    public void noStoreYet() {
        for (InstanceType type : InstanceType.values())
            SceneManager.removeStatic(type, true);
        // Exports, backups and imports go to external storage, which must read as mounted for them
        // to work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Files are written straight into this folder, so it has to exist first.
        UiHelper.getStorageDir().mkdirs();
    }

    private static void idle() {
        // Dialogs and list updates are often posted to the main looper, so most steps idle it
        // before looking.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last dialog created, even if it is no longer showing; the helpers rely on that
     * being the one just opened.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int index) {
        // The index counts rows in the dialog's item list, so the order of a menu's items is part
        // of what the tests depend on.
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    /**
     * For lists whose last row is the option wanted, such as a new task or an import, whatever the
     * number of rows before it.
     */
    private static void chooseLast() {
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(dialog.getListView().getCount() - 1);
        idle();
    }

    /**
     * Assumes the latest dialog's view is a single EditText; the positive button commits what was
     * typed.
     */
    private static void type(String text) {
        AlertDialog dialog = dialog();
        ((EditText)shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void selectTab(Main main, int index) {
        ActionBar bar = main.getActionBar();
        // Index 0 is profiles, 1 tasks, 2 scenes and 3 variables.
        bar.selectTab(bar.getTabAt(index));
        idle();
    }

    // the context editor that Main opened
    static ContextEdit editor(Main main) {
        // Robolectric only records the start for a result, so the editor is built here from that
        // recorded intent.
        return Robolectric.buildActivity(ContextEdit.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    // Back in the editor, unless it was cancelled; Main gets the result once it has closed
    static void close(Main main, ContextEdit edit) {
        // An editor that cancelled itself is already finishing; Back is pressed only otherwise,
        // and it is Back that saves the edit.
        if (!edit.isFinishing())
            edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (edit.isFinishing())
            shadowOf(main).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    // a profile with a time context and a new enter task, made as the user does
    private static Profile addProfile(Main main, String taskName) {
        // Worked steps: the add button opens the context kinds, row 1 is the time context, its
        // editor closes on its defaults, the last row of the task list makes a new task, the name
        // is typed, and the dialog that follows is dismissed.
        main.addButton.performClick();
        choose(1);
        close(main, editor(main));
        chooseLast();
        type(taskName);
        dialog().dismiss();
        // The new profile is the selected one once these steps are done.
        return main.selectedProfile;
    }

    private static View row(Main main, int position) {
        // A fresh row view each call, bound to the adapter's current item, so a view from an
        // earlier call never shows later changes.
        return main.profileAdapter.getView(position, null, main.list);
    }

    // the long-press menu of a task or scene row
    private static void itemMenu(Main main, int position, ItemMenuItem item) {
        // The listener is called directly; the null view means the row menu must not need the
        // pressed view.
        main.list.getOnItemLongClickListener().onItemLongClick(main.list, null, position, 0);
        choose(item.ordinal());
    }

    // the options menu's projects, then the menu of one of them
    private static void projectMenu(Main main, int project, ProjectMenuItem item) {
        // Menu item id 6 lists the projects; the first choice picks a project and the second an
        // entry of its menu.
        main.onOptionsItemSelected(new RoboMenuItem(6));
        choose(project);
        choose(item.ordinal());
    }

    private static void tabImport(Main main, String path) {
        // A long press on the add button opens the current tab's menu.
        main.addButton.performLongClick();
        choose(TabMenuItem.Import.ordinal());
        type(path);
    }

    private static Main restart(ActivityController<Main> controller) {
        // Destroying Main saves its data, and the new Main reads it back from storage.
        controller.pause().stop().destroy();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void startShowsTheFourTabsOnTheProfileTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActionBar bar = main.getActionBar();
        // The tab count is fixed at four.
        assertEquals(4, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        // A single project exists even though @Before cleared all data.
        assertEquals(1, main.data.getProjectCount());
    }

    @Test
    public void aProfileIsAddedWithItsEnterTaskSwitchedOffAndKeptForTheNextStart() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        Profile profile = addProfile(main, "Morning");
        assertEquals(1, main.data.getProfileCount());
        // The addProfile steps leave a context of type 1 and the typed task in the enter slot.
        assertTrue(profile.hasContextType(1));
        assertEquals("Morning", main.data.getTaskById(profile.getTaskId(0)).getName());
        assertEquals(1, main.list.getAdapter().getCount());
        // a task whose actions all run here shows no problem icon
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.task_problem_icon_one).getVisibility());

        // The enabled button toggles the profile off at once, with no dialog.
        row(main, 0).findViewById(R.id.button_enabled).performClick();
        assertFalse(main.data.getProfileById(profile.getId()).isEnabled());

        // a tap on the name shows the time window, and names the profile from there
        row(main, 0).findViewById(R.id.profile_name).performClick();
        // The dialog for a tap on the name only appears once the main looper has been advanced
        // past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The time context's defaults, unchanged by addProfile.
        assertEquals("00:00 - 23:59", ((TextView)shadowOf(dialog()).getView()).getText().toString());
        // Confirming the time window leads to the naming dialog that type fills in.
        press(DialogInterface.BUTTON_POSITIVE);
        type("Day");
        assertEquals("Day", main.data.getProfileById(profile.getId()).getName());

        // a long press on the name of the only profile selects it
        row(main, 0).findViewById(R.id.profile_name).performLongClick();
        assertEquals(1, main.profileAdapter.getSelectedCount());
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.indicator_layout).getVisibility());

        // A full shutdown and a new Main show that the disabled state and the task link were
        // saved.
        controller.pause().stop().destroy();
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(1, next.profileAdapter.getCount());
        Profile kept = (Profile)next.profileAdapter.getItem(0);
        assertFalse(kept.isEnabled());
        assertEquals("Morning", next.data.getTaskById(kept.getTaskId(0)).getName());
    }

    @Test
    public void theContextAndTaskMenusNameCloneMoveUnlinkAndDelete() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        addProfile(main, "Enter");
        // The enter task's id, used to trace where the move puts it.
        int taskId = main.selectedProfile.getTaskId(0);

        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        // Name on a context sets its label, not the profile name.
        choose(ProfileMenuItem.Name.ordinal());
        type("Office");
        Profile profile = (Profile)main.profileAdapter.getItem(0);
        assertEquals("Office", profile.getContext(1).getLabel());

        row(main, 0).findViewById(R.id.task_layout_one).performLongClick();
        // Moving the task to the exit slot empties the enter slot, which now reads -1.
        choose(TaskSlotMenuItem.MoveToExit.ordinal());
        profile = main.data.getProfileById(profile.getId());
        assertEquals(-1, profile.getTaskId(0));
        assertEquals(taskId, profile.getTaskId(1));

        row(main, 0).findViewById(R.id.task_layout_two).performLongClick();
        // After Unlink on the exit slot, context 1 is checked to be gone from the profile.
        choose(TaskSlotMenuItem.Unlink.ordinal());
        assertFalse(main.data.getProfileById(profile.getId()).hasContext(1));

        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Clone.ordinal());
        // The clone asks for a name and adds a second profile.
        type("Copy");
        assertEquals(2, main.data.getProfileCount());

        // the last context goes only with its profile, once confirmed
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Delete.ordinal());
        // Delete first asks for confirmation; the count only drops after the positive button.
        assertEquals(2, main.data.getProfileCount());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, main.data.getProfileCount());
    }

    @Test
    public void aNamedLocationIsReusedAndStatesTakeTheNextFreeSlot() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.addButton.performClick();
        // Row 3 of the context kinds is the named location.
        choose(3);
        close(main, editor(main));
        // Dismissing the task dialog leaves this first profile without a task.
        dialog().dismiss();
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Name.ordinal());
        type("Home");

        main.addButton.performClick();
        choose(3);
        // With a named location saved, the list of existing ones offers it; row 0 reuses it, so no
        // editor is opened.
        choose(0);
        // with its task, as the saves that the editor's results make keep only profiles with tasks
        chooseLast();
        type("Home task");
        dialog().dismiss();
        Profile second = main.selectedProfile;
        assertEquals(2, main.data.getProfileCount());
        // Both profiles now refer to the same location name.
        assertEquals("Home", second.getContext(3).getVarName());

        // the context menu's Add on the second profile: two states go to slots 4 and 5
        for (int i = 0; i < 2; i++) {
            // Positions change as profiles are added, so the second profile's row is looked up by
            // its id each time.
            row(main, main.profileAdapter.findPositionById(second.getId())).findViewById(R.id.context_layout_one).performLongClick();
            choose(ProfileMenuItem.Add.ordinal());
            // Row 4 of the kinds is a state; the next list holds the state names in sorted order,
            // and the one picked is the name registered under 100.
            choose(4);
            choose(StateRegistry.getSortedNames().indexOf(StateRegistry.getStateName(100)));
            close(main, editor(main));
        }
        second = main.data.getProfileById(second.getId());
        assertTrue(second.hasContextType(4));
        assertTrue(second.hasContextType(5));
    }

    // the time context from + and from its row: a bad time is refused, a cancelled new one is not added
    @Test
    public void aTimeContextTakesTheUsersTimesInItsEditor() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.addButton.performClick();
        choose(1);
        ContextEdit edit = editor(main);
        // Menu item 6 in the editor cancels it; close then sees it finishing and passes back a
        // result that adds nothing.
        edit.onOptionsItemSelected(new RoboMenuItem(6));
        close(main, edit);
        assertEquals(0, main.data.getProfileCount());

        main.addButton.performClick();
        choose(1);
        edit = editor(main);
        assertEquals("00:00", edit.editTexts[0].getText().toString());
        // 25:00 is outside a day's range.
        edit.editTexts[0].setText("25:00");
        close(main, edit);
        // A bad time keeps the editor open and shows the toast instead of returning a result.
        assertFalse(edit.isFinishing());
        assertEquals("From : #1399 (00:00-23:59)", ShadowToast.getTextOfLatestToast());
        // A single-digit hour is taken and shown zero-padded as 08:30.
        edit.editTexts[0].setText("8:30");
        edit.editTexts[1].setText("17:00");
        close(main, edit);
        // The task dialog that follows a new context is dismissed, so the profile has no task.
        dialog().dismiss();
        assertEquals("08:30 - 17:00", ((TextView)row(main, 0).findViewById(R.id.context_text_one)).getText().toString());

        // A tap on the context row opens the editor on the saved values, and closing it updates
        // that context without adding a profile.
        row(main, 0).findViewById(R.id.context_layout_one).performClick();
        edit = editor(main);
        assertEquals("08:30", edit.editTexts[0].getText().toString());
        edit.editTexts[1].setText("18:15");
        close(main, edit);
        assertEquals(1, main.data.getProfileCount());
        assertEquals("08:30 - 18:15", ((TextView)row(main, 0).findViewById(R.id.context_text_one)).getText().toString());
    }

    @Test
    public void aTaskGetsActionsFromActionEditLosesOneAndIsKept() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        selectTab(main, 1);
        main.addButton.performClick();
        type("Tidy");
        // A confirmation after the name leads on to the action editor.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActionEdit.class.getName(), edit.getComponent().getClassName());
        // No aci extra means ActionEdit opens on a new action, not an existing one.
        assertFalse(edit.hasExtra("aci"));
        // The result gives the packed action under actisss; actionindex -1 appends it to the task.
        Intent result = new Intent().putExtra("actisss", new Param(30).pack(0).toBundle()).putExtra("actionindex", -1);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, result);
        assertEquals(1, main.data.getTaskByName("Tidy").getParamCount());

        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        // After the restart the task row opens the task's action list, and row 0 opens the first
        // action in ActionEdit, carried in the aci extra.
        shadowOf(main.list).performItemClick(0);
        choose(0);
        edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(30, new Param(new AttributeBundle(edit.getBundleExtra("aci"))).getCode());

        ListView actions = dialog().getListView();
        // A long press on an action in the task dialog removes it from the task.
        actions.getOnItemLongClickListener().onItemLongClick(actions, null, 0, 0);
        assertEquals(0, main.data.getTaskByName("Tidy").getParamCount());

        // Drains every recorded service start so that the next one read can only come from the
        // neutral button.
        while (shadowOf(main).getNextStartedService() != null)
            ;
        press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button runs the task through ExecuteService.
        Intent run = shadowOf(main).getNextStartedService();
        assertEquals(ExecuteService.class.getName(), run.getComponent().getClassName());
    }

    @Test
    public void aNewSceneOpensInSceneEdit() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 2);
        main.addButton.performClick();
        // An empty scene name adds nothing and opens no editor.
        type("");
        assertEquals(0, main.list.getAdapter().getCount());
        main.addButton.performClick();
        type("Panel");
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SceneEdit.class.getName(), edit.getComponent().getClassName());
        // The new scene travels to SceneEdit as a bundle under sc.
        Scene scene = new Scene(new AttributeBundle(edit.getBundleExtra("sc")));
        assertEquals("Panel", scene.getName());
        assertEquals(1, main.list.getAdapter().getCount());
        // the scene has a size, so an element added in SceneEdit has one
        assertTrue(scene.getWidth() > 0 && scene.getHeight() > 0);
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class, edit).setup().get();
        // A new button is a quarter of the scene's width.
        assertEquals(scene.getWidth() / 4, sceneEdit.addElement(WidgetType.BUTTON).getWidth());
    }

    @Test
    public void variablesAreSetFilteredAndCleared() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 3);
        main.addButton.performClick();
        // The first dialog takes the variable's name and the second its value.
        type("%Colour");
        type("blue");
        assertEquals("blue", Variables.getVarText(main, "%Colour"));
        assertEquals(1, main.list.getAdapter().getCount());

        // A tap on the variable asks only for a new value.
        shadowOf(main.list).performItemClick(0);
        type("red");
        assertEquals("red", Variables.getVarText(main, "%Colour"));

        // The search text filters the list by name; %X matches nothing, and clearing it brings the
        // variable back.
        main.searchText.setText("%X");
        idle();
        assertEquals(0, main.list.getAdapter().getCount());
        main.searchText.setText("");
        idle();

        // variables have no sort order: the tab's menu starts with Clear all
        main.addButton.performLongClick();
        assertEquals(2, dialog().getListView().getCount());
        // Row 0 of the tab menu clears all variables.
        choose(0);
        assertEquals(0, main.list.getAdapter().getCount());
    }

    @Test
    public void anEmptyTaskNameAndBadVariableNamesAreRefused() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        main.addButton.performClick();
        // The refused empty name shows the toast built from string 631.
        type("");
        assertEquals(0, main.data.getTaskCount());
        assertEquals(Strings.get(main, 631, ""), ShadowToast.getTextOfLatestToast());
        selectTab(main, 3);
        // A lone % and a name without % are both refused, each with the toast that names the
        // rejected text.
        for (String name : new String[] {"%", "Colour"}) {
            main.addButton.performClick();
            type(name);
            assertEquals(Strings.get(main, 825, name), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(Variables.getVarKeys(main, false, false).isEmpty());
    }

    // a new or renamed task or scene keeps to a name no other task or scene has, and not an empty one
    @Test
    public void namesThatAreEmptyOrAnotherItemsAreRefusedAndTheItemsKept() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        main.newTask("Tidy");
        // newTask returns null for a name already taken, and shows the toast that names it.
        assertNull(main.newTask("Tidy"));
        idle();
        assertEquals(Strings.get(main, 161, "Tidy"), ShadowToast.getTextOfLatestToast());
        itemMenu(main, 0, ItemMenuItem.Name);
        // An empty new name is refused and the task keeps its old one.
        type("");
        assertEquals(1, main.data.getTaskCount());
        assertEquals("Tidy", main.list.getAdapter().getItem(0));

        selectTab(main, 2);
        for (String name : new String[] {"Front gate", "Back"}) {
            main.addButton.performClick();
            type(name);
        }
        // Row 1 is Back; renaming it to the other scene's name is refused and both scenes stay.
        itemMenu(main, 1, ItemMenuItem.Name);
        type("Front gate");
        assertEquals(Strings.get(main, 161, "Front gate"), ShadowToast.getTextOfLatestToast());
        assertTrue(main.data.hasScene("Front gate") && main.data.hasScene("Back"));
    }

    @Test
    public void theVariablesTabShowsWhatATaskSetWhileMainShows() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The task's one action sets %Colour to blue.
        ProfileTask task = main.newTask("Paint");
        task.getParams().add(Actions.act(547, "%Colour", "blue"));
        main.openTask(task);
        while (shadowOf(main).getNextStartedService() != null)
            ;
        press(DialogInterface.BUTTON_NEUTRAL);
        // The service is built from the intent the neutral button recorded, as Robolectric does
        // not start it.
        ServiceController run = Robolectric.buildService(ExecuteService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Polls for up to 10 seconds, idling the main looper each round, until the task's variable
        // is visible.
        for (long end = System.currentTimeMillis() + 10000; !"blue".equals(Variables.getVarText(main, "%Colour")) && System.currentTimeMillis() < end; idle())
            Thread.sleep(10);
        run.destroy();
        selectTab(main, 3);
        // The variables tab lists the value the task set while Main was showing.
        assertEquals("blue", ((VariableItem)main.list.getAdapter().getItem(0)).value);
    }

    @Test
    public void theTabMenuSortsTheTasks() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        main.newTask("b");
        main.newTask("a");
        main.addButton.performLongClick();
        choose(TabMenuItem.SetSort.ordinal());
        // Alpha sorting puts a first even though it was added after b, and the order is kept in
        // the project.
        choose(TaskSortOrder.Alpha.ordinal());
        assertEquals(TaskSortOrder.Alpha, main.data.getProject(0).getTaskSort());
        assertEquals("a", main.list.getAdapter().getItem(0));
    }

    @Test
    public void anExportedTaskIsImportedIntoTheTasksTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        ProfileTask task = main.newTask("Imported");
        File file = new File(main.getFilesDir(), "imported.tsk.xml");
        // The task is written out as XML and then removed from the store, so only the import can
        // bring it back.
        assertTrue(AppUtils.writeText(SceneManager.createWithTask(main, task).getAsXmlString(2), file, false));
        main.data.deleteTask(task.getId());
        assertFalse(main.data.hasTaskNamed("Imported"));
        main.addButton.performLongClick();
        choose(TabMenuItem.Import.ordinal());
        // Import takes the file path typed into its dialog.
        type(file.getPath());
        assertTrue(main.data.hasTaskNamed("Imported"));
    }

    @Test
    public void aConfigThatAnotherAppNamesIsTheDataAtTheNextStart() {
        ProfileTask task = SceneManager.newTempTask();
        task.setName("Imported");
        File file = new File(IntentPortal.getAutoImportDir(), "config.xml");
        // Only the activity object is created here, with no setup; it serves to send the
        // broadcast.
        Main main = Robolectric.buildActivity(Main.class).get();
        assertTrue(AppUtils.writeText(SceneManager.createWithTask(main, task).getAsXmlString(0), file, false));
        // The broadcast names a file in the auto-import folder and gives its SHA-1 checksum.
        main.sendBroadcast(new Intent("net.ixletro.android.tasker.actions.AUTO_IMPORT_READY")
            .putExtra("filename", "config.xml").putExtra("checksum", FileUtils.getSha1(file)));
        idle();
        main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.data.hasTaskNamed("Imported"));
        // The next Main holds the task from that file, and the file itself has been removed.
        assertFalse(file.exists());
    }

    @Test
    public void theDescriptionIsExportedAndDeletedAndABackupRestored() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        addProfile(main, "Saved");
        Scene scene = new Scene();
        scene.setName("Panel");
        ButtonElement button = new ButtonElement();
        button.setName("Go");
        scene.addElement(button);
        main.data.addScene(scene, 0);
        // Menu item 0 writes the description of the data to the export file.
        main.onOptionsItemSelected(new RoboMenuItem(0));
        idle();
        File export = DataExporter.getExportFile(main);
        // the store's own description of profiles and tasks, then the scenes
        String text = AppUtils.readText(export);
        assertTrue(text, text.indexOf("Task: Saved") < text.indexOf("Scene: Panel"));
        assertTrue(text, text.contains("Element: "));
        // Item 1 deletes that file after the positive button.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(export.exists());

        // Item 2 comes before a deletion that item 3's confirmed restore then undoes.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        main.data.deleteProfile(main.selectedProfile.getId());
        assertEquals(0, main.data.getProfileCount());
        main.onOptionsItemSelected(new RoboMenuItem(3));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, main.data.getProfileCount());
    }

    @Test
    public void aTaskRowsMenuMovesExportsDeletesAndFilesItKeptAcrossARestart() {
        // Tasks a, b and c, in that order.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        selectTab(main, 1);
        main.newTask("a");
        main.newTask("b");
        main.newTask("c");
        // Move on c, then row 0, gives c, a, b.
        itemMenu(main, 2, ItemMenuItem.Move);
        choose(0);
        assertEquals("c", main.list.getAdapter().getItem(0));
        // Export on a writes a.xml to the storage folder.
        itemMenu(main, 1, ItemMenuItem.Export);
        assertTrue(new File(UiHelper.getStorageDir(), "a.xml").exists());
        itemMenu(main, 1, ItemMenuItem.Delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.data.hasTaskNamed("a"));
        // A bare file name is found in the storage folder; the imported a comes last: c, b, a.
        tabImport(main, "a.xml");
        assertEquals("a", main.list.getAdapter().getItem(2));
        main.data.addProject(new Project("Work"));
        // Project on row 1 files b in the new project 1.
        itemMenu(main, 1, ItemMenuItem.Project);
        choose(1);

        main = restart(controller);
        // After the restart, project 0 holds c and a in user order and project 1 holds b.
        assertEquals(java.util.Arrays.asList("c", "a"), main.data.getTaskNames(main.data.getTaskList(0, TaskSortOrder.User)));
        assertEquals("b", main.data.getTaskNames(main.data.getTaskList(1, TaskSortOrder.User)).get(0));
    }

    @Test
    public void aSceneRowsMenuNamesMovesExportsDeletesAndFilesItKeptAcrossARestart() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        selectTab(main, 2);
        main.addButton.performClick();
        type("Panel");
        main.addButton.performClick();
        // Scenes Panel and Zed; renaming Panel to Board makes the list Zed, Board.
        type("Zed");
        // the renamed scene comes last in its project
        itemMenu(main, 0, ItemMenuItem.Name);
        type("Board");
        // Move on Board, then row 0, gives Board, Zed.
        itemMenu(main, 1, ItemMenuItem.Move);
        choose(0);
        assertEquals("Board", main.list.getAdapter().getItem(0));
        // The export lands under scenes in the storage folder, where the import below finds it.
        itemMenu(main, 0, ItemMenuItem.Export);
        itemMenu(main, 0, ItemMenuItem.Delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.data.hasScene("Board"));
        // After the import Board comes after Zed, so the row-0 item filed in project 1 is Zed.
        tabImport(main, "scenes/Board.xml");
        assertTrue(main.data.hasScene("Board"));
        main.data.addProject(new Project("Work"));
        itemMenu(main, 0, ItemMenuItem.Project);
        choose(1);

        main = restart(controller);
        assertEquals(java.util.Arrays.asList("Board"), main.data.getProject(0).getSceneNames());
        assertEquals(java.util.Arrays.asList("Zed"), main.data.getProject(1).getSceneNames());
    }

    @Test
    public void aProfileIsExportedImportedAndFiledInAnotherProject() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        int id = addProfile(main, "Morning").getId();
        main.data.addProject(new Project("Work"));
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        // The profile is exported to a file named by its id.
        choose(ProfileMenuItem.Export.ordinal());
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Project.ordinal());
        choose(1);
        // Filed in project 1, the profile leaves the list, which shows only the current project.
        assertEquals(0, main.profileAdapter.getCount());
        // The import adds a copy to the current project while the original stays in project 1.
        tabImport(main, id + ".xml");
        assertEquals(1, main.profileAdapter.getCount());

        main = restart(controller);
        assertEquals(java.util.Arrays.asList(id), main.data.getProject(1).getProfileIds());
        Profile imported = (Profile)main.profileAdapter.getItem(0);
        // The copy keeps its link to the Morning task.
        assertEquals("Morning", main.data.getTaskById(imported.getTaskId(0)).getName());
    }

    @Test
    public void projectsAreAddedNamedMovedLockedExportedDeletedAndImported() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // New and Import follow the one project
        main.onOptionsItemSelected(new RoboMenuItem(6));
        // Row 1 of the project list is New.
        choose(1);
        type("Work");
        // the new project shows, and takes the new task
        main.newTask("Report");
        assertEquals(1, main.data.getTaskList(1, TaskSortOrder.User).size());
        projectMenu(main, 1, ProjectMenuItem.Name);
        type("Job");
        // Move to row 0 puts Job before the other project.
        projectMenu(main, 1, ProjectMenuItem.Move);
        choose(0);
        projectMenu(main, 0, ProjectMenuItem.Lock);
        projectMenu(main, 0, ProjectMenuItem.Export);
        // Export writes the project under the projects folder, named after it.
        assertTrue(new File(Project.getProjectsDir(), "Job.xml").exists());

        main = restart(controller);
        assertEquals("Job", main.data.getProjectName(0));
        assertTrue(main.data.getProject(0).isLocked());
        // The lock covers the project's task as well, and it survives the restart.
        assertTrue(main.data.getTaskByName("Report").isLocked());
        // Lock again unlocks the project and what it holds
        projectMenu(main, 0, ProjectMenuItem.Lock);
        assertFalse(main.data.getProject(0).isLocked());
        assertFalse(main.data.getTaskByName("Report").isLocked());
        projectMenu(main, 0, ProjectMenuItem.Delete);
        // After deleting, one project is left.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, main.data.getProjectCount());
        main.onOptionsItemSelected(new RoboMenuItem(6));
        // The last row of the project list is Import.
        chooseLast();
        type("projects/Job.xml");
        // the deleted project's task was kept in the other one
        assertEquals("Job", main.data.getProjectName(1));
        assertEquals(0, main.data.getProjectIndexForTask(main.data.getTaskByName("Report").getId()));
    }

    @Test
    public void aRestoreIsKeptAndShowsTheItemsItsProjectListsNot() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Menu item 3 restores; with no backup yet it only shows the toast naming the restore.
        main.onOptionsItemSelected(new RoboMenuItem(3));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Strings.get(main, 904, main.getString(R.string.restore)), ShadowToast.getTextOfLatestToast());

        // A hand-written backup: task Wake with id 2, profile 4 with task 2 in slot 0 and a time
        // context, and project Home listing neither of them.
        AppUtils.writeText("<TaskerData><Task sr=\"task2\" ve=\"1\"><name>Wake</name><cdate>100</cdate><id>2</id></Task>"
                + "<Profile sr=\"prof4\" ve=\"1\" id=\"4\"><cdate>300</cdate><mid0>2</mid0><Time sr=\"ctx1\" ve=\"1\"><from>480</from><to>540</to></Time></Profile>"
                + "<Project sr=\"proj0\" ve=\"1\"><name>Home</name><cdate>1</cdate></Project></TaskerData>",
                new File(UiHelper.getStorageDir(), "userbackup.xml"), false);
        main.onOptionsItemSelected(new RoboMenuItem(3));
        press(DialogInterface.BUTTON_POSITIVE);
        // The restore shows the profile even though Home does not list it.
        assertEquals(1, main.profileAdapter.getCount());

        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(1, main.profileAdapter.getCount());
        selectTab(main, 1);
        // The restored task shows in the tasks tab after a restart too.
        assertEquals("Wake", main.list.getAdapter().getItem(0));
    }

    @Test
    public void anAutomaticBackupIsRestored() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // The preference value set before the profile is added is part of what makes leaving Main
        // write the automatic backup.
        main.getSharedPreferences(PrefsConstants.PREFS_FILE, 0).edit().putInt("lph", 1).commit();
        Profile profile = addProfile(main, "Saved");
        // leaving Main saves, with an automatic backup
        controller.pause().resume();
        // The deletion happens after the backup, so only a restore can bring the profile back.
        main.data.deleteProfile(profile.getId());
        assertEquals(0, main.data.getProfileCount());
        main.onOptionsItemSelected(new RoboMenuItem(3));
        press(DialogInterface.BUTTON_POSITIVE);
        // After confirming, two further lists follow; the picks 1 then 0 lead to the profile being
        // restored.
        choose(1);
        choose(0);
        assertEquals(1, main.data.getProfileCount());
    }

    @Test
    public void aRefusedSceneImportKeepsTheTaskItsFileHasToo() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // the file's Keep is the user's; its Other, of another date, clashes with the user's and
        // comes after Keep in the scene's task set (one hash bucket, in element order)
        ProfileTask keep = main.newTask("Keep");
        // Other is given a creation date of 1, so its stored form differs from the task in the
        // store.
        AttributeBundle b = main.newTask("Other").serialize(0);
        b.putLong("cdate", 1);
        // Its id is Keep's plus 16, which the comment above ties to a shared hash bucket.
        ProfileTask other = new ProfileTask(b);
        other.setId(keep.getId() + 16);
        SceneManager data = SceneManager.createWithTask(main, keep);
        data.addTask(other);
        Scene panel = new Scene();
        panel.setName("Panel");
        // Each button runs one of the two tasks, so the scene's file carries both of them.
        for (int id : new int[] {keep.getId(), other.getId()}) {
            ButtonElement button = new ButtonElement();
            button.setName("B" + id);
            button.setTaskId(0, id);
            panel.addElement(button);
        }
        data.addScene(panel, -1);
        File file = new File(main.getFilesDir(), "panel.scn.xml");
        assertTrue(AppUtils.writeText(data.getAsXmlString(2), file, false));
        selectTab(main, 2);
        main.addButton.performLongClick();
        choose(TabMenuItem.Import.ordinal());
        type(file.getPath());
        // The clash refuses the whole scene import.
        assertFalse(main.data.hasScene("Panel"));

        controller.pause().stop().destroy();
        // Keep is still in the data after a restart.
        assertTrue(Robolectric.buildActivity(Main.class).setup().get().data.hasTaskNamed("Keep"));
    }

    @Test
    public void aClonedProfileAsksForItsTaskAndIsKept() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        addProfile(main, "Enter");
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Clone.ordinal());
        type("Copy");
        // The cloned profile asks for its task; row 0 is the existing task Enter.
        choose(0);

        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(2, main.data.getProfileCount());
        assertEquals("Enter", main.data.getTaskById(main.data.getProfileByName("Copy").getTaskId(0)).getName());
    }

    @Test
    public void theKeystorePassphraseHoldsTheBusyBarUntilGivenOrRefused() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Menu item 4 asks for the keystore passphrase and holds the busy bar while the dialog is
        // up.
        main.onOptionsItemSelected(new RoboMenuItem(4));
        idle();
        assertEquals(View.VISIBLE, main.busyView.getVisibility());
        assertFalse(main.addButton.isEnabled());
        // Cancelling hides the bar, enables the add button again and stores no key.
        dialog().cancel();
        idle();
        assertEquals(View.GONE, main.busyView.getVisibility());
        assertTrue(main.addButton.isEnabled());
        assertFalse(CryptKeys.hasKey("keystore.user"));

        main.onOptionsItemSelected(new RoboMenuItem(4));
        // A passphrase that is given creates the key and clears the bar.
        type("secret words");
        assertTrue(CryptKeys.hasKey("keystore.user"));
        assertEquals(View.GONE, main.busyView.getVisibility());
    }

    @Test
    public void aRefusedPermissionGivesTheNoticeOnceThenAsksAgain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // -1 is PackageManager.PERMISSION_DENIED.
        main.onRequestPermissionsResult(0, storage, new int[] {-1});
        AlertDialog notice = dialog();
        assertTrue(notice.isShowing());
        // The notice is recorded as shown under tip 1112.
        assertTrue(TipDisplay.wasShown(main, 1112));
        press(DialogInterface.BUTTON_POSITIVE);
        // Its positive button asks for the permission again with request code 0.
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);

        main.onRequestPermissionsResult(0, storage, new int[] {-1});
        // A second refusal creates no new dialog; the latest is still the first notice.
        assertTrue(dialog() == notice);
    }

    // a drag event as the framework hands it to the list's drag listener
    private static boolean drag(ListView list, int action, View over) {
        // View keeps its drag listener in a private field with no getter, so it is read by
        // reflection.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
        // The y value is the vertical middle of the row hovered over, or 0 when no row is given.
        float y = over == null ? 0 : over.getTop() + over.getHeight() / 2f;
        // The local state is Boolean.TRUE and the result is false in every event built here.
        return listener.onDrag(list, DragEvent.obtain(action, 10, y, 0, 0, 0, Boolean.TRUE, null, null, null, null, false));
    }

    @Test
    public void aLongPressedProfileIsDraggedBelowTheNext() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Profile first = addProfile(main, "One");
        Profile second = addProfile(main, "Two");
        idle();
        // A long press on a row's name outside selection mode starts a drag, which records clip
        // data.
        main.list.getChildAt(0).findViewById(R.id.profile_name).performLongClick();
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());

        assertTrue(drag(main.list, DragEvent.ACTION_DRAG_STARTED, null));
        // While dragging, the anchor icon replaces the add button.
        assertEquals(View.VISIBLE, main.anchorIcon.getVisibility());
        assertEquals(View.GONE, main.addButton.getVisibility());
        View target = main.list.getChildAt(1);
        drag(main.list, DragEvent.ACTION_DRAG_LOCATION, target);
        // Hovering over row 1 marks it as the drop target.
        assertTrue(target.isActivated());
        // Dropping on row 1 puts the dragged profile below it; the end of the drag clears the mark
        // and shows the add button again.
        assertTrue(drag(main.list, DragEvent.ACTION_DROP, target));
        drag(main.list, DragEvent.ACTION_DRAG_ENDED, null);
        assertFalse(target.isActivated());
        assertEquals(View.VISIBLE, main.addButton.getVisibility());
        assertEquals(second.getId(), ((Profile)main.profileAdapter.getItem(0)).getId());
        assertEquals(first.getId(), ((Profile)main.profileAdapter.getItem(1)).getId());
        // The new order is saved in the project's profile id list too.
        assertEquals(second.getId(), ((Integer)main.data.getProject(0).getProfileIds().get(0)).intValue());
    }

    @Test
    public void severalProfilesAreSelectedAndTheModeEndsWithTheLastUnselected() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        addProfile(main, "One");
        addProfile(main, "Two");
        idle();
        // a tap on a row starts the selection, and while it lasts a long press selects, not drags
        shadowOf(main.list).performItemClick(0);
        assertEquals(View.GONE, main.addButton.getVisibility());
        row(main, 1).findViewById(R.id.profile_name).performLongClick();
        // With both rows selected, the second row's indicator shows.
        assertEquals(2, main.profileAdapter.getSelectedCount());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.indicator_layout).getVisibility());
        // lifting a finger keeps the selection
        row(main, 0).findViewById(R.id.button_enabled).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, main.addButton.getVisibility());

        // A tap on the name of a selected row unselects it once the delay has passed.
        row(main, 0).findViewById(R.id.profile_name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, main.profileAdapter.getSelectedCount());
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.indicator_layout).getVisibility());
        shadowOf(main.list).performItemClick(1);
        // Unselecting the last row ends the mode and brings the add button back.
        assertEquals(0, main.profileAdapter.getSelectedCount());
        assertEquals(View.VISIBLE, main.addButton.getVisibility());
    }

    @Test
    public void theSearchFromTheMenuListsTheTaskAndTheActionsItsTextNames() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.newTask("Morning lamp").getParams().add(Actions.act(547, "%light", "on"));
        // Menu item 5 opens the search dialog; its view holds the EditText first and the ListView
        // second.
        main.onOptionsItemSelected(new RoboMenuItem(5));
        LinearLayout view = (LinearLayout)shadowOf(dialog()).getView();
        EditText text = (EditText)view.getChildAt(0);
        ListView list = (ListView)view.getChildAt(1);
        text.setText("lamp");
        // The list updates as the text changes; lamp matches only the task's name.
        assertEquals(1, list.getCount());
        assertEquals("Morning lamp", list.getItemAtPosition(0));

        // the catalogue's action, and the task with its action nested below it
        String title = ActionSpecs.getActionTitle(547);
        text.setText(title);
        List labels = new ArrayList();
        for (int i = 0; i < list.getCount(); i++)
            labels.add(list.getItemAtPosition(i));
        assertTrue(labels.contains(title));
        int task = labels.indexOf("Morning lamp");
        // The nested action follows its task, indented by four spaces.
        assertEquals("    " + title, labels.get(task + 1));
        shadowOf(list).performItemClick(task);
        // Tapping the task opens its dialog, titled with the task's name.
        assertEquals("Morning lamp", shadowOf(dialog()).getTitle());

        // a hit on an element's text opens the scene that holds the element
        Scene yard = new Scene();
        yard.setName("Yard");
        TextElement gate = new TextElement();
        gate.setName("Gate");
        gate.setTextValue("Open the shed");
        yard.addElement(gate);
        main.data.addScene(yard, -1);
        text.setText("shed");
        // shed gives three rows, and row 2 is the element hit.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(2);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        // The hit opens SceneEdit on the scene that holds the element.
        assertEquals("Yard", new Scene(new AttributeBundle(edit.getBundleExtra("sc"))).getName());
    }

    // rows and editors tell kinds apart only while no two icon attributes share a drawable
    @Test
    public void eachIconOfTheThemeIsADrawableOfItsOwn() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        java.util.Set<Integer> drawables = new java.util.HashSet<>();
        int icons = 0;
        // Reads every attribute of R.attr whose name starts with icon.
        for (java.lang.reflect.Field attr : R.attr.class.getFields())
            if (attr.getName().startsWith("icon")) {
                icons++;
                drawables.add(DisplayUtils.resolveAttr(main, attr.getInt(null)));
            }
        // 49 is the number of icon attributes the theme defines; adding or removing one means
        // changing this count.
        assertEquals(49, icons);
        // No two attributes may resolve to the same drawable, and none may fall back to the
        // placeholder.
        assertEquals(icons, drawables.size());
        assertFalse(drawables.contains(R.drawable.icon_placeholder));
    }
}
