/*
 * Builds scenes that hold one element of every widget kind. The tests check that such scenes
 * survive serialization to XML and back, that a shown scene creates and fills a view for each
 * element, and that input on a slider, list or text raises the expected event with its variables.
 * Every test that shows a scene calls createLayout, createDisplays, attachToParent and runElements
 * in that order before touching views. Events are collected through the scene's listener or an
 * element's own handler into lists that the assertions read afterwards. The list tests read their
 * items from the globals %Fruit, %Fruit1 and %Fruit2, which are stored before shownList runs.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SceneShowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A scene with one element of every kind, each placed on its own row. */
    private Scene everyKindScene() {
        // The portrait scene is 400 wide and 1200 high. Each element is 300 by 100, stacked from y
        // 0 in steps of 100 in WidgetType order.
        Scene scene = new Scene();
        scene.setName("All");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 1200);
        int y = 0;
        for (WidgetType kind : WidgetType.values()) {
            BaseElement e = BaseElement.createForKind(app, kind);
            // Names come from nextElementName for the element's kind and are set through argument
            // 0, so the read-back can compare them.
            e.setArgText(0, scene.nextElementName(app.getResources(), kind));
            e.setBounds(new android.graphics.Rect(0, y, 300, y + 100));
            scene.addElement(e);
            y += 100;
        }
        return scene;
    }

    @Test
    public void sceneWithEveryKindIsStoredAndReadBackWhole() {
        Scene scene = everyKindScene();
        BaseElement text = scene.getElementsOfType(WidgetType.TEXT).isEmpty() ? null
                : (BaseElement) scene.getElementsOfType(WidgetType.TEXT).get(0);
        ((TextElement) text).setTextValue("hello %name");
        ((TextElement) text).setScrollMode(ScrollMode.Scroll);
        // Task id 7 on event slot 0 must come back as the click task. A task with id 7 is added to
        // the manager before the scene.
        text.setTaskId(0, 7);
        ((OvalElement) scene.getElementsOfType(WidgetType.OVAL).get(0)).setArgText(2, "#FF00FF00");
        ((WebElement) scene.getElementsOfType(WidgetType.WEB).get(0)).setMode(LoadMode.Direct);

        // The scene goes into one SceneManager together with task 7 and is serialized to an XML
        // string. That string is loaded into a second, fresh manager under the name test, so
        // nothing is shared between the writer and the reader.
        SceneManager data = new SceneManager(app);
        data.addTask(new ProfileTask(7));
        data.addScene(scene, -1);
        SceneManager back = new SceneManager(app);
        back.loadFromXmlString("test", data.serialize(0).toXml(0));

        Scene read = back.getSceneByName("All");
        // Elements must come back in the order they were added, which is WidgetType order, with
        // their names and current bounds unchanged.
        assertEquals(WidgetType.values().length, read.getElementCount());
        for (int i = 0; i < read.getElementCount(); i++) {
            assertEquals(WidgetType.values()[i], read.getElement(i).getKind());
            assertEquals(scene.getElement(i).getName(), read.getElement(i).getName());
            assertEquals(scene.getElement(i).getBoundsCurrent(), read.getElement(i).getBoundsCurrent());
        }
        TextElement t = (TextElement) read.getElementsOfType(WidgetType.TEXT).get(0);
        assertEquals("hello %name", t.getArgText(1));
        assertEquals(ScrollMode.Scroll, t.getScrollMode());
        assertEquals(7, t.getTaskIdFor(EventType.Click));
        assertEquals("#FF00FF00", ((BaseElement) read.getElementsOfType(WidgetType.OVAL).get(0)).getArgText(2));
        // The web element's mode reads back as argument 1, holding the LoadMode ordinal.
        assertEquals(LoadMode.Direct.ordinal(), ((BaseElement) read.getElementsOfType(WidgetType.WEB).get(0)).getArgInt(1));
    }

    @Test
    public void shownSceneBuildsLaysOutAndFillsEveryElementView() {
        Scene scene = everyKindScene();
        TextElement text = (TextElement) scene.getElementsOfType(WidgetType.TEXT).get(0);
        text.setTextValue("Hi");
        SliderElement slider = (SliderElement) scene.getElementsOfType(WidgetType.SLIDER).get(0);
        // Argument 1 of the slider is the value the shown SeekBar must start at, here 42.
        slider.setArgInt(1, 42);

        scene.createLayout(app);
        scene.createDisplays(app, 0);
        scene.attachToParent();
        scene.runElements(app, null, "All", 0);

        for (int i = 0; i < scene.getElementCount(); i++)
            assertNotNull(scene.getElement(i).getKind().toString(), scene.getElement(i).getView());
        assertEquals("Hi", ((TextView) text.getView()).getText().toString());
        assertEquals(42, ((SeekBar) slider.getView()).getProgress());
        assertNotNull(scene.getElementsOfType(WidgetType.RECT).isEmpty() ? null
                : ((BaseElement) scene.getElementsOfType(WidgetType.RECT).get(0)).getView().getBackground());
        View textView = text.getView();
        // A non-null parent shows that attachToParent placed the text's view into the scene's
        // layout.
        assertTrue(textView.getParent() != null);
    }

    @Test
    public void movingASliderRaisesValueSelectedWithOldAndNewValue() {
        Scene scene = everyKindScene();
        SliderElement slider = (SliderElement) scene.getElementsOfType(WidgetType.SLIDER).get(0);
        // Task 12 on slot 0 of the slider is the id the ValueSelected event must report.
        slider.setTaskId(0, 12);
        final List<Object[]> got = new ArrayList<>();
        scene.createLayout(app);
        scene.createDisplays(app, 0);
        scene.attachToParent();
        scene.runElements(app, null, "All", 0);
        // The listener is set after runElements and records each event's type, task id and
        // variables.
        scene.setListener((s, type, taskId, actions, vars) -> got.add(new Object[]{type, taskId, vars}));

        SeekBar bar = (SeekBar) slider.getView();
        // Progress set outside a tracking gesture raises nothing. Only the drag below counts, so
        // got ends with a single entry.
        bar.setProgress(10);
        // the framework's tracking calls, as a drag makes them
        android.widget.SeekBar.OnSeekBarChangeListener l =
                org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowSeekBar>extract(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(30);
        l.onStopTrackingTouch(bar);

        // The whole drag yields one event, carrying %old_val 10 and the new value 30. The slider's
        // argument 1 follows the bar to 30.
        assertEquals(1, got.size());
        assertEquals(EventType.ValueSelected, got.get(0)[0]);
        assertEquals(12, got.get(0)[1]);
        List<ReplacementVariable> vars = (List<ReplacementVariable>) got.get(0)[2];
        assertEquals("%old_val", vars.get(0).name);
        assertEquals("10", vars.get(0).value);
        assertEquals("30", vars.get(1).value);
        assertEquals(30, slider.getArgInt(1));
    }

    /** A shown scene holding one list of the given mode, filled from %Fruit or %Fruit1.. */
    private ListElement shownList(ListMode mode, SelectionMode selection) {
        Scene scene = new Scene();
        scene.setName("Lists");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 400);
        ListElement list = (ListElement) BaseElement.createForKind(app, WidgetType.LIST);
        list.setName("L");
        list.setBounds(new android.graphics.Rect(0, 0, 400, 400));
        list.setMode(mode);
        // Argument 2 names the source variable. In Var mode the comma-separated %Fruit gives three
        // items; in VarArray mode %Fruit1 and %Fruit2 give two.
        list.setArgText(2, "%Fruit");
        list.setSelectionMode(selection);
        list.setTaskId(0, 3);
        scene.addElement(list);
        scene.createLayout(app);
        scene.createDisplays(app, 0);
        scene.attachToParent();
        scene.runElements(app, null, "Lists", 0);
        return list;
    }

    @Test
    public void listsFillFromAVariableOrArrayAndSelectByMode() {
        Variables.storeVar(app, "%Fruit", "apple,pear,fig");
        Variables.storeVar(app, "%Fruit1", "kiwi");
        Variables.storeVar(app, "%Fruit2", "lime");

        ListElement single = shownList(ListMode.Var, SelectionMode.Single);
        final List<List<ReplacementVariable>> got = new ArrayList<>();
        // This handler on the element itself records only the variables of each tap.
        single.setEventHandler((type, taskId, params, vars) -> got.add(vars));
        android.widget.GridView grid = (android.widget.GridView) single.getView();
        assertEquals(3, grid.getAdapter().getCount());
        // Clicking items 0 and then 2 in single mode leaves only the last one selected, reported
        // as the one-based index 3.
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(2, null, grid).performClick();
        assertEquals(java.util.Arrays.asList(3), single.getSelectedIndices());
        // %tap_index, %tap_label, %select_indices, %select_labels
        assertEquals("3", got.get(1).get(0).value);
        assertEquals("fig", got.get(1).get(1).value);
        assertEquals("3", got.get(1).get(2).value);

        // In multiple mode both clicks stay selected, so the select indices read 1,2. The second
        // item's label is lime, taken from %Fruit2.
        ListElement multiple = shownList(ListMode.VarArray, SelectionMode.Multiple);
        multiple.setEventHandler((type, taskId, params, vars) -> got.add(vars));
        grid = (android.widget.GridView) multiple.getView();
        assertEquals(2, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("1,2", got.get(got.size() - 1).get(2).value);
        assertEquals("lime", ((ListItem) grid.getAdapter().getItem(1)).getLabel());

        ListElement none = shownList(ListMode.Var, SelectionMode.None);
        none.setEventHandler((type, taskId, params, vars) -> got.add(vars));
        grid = (android.widget.GridView) none.getView();
        // With selection off, a tap still raises an event carrying its label pear, but selects
        // nothing.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertTrue(none.getSelectedIndices().isEmpty());
        assertEquals("pear", got.get(got.size() - 1).get(1).value);
    }

    @Test
    public void strokeAndLongPressOnATextRaiseTheirEvents() {
        Scene scene = everyKindScene();
        TextElement text = (TextElement) scene.getElementsOfType(WidgetType.TEXT).get(0);
        // Slot 1 gets task 5 and slot 2 gets task 6; the long press reports 5 and the stroke
        // reports 6.
        text.setTaskId(1, 5);
        text.setTaskId(2, 6);
        StrokeFilter up = new StrokeFilter();
        up.setDirection(StrokeDirection.Up);
        // Filter 2, a stroke filter set to Up, decides which strokes reach the stroke task.
        text.setFilter(2, up);
        scene.createLayout(app);
        scene.createDisplays(app, 0);
        scene.attachToParent();
        scene.runElements(app, null, "All", 0);
        final List<Object[]> got = new ArrayList<>();
        scene.setListener((s, type, taskId, actions, vars) -> got.add(new Object[]{type, taskId, vars}));

        View v = text.getView();
        long t = android.os.SystemClock.uptimeMillis();
        // a short stroke and a sideways one are filtered out; a long one up passes
        float[][] strokes = {{50, 50, 50, 20}, {10, 50, 190, 50}, {50, 190, 50, 20}};
        // Each stroke is a down at its first point and an up at its second, with no moves between.
        // The third travels from y 190 to y 20, so its length of 170 is the first variable.
        for (float[] st : strokes) {
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, st[0], st[1], 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, st[2], st[3], 0));
        }
        assertEquals(1, got.size());
        assertEquals(EventType.Stroke, got.get(0)[0]);
        assertEquals(6, got.get(0)[1]);
        List<ReplacementVariable> vars = (List<ReplacementVariable>) got.get(0)[2];
        assertEquals("170", vars.get(0).value);
        assertEquals(StrokeDirection.Up.toString(), vars.get(1).value);

        // The long press comes after the strokes, so it is the second recorded event, carrying
        // slot 1's task 5.
        v.performLongClick();
        assertEquals(EventType.LongClick, got.get(1)[0]);
        assertEquals(5, got.get(1)[1]);
    }
}
