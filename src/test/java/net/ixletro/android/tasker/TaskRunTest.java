/*
 * Checks that tasks run through ExecuteService as the program runs them. It covers action order
 * and the run log, conditions and If blocks, loops, Goto and Stop, Waits, Perform Task with
 * Return, error handling, variable actions, the action editor and variable query scenes. task
 * builds a temporary named task, and run starts all the given tasks and has host build the service
 * from the first queued start intent. run then waits, under one shared deadline, until every task
 * has ended. Results are read from each task's locals, from global variables or from the run log.
 * answer drives a query scene that a waiting task shows, then lets the task end.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Tasks start as the program starts them (ExecuteService.startTask, then the host builds the
// service from the intent) and run through ExecuteLoop to their end.
@RunWith(RobolectricTestRunner.class)
public class TaskRunTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ExecuteService> service;

    @After
    public void stopService() throws InterruptedException {
        Actions.end(service);
    }

    /**
     * Sets the condition operator and both operands on the Param and returns it, so a conditional
     * action can be built inline in a task list.
     */
    private static Param cond(Param p, int op, String lhs, String rhs) {
        p.setConditionOp(op);
        p.setCondition(lhs, rhs);
        return p;
    }

    private static ProfileTask task(String name, Param... actions) {
        final ProfileTask t = SceneManager.newTempTask();
        t.setName(name);
        for (Param p : actions)
            t.getParams().add(p);
        return t;
    }

    // starts the tasks, hosts the service and waits until every one has ended
    private void run(ProfileTask... tasks) throws InterruptedException {
        Actions.end(service);
        for (ProfileTask t : tasks)
            ExecuteService.startTask(app, t, 0, -1, null, null, null);
        // Only the first queued start intent is used to build the service, yet every task must
        // end, so tasks started together all run in that one service.
        host();
        // The deadline is shared, so all the waits together last at most about 10 seconds.
        final long end = System.currentTimeMillis() + 10000;
        for (ProfileTask t : tasks)
            while (!t.isFinished() && System.currentTimeMillis() < end)
                Thread.sleep(10);
        for (ProfileTask t : tasks)
            assertTrue(t.getName() + " ended", t.isFinished());
    }

    // the host's part: the service built from the intent that started it
    private void host() throws InterruptedException {
        // Ends any service left from an earlier start so the new controller is the only one
        // running.
        stopService();
        final Intent intent = shadowOf(app).getNextStartedService();
        // The first queued intent must be aimed at ExecuteService, or the service would be built
        // from the wrong start.
        assertEquals(ExecuteService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String local(ProfileTask t, String name) {
        return t.getLocalVars().getString(name);
    }

    private List<String> runLog() throws Exception {
        return Files.readAllLines(new File(app.getFilesDir(), RunLog.FILE_NAME).toPath());
    }

    @Test
    public void actionsRunInOrderAreLoggedAndDisabledOnesSkipped() throws Exception {
        final Param off = act(547, "%two", "2");
        off.setEnabled(false);
        // The last action takes true as its extra argument, so "%one+2" is worked out as 1 + 2 = 3
        // and not stored as text.
        final ProfileTask t = task("Order", act(547, "%one", "1"), off, act(547, "%three", "%one+2", true));
        run(t);
        assertEquals("1", local(t, "%one"));
        assertNull(local(t, "%two"));
        assertEquals("3", local(t, "%three"));
        final List<String> log = runLog();
        assertEquals(3, log.size());
        // Each log line ends with the task name, the action index, the action code and the status,
        // and the disabled action still gets its own line.
        assertTrue(log.get(0).endsWith("Order 0 547 OK"));
        assertTrue(log.get(1).endsWith("Order 1 547 Disabled"));
        assertTrue(log.get(2).endsWith("Order 2 547 OK"));
    }

    @Test
    public void ifElseWithEachOperatorAndNesting() throws Exception {
        // op, lhs, rhs, expected branch
        final Object[][] cases = {
            {1, "%str", "ab*", true}, {1, "%str", "x*", false}, {2, "%str", "x*", true},
            {3, "%str", "^a.c$", true}, {4, "%str", "^a.c$", false}, {5, "%num", "10", true}, {5, "%num", "9", false},
            {6, "%num", "3.5", true}, {7, "%num", "9.0", true}, {8, "%num", "9", false}, {8, "%str", "abd", true},
            {9, "%str", "", true}, {9, "%unset", "", false}, {10, "%unset", "", true}};
        final ProfileTask t = task("Ifs", act(547, "%str", "abc"), act(547, "%num", "9"));
        for (int i = 0; i < cases.length; i++) {
            // Each case becomes an If block whose then branch writes "then" into %resN and whose
            // else branch writes "else", so the value shows which branch ran.
            t.getParams().add(cond(act(37), (Integer) cases[i][0], (String) cases[i][1], (String) cases[i][2]));
            t.getParams().add(act(547, "%res" + i, "then"));
            t.getParams().add(act(43));
            t.getParams().add(act(547, "%res" + i, "else"));
            t.getParams().add(act(38));
        }
        // nested: the inner block is skipped with its outer If
        t.getParams().add(cond(act(37), 1, "%str", "zzz"));
        t.getParams().add(cond(act(37), 1, "%str", "abc"));
        t.getParams().add(act(547, "%inner", "ran"));
        t.getParams().add(act(38));
        t.getParams().add(act(43));
        t.getParams().add(act(547, "%outer", "else"));
        t.getParams().add(act(38));
        // a plain action with a false condition is skipped
        t.getParams().add(cond(act(547, "%skipped", "yes"), 1, "%str", "no"));
        run(t);
        for (int i = 0; i < cases.length; i++)
            assertEquals("case " + i, (Boolean) cases[i][3] ? "then" : "else", local(t, "%res" + i));
        assertNull(local(t, "%inner"));
        assertEquals("else", local(t, "%outer"));
        assertNull(local(t, "%skipped"));
    }

    @Test
    public void forLoopsGotoAndStop() throws Exception {
        // Action indexes are 0 to 13: the For over "a,b,2:6:2,3:1" gives a, b, then 2, 4, 6, then
        // 3, 2, 1, and each pass appends "%item." to %out.
        final ProfileTask t = task("Loops",
            act(547, "%out", ""),
            act(39, "%item", "a,b,2:6:2,3:1"),
            act(547, "%out", "%item.", false, true),
            act(40),
            // an empty list skips the body
            act(39, "%none", ""),
            act(547, "%out", "X", false, true),
            act(40),
            // Goto by number past the next action, then to the Anchor labelled "end"
            act(135, 0, 10),
            act(547, "%gone", "1"),
            act(135, 1, 0, "end"),
            act(547, "%gone", "2"),
            act(300),
            act(137),
            act(547, "%after", "stop"));
        // Index 11 is the act(300) action; the Goto at index 9 jumps to this label, so the action
        // at index 10 is skipped.
        t.getParam(11).setLabel("end");
        run(t);
        // 2:6:2 counts up in twos and 3:1 counts down, and the For over %none adds no "X".
        assertEquals("a.b.2.4.6.3.2.1.", local(t, "%out"));
        // After the loop, %item keeps the last item, 1.
        assertEquals("1", local(t, "%item"));
        // act(135, 0, 10) goes to action number 10, which is index 9, so the %gone action at index
        // 8 never runs.
        assertNull(local(t, "%gone"));
        assertNull(local(t, "%after"));
        // The Stop at index 12 is logged as OK, and the task ends before %after is set.
        assertTrue(runLog().get(runLog().size() - 1).endsWith("Loops 12 137 OK"));
    }

    @Test
    public void waitAndWaitUntilLetOtherTasksRun() throws Exception {
        Variables.storeVar(app, "%Flag", "0");
        // Waiter waits while %Flag is not 1. Setter waits 300 ms, sets %Order, then sets %Flag, so
        // Waiter can only copy "set" into %Seen if %Order is written first.
        final ProfileTask waiter = task("Waiter", cond(act(35, 50), 1, "%Flag", "1"), act(547, "%Seen", "%Order"));
        final ProfileTask setter = task("Setter", act(30, 300), act(547, "%Order", "set"), act(547, "%Flag", "1"));
        // a long Wait ends when another task stops its task by name
        final ProfileTask sleeper = task("Sleeper", act(30, 0, 30), act(547, "%Woke", "1"));
        // Stopper waits 100 ms and then stops Sleeper by name; Sleeper's long Wait ends without
        // reaching the %Woke action.
        final ProfileTask stopper = task("Stopper", act(30, 100), act(137, false, "Sleeper"));
        final long start = System.currentTimeMillis();
        run(waiter, setter, sleeper, stopper);
        // At least 300 ms must pass, because Waiter cannot go on until Setter has waited, while
        // the 10-second bound shows that Sleeper's long Wait was cut short.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals("set", Variables.getValueIn(app, "%Seen", null));
        assertFalse(Variables.isVarDefined(app, "%Woke", null));
    }

    @Test
    public void performTaskPassesParametersAndReturns() throws Exception {
        // Sub multiplies %par1 by %par2, 6 × 7 = 42, and returns %sum; the %Late action after the
        // return never runs.
        final ProfileTask sub = task("Sub", act(547, "%sum", "%par1*%par2", true), act(126, "%sum", true), act(547, "%Late", "1"));
        // The id of -1 and addTask put Sub where act(130) can find it by name.
        sub.setId(-1);
        SceneManager.getActiveInstance(app).addTask(sub);
        final ProfileTask caller = task("Caller",
            act(130, "Sub", false, 5, "6", "7", "%res"),
            act(547, "%after", "got %res"));
        run(caller);
        assertEquals("got 42", local(caller, "%after"));
        assertFalse(Variables.isVarDefined(app, "%Late", null));
        // the caller's locals are its own
        assertNull(local(caller, "%sum"));

        // a callee of lower priority than its caller runs after it
        final ProfileTask low = task("Low", act(547, "%Seq", "%Seq,low"));
        low.setId(-1);
        SceneManager.getActiveInstance(app).addTask(low);
        Variables.storeVar(app, "%Seq", "start");
        // run waits only for LowCaller, and Low runs after it, so the order is checked by polling
        // %Seq.
        run(task("LowCaller", act(130, "Low", false, 0), act(547, "%Seq", "%Seq,caller")));
        final long end = System.currentTimeMillis() + 5000;
        while (!Variables.getValueIn(app, "%Seq", null).endsWith("low") && System.currentTimeMillis() < end)
            Thread.sleep(10);
        // "caller" comes before "low" because the callee of priority 0 only ran once its caller
        // was done.
        assertEquals("start,caller,low", Variables.getValueIn(app, "%Seq", null));

        // Asking for a task that does not exist ends the caller before its next action.
        final ProfileTask missing = task("Missing", act(130, "Nope"), act(547, "%after", "x"));
        run(missing);
        assertNull(local(missing, "%after"));
    }

    @Test
    public void failedActionStopsTaskUnlessSetToContinue() throws Exception {
        // Action 888 on the text "abc" fails, so the task stops at index 1 and %after is never
        // set.
        final ProfileTask stops = task("Stops", act(547, "%val", "abc"), act(888, "%val"), act(547, "%after", "1"));
        final Param cont = act(888, "%val");
        // With stop-on-error off, the same failure is logged as ErrIgnore and the task goes on.
        cont.setStopOnError(false);
        final ProfileTask goesOn = task("GoesOn", act(547, "%val", "abc"), cont, act(547, "%after", "1"));
        run(stops, goesOn);
        assertNull(local(stops, "%after"));
        assertEquals("1", local(goesOn, "%after"));
        final String log = String.join("\n", runLog());
        assertTrue(log.contains("Stops 1 888 Err"));
        assertTrue(log.contains("GoesOn 1 888 ErrIgnore"));
    }

    @Test
    public void variableActions() throws Exception {
        // %num is 5 + 3 − 1 = 7. "Hello World" has W at position 7, so 7 with length 3 gives
        // "Wor", and position 9 with length 10 is cut at the end and gives "rld", written back
        // into %str.
        final ProfileTask t = task("Vars",
            act(547, "%num", "5"), act(888, "%num", 3), act(890, "%num", 1), act(888, "%wrap", 2, 1),
            act(547, "%text", "one two  three"), act(590, "%text"),
            act(547, "%csv", "a;b;c"), act(590, "%csv", ";", true),
            act(592, "%csv", "+"),
            act(547, "%str", "Hello World"), act(597, "%str", 7, 3, false, "%sec"),
            act(597, "%str", 9, 10, true),
            act(547, "%rep", "cat hat bat"), act(598, "%rep", "[ch]at", false, false, false, "%mat", true, "dog"),
            act(547, "%code", "255"), act(596, "%code", 23, "%hex"), act(596, "%hex", 29),
            act(545, "%rnd", 3, 4),
            act(355, "%arr", 1, "x"), act(355, "%arr", 1, "y"), act(356, "%arr", 2, "%popped"),
            act(355, "%gone", 1, "z"), act(357, "%gone"),
            act(547, "%clear1", "1"), act(547, "%clear2", "2"), act(549, "%clear*", true));
        run(t);
        final Bundle v = t.getLocalVars();
        assertEquals("7", v.getString("%num"));
        assertEquals("0", v.getString("%wrap"));
        assertEquals("one", v.getString("%text1"));
        assertEquals("three", v.getString("%text3"));
        assertEquals("a+b+c", v.getString("%csv"));
        assertEquals("Wor", v.getString("%sec"));
        assertEquals("rld", v.getString("%str"));
        assertEquals("dog dog bat", v.getString("%rep"));
        assertEquals("cat", v.getString("%mat1"));
        assertEquals("hat", v.getString("%mat2"));
        assertEquals("FF", v.getString("%hex"));
        assertTrue(v.getString("%rnd").equals("3") || v.getString("%rnd").equals("4"));
        // Pushing x and then y at position 1 gives the array y, x, and popping position 2 moves x
        // into %popped.
        assertEquals("y", v.getString("%arr1"));
        assertEquals("x", v.getString("%popped"));
        assertNull(v.getString("%arr2"));
        assertNull(v.getString("%gone1"));
        // The pattern %clear* removes both of the variables it matches.
        assertFalse(v.containsKey("%clear1") || v.containsKey("%clear2"));
    }

    @Test
    public void actionEditorRunsItsActionAtOnce() throws Exception {
        // as Main does at the start
        ActionSpecs.loadActionNames(app);
        final Intent intent = new Intent(app, ActionEdit.class);
        // Opens the editor in Exe mode with the packed action under the extra "aci".
        intent.putExtra("raf", EditMode.Exe.toString());
        intent.putExtra("aci", act(547, "%Edited", "%Base done").pack(0).toBundle());
        // %Base is set before the editor runs the action, so "%Base done" becomes "test done".
        Variables.storeVar(app, "%Base", "test");
        final ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, intent).setup().get();
        // the first back shows the hint about the global variable, the second one runs the action
        for (int i = 0; i < 2; i++)
            edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(edit.isFinishing());
        // The editor started the service, so its start intent is next in the queue for host.
        host();
        final long end = System.currentTimeMillis() + 10000;
        // There is no task object here to wait on, so the test polls for the global variable.
        while (!"test done".equals(Variables.getValueIn(app, "%Edited", null)) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("test done", Variables.getValueIn(app, "%Edited", null));
    }

    // the task waits on the scene's group: accept stores the entry, cancel stops the task
    // the query shows what it is to show (its initial value selected, else an empty field), then
    // takes 42 and the button
    private void answer(ProfileTask t, String sceneName, String shown, String button) throws Exception {
        Actions.end(service);
        ExecuteService.startTask(app, t, 0, -1, null, null, null);
        host();
        long end = System.currentTimeMillis() + 20000;
        // Waits for up to 20 seconds, moving the main looper on each time, until the named scene's
        // window is visible.
        while ((SceneWindow.get(sceneName) == null || !SceneWindow.get(sceneName).getScene().isVisible())
                && System.currentTimeMillis() < end)
            idleMain();
        final Scene scene = SceneWindow.get(sceneName).getScene();
        Thread.sleep(100);
        // The task must still be waiting on the scene, not finished, before any input is given.
        assertFalse("parked", t.isFinished());
        android.widget.EditText field = ((EditTextElement) scene.getElementByName("TextEdit1")).getEditText();
        assertEquals(shown, field.getText().toString());
        // The whole initial text is selected: for "7" the selection is 1 long, and an empty field
        // has an empty selection.
        assertEquals(shown.length(), field.getSelectionEnd() - field.getSelectionStart());
        field.setText("42");
        scene.getElementByName(button).getView().performClick();
        // The task can only end after the button is handled, so the main looper keeps running
        // during this wait.
        end = System.currentTimeMillis() + 10000;
        while (!t.isFinished() && System.currentTimeMillis() < end)
            idleMain();
        assertTrue(t.isFinished());
    }

    private static void idleMain() throws InterruptedException {
        // Moves the main looper's clock on by 50 ms and runs whatever falls due, then sleeps so
        // other threads can make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    // windows are kept by name across tests
    private static void destroyQueryWindow() {
        if (SceneWindow.get("Variable Query") != null)
            SceneWindow.get("Variable Query").close(true);
    }

    @Test
    public void variableQueryWaitsForItsScene() throws Exception {
        // Deleting the saved scene makes the first query create it again, and the second query
        // then reuses it.
        destroyQueryWindow();
        // the first query makes its scene; the next has no initial value
        if (SceneManager.getActiveInstance(app).hasScene("Variable Query"))
            SceneManager.getActiveInstance(app).deleteScene("Variable Query");
        // The fourth argument, "7", is the initial value that the query shows selected.
        final ProfileTask accepted = task("Query", act(595, "Title", "%answer", 0, "7"), act(547, "%after", "got %answer"));
        answer(accepted, "Variable Query", "7", "Accept");
        assertEquals("got 42", local(accepted, "%after"));
        final ProfileTask cancelled = task("Cancelled", act(595, "Title", "%answer"), act(547, "%after", "x"));
        answer(cancelled, "Variable Query", "", "Cancel");
        assertNull(local(cancelled, "%after"));
        destroyQueryWindow();
    }

    // a user's own scene stands for the built-in one: the task waits on it and takes its entry
    @Test
    public void variableQueryTakesTheUsersOwnScene() throws Exception {
        final SceneManager data = SceneManager.getActiveInstance(app);
        // Builds the scene that action 595 would use, then renames it so it can be picked by name.
        final Scene mine = ActionSpecs.createSceneFor(app, 595, 5);
        data.addScene(mine, -1);
        data.renameScene(mine, "My Query");
        final Param query = act(595, "Title", "%answer");
        // Argument 5 names the scene to show in place of the built-in one.
        query.setArg(5, "My Query");
        final ProfileTask t = task("Mine", query, act(547, "%after", "got %answer"));
        answer(t, "My Query", "", "Accept");
        assertEquals("got 42", local(t, "%after"));
        // Closes the window so later tests do not find a "My Query" window left over.
        SceneWindow.get("My Query").close(true);
    }
}
