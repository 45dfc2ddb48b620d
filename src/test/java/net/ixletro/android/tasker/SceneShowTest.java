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
    private OverlayConfig everyKindScene() {
        OverlayConfig scene = new OverlayConfig();
        scene.setName("All");
        scene.setWidthFor(Orientation.Port, 400);
        scene.setHeightFor(Orientation.Port, 1200);
        int y = 0;
        for (WidgetType kind : WidgetType.values()) {
            BaseElement e = BaseElement.createForKind(app, kind);
            e.setArgText(0, scene.nextElementName(app.getResources(), kind));
            e.setBounds(new android.graphics.Rect(0, y, 300, y + 100));
            scene.addElement(e);
            y += 100;
        }
        return scene;
    }

    @Test
    public void sceneWithEveryKindIsStoredAndReadBackWhole() {
        OverlayConfig scene = everyKindScene();
        BaseElement text = scene.getElementsOfType(WidgetType.TEXT).isEmpty() ? null
                : (BaseElement) scene.getElementsOfType(WidgetType.TEXT).get(0);
        ((TextElement) text).setTextValue("hello %name");
        ((TextElement) text).setScrollMode(ScrollMode.Scroll);
        text.setTaskId(0, 7);
        ((OvalElement) scene.getElementsOfType(WidgetType.OVAL).get(0)).setArgText(1, "#FF00FF00");
        ((WebElement) scene.getElementsOfType(WidgetType.WEB).get(0)).setMode(LoadMode.Direct);

        SceneManager data = new SceneManager(app);
        data.addTask(new ProfileTask(7));
        data.addScene(scene, -1);
        SceneManager back = new SceneManager(app);
        back.loadFromXmlString("test", data.serialize(0).toXml(0));

        OverlayConfig read = back.getSceneByName("All");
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
        assertEquals("#FF00FF00", ((BaseElement) read.getElementsOfType(WidgetType.OVAL).get(0)).getArgText(1));
        assertEquals(LoadMode.Direct.ordinal(), ((BaseElement) read.getElementsOfType(WidgetType.WEB).get(0)).getArgInt(1));
    }

    @Test
    public void shownSceneBuildsLaysOutAndFillsEveryElementView() {
        OverlayConfig scene = everyKindScene();
        TextElement text = (TextElement) scene.getElementsOfType(WidgetType.TEXT).get(0);
        text.setTextValue("Hi");
        SliderElement slider = (SliderElement) scene.getElementsOfType(WidgetType.SLIDER).get(0);
        slider.setArgInt(3, 142);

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
        assertTrue(textView.getParent() != null);
    }

    @Test
    public void movingASliderRaisesValueSelectedWithOldAndNewValue() {
        OverlayConfig scene = everyKindScene();
        SliderElement slider = (SliderElement) scene.getElementsOfType(WidgetType.SLIDER).get(0);
        slider.setTaskId(0, 12);
        final List<Object[]> got = new ArrayList<>();
        scene.createLayout(app);
        scene.createDisplays(app, 0);
        scene.attachToParent();
        scene.runElements(app, null, "All", 0);
        scene.setListener((s, type, taskId, actions, vars) -> got.add(new Object[]{type, taskId, vars}));

        SeekBar bar = (SeekBar) slider.getView();
        bar.setProgress(10);
        // the framework's tracking calls, as a drag makes them
        android.widget.SeekBar.OnSeekBarChangeListener l =
                org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowSeekBar>extract(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(30);
        l.onStopTrackingTouch(bar);

        assertEquals(1, got.size());
        assertEquals(EventType.ValueSelected, got.get(0)[0]);
        assertEquals(12, got.get(0)[1]);
        List<ReplacementVariable> vars = (List<ReplacementVariable>) got.get(0)[2];
        assertEquals("%old_val", vars.get(0).name);
        assertEquals("10", vars.get(0).value);
        assertEquals("30", vars.get(1).value);
        assertEquals(130, slider.getArgInt(3));
    }
}
