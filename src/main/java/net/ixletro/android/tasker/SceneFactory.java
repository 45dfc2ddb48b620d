/*
 * Builds the built-in scenes as fixed layouts of 60-high rows, 400 wide for list-style scenes and
 * in 120-square cells for grids, with every element given the same bounds in each orientation.
 * newScene sets a scene's name, size and back colour, and add names an element, gives it its
 * bounds and adds it. text, button and titleBar are built on add. The resize methods later grow a
 * menu scene to its item count, and the SceneInfo getters pair a scene with its name, or with a
 * fallback name when the scene is null.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;

/**
 * Builds the built-in scenes that actions show (lock, enter key, popup, menu, task buttons,
 * variable query, HTML popup) and their list layouts.
 */
final class SceneFactory
{
    private SceneFactory()
    {
    }

    /**
     * The theme's accent colour, used for an element's pressed look.
     */
    static int getThemeColour(Context context)
    {
        TypedValue tv = new TypedValue();
        // With resolveRefs true a theme reference is followed to its end, so data holds the colour
        // value and not a resource id.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, tv, true);
        return tv.data;
    }

    /**
     * These sizes are in the units the scene's bounds use. WIDTH is the width of list-style
     * scenes, ROW the height of one title, button or list row, and GRID_CELL the side of a square
     * grid item.
     */
    private static final int WIDTH = 400;
    private static final int ROW = 60;
    private static final int GRID_CELL = 120;

    private static Scene newScene(String name, int w, int h)
    {
        Scene scene = new Scene();
        scene.setName(name);
        setSize(scene, w, h);
        // opaque and light, so that the texts' default black reads in every display mode
        scene.setBackColour(0xFFEEEEEE);
        return scene;
    }

    private static void setSize(Scene scene, int w, int h)
    {
        for (Orientation o : Orientation.values())
        {
            scene.setWidthFor(o, w);
            scene.setHeightFor(o, h);
        }
    }

    /**
     * Places the element at the same spot in both orientations and adds it under the name.
     */
    private static BaseElement add(Scene scene, BaseElement e, String name, int x, int y, int w, int h)
    {
        e.setName(name);
        // setBounds works on the element's current orientation, so each orientation is selected
        // before its bounds are set.
        for (Orientation o : Orientation.values())
        {
            e.setOrientation(o);
            e.setBounds(new Rect(x, y, x + w, y + h));
        }
        e.setOrientation(Orientation.Port);
        scene.addElement(e);
        return e;
    }

    private static TextElement text(Scene scene, String name, String value, int x, int y, int w, int h)
    {
        TextElement t = new TextElement();
        t.setTextValue(value);
        add(scene, t, name, x, y, w, h);
        return t;
    }

    /**
     * The scene's own handler reads its taps: the event is marked -936, which still binds a
     * listener but offers no task in the editor.
     */
    private static ButtonElement button(Scene scene, String name, String label, int x, int y, int w, int h)
    {
        ButtonElement b = new ButtonElement();
        b.setTextValue(label);
        b.disableEvent(EventType.Click, -1);
        add(scene, b, name, x, y, w, h);
        return b;
    }

    /**
     * The title bar that ActionSpecs.updateTitleLayout fills or hides: a Header shape under a
     * Title text, white on dark.
     */
    private static void titleBar(Scene scene, int width)
    {
        ((RectElement) add(scene, new RectElement(), "Header", 0, 0, width, ROW)).getImageSource().setFillColour("#FF37474F");
        // Argument 4 takes a colour string, the same slot that element action 54 sets; the Title
        // has the Header's bounds and is added after it.
        text(scene, "Title", "", 0, 0, width, ROW).setArgText(4, "#FFFFFFFF");
    }

    /**
     * The default item layout of a list: an icon beside its label, or above it in a grid. The
     * list builder's new item takes the Label's text (ListElement.addItemFromFields).
     */
    static Scene createListLayout(Context context, GridStyle style)
    {
        Scene layout;
        if (style == GridStyle.IconGrid)
        {
            // The Icon is 80 square and inset 20 on each side (20 + 80 + 20 = 120), and the Label
            // fills the bottom 40 of the cell.
            layout = newScene("Grid Item", GRID_CELL, GRID_CELL);
            add(layout, new ImageElement(), "Icon", 20, 0, GRID_CELL - 40, GRID_CELL - 40);
            text(layout, "Label", "Label", 0, GRID_CELL - 40, GRID_CELL, 40);
        }
        else
        {
            // The Icon is a 60 square at the left, and the Label takes the rest: 400 - 60 = 340
            // wide.
            layout = newScene("List Item", WIDTH, ROW);
            add(layout, new ImageElement(), "Icon", 0, 0, ROW, ROW);
            text(layout, "Label", "Label", ROW, 0, WIDTH - ROW, ROW);
        }
        return layout;
    }

    /**
     * Digits 1-9 in a keypad, 0 under them, and the CodeText that handleCodeEntryEvent fills.
     */
    static Scene createLockScene(Context context)
    {
        // The scene is nine rows, 540 high; the elements fill the top seven (title, code, three
        // digit rows, 0, Cancel/Accept) and end at 420.
        Scene scene = newScene("Lock", WIDTH, 7 * ROW + 2 * ROW);
        titleBar(scene, WIDTH);
        text(scene, "CodeText", "", 0, ROW, WIDTH, ROW);
        // Integer division gives 133, so the three keys span 399, one short of WIDTH.
        int keyWidth = WIDTH / 3;
        for (int d = 1; d <= 9; d++)
            button(scene, "Digit" + d, String.valueOf(d), ((d - 1) % 3) * keyWidth, (2 + (d - 1) / 3) * ROW, keyWidth, ROW);
        button(scene, "Digit0", "0", keyWidth, 5 * ROW, keyWidth, ROW);
        // Cancel and Accept share row 6, each taking half the width, 200.
        button(scene, "CancelButton", context.getString(android.R.string.cancel), 0, 6 * ROW, WIDTH / 2, ROW);
        button(scene, "AcceptButton", context.getString(R.string.button_label_ok), WIDTH / 2, 6 * ROW, WIDTH / 2, ROW);
        return scene;
    }

    /**
     * A title, a text field and Accept/Cancel, the element names that handleInputEvent and
     * handlePasswordEvent read.
     */
    private static Scene createEntryScene(Context context, String name, InputType type)
    {
        Scene scene = newScene(name, WIDTH, 4 * ROW);
        titleBar(scene, WIDTH);
        EditTextElement edit = new EditTextElement();
        edit.setInputType(type);
        add(scene, edit, "TextEdit1", 0, ROW, WIDTH, 2 * ROW);
        button(scene, "Cancel", context.getString(android.R.string.cancel), 0, 3 * ROW, WIDTH / 2, ROW);
        button(scene, "Accept", context.getString(R.string.button_label_ok), WIDTH / 2, 3 * ROW, WIDTH / 2, ROW);
        return scene;
    }

    static Scene createEnterKeyScene(Context context)
    {
        return createEntryScene(context, "Enter Key", InputType.Password);
    }

    static Scene createPopupScene(Context context)
    {
        Scene scene = newScene("Popup", WIDTH, 4 * ROW);
        titleBar(scene, WIDTH);
        text(scene, "Text1", "", 0, ROW, WIDTH, 3 * ROW).disableEvent(EventType.Click, -1);
        return scene;
    }

    /**
     * columns -1 is a one-column list; a grid's items come from createListLayout(IconGrid).
     */
    static Scene createMenuScene(Context context, GridStyle style, int columns)
    {
        boolean grid = style == GridStyle.IconGrid;
        // Math.max turns columns 0 or -1 into one cell, so -1 gives a 120-wide grid and 3 gives
        // 360; a list ignores columns and takes WIDTH.
        int width = grid ? Math.max(columns, 1) * GRID_CELL : WIDTH;
        // The scene starts one title row plus one item high; resizeListMenu or resizeGridMenu
        // grows it to the item count.
        Scene scene = newScene(grid ? getGridMenuName() : getListMenuName(), width, ROW + (grid ? GRID_CELL : ROW));
        titleBar(scene, width);
        add(scene, new ListElement(context, style), "Menu", 0, ROW, width, grid ? GRID_CELL : ROW).disableEvent(EventType.ItemClick, -1);
        return scene;
    }

    static Scene createPopupTaskButtonsScene(Context context)
    {
        // There is no title bar: Text1 takes rows 0 and 1, and three unlabelled buttons share row
        // 2.
        Scene scene = newScene("Popup Task Buttons", WIDTH, 3 * ROW);
        text(scene, "Text1", "", 0, 0, WIDTH, 2 * ROW);
        int w = WIDTH / 3;
        for (int i = 0; i < 3; i++)
            button(scene, "Button" + (i + 1), "", i * w, 2 * ROW, w, ROW);
        return scene;
    }

    static Scene createVariableQueryScene(Context context)
    {
        return createEntryScene(context, "Variable Query", InputType.Normal);
    }

    /**
     * The web element sits between Title and Footer; applyToScene fits it there again.
     */
    static Scene createHtmlPopupScene()
    {
        // The scene is ten rows, 600 high: a plain Title text with no Header in row 0, Web1 in
        // rows 1 to 8 and Footer in row 9.
        Scene scene = newScene("HTML Popup", WIDTH, 10 * ROW);
        text(scene, "Title", "", 0, 0, WIDTH, ROW);
        add(scene, new WebElement(), "Web1", 0, ROW, WIDTH, 8 * ROW);
        add(scene, new RectElement(), "Footer", 0, 9 * ROW, WIDTH, ROW);
        return scene;
    }

    /** The list menu's scene name, and the action's default menu argument. */
    static String getDefaultLabel()
    {
        return getListMenuName();
    }

    static String getAltLabel()
    {
        return getGridMenuName();
    }

    /** The same name as the action's scene group, so the list menu is the action's own layout. */
    static String getListMenuName()
    {
        return "Menu";
    }

    /**
     * onSceneEvent compares a scene's group against both menu names to send its events to
     * handleMenuEvent.
     */
    static String getGridMenuName()
    {
        return "Grid Menu";
    }

    /**
     * The list grows a row per item, and the scene with it.
     */
    static void resizeListMenu(Scene scene, int itemCount)
    {
        // An item count of 0 or less still keeps one row; 5 items give a 300-high list.
        resizeMenu(scene, Math.max(itemCount, 1) * ROW);
    }

    static void resizeGridMenu(Scene scene, int itemCount)
    {
        BaseElement menu = scene.getElementByName("Menu");
        // The column count comes from the Menu element's current width, for example 360 / 120 = 3;
        // a missing element, or one narrower than a cell, counts as 1.
        int columns = menu == null ? 1 : Math.max(menu.getWidth() / GRID_CELL, 1);
        // Rows round up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, a 360-high list, and no
        // items still keeps one row.
        resizeMenu(scene, Math.max((itemCount + columns - 1) / columns, 1) * GRID_CELL);
    }

    private static void resizeMenu(Scene scene, int listHeight)
    {
        BaseElement menu = scene.getElementByName("Menu");
        if (menu == null)
            return;
        for (Orientation o : Orientation.values())
        {
            menu.setHeightFor(o, listHeight);
            // In each orientation the scene ends at the list's bottom: a list at y 60 with height
            // 300 makes the scene 360 high.
            scene.setHeightFor(o, menu.getYFor(o) + listHeight);
        }
    }

    private static SceneInfo info(Scene scene, String name)
    {
        // The label is the scene's own name when a scene is given, else the fallback; the scene
        // itself passes through, null or not.
        return new SceneInfo(scene == null ? name : scene.getName(), scene);
    }

    static SceneInfo getLockSceneInfo(Resources res, Scene scene)
    {
        return info(scene, "Lock");
    }

    static SceneInfo getTextEntrySceneInfo(Resources res, Scene scene)
    {
        // Enter Key and Variable Query share this one: the scene names which
        return info(scene, "");
    }

    static SceneInfo getPopupSceneInfo(Resources res, Scene scene)
    {
        return info(scene, "Popup");
    }

    static SceneInfo getMenuSceneInfo(Resources res, Scene scene)
    {
        return info(scene, getListMenuName());
    }

    static SceneInfo getPopupTaskButtonsSceneInfo(Resources res, Scene scene)
    {
        return info(scene, "Popup Task Buttons");
    }

    static SceneInfo getHtmlPopupSceneInfo(Resources res, Scene scene)
    {
        return info(scene, "HTML Popup");
    }
}
