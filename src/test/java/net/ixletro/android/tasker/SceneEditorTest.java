/*
 * Drives the scene, element and doodle editors as Robolectric activities and checks what each
 * hands back. A test takes the intent a parent started from the parent's shadow and builds the
 * child activity from it. It then edits the child through menu item ids, touch events on element
 * frames and text typed into fields, and returns the child's result to the parent with
 * receiveResult. Results travel as bundles under the keys "sc", "el" and "doodle", and are rebuilt
 * into Scene and element objects through AttributeBundle before the asserts.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The scene editor opens from the intent Main builds, the element and doodle editors from the
// intents the scene and element editors build; each returns its result as its caller reads it.
@RunWith(RobolectricTestRunner.class)
public class SceneEditorTest {

    /**
     * Makes a single-pointer event with both the down time and the event time set to now and meta
     * state 0. Every event in a gesture therefore carries nearly the same timestamp.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Opens SceneEdit as the app does. Main.editScene starts an activity, and the intent recorded
     * on Main's shadow is used to build the editor, so the scene reaches SceneEdit only through
     * what that intent carries.
     */
    private SceneEdit openSceneEdit(Scene scene) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.editScene(scene);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SceneEdit.class, intent).setup().get();
    }

    @Test
    public void sceneEditAddsMovesResizesDeletesAndSaves() {
        Scene scene = new Scene();
        scene.setName("Edited");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 400);
        TextElement old = new TextElement();
        old.setName("Old");
        old.setBounds(new Rect(0, 0, 100, 50));
        scene.addElement(old);
        SceneEdit edit = openSceneEdit(scene);

        // The menu item id is the widget kind's ordinal, so this adds a button, which becomes
        // element 1 after Old.
        edit.onOptionsItemSelected(new RoboMenuItem(WidgetType.BUTTON.ordinal()));
        BaseElement added = edit.scene.getElement(1);
        assertEquals(WidgetType.BUTTON, added.getKind());
        // a quarter of the scene, centred
        assertEquals(new Rect(150, 150, 250, 250), added.getRect());

        // Dragging from (10,10) to (40,30) moves the element by 30 across and 20 down, taking its
        // left and top from 150 to 180 and 170.
        View v = added.getFrame();
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 30));
        assertEquals(180, added.getX());
        assertEquals(170, added.getY());
        // The item with id 101 acts on the element just dragged, widening it from 100 to 110.
        edit.onOptionsItemSelected(new RoboMenuItem(101));
        assertEquals(110, added.getWidth());

        // a tap selects Old, the delete item removes it
        View oldView = edit.scene.getElementByName("Old").getFrame();
        oldView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        oldView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        edit.onOptionsItemSelected(new RoboMenuItem(100));
        assertFalse(edit.scene.hasElement("Old"));

        // The item with id 104 ends the editor with RESULT_OK and puts the scene under "sc".
        // Rebuilding it shows that the moved and widened button survived and that Old is gone.
        edit.onOptionsItemSelected(new RoboMenuItem(104));
        ShadowActivity sa = shadowOf(edit);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Scene back = new Scene(new AttributeBundle(sa.getResultIntent().getBundleExtra("sc")));
        assertEquals(1, back.getElementCount());
        assertEquals(180, back.getElement(0).getX());
        assertEquals(110, back.getElement(0).getWidth());
    }

    @Test
    public void tapOnSelectedElementOpensItsEditorWhoseResultReplacesIt() {
        Scene scene = new Scene();
        scene.setName("Edited");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 400);
        ButtonElement b = new ButtonElement();
        b.setName("B");
        b.setBounds(new Rect(0, 0, 100, 50));
        scene.addElement(b);
        SceneEdit edit = openSceneEdit(scene);

        // The element is tapped twice: the first tap selects it, and the second, on an element
        // already selected, starts SceneEditElement.
        View v = edit.scene.getElement(0).getFrame();
        for (int i = 0; i < 2; i++) {
            v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
            v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        }
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(SceneEditElement.class.getName(), intent.getComponent().getClassName());
        SceneEditElement ee = Robolectric.buildActivity(SceneEditElement.class, intent).setup().get();
        // Text typed into editTexts[1] reads back as the element's argument 1 after the round
        // trip.
        ee.editTexts[1].setText("Pressed");
        // Back finishes the element editor with RESULT_OK and its result intent; no separate save
        // step is taken.
        ee.onBackPressed();
        ShadowActivity sa = shadowOf(ee);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());

        // Returning the child's result to SceneEdit under the intent it started replaces element 0
        // with the edited copy.
        shadowOf(edit).receiveResult(intent, Activity.RESULT_OK, sa.getResultIntent());
        assertEquals("Pressed", edit.scene.getElement(0).getArgText(1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void doodleIsDrawnAndSavedAsPng() throws Exception {
        // Storage is reported as mounted so the doodle editor can write its file. Native graphics
        // mode makes the drawing change real pixels.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DoodleElement doodle = new DoodleElement();
        doodle.setBounds(new Rect(0, 0, 100, 100));
        DoodleEdit edit = Robolectric.buildActivity(DoodleEdit.class, DoodleEdit.createIntent(doodle)).setup().get();
        View pad = edit.findViewById(android.R.id.content);
        // The drawing surface is the first child of the activity's content view.
        View drawn = ((android.view.ViewGroup) pad).getChildAt(0);
        // A horizontal stroke along y 50 from x 10 to x 90 passes through (50,50), the pixel that
        // must be non-zero below.
        drawn.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 50));
        drawn.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 50));
        // The item with id 100 ends the editor. Its result bundle under "doodle" carries the path
        // of the file it wrote.
        edit.onOptionsItemSelected(new RoboMenuItem(100));

        Intent result = shadowOf(edit).getResultIntent();
        DoodleElement back = new DoodleElement(new AttributeBundle(result.getBundleExtra("doodle")));
        File file = new File(back.getBitmapProperty().getPath());
        assertTrue(file.length() > 0);
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(head);
        }
        // The first two bytes are checked against the start of the PNG signature: 0x89, then 'P'.
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);
        assertNotNull(edit.bitmap);
        assertTrue(edit.bitmap.getPixel(50, 50) != 0);
    }

    @Test
    public void elementEditorGivesAnEventATaskThatIsStored() {
        Robolectric.buildActivity(Main.class).setup();
        Scene scene = new Scene();
        scene.setName("Edited");
        ButtonElement b = new ButtonElement();
        b.setName("B");
        scene.addElement(b);
        // The element editor is opened directly, with the element and its scene serialized into
        // the "el" and "sc" extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceneEditElement.class)
            .putExtra("el", b.serialize(0).toBundle()).putExtra("sc", scene.serialize(0).toBundle());
        SceneEditElement ee = Robolectric.buildActivity(SceneEditElement.class, intent).setup().get();

        // Navigation item 1 shows the task editor view; the next assertion confirms it is visible.
        ee.getActionBar().setSelectedNavigationItem(1);
        MacroEditView tasks = (MacroEditView) ee.findViewById(R.id.task_edit_view);
        assertEquals(View.VISIBLE, tasks.getVisibility());
        // the last row adds an action through ActionEdit
        tasks.getChildAt(tasks.getChildCount() - 1).performClick();
        // The started intent must target ActionEdit. Its answer is simulated on the next lines
        // instead of running that activity.
        Intent actionEdit = shadowOf(ee).getNextStartedActivity();
        assertEquals(ActionEdit.class.getName(), actionEdit.getComponent().getClassName());
        Param set = new Param(547);
        set.setArg(0, "%x");
        set.setArg(1, "1");
        // The simulated answer is a Param with code 547 and arguments %x and 1, packed under
        // "actisss", returned as a RESULT_OK result.
        shadowOf(ee).receiveResult(actionEdit, Activity.RESULT_OK, new Intent().putExtra("actisss", set.pack(0).toBundle()));
        assertEquals(1, tasks.getTask().getParamCount());

        // After back, the element's click event must name a task id that SceneManager can resolve.
        // The task's first action must still be code 547, which shows the new task was stored.
        ee.onBackPressed();
        BaseElement back = BaseElement.createFromBundle(new AttributeBundle(shadowOf(ee).getResultIntent().getBundleExtra("el")));
        int taskId = back.getTaskIdFor(EventType.Click);
        assertTrue(taskId >= 0);
        assertEquals(547, SceneManager.getPassiveInstance(ee).getTaskById(taskId).getParam(0).getCode());
    }

    @Test
    public void aListIsPlacedSelectedMovedAndOpenedAfterARebuild() {
        Scene scene = new Scene();
        scene.setName("Listed");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 400);
        BaseElement list = BaseElement.createForKind(RuntimeEnvironment.getApplication(), WidgetType.LIST);
        list.setName("L");
        list.setBounds(new Rect(0, 100, 200, 200));
        scene.addElement(list);
        SceneEdit edit = openSceneEdit(scene);
        // a rebuild with the list in the scene
        edit.addElement(WidgetType.TEXT);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BaseElement l = edit.scene.getElementByName("L");
        // The list's bounds (0,100)-(200,200) must appear as a top margin of 100 and a width of
        // 200 in its view's layout params.
        assertEquals(100, ((android.view.ViewGroup.MarginLayoutParams) l.getView().getLayoutParams()).topMargin);
        assertEquals(200, l.getView().getLayoutParams().width);

        View frame = l.getFrame();
        // Dragging by (30,20) shifts all four edges, so (0,100,200,200) becomes (30,120,230,220).
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 35, 25));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 35, 25));
        assertEquals(new Rect(30, 120, 230, 220), l.getRect());
        // Two taps on the rebuilt list's frame open the element editor, just as for a button.
        for (int i = 0; i < 2; i++) {
            frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
            frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        }
        assertEquals(SceneEditElement.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    // every kind opens in the element editor and all but the slider save, a rect's fill into its
    // style; a scene with a text is described and searched
    @Test
    public void elementEditorOpensAndSavesEveryKind() {
        // One Main instance serves as the context for every kind, and later holds the text scene
        // that the search must find.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (WidgetType kind : WidgetType.values()) {
            Scene scene = new Scene();
            scene.setName("Kinds");
            // Each element is made through createForKind and named E, in a scene of its own named
            // Kinds.
            BaseElement e = BaseElement.createForKind(main, kind);
            e.setName("E");
            // a text's background is edited on its own tab, with the rect's arguments
            if (kind == WidgetType.TEXT)
                e.getBackgroundImage().setFillColour("#FF112233");
            scene.addElement(e);
            Intent intent = new Intent(main, SceneEditElement.class)
                .putExtra("el", e.serialize(0).toBundle()).putExtra("sc", scene.serialize(0).toBundle());
            SceneEditElement ee = Robolectric.buildActivity(SceneEditElement.class, intent).setup().get();
            if (kind == WidgetType.TEXT)
                ee.getActionBar().setSelectedNavigationItem(1);
            // an image's stroke tab left with its length field emptied keeps the length it had
            if (kind == WidgetType.IMAGE) {
                // Navigation item 3 is opened and the edittext_match field emptied. After saving,
                // filter 2 must still report a minimum length of 100.
                ee.getActionBar().setSelectedNavigationItem(3);
                ((android.widget.EditText) ee.findViewById(R.id.edittext_match)).setText("");
            }
            // a web element loading a file picks it with the file picker
            if (kind == WidgetType.WEB) {
                // Choosing the file mode and pressing the third choose button starts a picker for
                // result with request code 7. Only that request code is checked.
                ee.spinners[1].setSelection(LoadMode.File.ordinal());
                ee.chooseButtons[2].performClick();
                assertEquals(7, shadowOf(ee).getNextStartedActivityForResult().requestCode);
            }
            if (kind == WidgetType.LIST) {
                // The new-item button adds one item, which must come back labelled Label as the
                // saved list's first item.
                ee.findViewById(R.id.button_list_builder_new).performClick();
                // the new item's label reads on its row
                View row = ee.listBuilder.getAdapter().getView(0, null, ee.listBuilder);
                // The row's background colour and its second child's text colour must differ by
                // more than 128 in SceneWindowTest's luminance measure.
                int back = ((android.graphics.drawable.ColorDrawable) row.getBackground()).getColor();
                int text = ((android.widget.TextView) ((android.view.ViewGroup) row).getChildAt(1)).getCurrentTextColor();
                assertTrue(Math.abs(SceneWindowTest.luminance(back) - SceneWindowTest.luminance(text)) > 128);
            }
            if (kind == WidgetType.RECT)
                ee.editTexts[2].setText("#FF00FF00");
            ee.onBackPressed();
            // The kind's name is the failure message, so a kind whose save fails names itself in
            // the report.
            assertEquals(kind.toString(), Activity.RESULT_OK, shadowOf(ee).getResultCode());
            BaseElement back = BaseElement.createFromBundle(new AttributeBundle(shadowOf(ee).getResultIntent().getBundleExtra("el")));
            if (kind == WidgetType.LIST)
                assertEquals("Label", ((ListItem) back.asList().getItems().get(0)).getLabel());
            if (kind == WidgetType.RECT)
                assertEquals("#FF00FF00", ((RectElement) back).getImageSource().getFillColour());
            if (kind == WidgetType.TEXT)
                assertEquals("#FF112233", back.getBackground().getImageSource().getFillColour());
            if (kind == WidgetType.IMAGE)
                assertEquals(100, ((StrokeFilter) back.getFilter(2)).getMinLength());
            if (kind == WidgetType.TEXT) {
                // Only the text's scene is added to Main's data, which gives the description and
                // the search a scene named Kinds to find.
                main.data.addScene(scene, -1);
                assertTrue(SceneManager.sceneDescription(scene, main.getResources()).contains("E"));
            }
        }
        // The item with id 5 opens a dialog; its first child takes the query and its second lists
        // the matches.
        main.onOptionsItemSelected(new RoboMenuItem(5));
        android.widget.LinearLayout search = (android.widget.LinearLayout) shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((android.widget.EditText) search.getChildAt(0)).setText("Kinds");
        assertTrue(((android.widget.ListView) search.getChildAt(1)).getCount() > 0);
    }
}
