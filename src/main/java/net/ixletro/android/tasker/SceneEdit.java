/*
 * Lets the user lay out a scene. The scene arrives as a bundle under "sc", or comes from the saved
 * state after recreation, and is rebuilt as live views inside root, with an ElementTouch on each
 * element's frame. Taps go through select to editElement, which opens SceneEditElement and keeps
 * the element's index in editing; onActivityResult puts the returned element back at that index.
 * Every change ends in rebuild, which restores the selection from selected.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Edits a whole scene: takes it under "sc" with "flags" and returns it under "sc". Each element is
 * edited in SceneEditElement. A tap selects an element (its frame shows) and a tap on the
 * selected one opens its editor; a drag moves it. The menu adds elements of each kind, resizes
 * or deletes the selected one, picks a background image and saves.
 */
public class SceneEdit extends Activity
{
    /**
     * Request codes that tell the two kinds of result apart in onActivityResult.
     */
    private static final int EDIT_ELEMENT = 1;
    private static final int PICK_BACKGROUND = 7;

    // menu ids: the kinds first, by ordinal
    private static final int MENU_DELETE = 100, MENU_BIGGER = 101, MENU_SMALLER = 102,
                             MENU_BACKGROUND = 103, MENU_SAVE = 104;

    // flags from the caller are handed back unchanged
    private int flags;
    Scene scene;
    private FrameLayout root;
    /**
     * Holds the name of the selected element, or null when nothing is selected; editing holds the
     * index of the element open in the editor, and stays -1 until one is opened.
     */
    private String selected = null;
    private int editing = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state comes before the intent so that edits survive recreation. flags is always
        // read from the intent, which Android keeps across recreation.
        Bundle sc = savedInstanceState != null ? savedInstanceState.getBundle("sc") : getIntent().getBundleExtra("sc");
        flags = getIntent().getIntExtra("flags", 0);
        if (sc == null)
        {
            Log.error("SceneEdit", "no scene bundle");
            finish();
            return;
        }
        scene = new Scene(new AttributeBundle(sc));
        root = new FrameLayout(this);
        setContentView(root);
        rebuild();
    }

    @Override
    protected void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        out.putBundle("sc", scene.serialize(0).toBundle());
    }

    /**
     * The scene's views are built afresh in edit mode (display flag 2) with their selection frames
     * (flag 4) after every change.
     */
    final void rebuild()
    {
        // the views of kinds that edit mode keeps still sit in the old layout
        scene.clearParent();
        // Order matters: old views are detached and removed before new ones are built. Display
        // flags 6 are edit mode 2 plus frames 4.
        root.removeAllViews();
        root.addView(scene.createLayout(this));
        scene.createDisplays(this, 6);
        scene.attachToParent();
        scene.refreshElements();
        scene.runElements(this, null, scene.getName(), 2);
        // the frame lies over each element, also over a list that edit mode disables
        for (int i = 0; i < scene.getElementCount(); i++)
            scene.getElement(i).getFrame().setOnTouchListener(new ElementTouch(scene.getElement(i)));
        // With nothing selected, an empty name is passed, so no frame is shown as selected.
        scene.selectElement(selected == null ? "" : selected);
    }

    final void select(BaseElement element)
    {
        // A second tap on the selected element opens its editor; a tap on any other element only
        // moves the selection.
        if (element.getName().equals(selected))
            editElement(element);
        else
        {
            selected = element.getName();
            scene.selectElement(selected);
        }
    }

    private void editElement(BaseElement element)
    {
        // The element is stored back by its position, so an element renamed in the editor still
        // replaces the right entry.
        editing = scene.indexOfElement(element.getName());
        Intent intent = new Intent(this, SceneEditElement.class);
        intent.putExtra("el", element.serialize(0).toBundle());
        intent.putExtra("sc", scene.serialize(0).toBundle());
        // The element editor gets flags 0, not this activity's own flags.
        intent.putExtra("flags", 0);
        startActivityForResult(intent, EDIT_ELEMENT);
    }

    /**
     * Drags move the element by whole pixels; a touch that moves under the slop is a tap.
     */
    private final class ElementTouch implements View.OnTouchListener
    {
        private final BaseElement element;
        private float downX, downY;
        private int startX, startY;
        private boolean moved;

        ElementTouch(BaseElement element)
        {
            this.element = element;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view moves under the finger,
                    // which would skew view-relative positions.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = element.getX();
                    startY = element.getY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - downX), dy = (int) (event.getRawY() - downY);
                    // The test adds both distances: dx 5 and dy 4 give 9, which is over 8, so the
                    // drag starts. Once moved is set, even small later steps move the element.
                    if (Math.abs(dx) + Math.abs(dy) > 8 || moved)
                    {
                        moved = true;
                        element.setX(startX + dx);
                        element.setY(startY + dy);
                        // Each step is clamped to the scene, and only applyPadding runs, so move
                        // events do not rebuild every view.
                        element.fitInsideScene(scene.getWidth(), scene.getHeight());
                        element.applyPadding();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release with no drag counts as a tap.
                    if (!moved)
                        select(element);
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kind items use their ordinals as ids, which is how onOptionsItemSelected recognises
        // them.
        for (WidgetType kind : WidgetType.values())
            menu.add(0, kind.ordinal(), 0, BaseElement.getKindName(getResources(), kind));
        menu.add(0, MENU_BIGGER, 0, R.string.scene_edit_bigger);
        menu.add(0, MENU_SMALLER, 0, R.string.scene_edit_smaller);
        menu.add(0, MENU_DELETE, 0, R.string.scene_edit_delete);
        menu.add(0, MENU_BACKGROUND, 0, R.string.scene_edit_background);
        menu.add(0, MENU_SAVE, 0, R.string.button_label_ok);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        BaseElement sel = selected == null ? null : scene.getElementByName(selected);
        // Ids below the number of kinds add an element; the command ids start at 100, so they stay
        // apart only while there are fewer than 100 kinds.
        if (id < WidgetType.values().length)
            addElement(WidgetType.values()[id]);
        else if (id == MENU_SAVE)
        {
            setResult(RESULT_OK, new Intent().putExtra("sc", scene.serialize(0).toBundle()).putExtra("flags", flags));
            finish();
        }
        else if (id == MENU_BACKGROUND)
        {
            java.io.File sd = Environment.getExternalStorageDirectory();
            // If there is no external storage directory, the file picker gets null as its start
            // path.
            startActivityForResult(FileSelect.createIntent(this, sd == null ? null : sd.toString(), FileKind.File, null, false, false), PICK_BACKGROUND);
        }
        else if (sel == null)
            return false;
        else if (id == MENU_DELETE)
        {
            scene.removeElementByName(selected);
            selected = null;
            rebuild();
        }
        else
        {
            // a tenth bigger or smaller, kept inside the scene
            int step = id == MENU_BIGGER ? 1 : -1;
            if (sel.isResizable())
            {
                // Java division truncates: a width of 55 grows to 55 + 5 = 60 or shrinks to 55 - 5
                // = 50, while a width of 9 never grows because 9/10 is 0. Math.max keeps every
                // size at least 1. An element that is not resizable is left as it is.
                sel.setWidth(Math.max(sel.getWidth() + step * sel.getWidth() / 10, 1));
                sel.setHeight(Math.max(sel.getHeight() + step * sel.getHeight() / 10, 1));
                sel.fitInsideScene(scene.getWidth(), scene.getHeight());
                rebuild();
            }
        }
        return true;
    }

    /**
     * A new element takes the next free name of its kind and a quarter of the scene, centred.
     */
    final BaseElement addElement(WidgetType kind)
    {
        // For example, a 480x800 scene gives a 120x200 element. The new element becomes selected,
        // so its frame shows after rebuild.
        BaseElement e = BaseElement.createForKind(this, kind);
        e.setName(scene.nextElementName(getResources(), kind));
        e.setWidth(scene.getWidth() / 4);
        e.setHeight(scene.getHeight() / 4);
        e.centerIn(scene.getWidth(), scene.getHeight());
        scene.addElement(e);
        selected = e.getName();
        rebuild();
        return e;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent extras)
    {
        // A cancelled or empty result changes nothing and does not trigger a rebuild.
        if (result != RESULT_OK || extras == null)
            return;
        // editing is never reset after use, so it still holds the index that editElement set.
        if (request == EDIT_ELEMENT && editing != -1)
        {
            BaseElement e = BaseElement.createFromBundle(new AttributeBundle(extras.getBundleExtra("el")));
            scene.setElement(editing, e);
            selected = e.getName();
        }
        else if (request == PICK_BACKGROUND)
            scene.addBackgroundFromFile(extras.getStringExtra("path"));
        // After either kind of result, rebuild shows the change and restores the selection.
        rebuild();
    }
}
