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
    private final SceneManager data = SceneManager.getActiveInstance(app);
    private ServiceController<ExecuteService> service;

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
        service = null;
    }

    private static Param act(int code, Object... args) {
        final Param p = new Param(code);
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof String)
                p.setArg(i, (String) args[i]);
            else
                p.setArg(i, (Integer) args[i]);
        return p;
    }

    // the host's part: the service built from each intent that started it, run until idle
    private void host() throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            stopService();
            service = Robolectric.buildService(ExecuteService.class, intent).create().startCommand(0, 1);
        }
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void runTask(Param... actions) throws InterruptedException {
        ExecuteService.runActions(app, actions, TaskEvent.getDefaultPriority(), false);
        host();
    }

    @Test
    public void showSceneThenTapRunsTheElementTaskThenHideAndDestroy() throws Exception {
        ProfileTask tapped = new ProfileTask(4321);
        tapped.setName("Tapped");
        tapped.getParams().add(act(547, "%Seen", "%element_name %scene_name"));
        data.addTask(tapped);
        OverlayConfig scene = new OverlayConfig();
        scene.setName("Panel");
        scene.setWidthFor(Orientation.Port, 300);
        scene.setHeightFor(Orientation.Port, 200);
        ButtonElement b = new ButtonElement();
        b.setName("B1");
        b.setBounds(new Rect(10, 10, 110, 60));
        b.setTaskId(0, 4321);
        scene.addElement(b);
        data.addScene(scene, -1);

        runTask(act(47, "Panel", OverlayMode.OverlayBlocking.ordinal(), 100, 100));
        SceneWindow window = SceneWindow.get("Panel");
        assertNotNull(window);
        assertNotNull(window.getLayout().getParent());
        assertTrue(scene.isVisible());

        b.getView().performClick();
        host();
        assertEquals("B1 Panel", Variables.getValueIn(app, "%Seen", null));

        // element actions change the shown scene
        runTask(act(51, "Panel", "B1", 0, "Changed"), act(57, "Panel", "B1", 0, 50, 60));
        assertEquals("Changed", ((android.widget.TextView) b.getView()).getText().toString());
        assertEquals(50, b.getX());
        assertEquals(60, ((android.view.ViewGroup.MarginLayoutParams) b.getView().getLayoutParams()).topMargin);

        runTask(act(48, "Panel"));
        assertNull(window.getLayout().getParent());
        assertEquals("hide", scene.getVariable("%hide_reason"));
        runTask(act(49, "Panel"));
        assertNull(SceneWindow.get("Panel"));
    }

    @Test
    public void variableQueryAcceptKeepsTheTextAndHides() throws Exception {
        OverlayConfig scene = SceneFactory.createVariableQueryScene(app);
        data.addScene(scene, -1);
        SceneWindow window = SceneWindow.show(app, "Variable Query", OverlayMode.Dialog, 100, 100);
        ((EditTextElement) scene.getElementByName("TextEdit1")).getEditText().setText("abc");

        scene.getElementByName("Accept").getView().performClick();
        host();
        assertEquals("abc", scene.getVariable("%value"));
        assertEquals("accept", scene.getVariable("%hide_reason"));
        assertTrue(!scene.isVisible());
    }

    @Test
    public void lockTakesDigitsAndBackEndsIt() throws Exception {
        OverlayConfig scene = SceneFactory.createLockScene(app);
        scene.setVariable("%bpar", "12");
        data.addScene(scene, -1);
        SceneWindow window = SceneWindow.show(app, "Lock", OverlayMode.OverlayBlockingFullDisplay, 100, 100);
        scene.getElementByName("Digit1").getView().performClick();
        scene.getElementByName("Digit2").getView().performClick();
        assertEquals("12", scene.getElementByName("CodeText").getArgText(1));

        View layout = window.getLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.hasFocus());
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("back", scene.getVariable("%hide_reason"));
        assertNull(layout.getParent());
    }

    @Test
    public void menuItemTapRunsItsActionAndHidesTheMenu() throws Exception {
        OverlayConfig scene = SceneFactory.createMenuScene(app, GridStyle.Standard, -1);
        ListElement menu = (ListElement) scene.getElementByName("Menu");
        java.util.List items = new java.util.ArrayList();
        items.add(new ListItem("One", null, act(547, "%Picked", "one")));
        items.add(new ListItem("Two", null, act(547, "%Picked", "two %tap_label")));
        menu.setItems(items);
        SceneFactory.resizeListMenu(scene, 2);
        assertEquals(60 + 2 * 60, scene.getHeight());
        data.addScene(scene, -1);
        SceneWindow.show(app, scene.getName(), OverlayMode.Dialog, 100, 100);

        android.widget.GridView grid = (android.widget.GridView) menu.getView();
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("Two", ((android.widget.TextView) ((android.view.ViewGroup) second).getChildAt(1)).getText().toString());
        second.performClick();
        host();
        assertEquals("two Two", Variables.getValueIn(app, "%Picked", null));
        assertTrue(!scene.isVisible());
    }

    @Test
    public void activityModeShowsThePopupInSceneActivityAndBackEndsIt() {
        OverlayConfig scene = SceneFactory.createPopupScene(app);
        scene.setElementText("Text1", "Hello");
        data.addScene(scene, -1);
        SceneWindow window = SceneWindow.show(app, "Popup", OverlayMode.ActivityFullDisplayNoTitle, 100, 100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), started.getComponent().getClassName());
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class, started).setup().get();
        assertTrue(window.getLayout().isAttachedToWindow());
        assertEquals("Hello", ((android.widget.TextView) scene.getElementByName("Text1").getView()).getText().toString());

        activity.onBackPressed();
        assertEquals("back", scene.getVariable("%hide_reason"));
        assertTrue(activity.isFinishing());
    }
}
