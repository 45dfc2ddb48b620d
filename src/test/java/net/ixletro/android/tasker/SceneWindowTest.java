/*
 * Drives scenes through the same paths the program uses: a task's actions reach ExecuteService as
 * started-service intents, host() turns those into service commands, and the main looper is then
 * idled so window work and element taps take effect. Each test builds or fetches a scene in the
 * active SceneManager and shows it, either by an action or by SceneWindow.show. It then acts on
 * the scene's views and checks scene variables, global variables or the views themselves. Built-in
 * scenes are shared by name across tests, so several tests first close a window that an earlier
 * test left open.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static net.ixletro.android.tasker.Actions.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Scenes are shown, hidden and destroyed by the scene actions run in tasks, and their element
// events run tasks or the built-in scene's own commands through ExecuteService.
@RunWith(RobolectricTestRunner.class)
public class SceneWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The active SceneManager; scenes and tasks must be added here before an action or SceneWindow
     * can find them by name.
     */
    private final SceneManager data = SceneManager.getActiveInstance(app);
    /**
     * The current ExecuteService, built by host() from a start intent and reused while it has not
     * stopped itself; it is null before the first task and after each test.
     */
    private ServiceController<ExecuteService> service;
    /**
     * Start ids handed to startCommand, counted up from 1 in each test instance so that every
     * command gets a new one.
     */
    private int startId;

    /**
     * Destroys the service after each test, so no running task or window state carries into the
     * next test's service.
     */
    @After
    public void stopService() {
        if (service != null)
            service.destroy();
        service = null;
    }

    // the host's part: the service built from each intent that started it, run until idle
    private void host() throws InterruptedException {
        Intent intent;
        // Takes every start intent queued so far, including those a command queues while it runs,
        // until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // a running service takes the start as a new command, as Android hands it on
            if (service != null && !shadowOf(service.get()).isStoppedBySelf()) {
                service.withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            // A service that stopped itself is torn down, and a new one is built from this intent.
            stopService();
            service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, ++startId);
        }
        // The 100 rounds of idle plus a 20 ms sleep take about two seconds. This lets work on
        // other threads finish and post back to the main looper, which the next idle then runs.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Queues the actions as a one-off task at default priority and lets host() run it, so a caller
     * can assert on the results right after.
     */
    private void runTask(Param... actions) throws InterruptedException {
        ExecuteService.runActions(app, actions, TaskEvent.getDefaultPriority(), false);
        host();
    }

    @Test
    public void showSceneThenTapRunsTheElementTaskThenHideAndDestroy() throws Exception {
        ProfileTask tapped = new ProfileTask(4321);
        tapped.setName("Tapped");
        // The task writes the tapped element's name and the scene's name into %Seen, which is
        // checked after the tap below.
        tapped.getParams().add(act(547, "%Seen", "%element_name %scene_name"));
        data.addTask(tapped);
        Scene scene = new Scene();
        scene.setName("Panel");
        scene.setWidthFor(Orientation.Port, 300);
        scene.setHeightFor(Orientation.Port, 200);
        ButtonElement b = new ButtonElement();
        b.setName("B1");
        b.setBounds(new Rect(10, 10, 110, 60));
        // Links the button's first event slot to the task by its id, 4321.
        b.setTaskId(0, 4321);
        scene.addElement(b);
        data.addScene(scene, -1);

        // Shown in blocking overlay mode at 100, 100; after this the window is in SceneWindow's
        // registry and its layout is attached.
        runTask(act(47, "Panel", OverlayMode.OverlayBlocking.ordinal(), 100, 100));
        SceneWindow window = SceneWindow.get("Panel");
        assertNotNull(window);
        assertNotNull(window.getLayout().getParent());
        assertTrue(scene.isVisible());

        // The click starts the task through a new service intent, so host() must run before %Seen
        // holds "B1 Panel".
        b.getView().performClick();
        host();
        assertEquals("B1 Panel", Variables.getValueIn(app, "%Seen", null));

        // element actions change the shown scene
        runTask(act(51, "Panel", "B1", 0, "Changed"), act(57, "Panel", "B1", 0, 50, 60));
        // The first action set B1's text. The second moved B1 to 50, 60, which shows up as the
        // element's x and as the view's top margin in the scene layout.
        assertEquals("Changed", ((android.widget.TextView) b.getView()).getText().toString());
        assertEquals(50, b.getX());
        assertEquals(60, ((android.view.ViewGroup.MarginLayoutParams) b.getView().getLayoutParams()).topMargin);

        // Hiding detaches the layout but keeps the window, and the scene records "hide" as the
        // reason it went.
        runTask(act(48, "Panel"));
        assertNull(window.getLayout().getParent());
        assertEquals("hide", scene.getVariable("%hide_reason"));
        // Destroying removes the window from the registry, so a later get by name returns null.
        runTask(act(49, "Panel"));
        assertNull(SceneWindow.get("Panel"));
    }

    @Test
    public void variableQueryAcceptKeepsTheTextAndHides() throws Exception {
        // The factory scene is added before show, since SceneWindow.show looks it up by name.
        Scene scene = SceneFactory.createVariableQueryScene(app);
        data.addScene(scene, -1);
        SceneWindow window = SceneWindow.show(app, "Variable Query", OverlayMode.Dialog, 100, 100);
        ((EditTextElement) scene.getElementByName("TextEdit1")).getEditText().setText("abc");

        // Accept copies the edit text into %value and hides the scene with reason "accept"; its
        // command goes through the service, hence host().
        scene.getElementByName("Accept").getView().performClick();
        host();
        assertEquals("abc", scene.getVariable("%value"));
        assertEquals("accept", scene.getVariable("%hide_reason"));
        assertTrue(!scene.isVisible());
    }

    @Test
    public void lockTakesDigitsAndBackEndsIt() throws Exception {
        Scene scene = SceneFactory.createLockScene(app);
        // %bpar holds the code the lock expects, here the two digits typed below.
        scene.setVariable("%bpar", "12");
        data.addScene(scene, -1);
        SceneWindow window = SceneWindow.show(app, "Lock", OverlayMode.OverlayBlockingFullDisplay, 100, 100);
        // Digit taps append straight to CodeText's text with no service round trip, so the check
        // needs no host().
        scene.getElementByName("Digit1").getView().performClick();
        scene.getElementByName("Digit2").getView().performClick();
        assertEquals("12", scene.getElementByName("CodeText").getArgText(1));

        View layout = window.getLayout();
        // Idling first runs any work posted to the main looper before focus is checked; the layout
        // must hold focus to receive the back key.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.hasFocus());
        // Back on key up closes the scene at once: the reason becomes "back" and the layout is
        // detached.
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("back", scene.getVariable("%hide_reason"));
        assertNull(layout.getParent());
    }

    @Test
    public void menuItemTapRunsItsActionAndHidesTheMenu() throws Exception {
        // The list element is then given two items, each carrying its own action.
        Scene scene = SceneFactory.createMenuScene(app, GridStyle.Standard, -1);
        ListElement menu = (ListElement) scene.getElementByName("Menu");
        java.util.List items = new java.util.ArrayList();
        items.add(new ListItem("One", null, act(547, "%Picked", "one")));
        // %tap_label in an item's action takes the tapped item's label, so tapping "Two" stores
        // "two Two".
        items.add(new ListItem("Two", null, act(547, "%Picked", "two %tap_label")));
        menu.setItems(items);
        // Sizing the menu for two rows gives 60 plus 60 per row, 180 here.
        SceneFactory.resizeListMenu(scene, 2);
        assertEquals(60 + 2 * 60, scene.getHeight());
        data.addScene(scene, -1);
        SceneWindow.show(app, scene.getName(), OverlayMode.Dialog, 100, 100);

        android.widget.GridView grid = (android.widget.GridView) menu.getView();
        assertEquals(2, grid.getAdapter().getCount());
        // The adapter's item view holds its label as child 1; a click on the view runs the item's
        // action and hides the menu.
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Two", ((android.widget.TextView) ((android.view.ViewGroup) second).getChildAt(1)).getText().toString());
        second.performClick();
        host();
        assertEquals("two Two", Variables.getValueIn(app, "%Picked", null));
        assertTrue(!scene.isVisible());
    }

    @Test
    public void activityModeShowsThePopupInSceneActivityAndBackEndsIt() {
        Scene scene = SceneFactory.createPopupScene(app);
        scene.setElementText("Text1", "Hello");
        data.addScene(scene, -1);
        // Activity modes do not attach the layout directly but start SceneActivity; the layout is
        // attached only once that activity is built.
        SceneWindow window = SceneWindow.show(app, "Popup", OverlayMode.ActivityFullDisplayNoTitle, 100, 100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), started.getComponent().getClassName());
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, started).setup().get();
        assertTrue(window.getLayout().isAttachedToWindow());
        assertEquals("Hello", ((android.widget.TextView) scene.getElementByName("Text1").getView()).getText().toString());

        // Back in the activity hides the scene with reason "back" and finishes the activity.
        activity.onBackPressed();
        assertEquals("back", scene.getVariable("%hide_reason"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the middle pixel of a view's bitmap background, for example (50, 25) for a 100 by 50
     * view. The cast fails unless the background is a BitmapDrawable.
     */
    private static int centrePixel(View v) {
        android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) v.getBackground()).getBitmap();
        return bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2);
    }

    /**
     * NATIVE graphics makes bitmaps hold real pixels, so background colours can be read back.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void elementActionsChangeTheShownViews() throws Exception {
        Scene scene = new Scene();
        scene.setName("Acts");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 400);
        TextElement t = new TextElement();
        t.setName("T1");
        t.setTextValue("x");
        t.setBounds(new Rect(0, 0, 100, 50));
        scene.addElement(t);
        SliderElement s = new SliderElement();
        s.setName("S1");
        s.setBounds(new Rect(0, 100, 200, 150));
        scene.addElement(s);
        ImageElement img = new ImageElement();
        img.setName("I1");
        img.setBounds(new Rect(0, 200, 100, 300));
        scene.addElement(img);
        ButtonElement b = new ButtonElement();
        b.setName("B1");
        b.setBounds(new Rect(200, 200, 300, 260));
        scene.addElement(b);
        data.addScene(scene, -1);
        runTask(act(47, "Acts", OverlayMode.OverlayBlocking.ordinal(), 100, 100));
        android.widget.TextView tv = (android.widget.TextView) t.getView();
        float size = tv.getTextSize();

        // In order, as the checks below confirm: S1's slider goes to 30, then T1 gets a red text
        // colour, text size 40, a green background and a size of 200 by 80. After that I1 gets a
        // resource image and B1 a green background.
        runTask(act(50, "Acts", "S1", 30), act(54, "Acts", "T1", "#FFFF0000"), act(71, "Acts", "T1", 40),
            act(55, "Acts", "T1", "#FF00FF00", ""), act(58, "Acts", "T1", 0, 200, 80),
            act(66, "Acts", "I1", new Attribute(app.getResources(), R.drawable.cust_warning)), act(55, "Acts", "B1", "#FF00FF00", ""));
        assertEquals(30, ((android.widget.SeekBar) s.getView()).getProgress());
        assertEquals(0xFFFF0000, tv.getCurrentTextColor());
        // The text size is only compared with the one read before the change.
        assertTrue(tv.getTextSize() > size);
        assertEquals(0xFF00FF00, centrePixel(tv));
        assertEquals(200, tv.getLayoutParams().width);
        assertEquals(80, tv.getLayoutParams().height);
        assertNotNull(((android.widget.ImageView) img.getView()).getDrawable());
        // a button keeps its colour, also once the pressed look is gone
        b.getView().performClick();
        // B1's click event goes through the service; after it, the pressed look must not leave a
        // different colour in the background.
        host();
        assertEquals(0xFF00FF00, centrePixel(b.getView()));

        // a border of 10 in blue edges the green fill
        runTask(act(56, "Acts", "T1", 10, "#FF0000FF"), act(65, "Acts", "T1", false));
        // With a border 10 pixels wide, x = 2 lies inside the blue edge while the centre keeps the
        // green fill; the second action also set T1 to GONE.
        android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) tv.getBackground()).getBitmap();
        assertEquals(0xFF0000FF, bm.getPixel(2, bm.getHeight() / 2));
        assertEquals(0xFF00FF00, centrePixel(tv));
        assertEquals(View.GONE, tv.getVisibility());
    }

    /**
     * Weighted brightness of an ARGB colour on a 0 to 255 scale, ignoring alpha. White gives 255
     * and black 0; pure green 0xFF00FF00 gives 587 * 255 / 1000 = 149.
     */
    static int luminance(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    // the popup's elements stand at their rects in a dialog, an overlay and an activity, and its
    // texts stand out from what lies under them (on a screen wider than the popup)
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void elementsStandAtTheirRectsInEachWindowAndBuiltInTextsRead() throws Exception {
        // A Popup window another test left open is closed first, so the action builds a fresh one.
        if (SceneWindow.get("Popup") != null)
            SceneWindow.get("Popup").close(true);
        // The action shows the built-in Popup with a title and a text; its window layout is 240
        // high.
        runTask(act(550, "Hi", "Popup text"));
        Scene popup = data.getSceneByName("Popup");
        assertEquals(240, SceneWindow.get("Popup").getLayout().getHeight());
        // Dialog is the mode the action itself used; for the other two modes the popup is closed
        // and shown again in that mode.
        for (OverlayMode mode : new OverlayMode[] {OverlayMode.Dialog, OverlayMode.OverlayBlocking, OverlayMode.ActivityFullWindow}) {
            if (mode != OverlayMode.Dialog) {
                SceneWindow.get("Popup").close(true);
                runTask(act(47, "Popup", mode.ordinal(), 100, 100));
            }
            // An activity mode only starts SceneActivity; building the activity attaches the
            // layout.
            if (mode == OverlayMode.ActivityFullWindow)
                Robolectric.buildActivity(SceneActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            View text = popup.getElementByName("Text1").getView();
            // Text1 must sit at 0,60 to 400,240 in every mode, so no window may shift or scale the
            // elements; the mode's name labels a failing case.
            assertEquals(mode.toString(), new Rect(0, 60, 400, 240), new Rect(text.getLeft(), text.getTop(), text.getRight(), text.getBottom()));
        }

        // The window background is a plain ColorDrawable and must be opaque (alpha 0xFF), so the
        // contrast measured below is what actually shows.
        int back = ((android.graphics.drawable.ColorDrawable) SceneWindow.get("Popup").getLayout().getBackground()).getColor();
        assertEquals(0xFF, back >>> 24);
        // Text and background must differ by more than 128 in brightness; black text (0) on white
        // (255) would pass.
        assertTrue(Math.abs(luminance(back) - luminance(((android.widget.TextView) popup.getElementByName("Text1").getView()).getCurrentTextColor())) > 128);
        int title = ((android.widget.TextView) popup.getElementByName("Title").getView()).getCurrentTextColor();
        // The title's colour is checked against the Header's drawn centre pixel rather than the
        // window background.
        assertTrue(Math.abs(luminance(centrePixel(popup.getElementByName("Header").getView())) - luminance(title)) > 128);
        SceneWindow.get("Popup").close(true);
    }

    @Test
    public void builtInScenesShownByTheirActionsEndByAcceptCancelAndBack() throws Exception {
        // Enter Key: the task waits until Accept, then goes on (a window another test left goes first)
        if (SceneWindow.get("Enter Key") != null)
            SceneWindow.get("Enter Key").close(true);
        // The key scene's action holds the task until the scene ends, so %After stays empty until
        // Accept is tapped.
        runTask(act(436, "Key", "Key1"), act(547, "%After", "done"));
        Scene key = data.getSceneByName("Enter Key");
        assertTrue(key.isVisible());
        assertEquals("", Variables.getValueIn(app, "%After", null));
        ((EditTextElement) key.getElementByName("TextEdit1")).getEditText().setText("pw");
        // Accept sets %value to the typed text, hides the scene with "accept" and lets the parked
        // task run its next action.
        key.getElementByName("Accept").getView().performClick();
        host();
        assertEquals("accept", key.getVariable("%hide_reason"));
        assertEquals("pw", key.getVariable("%value"));
        assertTrue(!key.isVisible());
        assertEquals("done", Variables.getValueIn(app, "%After", null));
        // Shown again, the scene ends by Cancel, with reason "cancel".
        runTask(act(436, "Key", "Key1"));
        key.getElementByName("Cancel").getView().performClick();
        host();
        assertEquals("cancel", key.getVariable("%hide_reason"));

        // Popup Task Buttons: a button runs the task it names and hides the scene
        ProfileTask job = new ProfileTask(4400);
        job.setName("Job");
        job.getParams().add(act(547, "%Ran", "yes"));
        data.addTask(job);
        // The action names the task Job, added just above with id 4400, and the text "Pick one"
        // goes into Text1.
        runTask(act(552, "Pick one", 0, "Job"));
        Scene buttons = data.getSceneByName("Popup Task Buttons");
        assertTrue(buttons.isVisible());
        assertEquals("Pick one", ((android.widget.TextView) buttons.getElementByName("Text1").getView()).getText().toString());
        buttons.getElementByName("Button1").getView().performClick();
        // Tapping Button1 runs Job, which sets %Ran, and hides the scene.
        host();
        assertEquals("yes", Variables.getValueIn(app, "%Ran", null));
        assertTrue(!buttons.isVisible());

        // HTML Popup: the web element fills the room between title and footer; back ends it
        runTask(act(941, "<b>hi</b>"));
        Scene html = data.getSceneByName("HTML Popup");
        BaseElement web = html.getElementByName("Web1");
        // In portrait coordinates, the web element starts at the title's bottom and ends where the
        // footer starts.
        assertEquals(html.getElementByName("Title").getBottomFor(Orientation.Port), web.getYFor(Orientation.Port));
        assertEquals(html.getElementByName("Footer").getYFor(Orientation.Port), web.getYFor(Orientation.Port) + web.getHeight());
        View layout = SceneWindow.get("HTML Popup").getLayout();
        assertNotNull(layout.getParent());
        // Back ends the HTML popup as it ends Lock: a key-up event on the layout.
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("back", html.getVariable("%hide_reason"));
        assertNull(layout.getParent());
    }

    @Test
    public void sceneEditSetsAPickedFileAsTheBackgroundAndSavesIt() throws Exception {
        Scene scene = new Scene();
        scene.setName("Backed");
        scene.setWidthFor(Orientation.Port, 300);
        scene.setHeightFor(Orientation.Port, 200);
        // Main opens SceneEdit for the scene by starting an activity, which is taken from Main's
        // shadow and built.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.editScene(scene);
        SceneEdit edit = Robolectric.buildActivity(SceneEdit.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Menu item 103 asks for a file through FileSelect; the faked result hands back its path
        // under "path".
        edit.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(103));
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(FileSelect.class.getName(), pick.getComponent().getClassName());
        java.io.File file = new java.io.File(app.getFilesDir(), "back.png");
        shadowOf(edit).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));

        // Item 104 ends the edit and returns the scene as a bundle under "sc", rebuilt here
        // through AttributeBundle.
        edit.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(104));
        Scene back = new Scene(new AttributeBundle(shadowOf(edit).getResultIntent().getBundleExtra("sc")));
        // The picked file becomes an image named Background at index 0, spanning the whole 300 by
        // 200 scene.
        ImageElement image = (ImageElement) back.getElement(0);
        assertEquals("Background", image.getName());
        assertEquals(new Rect(0, 0, 300, 200), image.getRect());
        assertEquals(file.getPath(), image.getImageSource().getPath());

        // an element named Background that is no image is left as it is
        RectElement rect = new RectElement();
        rect.setName("Background");
        // After a RECT named Background is put at index 0, picking a file again must leave its
        // kind RECT.
        edit.scene.setElement(0, rect);
        edit.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(103));
        pick = shadowOf(edit).getNextStartedActivity();
        shadowOf(edit).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
        assertEquals(WidgetType.RECT, edit.scene.getElementByName("Background").getKind());
    }

    @Test
    public void lockAcceptsOnlyTheCodeItsActionGives() throws Exception {
        if (SceneWindow.get("Lock") != null)
            SceneWindow.get("Lock").close(true);
        // The lock action's second argument, 42, is the code; the task waits at the lock until the
        // lock ends.
        runTask(act(15, "", "42"), act(547, "%Unlocked", "yes"));
        Scene lock = data.getSceneByName("Lock");
        // A wrong code, 1, leaves the lock shown and the task parked.
        for (String name : new String[]{"Digit1", "AcceptButton"})
            lock.getElementByName(name).getView().performClick();
        host();
        assertTrue(lock.isVisible());
        // Tapping 4, 2 and Accept then unlocks it: the lock hides and the task goes on to set
        // %Unlocked.
        for (String name : new String[]{"Digit4", "Digit2", "AcceptButton"})
            lock.getElementByName(name).getView().performClick();
        host();
        // the pressed look's reset comes after the scene is gone, and throws nothing
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("accept", lock.getVariable("%hide_reason"));
        assertTrue(!lock.isVisible());
        assertEquals("yes", Variables.getValueIn(app, "%Unlocked", null));
    }

    /**
     * Returns the text of an element in the window now shown for a scene; it throws if no window
     * has that name.
     */
    private static String shownText(String scene, String element) {
        return ((android.widget.TextView) SceneWindow.get(scene).getScene().getElementByName(element).getView()).getText().toString();
    }

    // a popup shown again shows its new texts, also once Main's save has made a new store
    @Test
    public void aPopupShownAgainShowsTheTextsItsActionSet() throws Exception {
        if (SceneWindow.get("Popup") != null)
            SceneWindow.get("Popup").close(true);
        // a tap on its text ends each popup
        runTask(act(550, "Heads up", "Water the plant"));
        // Tapping the text ends the popup, and its task then goes on.
        SceneWindow.get("Popup").getScene().getElementByName("Text1").getView().performClick();
        host();
        runTask(act(550, "Reminder", "Feed the fish"));
        assertEquals("Reminder", shownText("Popup", "Title"));
        assertEquals("Feed the fish", shownText("Popup", "Text1"));
        SceneWindow.get("Popup").getScene().getElementByName("Text1").getView().performClick();
        host();

        // Main creates a task and is paused, which saves; the popup shown afterwards must still
        // take its new texts.
        org.robolectric.android.controller.ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        main.get().newTask("Chores");
        main.pause();
        runTask(act(550, "Evening", "Lights off"));
        assertEquals("Lights off", shownText("Popup", "Text1"));
        SceneWindow.get("Popup").close(true);
    }

    /**
     * Builds one menu action whose items each store their own label in %Picked.
     */
    private static Param menu(String title, String... labels) {
        final Param p = act(551, title);
        final java.util.List items = new java.util.ArrayList();
        for (String label : labels)
            items.add(new ListItem(label, null, act(547, "%Picked", label)));
        p.setItems(items);
        return p;
    }

    /**
     * Returns the label of the list item at the given index, read from child 1 of the adapter's
     * view.
     */
    private static String label(ListElement list, int index) {
        final android.widget.GridView grid = (android.widget.GridView) list.getView();
        return ((android.widget.TextView) ((android.view.ViewGroup) grid.getAdapter().getView(index, null, grid)).getChildAt(1)).getText().toString();
    }

    // a second menu lists its own items; a scene hidden or destroyed and shown again shows its
    // list and its image
    @Test
    public void aSceneShownAgainShowsItsListAndItsImage() throws Exception {
        if (SceneWindow.get("Menu") != null)
            SceneWindow.get("Menu").close(true);
        // Four items are listed; tapping the third (index 2) stores "Hoe".
        runTask(menu("Tools", "Spade", "Rake", "Hoe", "Shears"));
        ListElement list = (ListElement) data.getSceneByName("Menu").getElementByName("Menu");
        android.widget.GridView grid = (android.widget.GridView) list.getView();
        grid.getAdapter().getView(2, null, grid).performClick();
        host();
        assertEquals("Hoe", Variables.getValueIn(app, "%Picked", null));
        // The menu shown again with two items must drop the earlier four.
        runTask(menu("Seeds", "Bean", "Pea"));
        list = (ListElement) data.getSceneByName("Menu").getElementByName("Menu");
        assertEquals(2, ((android.widget.GridView) list.getView()).getAdapter().getCount());
        assertEquals("Pea", label(list, 1));
        SceneWindow.get("Menu").close(true);

        Scene scene = new Scene();
        scene.setName("Shelf");
        scene.setWidthFor(Orientation.Port, 300);
        scene.setHeightFor(Orientation.Port, 400);
        // The list element is taken from a factory menu scene and moved into Shelf with three
        // items, with an image below it.
        list = (ListElement) SceneFactory.createMenuScene(app, GridStyle.Standard, -1).getElementByName("Menu");
        list.setBounds(new Rect(0, 0, 300, 200));
        list.setItems(menu("", "Jam", "Tea", "Rice").getItems());
        scene.addElement(list);
        ImageElement img = new ImageElement();
        img.setName("I1");
        img.setBounds(new Rect(0, 250, 100, 350));
        img.setImageSource(new Attribute(app.getResources(), R.drawable.cust_warning));
        scene.addElement(img);
        data.addScene(scene, -1);
        // Each round shows Shelf, hides it (first round) or destroys it (second round), and shows
        // it again; both the list and the image must come back.
        for (Param again : new Param[] {act(48, "Shelf"), act(49, "Shelf")}) {
            runTask(act(47, "Shelf", OverlayMode.OverlayBlocking.ordinal(), 100, 100));
            runTask(again);
            runTask(act(47, "Shelf", OverlayMode.OverlayBlocking.ordinal(), 100, 100));
            list = (ListElement) data.getSceneByName("Shelf").getElementByName("Menu");
            assertEquals(3, ((android.widget.GridView) list.getView()).getAdapter().getCount());
            assertEquals("Rice", label(list, 2));
            assertNotNull(((android.widget.ImageView) data.getSceneByName("Shelf").getElementByName("I1").getView()).getDrawable());
        }
        // a list widened while hidden gets its columns once it is made visible
        for (Param step : new Param[] {act(65, "Shelf", "Menu", false), act(58, "Shelf", "Menu", 0, 800, 200), act(65, "Shelf", "Menu", true)})
            runTask(step);
        // Hidden, widened to 800 and shown again, the list now lays out in two columns.
        assertEquals(2, ((android.widget.GridView) list.getView()).getNumColumns());
        runTask(act(49, "Shelf"));
    }

    // a second task's popup waits while the first one's is shown, then each task goes on
    @Test
    public void aSecondPopupWaitsForTheFirstAndBothTasksGoOn() throws Exception {
        if (SceneWindow.get("Popup") != null)
            SceneWindow.get("Popup").close(true);
        // The first task's popup shows and parks that task; the second task's popup waits behind
        // it.
        runTask(act(550, "First", "Water the plant"), act(547, "%FirstDone", "yes"));
        runTask(act(550, "Second", "Feed the fish"), act(547, "%SecondDone", "yes"));
        // Only the first popup shows, although both tasks have reached their popups.
        assertEquals("Water the plant", shownText("Popup", "Text1"));
        SceneWindow.get("Popup").getScene().getElementByName("Text1").getView().performClick();
        host();
        assertEquals("yes", Variables.getValueIn(app, "%FirstDone", null));
        assertEquals("Feed the fish", shownText("Popup", "Text1"));
        // After the first tap the first task has gone on and the second popup shows, but the
        // second task stays parked until its own popup is tapped.
        assertEquals("", Variables.getValueIn(app, "%SecondDone", null));
        SceneWindow.get("Popup").getScene().getElementByName("Text1").getView().performClick();
        host();
        assertEquals("yes", Variables.getValueIn(app, "%SecondDone", null));
    }

    @Test
    public void createdSceneTakesElementActionsBeforeItIsShownAndTestsReadIt() throws Exception {
        Scene scene = new Scene();
        scene.setName("Made");
        scene.setWidthFor(Orientation.Port, 300);
        scene.setHeightFor(Orientation.Port, 300);
        WebElement web = new WebElement();
        web.setName("W1");
        web.setBounds(new Rect(0, 0, 200, 100));
        scene.addElement(web);
        TextElement t = new TextElement();
        t.setName("T1");
        t.setTextValue("x");
        t.setBounds(new Rect(10, 120, 110, 170));
        scene.addElement(t);
        data.addScene(scene, -1);

        // The scene is created without being shown and takes element actions: W1 loads a URL, and
        // T1's position, size, value and visibility are copied into variables. Only after that is
        // the scene shown at 100, 50.
        runTask(act(46, "Made"), act(53, "Made", "W1", LoadMode.Uri.ordinal(), "http://localhost/a"),
            act(195, "Made", "T1", 0, "%Pos"), act(195, "Made", "T1", 1, "%Size"), act(195, "Made", "T1", 2, "%Val"),
            act(195, "Made", "T1", 3, "%Vis"), act(47, "Made", OverlayMode.OverlayBlocking.ordinal(), 100, 50));
        // The WebView's shadow records the last URL loaded.
        assertEquals("http://localhost/a", shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl());
        // The values read before showing are "10,120" from the bounds' left and top, "100x50" from
        // their width and height, "x" from the text and "true" for visibility.
        assertEquals("10,120 100x50 x true", Variables.expandText(app, "%Pos %Size %Val %Vis", false, null));
        // Read after showing, index 2 gives "50", the same 50 passed to the show action.
        runTask(act(194, "Made", 2, "%Vpos"));
        assertEquals("50", Variables.getValueIn(app, "%Vpos", null));
    }

    @Test
    public void mapActionsSetTheStandInsMarkersPositionAndZoom() throws Exception {
        Scene scene = new Scene();
        scene.setName("Maps");
        SceneElement map = new SceneElement();
        map.setName("M1");
        scene.addElement(map);
        data.addScene(scene, -1);

        // Two markers are added, the map is moved to Work's marker and zoomed to 12, and then
        // Home's marker is removed, leaving only Work.
        runTask(act(60, "Maps", "M1", "1.5,2.5", "Home"), act(60, "Maps", "M1", "3,4", "Work"),
            act(64, "Maps", "M1", MapControlMode.MoveToMarker.ordinal(), "Work"),
            act(64, "Maps", "M1", MapControlMode.SetZoom.ordinal(), "12"), act(63, "Maps", "M1", "", "Home"));
        assertEquals("3,4", map.getPosition());
        assertEquals(12, map.getZoom());
        assertEquals(1, map.getMarkers().size());
        assertEquals("Work", ((String[]) map.getMarkers().get(0))[1]);
    }
}
