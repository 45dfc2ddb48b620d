/*
 * Runs script, shell, plugin, widget and profile actions inside real tasks. Each test builds a
 * temporary task, starts it through ExecuteService.startTask, builds the service from the intent
 * that call queues, and polls until the task reports finished. Results are read from the task's
 * local variables, from global variables or from intents the shadows recorded. A failing action
 * stops its task, so most tests end with an action that sets %after and check whether it ran.
 * Actions that need an activity park the task until a proxy activity, built here by hand, reports
 * back through ExecuteService's static result fields.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import java.io.FileOutputStream;
import java.util.Arrays;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Script, plugin, pref and widget actions run in tasks started as the program starts them.
@RunWith(RobolectricTestRunner.class)
public class ScriptPluginActionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service running the latest task; Actions.end stops it before the next task and after
     * each test.
     */
    private ServiceController<ExecuteService> service;

    @After
    public void stopService() throws InterruptedException {
        Actions.end(service);
    }

    /**
     * The main looper is idled once after the start; after that only the task's own progress is
     * awaited, for up to 10 seconds, and a task still running fails the test.
     */
    private ProfileTask run(Param... actions) throws InterruptedException {
        final ProfileTask t = SceneManager.newTempTask();
        t.setName("T");
        for (Param p : actions)
            t.getParams().add(p);
        // A service left from an earlier run is ended first, so the start intent below builds a
        // fresh service.
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        final Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        final long end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue("task ended", t.isFinished());
        return t;
    }

    /**
     * Returns a local variable of the ended task, or null if the task never set it.
     */
    private static String local(ProfileTask t, String name) {
        return t.getLocalVars().getString(name);
    }

    @Test
    public void javascriptletSeesAndSetsLocalVarsAndAFailingScriptStopsTheTask() throws Exception {
        // %start enters the script as start, and its var sum comes back as %sum (20 + 1 = 21);
        // Upper, named with a capital, is not copied back.
        ProfileTask t = run(act(547, "%start", "20"), act(129, "var sum = Number(start) + 1; var Upper = 5;"));
        assertEquals("21", local(t, "%sum"));
        assertNull(local(t, "%Upper"));

        // Calling an unknown function makes the script fail, which stops the task before %after is
        // set.
        t = run(act(129, "nosuch();"), act(547, "%after", "1"));
        assertNull(local(t, "%after"));
    }

    @Test
    public void javascriptRunsAFileWithItsLibrariesAndTimesOut() throws Exception {
        final File dir = Files.createTempDirectory("js").toFile();
        final File lib = new File(dir, "lib.js");
        Files.write(lib.toPath(), "function twice(x) { return x + x; }".getBytes("UTF-8"));
        final File script = new File(dir, "main.js");
        Files.write(script.toPath(), "var out = twice('ab');".getBytes("UTF-8"));
        // The library file is loaded before the script, so twice('ab') gives "abab".
        ProfileTask t = run(act(131, script.getPath(), lib.getPath()));
        assertEquals("abab", local(t, "%out"));

        // A missing script file fails the action and stops the task.
        t = run(act(131, new File(dir, "missing.js").getPath()), act(547, "%after", "1"));
        assertNull(local(t, "%after"));

        // An endless loop run with these extra arguments is cut off, the task stops, and the whole
        // run must take under eight seconds.
        final Param loop = act(129, "while (true) {}", "", true, 1);
        final long start = System.currentTimeMillis();
        t = run(loop, act(547, "%after", "1"));
        assertNull(local(t, "%after"));
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    // as run, but a started ProxyTransparent is created as Android would, and the main looper turns
    private ProfileTask runWithProxy(Param... actions) throws InterruptedException {
        final ProfileTask t = SceneManager.newTempTask();
        for (Param p : actions)
            t.getParams().add(p);
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent proxy = null;
        final long end = System.currentTimeMillis() + 10000;
        // Each round turns the main looper, where the proxy start is posted. The first started
        // activity must be ProxyTransparent, already marked as running, and it is then created as
        // Android would create it.
        while (!t.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (proxy == null && (proxy = shadowOf(app).getNextStartedActivity()) != null) {
                assertEquals(ProxyTransparent.class.getName(), proxy.getComponent().getClassName());
                assertTrue(ExecuteService.isProxyRunning());
                Robolectric.buildActivity(ProxyTransparent.class, proxy).create();
            }
            Thread.sleep(10);
        }
        // The task must have ended, it must have gone through the proxy, and the proxy must no
        // longer count as running.
        assertTrue("task ended through the proxy", t.isFinished() && proxy != null && !ExecuteService.isProxyRunning());
        return t;
    }

    @Test
    public void aScriptWithDialogsRunsInTheProxyAndItsVarsOrTimeoutComeBackToTheParkedTask() throws Exception {
        // Defining alert sends the script to the proxy; the value set there comes back as %said,
        // and the parked task goes on.
        ProfileTask t = runWithProxy(act(547, "%greeting", "hi"),
            act(129, "function alert(m) { said = m; } alert(greeting + '!');"), act(547, "%after", "1"));
        assertEquals("hi!", local(t, "%said"));
        assertEquals("1", local(t, "%after"));

        final long start = System.currentTimeMillis();
        // A looping proxy script is cut off within eight seconds, and its task stops.
        t = runWithProxy(act(129, "function alert(m) {} alert(1); while (true) {}", "", true, 1), act(547, "%after", "1"));
        assertNull(local(t, "%after"));
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    @Test
    public void exitEndsAScriptWithItsVarsAndWithoutAutoExitOnlyExitDoes() throws Exception {
        // a local declared after exit() holds no value and sets nothing
        ProfileTask t = run(act(129, "var done = 1; exit(); done = 2; var late = 2;"), act(547, "%after", "1"));
        // exit() ends the script with done still at 1, and the task goes on.
        assertEquals("1", local(t, "%done"));
        assertNull(local(t, "%late"));
        assertEquals("1", local(t, "%after"));

        // With the third argument false, a script that never calls exit() leaves the task stopped
        // before %after.
        t = run(act(129, "var done = 1;", "", false, 1), act(547, "%after", "1"));
        assertNull(local(t, "%after"));

        // The same holds in the proxy: exit() with done at 3 ends the script, and the task goes
        // on.
        t = runWithProxy(act(129, "function alert(m) {} alert(1); var done = 3; exit(); done = 4;", "", false, 5), act(547, "%after", "1"));
        assertEquals("3", local(t, "%done"));
        assertEquals("1", local(t, "%after"));
    }

    @Test
    public void shellStoresOutputErrorsAndExitCode() throws Exception {
        // %word is expanded into the command, and stdout, stderr and the exit code go into the
        // three named locals without trailing newlines.
        ProfileTask t = run(act(547, "%word", "hello"), act(123, "echo %word; echo oops >&2", 10, false, "%out", "%err", "%code"));
        assertEquals("hello", local(t, "%out"));
        assertEquals("oops", local(t, "%err"));
        assertEquals("0", local(t, "%code"));

        // A non-zero exit code fails the action.
        t = run(act(123, "exit 3", 10, false, "%out", "%err", "%code"), act(547, "%after", "1"));
        assertNull(local(t, "%after"));
    }

    @Test
    public void shellAsRootRunsThroughSuWhereThereIsOne() throws Exception {
        // Looks for an executable su on the test machine's PATH, since the root run depends on it.
        final boolean su = java.util.Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
            .anyMatch(d -> new File(d, "su").canExecute());
        final ProfileTask t = run(act(547, "%word", "hello"), act(123, "echo %word", 10, true, "%out", "%err", "%code"),
            act(547, "%after", "1"));
        // without su nothing runs; with it, its exit code decides and a run as root echoes
        assertEquals(su, local(t, "%code") != null);
        assertEquals(su && "0".equals(local(t, "%code")), local(t, "%after") != null);
        if (local(t, "%after") != null)
            assertEquals("hello", local(t, "%out"));
    }

    @Test
    public void aPluginActionFiresItsBundleToThePluginsReceiverWithVarsExpanded() throws Exception {
        final ShadowPackageManager packages = shadowOf(app.getPackageManager());
        final ComponentName editor = new ComponentName("com.example.light", "com.example.light.Edit");
        // An activity answering the plugin edit action and labelled Light makes the plugin known
        // to the scan, which gives it an action code.
        packages.addActivityIfNotPresent(editor).nonLocalizedLabel = "Light";
        packages.addIntentFilterForActivity(editor, new IntentFilter(Plugins.editAction(PluginType.Action)));
        PluginHelper.scan(app, PluginType.Action);
        final int code = PluginHelper.getCodeForName(PluginType.Action, "Light");
        final Param fire = new Param(code);
        final Bundle settings = new Bundle();
        // The setting holds a variable reference, which is expanded when the action fires.
        settings.putString("level", "%lvl");
        fire.setPluginBundle(0, settings);
        fire.setArg(2, "Light");

        // no receiver in the plugin: the action fails
        ProfileTask t = run(act(547, "%lvl", "7"), fire, act(547, "%after", "1"));
        assertNull(local(t, "%after"));

        final ComponentName receiver = new ComponentName("com.example.light", "com.example.light.Fire");
        // Once a receiver for the fire action exists in the same package, the action succeeds and
        // broadcasts to that package with level expanded to 7.
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter("com.twofortyfouram.locale.intent.action.FIRE_SETTING"));
        t = run(act(547, "%lvl", "7"), fire, act(547, "%after", "1"));
        assertEquals("1", local(t, "%after"));
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent last = sent.get(sent.size() - 1);
        assertEquals("com.example.light", last.getPackage());
        assertEquals("7", last.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE").getString("level"));
    }

    @Test
    public void zoomElementActionsBroadcastToTheWidgetAppOnlyWhenItIsInstalled() throws Exception {
        // Without the widget package installed, the action fails.
        ProfileTask t = run(act(740, "Clock / label", "x"), act(547, "%after", "1"));
        assertNull(local(t, "%after"));

        final PackageInfo info = new PackageInfo();
        info.packageName = "net.ixletro.android.zoom";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Once the package is installed, the action broadcasts ACTION_SET to it: the element name
        // loses the spaces around the slash, the property is text, and the value is expanded.
        t = run(act(547, "%name", "Ann"), act(740, "Clock / label", "hi %name"), act(547, "%after", "1"));
        assertEquals("1", local(t, "%after"));
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final Intent last = sent.get(sent.size() - 1);
        assertEquals("net.ixletro.android.zoom.ACTION_SET", last.getAction());
        assertEquals("Clock/label", last.getStringExtra("element"));
        assertEquals("text", last.getStringExtra("property"));
        assertEquals("hi Ann", last.getStringArrayExtra("values")[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPlacedWidgetIsNamedByItsTaskChangedBy152And155AndATapRunsTheTask() throws Exception {
        final ProfileTask lamp = SceneManager.newTempTask();
        lamp.setName("Lamp");
        lamp.getParams().add(act(547, "%Tapped", "yes"));
        SceneManager.getActiveInstance(app).addTask(lamp);
        // the host places the widget and opens its configure screen, where the task is picked
        final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow host creates the widget with the provider's layout and returns its id, which
        // is passed to the configure activity.
        final int id = host.createWidget(TaskerAppWidgetProvider.class, R.layout.widget);
        final TaskerAppWidgetConfigure configure = Robolectric.buildActivity(TaskerAppWidgetConfigure.class,
            new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        final ListView tasks = (ListView) ((ViewGroup) configure.findViewById(android.R.id.content)).getChildAt(0);
        // Picking the first listed task, Lamp, names the widget and sets the result to OK.
        shadowOf(tasks).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(Arrays.asList("Lamp"), TaskerAppWidgetConfigure.getWidgetNames(app));
        final View widget = host.getViewFor(id);
        assertEquals("Lamp", ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());

        // A 4 by 4 red PNG written to a temp file serves as the icon.
        final Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        final File png = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Attribute icon = new Attribute();
        icon.setPath(png.getPath());
        // The label and the icon of Lamp's widget are set; setting a label for an unknown task
        // then fails the task, after the first two actions took effect.
        ProfileTask t = run(act(155, "Lamp", "Lights"), act(152, "Lamp", icon), act(155, "Nobody", "x"), act(547, "%after", "1"));
        assertNull(local(t, "%after"));
        assertEquals("Lights", ((TextView) widget.findViewById(R.id.widget_text)).getText().toString());
        final ImageView shown = widget.findViewById(R.id.widget_icon);
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));

        // The tap starts ExecuteService, so the old service is ended and the tap's intent builds a
        // new one.
        Actions.end(service);
        widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 10000;
        // Polls the global %Tapped for up to 10 seconds, since the task runs off the test thread.
        while (!"yes".equals(Variables.getVarText(app, "%Tapped")) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("yes", Variables.getVarText(app, "%Tapped"));
    }

    @Test
    public void profileStatusFlipsOrSetsTheNamedProfileAndDisableStopsTheMonitor() throws Exception {
        final SceneManager data = SceneManager.getActiveInstance(app);
        // A new profile, id 77, named Night. Given only the name, the action flips it to disabled;
        // given 1, it sets it enabled.
        final Profile night = new Profile(app, 77);
        night.setName("Night");
        data.addProfile(night, -1);
        run(act(159, "Night"));
        assertFalse(data.getProfileByName("Night").isEnabled());
        run(act(159, "Night", 1));
        assertTrue(data.getProfileByName("Night").isEnabled());
        ProfileTask t = run(act(159, "Nobody"), act(547, "%after", "1"));
        assertNull(local(t, "%after"));

        // This action stops MonitorService, as the recorded stop shows.
        run(act(139));
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void runScriptHandsTheScriptToTheScriptAppWhenOneIsThere() throws Exception {
        // Without a script app present, the action fails.
        ProfileTask t = run(act(112, "/s/hello.py", false, ""), act(547, "%after", "1"));
        assertNull(local(t, "%after"));

        final String app2 = "com.googlecode.android_scripting";
        final ComponentName launcher = new ComponentName(app2, app2 + ".activity.ScriptingLayerServiceLauncher");
        // A launcher activity with the foreground-script filter makes the app present; the action
        // then starts it with the script path.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, new IntentFilter(app2 + ".action.LAUNCH_FOREGROUND_SCRIPT"));
        t = run(act(112, "/s/hello.py", true, ""), act(547, "%after", "1"));
        assertEquals("1", local(t, "%after"));
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app2 + ".action.LAUNCH_FOREGROUND_SCRIPT", started.getAction());
        assertEquals("/s/hello.py", started.getStringExtra(app2 + ".extra.SCRIPT_PATH"));
    }

    // Run Action opens the named action in the editor as the proxy; the task goes on once the editor ran it
    @Test
    public void runActionHasTheEditorRunTheNamedActionWhileTheTaskWaits() throws Exception {
        // An unknown action title fails the action and starts nothing.
        ProfileTask t = run(act(134, "no such action"), act(547, "%after", "1"));
        assertNull(local(t, "%after"));
        assertNull(shadowOf(app).getNextStartedActivity());

        t = SceneManager.newTempTask();
        // The action is named by the title of action 139, and the editor is opened on that action.
        t.getParams().add(act(134, ActionSpecs.getActionTitle(139)));
        t.getParams().add(act(547, "%after", "1"));
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent edit = null;
        for (long end = System.currentTimeMillis() + 10000; edit == null && System.currentTimeMillis() < end; Thread.sleep(10))
            edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionEdit.class.getName(), edit.getComponent().getClassName());
        // The editor gets the action index and the Exe mode, so it runs the action instead of
        // editing it.
        assertEquals(139, edit.getIntExtra("actionindex", -1));
        assertEquals(EditMode.Exe.toString(), edit.getStringExtra("raf"));
        // Even after this wait, the task must still be parked while the editor is open.
        Thread.sleep(300);
        assertFalse("parked on the proxy group", t.isFinished());
        // Back in the editor runs the action: MonitorService is stopped, and the task goes on to
        // set %after.
        Robolectric.buildActivity(ActionEdit.class, edit).setup().get()
            .onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent stopped = null;
        // Waits for both the service stop and the task's end, taking the stop intent only once.
        for (long end = System.currentTimeMillis() + 10000; (stopped == null || !t.isFinished()) && System.currentTimeMillis() < end; Thread.sleep(10))
            if (stopped == null)
                stopped = shadowOf(app).getNextStoppedService();
        assertEquals("1", local(t, "%after"));
        assertEquals(MonitorService.class.getName(), stopped.getComponent().getClassName());
    }

    // the proxy activity runs a script on its own and hands its end (vars or error) to the parked task
    @Test
    public void theProxyActivityReportsAScriptsExitWithItsVarsAndAnErrorAsError() throws Exception {
        final Bundle vars = new Bundle();
        vars.putString("%base", "4");
        // Created with a script and a bundle of vars, the proxy runs the script itself: %base 4
        // doubled gives %total 8.
        Robolectric.buildActivity(ProxyTransparent.class, new Intent(app, ProxyTransparent.class)
            .putExtra("script", "var total = base * 2;").putExtra("vars", vars)).create();
        awaitProxy();
        assertEquals(ProxyResult.OK, ExecuteService.proxyResult);
        assertEquals("8", ExecuteService.proxyData.getString("%total"));

        // A failing script reports Error, with no data.
        Robolectric.buildActivity(ProxyTransparent.class, new Intent(app, ProxyTransparent.class).putExtra("script", "nosuch();")).create();
        awaitProxy();
        assertEquals(ProxyResult.Error, ExecuteService.proxyResult);
        assertNull(ExecuteService.proxyData);
    }

    /**
     * Clears the result first so a value left from before is not taken, then idles the main looper
     * until the proxy sets a result or 5 seconds pass.
     */
    private static void awaitProxy() throws InterruptedException {
        ExecuteService.proxyResult = null;
        final long end = System.currentTimeMillis() + 5000;
        while (ExecuteService.proxyResult == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
