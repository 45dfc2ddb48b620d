package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.DragEvent;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UiHelper.getStorageDir().mkdirs();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int index) {
        shadowOf(dialog()).clickOnItem(index);
        idle();
    }

    private static void chooseLast() {
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(dialog.getListView().getCount() - 1);
        idle();
    }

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
        bar.selectTab(bar.getTabAt(index));
        idle();
    }

    // a profile with a time context and a new enter task, made as the user does
    private static Profile addProfile(Main main, String taskName) {
        main.addButton.performClick();
        choose(1);
        chooseLast();
        type(taskName);
        dialog().dismiss();
        return main.selectedProfile;
    }

    private static View row(Main main, int position) {
        return main.profileAdapter.getView(position, null, main.list);
    }

    @Test
    public void startShowsTheFourTabsOnTheProfileTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActionBar bar = main.getActionBar();
        assertEquals(4, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertEquals(1, main.data.getProjectCount());
    }

    @Test
    public void aProfileIsAddedWithItsEnterTaskSwitchedOffAndKeptForTheNextStart() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        Profile profile = addProfile(main, "Morning");
        assertEquals(1, main.data.getProfileCount());
        assertTrue(profile.hasContextType(1));
        assertEquals("Morning", main.data.getTaskById(profile.getTaskId(0)).getName());
        assertEquals(1, main.list.getAdapter().getCount());
        // a task whose actions all run here shows no problem icon
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.task_problem_icon_one).getVisibility());

        row(main, 0).findViewById(R.id.button_enabled).performClick();
        assertFalse(main.data.getProfileById(profile.getId()).isEnabled());

        // a tap on the name shows the time window, and names the profile from there
        row(main, 0).findViewById(R.id.profile_name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("00:00 - 23:59", ((TextView)shadowOf(dialog()).getView()).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        type("Day");
        assertEquals("Day", main.data.getProfileById(profile.getId()).getName());

        // a long press on the name of the only profile selects it
        row(main, 0).findViewById(R.id.profile_name).performLongClick();
        assertEquals(1, main.profileAdapter.getSelectedCount());
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.indicator_layout).getVisibility());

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
        int taskId = main.selectedProfile.getTaskId(0);

        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Name.ordinal());
        type("Office");
        Profile profile = (Profile)main.profileAdapter.getItem(0);
        assertEquals("Office", profile.getContext(1).getLabel());

        row(main, 0).findViewById(R.id.task_layout_one).performLongClick();
        choose(ContextMenuItem.MoveToExit.ordinal());
        profile = main.data.getProfileById(profile.getId());
        assertEquals(-1, profile.getTaskId(0));
        assertEquals(taskId, profile.getTaskId(1));

        row(main, 0).findViewById(R.id.task_layout_two).performLongClick();
        choose(ContextMenuItem.Unlink.ordinal());
        assertFalse(main.data.getProfileById(profile.getId()).hasContext(1));

        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Clone.ordinal());
        type("Copy");
        assertEquals(2, main.data.getProfileCount());

        // the last context goes only with its profile, once confirmed
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Delete.ordinal());
        assertEquals(2, main.data.getProfileCount());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, main.data.getProfileCount());
    }

    @Test
    public void aNamedLocationIsReusedAndStatesTakeTheNextFreeSlot() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.addButton.performClick();
        choose(3);
        dialog().dismiss();
        row(main, 0).findViewById(R.id.context_layout_one).performLongClick();
        choose(ProfileMenuItem.Name.ordinal());
        type("Home");

        main.addButton.performClick();
        choose(3);
        choose(0);
        dialog().dismiss();
        Profile second = main.selectedProfile;
        assertEquals(2, main.data.getProfileCount());
        assertEquals("Home", second.getContext(3).getVarName());

        // the context menu's Add on the second profile: two states go to slots 4 and 5
        for (int i = 0; i < 2; i++) {
            row(main, main.profileAdapter.findPositionById(second.getId())).findViewById(R.id.context_layout_one).performLongClick();
            choose(ProfileMenuItem.Add.ordinal());
            choose(4);
            choose(0);
        }
        second = main.data.getProfileById(second.getId());
        assertTrue(second.hasContextType(4));
        assertTrue(second.hasContextType(5));
    }

    @Test
    public void aTaskGetsActionsFromActionEditLosesOneAndIsKept() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        selectTab(main, 1);
        main.addButton.performClick();
        type("Tidy");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActionEdit.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.hasExtra("aci"));
        Intent result = new Intent().putExtra("actisss", new Param(30).pack(0).toBundle()).putExtra("actionindex", -1);
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, result);
        assertEquals(1, main.data.getTaskByName("Tidy").getParamCount());

        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        shadowOf(main.list).performItemClick(0);
        choose(0);
        edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(30, new Param(new AttributeBundle(edit.getBundleExtra("aci"))).getCode());

        ListView actions = dialog().getListView();
        actions.getOnItemLongClickListener().onItemLongClick(actions, null, 0, 0);
        assertEquals(0, main.data.getTaskByName("Tidy").getParamCount());

        while (shadowOf(main).getNextStartedService() != null)
            ;
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent run = shadowOf(main).getNextStartedService();
        assertEquals(ExecuteService.class.getName(), run.getComponent().getClassName());
    }

    @Test
    public void aNewSceneOpensInSceneEdit() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 2);
        main.addButton.performClick();
        type("");
        assertEquals(0, main.list.getAdapter().getCount());
        main.addButton.performClick();
        type("Panel");
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SceneEdit.class.getName(), edit.getComponent().getClassName());
        OverlayConfig scene = new OverlayConfig(new AttributeBundle(edit.getBundleExtra("sc")));
        assertEquals("Panel", scene.getName());
        assertEquals(1, main.list.getAdapter().getCount());
        // the scene has a size, so an element added in SceneEdit has one
        assertTrue(scene.getWidth() > 0 && scene.getHeight() > 0);
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class, edit).setup().get();
        assertEquals(scene.getWidth() / 4, sceneEdit.addElement(WidgetType.BUTTON).getWidth());
    }

    @Test
    public void variablesAreSetFilteredAndCleared() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 3);
        main.addButton.performClick();
        type("%Colour");
        type("blue");
        assertEquals("blue", Variables.getVarText(main, "%Colour"));
        assertEquals(1, main.list.getAdapter().getCount());

        shadowOf(main.list).performItemClick(0);
        type("red");
        assertEquals("red", Variables.getVarText(main, "%Colour"));

        main.searchText.setText("%X");
        idle();
        assertEquals(0, main.list.getAdapter().getCount());
        main.searchText.setText("");
        idle();

        main.addButton.performLongClick();
        choose(TabMenuItem.ClearAll.ordinal());
        assertEquals(0, main.list.getAdapter().getCount());
    }

    @Test
    public void theTabMenuSortsTheTasks() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        selectTab(main, 1);
        main.newTask("b");
        main.newTask("a");
        main.addButton.performLongClick();
        choose(TabMenuItem.SetSort.ordinal());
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
        assertTrue(AppUtils.writeText(SceneManager.createWithTask(main, task).getAsXmlString(2), file, false));
        main.data.deleteTask(task.getId());
        assertFalse(main.data.hasTaskNamed("Imported"));
        main.addButton.performLongClick();
        choose(TabMenuItem.Import.ordinal());
        type(file.getPath());
        assertTrue(main.data.hasTaskNamed("Imported"));
    }

    @Test
    public void theDescriptionIsExportedAndDeletedAndABackupRestored() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        addProfile(main, "Saved");
        main.onOptionsItemSelected(new RoboMenuItem(0));
        idle();
        File export = DataExporter.getExportFile(main);
        assertTrue(export.exists());
        main.onOptionsItemSelected(new RoboMenuItem(1));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(export.exists());

        main.onOptionsItemSelected(new RoboMenuItem(2));
        main.data.deleteProfile(main.selectedProfile.getId());
        assertEquals(0, main.data.getProfileCount());
        main.onOptionsItemSelected(new RoboMenuItem(3));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, main.data.getProfileCount());
    }

    @Test
    public void theKeystorePassphraseHoldsTheBusyBarUntilGivenOrRefused() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(4));
        idle();
        assertEquals(View.VISIBLE, main.busyView.getVisibility());
        assertFalse(main.addButton.isEnabled());
        dialog().cancel();
        idle();
        assertEquals(View.GONE, main.busyView.getVisibility());
        assertTrue(main.addButton.isEnabled());
        assertFalse(DefaultName.hasKey("keystore.user"));

        main.onOptionsItemSelected(new RoboMenuItem(4));
        type("secret words");
        assertTrue(DefaultName.hasKey("keystore.user"));
        assertEquals(View.GONE, main.busyView.getVisibility());
    }

    @Test
    public void aRefusedPermissionGivesTheNoticeOnceThenAsksAgain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        main.onRequestPermissionsResult(0, storage, new int[] {-1});
        AlertDialog notice = dialog();
        assertTrue(notice.isShowing());
        assertTrue(TipDisplay.wasShown(main, 1112));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);

        main.onRequestPermissionsResult(0, storage, new int[] {-1});
        assertTrue(dialog() == notice);
    }

    // a drag event as the framework hands it to the list's drag listener
    private static boolean drag(ListView list, int action, View over) {
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
        float y = over == null ? 0 : over.getTop() + over.getHeight() / 2f;
        return listener.onDrag(list, DragEvent.obtain(action, 10, y, 0, 0, 0, Boolean.TRUE, null, null, null, null, false));
    }

    @Test
    public void aLongPressedProfileIsDraggedBelowTheNext() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Profile first = addProfile(main, "One");
        Profile second = addProfile(main, "Two");
        idle();
        main.list.getChildAt(0).findViewById(R.id.profile_name).performLongClick();
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData());

        assertTrue(drag(main.list, DragEvent.ACTION_DRAG_STARTED, null));
        assertEquals(View.VISIBLE, main.anchorIcon.getVisibility());
        assertEquals(View.GONE, main.addButton.getVisibility());
        View target = main.list.getChildAt(1);
        drag(main.list, DragEvent.ACTION_DRAG_LOCATION, target);
        assertTrue(target.isActivated());
        assertTrue(drag(main.list, DragEvent.ACTION_DROP, target));
        drag(main.list, DragEvent.ACTION_DRAG_ENDED, null);
        assertFalse(target.isActivated());
        assertEquals(View.VISIBLE, main.addButton.getVisibility());
        assertEquals(second.getId(), ((Profile)main.profileAdapter.getItem(0)).getId());
        assertEquals(first.getId(), ((Profile)main.profileAdapter.getItem(1)).getId());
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
        assertEquals(2, main.profileAdapter.getSelectedCount());
        assertEquals(View.VISIBLE, row(main, 1).findViewById(R.id.indicator_layout).getVisibility());
        // lifting a finger keeps the selection
        row(main, 0).findViewById(R.id.button_enabled).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, main.addButton.getVisibility());

        row(main, 0).findViewById(R.id.profile_name).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, main.profileAdapter.getSelectedCount());
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.indicator_layout).getVisibility());
        shadowOf(main.list).performItemClick(1);
        assertEquals(0, main.profileAdapter.getSelectedCount());
        assertEquals(View.VISIBLE, main.addButton.getVisibility());
    }

    @Test
    public void theSearchFromTheMenuListsTheTaskAndTheActionsItsTextNames() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.newTask("Morning lamp").getParams().add(Actions.act(547, "%light", "on"));
        main.onOptionsItemSelected(new RoboMenuItem(5));
        LinearLayout view = (LinearLayout)shadowOf(dialog()).getView();
        EditText text = (EditText)view.getChildAt(0);
        ListView list = (ListView)view.getChildAt(1);
        text.setText("lamp");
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
        assertEquals("    " + title, labels.get(task + 1));
        shadowOf(list).performItemClick(task);
        assertEquals("Morning lamp", shadowOf(dialog()).getTitle());
    }
}
