/*
 * Checks the catalogues of actions, events and states that a start of Main builds, and the
 * broadcasts, backups and imports that go with a start. freshStart() clears the static instances
 * of every InstanceType, mounts external storage and resets
 * IntentPortal.AUTO_IMPORT_DIR_AVAILABLE, so that each start() builds Main anew. listen() and
 * install() shape the shadow package manager before a start, which decides which portal broadcasts
 * go out and which codes count as available. sentActions() reads back the action of every
 * broadcast sent so far.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CataloguesTest {
    /**
     * Prefix of every portal broadcast action; listen() and the broadcast checks add the action's
     * name to it.
     */
    private static final String PORTAL = "net.ixletro.android.tasker.actions.";

    private Application app;
    private ShadowPackageManager packages;

    @Before
    public void freshStart() {
        // Clearing the statics of every type makes the next start() build its data from nothing.
        for (InstanceType type : InstanceType.values())
            SceneManager.removeStatic(type, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UiHelper.getStorageDir().mkdirs();
        // the capabilities go out once per process; each test is a new process here
        IntentPortal.AUTO_IMPORT_DIR_AVAILABLE = false;
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
    }

    private static Main start() {
        // setup() drives the activity through create, start and resume, so all start-time work has
        // run when it returns.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private void listen(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.listener";
        info.activityInfo.name = "com.example.listener.Receiver";
        // The registered intent carries a file Uri as its data, the same shape as the portal
        // broadcasts, whose data points to the file they deliver.
        packages.addResolveInfoForIntent(new Intent(PORTAL + action).setData(Uri.fromFile(new File(File.separator))), info);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // A bare package entry is enough for checks that only look for an installed package name.
        packages.installPackage(info);
    }

    private List sentActions() {
        // Actions of all broadcasts sent so far, in the order they were sent.
        List actions = new ArrayList();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            actions.add(i.getAction());
        return actions;
    }

    @Test
    public void theStartListsActionsByCategoryAndNameWithTheirArguments() {
        Resources res = start().getResources();
        // Group that holds 810's category; the loop walks every action code of it at position
        // index 0.
        int group = ActionSpecs.indexOfGroup(ActionSpecs.getCategory(810));
        // Starting from an empty title makes the first comparison pass, and each later title must
        // not sort before the one before it, ignoring case.
        String last = "";
        boolean listed = false;
        for (int pos = 0; pos < ActionSpecs.getActionCount(group, 0); pos++) {
            int code = ActionSpecs.getActionCode(group, pos, 0);
            String title = ActionSpecs.getActionTitle(code);
            assertTrue(title + " after " + last, last.compareToIgnoreCase(title) <= 0);
            last = title;
            listed |= code == 810;
        }
        assertTrue(listed);
        assertEquals(810, ActionSpecs.getCodeByName(ActionSpecs.getActionTitle(810)));
        // Argument 0 of 810 is of kind 0 with range 0 to 255 and default 128; argument 3 is of
        // kind 3 and true.
        assertEquals("#1251", ActionSpecs.getArgName(res, 810, 0));
        assertEquals(0, ActionSpecs.getArgKind(810, 0));
        assertEquals(0, ActionSpecs.getArgMin(810, 0));
        assertEquals(255, ActionSpecs.getArgMax(810, 0));
        assertEquals(128, ActionSpecs.getArgDefault(810, 0));
        assertEquals(3, ActionSpecs.getArgKind(810, 3));
        assertTrue(ActionSpecs.isArgTrue(810, 3));
        // a number without a range picks from options, a text has a kind and is optional or not
        assertNotNull(ActionSpecs.getArgOptions(res, 820, 0));
        assertEquals("sname", ActionSpecs.getArgDescription(551, 2));
        assertTrue(ActionSpecs.isArgEnabled(551, 2));
        // For 551, argument 2 is enabled and argument 0 is not.
        assertFalse(ActionSpecs.isArgEnabled(551, 0));
    }

    @Test
    public void theStartListsEventsAndStatesByCategoryAndName() {
        Resources res = start().getResources();
        List events = EventSpecs.getEventNames();
        assertTrue(events.contains("#613"));
        assertEquals(3050, EventSpecs.getCodeByName("#613"));
        // Event 3050 is looked up by name, and its category's list, filled position by position,
        // must contain it.
        int category = EventSpecs.getCategoryIndex(EventSpecs.getCategory(3050));
        List inCategory = new ArrayList();
        for (int pos = 0; pos < EventSpecs.getCategoryEventCount(category); pos++)
            inCategory.add(EventSpecs.getCodeInCategory(category, pos));
        assertTrue(inCategory.contains(3050));
        assertEquals("#824", EventSpecs.getArgName(res, 3050, 1));

        assertTrue(StateRegistry.getSortedNames().contains("#1137"));
        assertEquals(150, StateRegistry.getIdByName("#1137"));
        // The state with id 150, found by its name, has a label for its option 0.
        assertEquals("#435", StateRegistry.getOptionLabel(res, 150, 0));
        // the USB state's option has no names here, so it takes a value
        assertNull(StateRegistry.getOptionNames(res, 150, 0));
    }

    @Test
    public void eachStartChecksWhatTheDeviceOffers() {
        // The first start sees no clock package, zoom package or proximity sensor, and 305, 125
        // and the first zoom action are unavailable.
        start();
        assertFalse(EventSpecs.isEventAvailable(305));
        assertFalse(StateRegistry.isAvailable(125));
        int zoomAction = (Integer) ActionSpecs.getZoomActionCodes().get(0);
        assertFalse(ActionSpecs.isAvailableCode(zoomAction));

        // After the packages and the sensor are added, a second start checks again and makes all
        // three available, with no freshStart between the starts.
        install("com.android.deskclock");
        install("net.ixletro.android.zoom");
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        start();
        assertTrue(EventSpecs.isEventAvailable(305));
        assertTrue(StateRegistry.isAvailable(125));
        assertTrue(ActionSpecs.isAvailableCode(zoomAction));
    }

    @Test
    public void theDefinitionsAndCapabilitiesGoToTheirListenersOnly() throws Exception {
        start();
        // Without a receiver for them, neither ready broadcast is sent.
        assertFalse(sentActions().contains(PORTAL + "DEFINITIONS_READY"));
        assertFalse(sentActions().contains(PORTAL + "CAPABILITIES_READY"));

        listen("DEFINITIONS_READY");
        listen("CAPABILITIES_READY");
        // The flag is reset as freshStart does, so the second start begins with the same flag as
        // the first.
        IntentPortal.AUTO_IMPORT_DIR_AVAILABLE = false;
        start();
        Intent defs = null, caps = null;
        // If an action was sent more than once, the last intent of it is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals(PORTAL + "DEFINITIONS_READY"))
                defs = i;
            else if (i.getAction().equals(PORTAL + "CAPABILITIES_READY"))
                caps = i;
        }
        // Each ready broadcast's data is a file Uri; the file holds the definitions XML, read as
        // UTF-8.
        String xml = new String(Files.readAllBytes(new File(defs.getData().getPath()).toPath()), "UTF-8");
        assertTrue(xml.contains("<state") && xml.contains("<event") && xml.contains("<action"));
        String capabilities = new String(Files.readAllBytes(new File(caps.getData().getPath()).toPath()), "UTF-8");
        assertTrue(capabilities.startsWith("<capabilities>"));
    }

    @Test
    public void aListenerTurnsAutoBackupsOnAndReceivesEachBackup() throws Exception {
        listen("AUTO_BACKUP_READY");
        // The listener is registered before the start, and pausing Main after creating the task
        // "Saved" makes the backup broadcast go out.
        org.robolectric.android.controller.ActivityController<Main> run = Robolectric.buildActivity(Main.class).setup();
        run.get().newTask("Saved");
        run.pause();
        Intent ready = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals(PORTAL + "AUTO_BACKUP_READY"))
                ready = i;
        // The backup file named by the broadcast's data holds the new task.
        String xml = new String(Files.readAllBytes(new File(ready.getData().getPath()).toPath()), "UTF-8");
        assertTrue(xml.contains("Saved"));
    }

    @Test
    public void anInstalledPluginsActionsAreListedAndOpenItsEditor() throws Exception {
        ComponentName editor = new ComponentName("com.example.light", "com.example.light.Edit");
        // An activity of another package with edit filters for both Action and Condition plugins,
        // labelled "Light".
        ActivityInfo info = packages.addActivityIfNotPresent(editor);
        info.nonLocalizedLabel = "Light";
        packages.addIntentFilterForActivity(editor, new IntentFilter(Plugins.editAction(PluginType.Action)));
        packages.addIntentFilterForActivity(editor, new IntentFilter(Plugins.editAction(PluginType.Condition)));
        Main main = start();

        // Group 100 holds the plugin's one action; its code is read back rather than fixed, and
        // its title and name lookup both give the label.
        int group = ActionSpecs.indexOfGroup(100);
        assertEquals(1, ActionSpecs.getActionCount(group, 0));
        int code = ActionSpecs.getActionCode(group, 0, 0);
        assertEquals("Light", ActionSpecs.getActionTitle(code));
        assertEquals(code, ActionSpecs.getCodeByName("Light"));
        // The edit intent for that code opens the plugin's editor activity.
        assertEquals(editor, Plugins.getEditIntent(main.getPackageManager(), PluginType.Action, code, "x").getComponent());

        // Walks the state groups backward from the last until it reaches the one whose group id is
        // 50, which holds the plugin's condition.
        int conditions = StateRegistry.getStateCount() - 1;
        while (StateRegistry.getGroupId(conditions) != 50)
            conditions--;
        assertEquals(1, StateRegistry.getGroupSize(conditions));
        assertEquals("Light", StateRegistry.getStateName(StateRegistry.getStateIndex(conditions, 0)));
    }

    @Test
    public void aFeatureSearchFindsActionsEventsStatesVariablesAndScenesByText() {
        Main main = start();
        List found = new ArrayList();
        // Search text padded with spaces still finds the action labelled "#1257".
        ActionSpecs.addFeatureActions(main, new FeatureHost(" #1257 "), true, found);
        EventSpecs.addFeatureEvents(main, new FeatureHost("#613"), true, found);
        StateRegistry.addFeatureStates(main, new FeatureHost("#1137"), true, found);
        // One entry from each search, in the order added: action, event, state.
        assertEquals(3, found.size());
        FeatureEntry action = (FeatureEntry) found.get(0);
        assertEquals(FeatureType.FeatureAction, action.getType());
        assertEquals("#1257", action.getLabel());
        assertTrue(action.isFound());
        assertEquals(FeatureType.FeatureState, ((FeatureEntry) found.get(2)).getType());

        List more = new ArrayList();
        String var = Variables.VAR_NAMES[0];
        // The first variable name is searched without its first character.
        Variables.addFeatureVars(main, new FeatureHost(var.substring(1)), more);
        Scene lamp = new Scene();
        lamp.setName("Lamp");
        // A scene named "Lamp" is added at position 0, so the search for "lamp" ignoring case
        // finds it.
        main.data.addScene(lamp, 0);
        main.data.collectSearchResults(main, new FeatureHost("lamp"), more);
        assertEquals(FeatureType.FeatureVar, ((FeatureEntry) more.get(0)).getType());
        assertTrue(((FeatureEntry) more.get(0)).getLabel().endsWith("[" + var + "]"));
        // The variable entry comes first and the scene entry last in the same list.
        assertEquals("Lamp", ((FeatureEntry) more.get(more.size() - 1)).getLabel());
    }

    @Test
    public void eventsWhoseBroadcastsAreNotKnownListenForNone() {
        for (int code : new int[] {426, 427, 428, 444, 446, 447}) {
            TaskEvent event = new TaskEvent(code);
            // With int argument 0 set to 1, each of these codes still gives an array holding one
            // null.
            event.setIntArg(0, 1);
            assertArrayEquals(new String[] {null}, EventSpecs.getEventActions(event));
        }
    }

    @Test
    public void aUserSceneForAMenuOrHtmlPopupMustHoldTheElementThatIsFilled() {
        Resources res = start().getResources();
        Scene scene = new Scene();
        scene.setName("Mine");
        // For a user scene, argument 2 of 551 and argument 1 of 941 report text id 1347, while
        // argument 3 of 550 reports nothing.
        assertEquals(1347, ActionSpecs.checkSceneArg(res, 551, 2, scene).textId);
        assertEquals(1347, ActionSpecs.checkSceneArg(res, 941, 1, scene).textId);
        assertNull(ActionSpecs.checkSceneArg(res, 550, 3, scene));
    }

    // a configuration in auto-import/ and its recorded checksum, from the data of a first start
    private File dropConfiguration(String checksum) throws Exception {
        // The configuration comes from a first start with the task "Imported", serialized to XML
        // into the auto-import folder.
        Main main = start();
        main.newTask("Imported");
        File file = new File(IntentPortal.getAutoImportDir(), "in.xml");
        AppUtils.writeText(main.data.serialize(0).toXml(0), file, false);
        // A null checksum records the file's real SHA-1; any other value is recorded as given.
        IntentPortal.recordImportDetails(app, "in.xml", checksum == null ? FileUtils.getSha1(file) : checksum);
        // The statics are cleared so the test's next start() builds its data only from the import.
        for (InstanceType type : InstanceType.values())
            SceneManager.removeStatic(type, true);
        return file;
    }

    @Test
    public void aRecordedConfigurationIsImportedOnceAtTheStartAndThenTheCapabilitiesGoOut() throws Exception {
        listen("CAPABILITIES_READY");
        File file = dropConfiguration(null);
        // Recording the details leaves an import pending before Main starts.
        assertTrue(Kid.hasPendingImport(app));
        IntentPortal.AUTO_IMPORT_DIR_AVAILABLE = false;
        Main main = start();
        // The start imports the task, deletes the file and clears the pending import, and the
        // capabilities broadcast goes out.
        assertNotNull(main.data.getTaskByName("Imported"));
        assertFalse(file.exists());
        assertFalse(Kid.hasPendingImport(app));
        assertTrue(sentActions().contains(PORTAL + "CAPABILITIES_READY"));
    }

    @Test
    public void aConfigurationWhoseChecksumDiffersIsDroppedUnread() throws Exception {
        // The recorded checksum differs from the file's, so the start deletes the file without
        // importing the task and clears the pending import.
        File file = dropConfiguration("0000");
        Main main = start();
        assertNull(main.data.getTaskByName("Imported"));
        assertFalse(file.exists());
        assertFalse(Kid.hasPendingImport(app));
    }

    // Wi-Fi (425) is set on or off by a choice, as the settings actions are, and the choice is kept
    @Test
    public void aSettingsOnOffArgumentIsAChoiceThatIsKept() {
        Main main = start();
        ProfileTask task = new ProfileTask(7);
        task.getParams().add(new Param(425));
        // Opening the task and editing its action 0 starts ActionEdit for a result; the test
        // builds that activity from the same intent.
        main.openTask(task);
        main.editAction(0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, intent).setup().get();
        // Argument 0 is shown as a spinner and its check box is hidden.
        assertEquals(View.VISIBLE, edit.spinners[0].getVisibility());
        assertEquals(View.GONE, edit.checkBoxes[0].getVisibility());
        edit.spinners[0].setSelection(1);
        // The back key returns the edited action; its bundle under "actisss" is rebuilt into a
        // Param, whose argument 0 is true after spinner choice 1.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        Param kept = new Param(new AttributeBundle(shadowOf(edit).getResultIntent().getBundleExtra("actisss")));
        assertTrue(kept.getBoolArg(0).getValue());
    }

    // a notification (523) lists the actions of its buttons, which a menu (551) also has
    @Test
    public void aNotificationHasAListOfButtonActions() {
        Main main = start();
        ProfileTask task = new ProfileTask(7);
        task.getParams().add(new Param(523));
        main.openTask(task);
        main.editAction(0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, intent).setup().get();
        // The list starts empty; addListItem adds one item both to the action's list and to the
        // visible list builder.
        assertEquals(0, edit.listBuilder.getCount());
        ActionEdit.addListItem(edit);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, edit.action.getList().getItems().size());
        assertEquals(1, edit.listBuilder.getCount());
        assertEquals(View.VISIBLE, edit.listBuilder.getVisibility());
    }
}
