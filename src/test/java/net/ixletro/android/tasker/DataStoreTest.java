/*
 * Exercises SceneManager, the store of projects, profiles, tasks and scenes, against one XML
 * fixture loaded through its own reader, so every test starts from the same items and one project.
 * Tests edit the store and read it back through its getters, or round-trip it through XML,
 * bundles, device files, backup folders and exported item files, and check that failed imports
 * leave it unchanged. Some calls create shared static instances, which tearDown removes after
 * every test so none carries over to the next.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * The data store (SceneManager) on a store the program's own reader fills from XML: project
 * "Home" with the named tasks Wake (2) and Sleep (3, Perform Task "Wake"), profile Morning (4,
 * 08:00-09:00, enter Wake, exit Sleep) and the disabled, unnamed profile 5 (01:00-02:00) with
 * the anonymous task 6.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Creation dates decide the Creation sort: task Sleep (50) before Wake (100), profile 5 (200)
     * before Morning (300). Times are minutes from midnight: 480 and 540 give 08:00 and 09:00, and
     * 60 and 120 give 01:00 and 02:00. Project Home files profiles 4,5 and tasks 2,3, while task 6
     * is reached only through profile 5's mid0.
     */
    private static final String FIXTURE = "<TaskerData ve=\"1\" dvi=\"1\" tv=\"4.0u1\">"
        + "<Task sr=\"task2\" ve=\"1\"><name>Wake</name><cdate>100</cdate><id>2</id>"
        + "<Action sr=\"act0\" ve=\"1\"><code>547</code><Str sr=\"arg0\" ve=\"3\"><val>%Mood</val></Str>"
        + "<Str sr=\"arg1\" ve=\"3\"><val>up</val></Str></Action></Task>"
        + "<Task sr=\"task3\" ve=\"1\"><name>Sleep</name><cdate>50</cdate><id>3</id>"
        + "<Action sr=\"act0\" ve=\"1\"><code>130</code><Str sr=\"arg0\" ve=\"3\"><val>Wake</val></Str></Action></Task>"
        + "<Task sr=\"task6\" ve=\"1\"><cdate>60</cdate><id>6</id>"
        + "<Action sr=\"act0\" ve=\"1\"><code>547</code><Str sr=\"arg0\" ve=\"3\"><val>%Tmp</val></Str></Action></Task>"
        + "<Profile sr=\"prof4\" ve=\"1\" id=\"4\"><name>Morning</name><cdate>300</cdate><mid0>2</mid0><mid1>3</mid1>"
        + "<Time sr=\"ctx1\" ve=\"1\"><from>480</from><to>540</to></Time></Profile>"
        + "<Profile sr=\"prof5\" ve=\"1\" id=\"5\"><cdate>200</cdate><on>false</on><mid0>6</mid0>"
        + "<Time sr=\"ctx1\" ve=\"1\"><from>60</from><to>120</to></Time></Profile>"
        + "<Project sr=\"proj0\" ve=\"1\"><name>Home</name><cdate>1</cdate><pids>4,5</pids><tids>2,3</tids></Project>"
        + "</TaskerData>";

    private Context c;
    private Resources r;

    @Before
    public void setUp() {
        c = RuntimeEnvironment.getApplication();
        r = c.getResources();
    }

    // autoBackup makes the store the shared Active one
    @After
    public void tearDown() {
        // Both shared instances are dropped, so a store made Active by autoBackup, or Passive by
        // getPassiveInstance, is never seen by the next test.
        SceneManager.removeStatic(InstanceType.Active, true);
        SceneManager.removeStatic(InstanceType.Passive, true);
    }

    /**
     * Each call builds a separate store, so tests that need a source and a target call it twice
     * and get independent copies.
     */
    private SceneManager fixture() {
        SceneManager data = new SceneManager(c);
        data.loadFromXmlString("fixture", FIXTURE);
        return data;
    }

    /**
     * The button's task slot 0 holds tapTaskId, which is how these tests make a scene refer to a
     * task; import and delete checks follow that reference back through getTaskIds(false).
     */
    private static Scene scene(String name, int tapTaskId) {
        Scene scene = new Scene();
        scene.setName(name);
        ButtonElement button = new ButtonElement();
        button.setName("Go");
        button.setTaskId(0, tapTaskId);
        scene.addElement(button);
        return scene;
    }

    /**
     * Profiles map to their numeric id and anything else is cast to ProfileTask and maps to its
     * name, so a result can be compared with a plain Integer or String list; any other item type
     * throws ClassCastException.
     */
    private static List names(List items) {
        List names = new ArrayList();
        for (Object o : items)
            names.add(o instanceof Profile ? (Object)((Profile)o).getId() : ((ProfileTask)o).getName());
        return names;
    }

    private File export(SceneManager data, String name) {
        File file = new File(c.getFilesDir(), name);
        // The write must succeed, or the import checks that use the file would fail for the wrong
        // reason.
        assertTrue(AppUtils.writeText(data.getAsXmlString(2), file, false));
        return file;
    }

    /**
     * One store goes through a chain of edits, each checked before the next builds on it, so a
     * failure points at the first edit that broke.
     */
    @Test
    public void itemsAreCreatedRenamedClonedFiledAndDeletedWithTheirReferences() {
        SceneManager data = fixture();
        // Three tasks, counting anonymous task 6, which belongs to no project.
        assertEquals(2, data.getProfileCount());
        assertEquals(3, data.getTaskCount());

        // a rename rewrites the Perform Task action that names the task
        ProfileTask wake = data.getTaskByName("Wake");
        // The count 1 matches the single Perform Task action, in Sleep, that named Wake; the next
        // assertion reads that action's first argument.
        assertEquals(1, data.renameTask(wake, "Rise", 0));
        assertEquals("Rise", data.getTaskByName("Sleep").getParam(0).getArg(0).getText());
        assertFalse(data.hasTaskNamed("Wake"));

        // a clone gets its own copy of an anonymous task and joins the source's project
        Profile clone = data.cloneProfile(data.getProfileById(5), true);
        // The clone's task id must differ from 6 yet exist, showing it received its own copy
        // instead of sharing task 6.
        assertTrue(clone.getTaskId(0) != 6 && data.hasTask(clone.getTaskId(0)));
        assertEquals(0, data.getProjectIndexForProfile(clone.getId()));

        // moves go by position in the project
        data.moveProfileInProject(0, 0, 2);
        assertEquals(java.util.Arrays.asList(5, clone.getId(), 4), data.getProject(0).getProfileIds());
        // The project's task list [2, 3] becomes [3, 2].
        data.moveTaskInProject(1, 0, 0);
        assertEquals(java.util.Arrays.asList(3, 2), data.getProject(0).getTaskIds());

        data.addProject(new Project("Work"));
        // Profile 4 leaves project 0 before joining Work at index 1, so it is filed in one project
        // only; moving Work from index 1 to 0 then puts it ahead of Home.
        data.removeProfileFromProject(0, 4);
        data.addProfileToProject(4, 1);
        assertEquals(1, data.getProjectIndexForProfile(4));
        data.moveProject(1, 0);
        assertEquals("Work", data.getProjectName(0));

        // a scene rename reaches the projects, marks the data dirty; a task delete clears the
        // scene's and profile's references
        Scene panel = scene("Panel", wake.getId());
        // Project 0 is now Work, and the button of the scene taps Wake.
        data.addScene(panel, 0);
        // a load, even of nothing, leaves the data clean
        data.loadFromXmlString("none", "<TaskerData ve=\"1\"></TaskerData>");
        assertFalse(data.isDirty());
        data.renameScene(panel, "Board");
        assertTrue(data.isDirty());
        assertEquals("Board", data.getSceneNames(0, SortOrder.User, false).get(0));
        // Wake filled profile 4's slot 0 and the scene's only button, so both references must be
        // gone after the delete.
        data.deleteTask(wake.getId());
        assertFalse(data.getProfileById(4).hasContext(0));
        assertTrue(data.getSceneByName("Board").getTaskIds(false).isEmpty());

        // deleting a profile takes its anonymous task along, keeps the named ones
        data.deleteProfile(5);
        // Task 6 had no name and served only profile 5; Sleep, being named, outlives profile 4.
        assertFalse(data.hasTask(6));
        data.deleteProfile(4);
        assertTrue(data.hasTaskNamed("Sleep"));
        data.deleteScene("Board");
        assertEquals(0, data.getSceneCount());
    }

    /**
     * Index 0 is the fixture's only project; the last flag decides whether its items survive
     * unfiled (both profiles remain) or go with it (no profile or task left, named ones included).
     */
    @Test
    public void deletingTheLastProjectLeavesItsItemsUnfiledOrDeletesThem() {
        SceneManager data = fixture();
        data.deleteProject(c.getPackageManager(), 0, false);
        assertEquals(0, data.getProjectCount());
        assertEquals(2, data.getProfileCount());

        data = fixture();
        data.deleteProject(c.getPackageManager(), 0, true);
        assertEquals(0, data.getProfileCount());
        assertEquals(0, data.getTaskCount());

        // a failed project import into a store with no project takes its project out again
        File file = new File(c.getFilesDir(), "gap.prj.xml");
        AppUtils.writeText("<TaskerData ve=\"1\"><Project sr=\"proj0\" ve=\"1\"><name>Gap</name><tids>99</tids></Project></TaskerData>", file, false);
        ImportResult result = data.importProject(c.getPackageManager(), file);
        assertTrue(result.isError());
        assertEquals(0, data.getProjectCount());
    }

    @Test
    public void listsSortByEveryOrder() {
        SceneManager data = fixture();
        // User order is the project's own order, 4 then 5.
        assertEquals(java.util.Arrays.asList(4, 5), names(data.getProfilesSorted(r, ProfileType.User, 0)));
        // unnamed 5 goes by its context's text "01:00 - 02:00", before "Morning"
        assertEquals(java.util.Arrays.asList(5, 4), names(data.getProfilesSorted(r, ProfileType.Alpha, 0)));
        // Unlike Alpha, Morning comes first here; it is the only enabled profile.
        assertEquals(java.util.Arrays.asList(4, 5), names(data.getProfilesSorted(r, ProfileType.EnabledAlpha, 0)));
        // Creation dates 200 for profile 5 and 300 for Morning put 5 first.
        assertEquals(java.util.Arrays.asList(5, 4), names(data.getProfilesSorted(r, ProfileType.Creation, 0)));
        // by context: the earlier time first; the Enabled form drops disabled ones from the front
        assertEquals(java.util.Arrays.asList(5, 4), names(data.getProfilesSorted(r, ProfileType.Context, 0)));
        assertEquals(java.util.Arrays.asList(4, 5), names(data.getProfilesSorted(r, ProfileType.EnabledContext, 0)));
        assertEquals(java.util.Arrays.asList(5, 4), names(data.getProfilesSorted(r, ProfileType.ActiveAlpha, 0)));

        // Tasks follow the project's tids, 2 then 3; Alpha puts Sleep before Wake.
        assertEquals(java.util.Arrays.asList("Wake", "Sleep"), names(data.getTaskList(0, TaskSortOrder.User)));
        assertEquals(java.util.Arrays.asList("Sleep", "Wake"), names(data.getTaskList(0, TaskSortOrder.Alpha)));

        // All three scenes go into project 0; of the two lists below only the call with true
        // includes "Scene Group Alpha", the User list keeping the adding order of the other two.
        data.addScene(scene("Zed", 2), 0);
        data.addScene(scene("Alpha", 2), 0);
        data.addScene(scene("Scene Group Alpha", 2), 0);
        assertEquals(java.util.Arrays.asList("Zed", "Alpha"), data.getSceneNames(0, SortOrder.User, false));
        assertEquals(java.util.Arrays.asList("Alpha", "Scene Group Alpha", "Zed"), data.getSceneNames(0, SortOrder.Alpha, true));
    }

    @Test
    public void savedStoreLoadsBackFromTheDeviceFile() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SceneManager data = fixture();
        data.addScene(scene("Panel", 3), 0);
        SharedPreferences prefs = a.getSharedPreferences("test", 0);
        // autoBackup must return true and clear the dirty flag set by addScene; the file it leaves
        // on the device is the autobackup.xml that readDeviceFile reads below.
        assertTrue(data.autoBackup(a, prefs, r, -1L, true));
        assertFalse(data.isDirty());

        SceneManager loaded = new SceneManager(c);
        assertTrue(loaded.readDeviceFile(c, "autobackup.xml"));
        // Equal XML means the reread store matches item for item; the following checks single out
        // a name, a scene's task reference and the disabled state.
        assertEquals(data.getAsXmlString(0), loaded.getAsXmlString(0));
        assertEquals("Morning", loaded.getProfileById(4).getName());
        assertEquals(1, loaded.getSceneByName("Panel").getTaskIds(false).size());
        assertFalse(loaded.getProfileById(5).isEnabled());

        // the program's own first use finds the saved data
        SceneManager.removeStatic(InstanceType.Passive, true);
        // With Passive removed, getPassiveInstance must build a new store, and its three tasks
        // show it was read from the file written above.
        assertEquals(3, SceneManager.getPassiveInstance(c).getTaskCount());
        // A file that does not exist makes readDeviceFile return false rather than throw.
        assertFalse(loaded.readDeviceFile(c, "missing.xml"));
    }

    @Test
    public void xmlAndBundleFormsReadBack() {
        SceneManager data = fixture();
        // Form 0 is the reference both copies must reproduce exactly, so a field dropped by either
        // reader shows up as a difference.
        String xml = data.getAsXmlString(0);
        SceneManager fromXml = new SceneManager(c);
        fromXml.loadFromXmlString("copy", xml);
        assertEquals(xml, fromXml.getAsXmlString(0));

        SceneManager fromBundle = new SceneManager(c);
        // The bundle from serialize(0).toBundle() must load back to the same XML as the original.
        fromBundle.loadFromBundle("copy", data.serialize(0).toBundle());
        assertEquals(xml, fromBundle.getAsXmlString(0));
        // getTaskOf resolves the profile's slot 0 task id to the task, Wake (2).
        assertEquals("Wake", fromBundle.getTaskOf(fromBundle.getProfileById(4), 0).getName());

        // a profile whose tasks are all gone is dropped on load
        SceneManager broken = new SceneManager(c);
        // Only profile 5's mid0 changes, to 66, which names no task; task 6 itself stays in the
        // document.
        broken.loadFromXmlString("broken", FIXTURE.replace("<mid0>6</mid0>", "<mid0>66</mid0>"));
        assertFalse(broken.hasProfile(5));
    }

    @Test
    public void exportedItemsImportIntoAnotherStore() {
        SceneManager source = fixture();
        // The scene's button refers to anonymous task 6, so exporting the scene has to carry that
        // task along.
        source.addScene(scene("Panel", 6), 0);

        SceneManager target = new SceneManager(c);
        target.addProject(new Project("Base"));
        File taskFile = export(SceneManager.createWithTask(c, source.getTaskByName("Wake")), "wake.tsk.xml");
        // createWithTask wraps the one task in a store of its own; importing its export into
        // project 0 of target adds the named task.
        ImportResult task = target.importFileAsEntity(c, taskFile, 0);
        assertFalse(task.isError());
        assertTrue(target.hasTaskNamed("Wake"));

        File sceneFile = export(source.createWithScene(c, source.getSceneByName("Panel")), "panel.scn.xml");
        assertFalse(target.importSceneFile(sceneFile, 0).isError());
        // The imported task may get a new id in target, so it is found through the button and
        // recognised by "%Tmp", an argument only task 6 had.
        int tapTask = ((Integer)target.getSceneByName("Panel").getTaskIds(false).iterator().next()).intValue();
        assertEquals("%Tmp", target.getTaskById(tapTask).getParam(0).getArg(0).getText());

        File projectFile = export(source.createWithProject(c, source.getProject(0)), "home.prj.xml");
        SceneManager other = new SceneManager(c);
        // other starts empty; the project import brings Home with both profiles and the tasks they
        // use.
        ImportResult project = other.importProject(c.getPackageManager(), projectFile);
        assertFalse(project.isError());
        assertEquals("Home", other.getProjectName(0));
        assertEquals(2, other.getProfileCount());
        Profile morning = other.getProfileByName("Morning");
        // Morning's slot 1 held Sleep (3) and must still resolve in the new store.
        assertEquals("Sleep", other.getTaskOf(morning, 1).getName());

        File profileFile = export(source.createWithProfile(c, source.getProfileById(5)), "night.prf.xml");
        ImportResult profile = target.importProfileFile(profileFile, 0);
        assertFalse(profile.isError());
        // ImportResult.result holds the imported Profile; its task is target's copy of anonymous
        // task 6.
        Profile night = (Profile)profile.result;
        assertEquals("%Tmp", target.getTaskOf(night, 0).getParam(0).getArg(0).getText());
    }

    @Test
    public void importErrorsComeBackAndLeaveTheStoreWhole() {
        SceneManager source = fixture();
        SceneManager target = fixture();
        // The untouched target's XML, compared at the end after every failed import.
        String before = target.getAsXmlString(0);

        // a task of the same name but another creation date clashes
        ProfileTask otherWake = SceneManager.newTempTask();
        otherWake.setName("Wake");
        File clash = export(SceneManager.createWithTask(c, otherWake), "clash.tsk.xml");
        ImportResult result = target.importFileAsEntity(c, clash, 0);
        assertTrue(result.isError());
        // The result names the item that clashed.
        assertEquals("Wake", result.name);

        File bad = new File(c.getFilesDir(), "bad.xml");
        // The text breaks off inside a tag, so each reader given it must report an error; the
        // scene import after them names a file never written.
        AppUtils.writeText("<TaskerData><Task", bad, false);
        assertTrue(target.importFileAsEntity(c, bad, 0).isError());
        assertTrue(target.importProject(c.getPackageManager(), bad).isError());
        assertTrue(target.importSceneFile(new File(c.getFilesDir(), "none.xml"), 0).isError());

        // the scene's second task clashes: the first, already imported, is taken out again, and
        // the third is never brought in
        ProfileTask fresh = SceneManager.newTempTask();
        fresh.setName("Fresh");
        SceneManager withScene = SceneManager.createWithTask(c, fresh);
        withScene.addTask(otherWake);
        Scene panel = scene("Panel", fresh.getId());
        ButtonElement second = new ButtonElement();
        second.setName("Stop");
        second.setTaskId(0, otherWake.getId());
        panel.addElement(second);
        ProfileTask later = SceneManager.newTempTask();
        later.setName("Later");
        withScene.addTask(later);
        ButtonElement third = new ButtonElement();
        third.setName("Later");
        third.setTaskId(0, later.getId());
        panel.addElement(third);
        withScene.addScene(panel, -1);
        File sceneFile = export(withScene, "panel.scn.xml");
        // The button order makes the import order Fresh, Wake, Later, which the checks below rely
        // on.
        assertTrue(target.importSceneFile(sceneFile, 0).isError());
        assertFalse(target.hasTaskNamed("Fresh"));
        assertFalse(target.hasTaskNamed("Later"));
        assertFalse(target.hasScene("Panel"));

        // the same project name is refused
        File home = export(source.createWithProject(c, source.getProject(0)), "home.prj.xml");
        // target is itself a fixture copy and already holds Home.
        assertTrue(target.importProject(c.getPackageManager(), home).isError());
        // whole, but for the projects' modification dates
        assertEquals(before.replaceAll("<mdate>\\d+</mdate>", ""), target.getAsXmlString(0).replaceAll("<mdate>\\d+</mdate>", ""));
    }

    @Test
    public void autoBackupIsListedPrunedAndRestored() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences("test", 0);
        // "lph" is set to 1 before the backup; afterwards exactly one backup folder is expected,
        // the new one, and the older folder made here must be gone.
        prefs.edit().putInt("lph", 1).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = SceneManager.getBackupDir();
        // An older folder, created before the backup, that the assertions expect to be pruned.
        File old = new File(root, "20200101.10.00.00-20200102.11.30.45");
        assertTrue(old.mkdirs());

        SceneManager data = fixture();
        assertTrue(data.autoBackup(a, prefs, r, -1L, true));
        Map backups = SceneManager.listBackups(root);
        assertEquals(1, backups.size());
        assertFalse(old.exists());
        // The map's values are the backup folders; the only one left holds userbackup.xml.
        File dir = (File)backups.values().iterator().next();
        assertTrue(new File(dir, "userbackup.xml").exists());

        SceneManager restored = new SceneManager(c);
        assertTrue(restored.readFromSdDir(dir, "userbackup.xml", true, false));
        assertEquals(data.getAsXmlString(0), restored.getAsXmlString(0));

        // With 0 as the last argument every backup goes, so the list is empty and reading the same
        // folder now fails.
        SceneManager.deleteOldBackups(r, root, 0);
        assertTrue(SceneManager.listBackups(root).isEmpty());
        assertFalse(restored.readFromSdDir(dir, "userbackup.xml", true, false));
    }

    @Test
    public void descriptionsNameItemsAndActions() throws Exception {
        Catalogues.load(c); // as Main does at the start: the action names
        SceneManager data = fixture();
        // Morning's 480 and 540 minutes show as 08:00 - 09:00, its tasks appear with their ids for
        // enter (mid0) and exit (mid1), and Wake's action arguments %Mood and up are joined with a
        // comma.
        String profile = data.describeProfile(data.getProfileById(4), r, true);
        assertTrue(profile, profile.contains("Morning (4)"));
        assertTrue(profile, profile.contains("08:00 - 09:00"));
        assertTrue(profile, profile.contains("Enter: Wake (2)"));
        assertTrue(profile, profile.contains("Exit: Sleep (3)"));
        assertTrue(profile, profile.contains("%Mood, up"));

        String task = data.describeTask(data.getTaskByName("Sleep"), r);
        assertTrue(task, task.startsWith("Sleep (3)"));
        // The first action of the task is numbered "1. ".
        assertTrue(task, task.contains("1. "));

        File file = new File(c.getFilesDir(), "description.txt");
        data.writeDescription(r, file);
        String text = AppUtils.readText(file);
        // In the written file the profile's section comes before the task section for Wake.
        assertTrue(text, text.indexOf("Morning") < text.indexOf("Task: Wake (2)"));
    }

    @Test
    public void searchFindsItemsByText() {
        Catalogues.load(c); // as Main does at the start: the action names
        SceneManager data = fixture();
        List results = new ArrayList();
        // The lower-case "mood" still matches "%Mood", so matching ignores case.
        data.collectSearchResults(c, new FeatureHost("mood"), results);
        // the action of Wake matches; Wake is found inside profile Morning and as a named task
        FeatureEntry morning = null;
        for (Object o : results)
            if (((FeatureEntry)o).getOwner() == data.getProfileById(4))
                morning = (FeatureEntry)o;
        assertNotNull(morning);
        // Morning is not a match itself; it is listed because its first child, Wake, holds a
        // matching action, which is the single child of Wake's entry.
        assertFalse(morning.isFound());
        FeatureEntry wake = (FeatureEntry)morning.getChildren().get(0);
        assertEquals(2, wake.getTaskId());
        assertEquals(1, wake.getChildren().size());

        results.clear();
        // "09:00" occurs only in Morning's time context, so there is one result and it is marked
        // found on its own.
        data.collectSearchResults(c, new FeatureHost("09:00"), results);
        assertEquals(1, results.size());
        assertTrue(((FeatureEntry)results.get(0)).isFound());

        results.clear();
        data.collectSearchResults(c, new FeatureHost("nothing like it"), results);
        assertTrue(results.isEmpty());
    }

    @Test
    public void projectFilingIsRepairedAndLocksSpread() {
        SceneManager data = fixture();
        // true means the fixture's filing needed no change; after the edits below the call returns
        // false, reporting repairs, and a third call returns true again.
        assertTrue(data.checkAndFixProjects(false));

        data.addProject(new Project("Work"));
        data.addProfileToProject(4, 1);
        data.addTaskIdToProject(77, 1);
        data.addScene(scene("Panel", 3), -1);
        // Profile 4 is now in both projects and task 77 does not exist; the repair keeps profile 4
        // in project 0, files Panel into project 0 and drops 77 from Work.
        assertFalse(data.checkAndFixProjects(false));
        assertEquals(0, data.getProjectIndexForProfile(4));
        assertTrue(data.getProject(0).getSceneNames().contains("Panel"));
        assertFalse(data.getProject(1).getTaskIds().contains(77));
        assertTrue(data.checkAndFixProjects(false));

        // a locked profile locks its tasks and what they refer to
        data.getProfileById(4).setLocked(true);
        // Locking profile 4 reaches Wake and Sleep; task 6 belongs only to unlocked profile 5 and
        // stays unlocked.
        data.applyLocks(c.getPackageManager());
        assertTrue(data.getTaskByName("Wake").isLocked());
        assertTrue(data.getTaskByName("Sleep").isLocked());
        assertFalse(data.getTaskById(6).isLocked());
    }

    @Test
    public void autoImportReadsACheckedConfigAndFilesIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(AppUtils.getSubDir("auto-import"), "config.xml");
        // The greedy pattern removes everything from the first <Project to the last </Project>,
        // here the one project element, so the config carries profiles and tasks but no project.
        String noProjects = FIXTURE.replaceAll("<Project.*</Project>", "");
        AppUtils.writeText(noProjects, file, false);

        // the start takes the recorded config as the data being edited
        IntentPortal.recordImportDetails(c, "config.xml", FileUtils.getSha1(file));
        Catalogues.load(c);
        SceneManager data = SceneManager.getPassiveInstance(c);
        assertEquals(3, data.getTaskCount());
        assertEquals(1, data.getProjectCount());
        assertEquals(2, data.getProfilesForProject(0).size());
        assertFalse(file.exists());

        AppUtils.writeText(noProjects, file, false);
        // A recorded checksum that differs from the rewritten file's makes importAutoConfig return
        // null.
        IntentPortal.recordImportDetails(c, "config.xml", "0000");
        assertNull(IntentPortal.importAutoConfig(c));
    }
}
