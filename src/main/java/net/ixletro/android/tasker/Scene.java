/*
 * Models one scene: an ordered list of named elements, a size per orientation, a background
 * colour, a grid size and a bundle of scene variables such as %value and %hide_reason. Sizes are
 * stored unscaled and go through scaleUp and scaleDown, so getters follow the current scale, and
 * getWidth and getHeight also follow the current orientation. The bundle constructor and serialize
 * mirror each other, and copy is their round trip. For display, createLayout makes the parent
 * layout, createDisplays and attachToParent build and place element views, and fitToContainer or
 * shrinkToFit set sizes. The handle*Event methods turn clicks on elements with known names into
 * Param commands.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// this class represents a visual configuration that contains display elements
public class Scene
    extends Entity
    implements ElementInterface {

    /**
     * Also the bundle type that serialize writes, and the same text the bundle constructor
     * verifies.
     */
    public static String getTypeName () { return "Scene"; }

    /**
     * Builds a new File under the app data directory on every call; nothing here creates the
     * directory.
     */
    public static File getScenesDir () { return new File(AppUtils.getDataDir(), "scenes"); }

    /**
     * serialize writes this number and the bundle constructor checks it, so both move together.
     */
    private final static int versionNum = 1;
    public  static int getVersion () { return versionNum; }


    /**
     * Size key suffixes indexed by Orientation ordinal, giving keys such as widthPort and
     * heightLand; the constructor and serialize loop over this array, so its length sets how many
     * orientations are saved.
     */
    protected final static String[] orientationNames = { "Port", "Land" };

    private final static int [] dialogTitleIds = { 533, 441 };
    /**
     * The titles come back in the order of dialogTitleIds.
     */
    public final static String[] getDialogTitles (Resources res) { return Strings.getAll (res, dialogTitleIds); }

    // see getWindowModeTitles() and its users
    public static String[] windowModeNames =
        {
            "Overlay",
            "OverBlocking",
            "OverBlockFullDisplay",
            "Dialog",
            "DialogBlur",
            "DialogDim",
            "ActivityFullWindow",
            "ActivityFullDisplay",
            "ActivityFullDisplayNoTitle"
        };

    // title ids, indexed by OverlayMode ordinal
    private static int[] windowModeTitleIds =
        {
            807,
            757,
            358,
            563,
            625,
            949,
            318,
            1701,
            1264
        };

    public static String[] getWindowModeTitles (Resources res) {
        // The table is indexed by OverlayMode ordinal, so its order must follow the enum. These
        // two slots are overwritten in the shared static array on every call, before the lookup.
        windowModeTitleIds[OverlayMode.DialogBlurBehind.ordinal()] = 74;
        windowModeTitleIds[OverlayMode.OverlayBlockingFullDisplay.ordinal()] = 304;
        return Strings.getAll(res, windowModeTitleIds);
    }

    private final static int[] elementNameIds =
        {
            1220,
            1675,
            70
        };
    public static String[] getElementNames(Resources res){ return Strings.getAll(res, elementNameIds); }

    public static boolean isOverlay (OverlayMode mode)
    {
        return mode == OverlayMode.Overlay ||
               mode == OverlayMode.OverlayBlocking ||
               mode == OverlayMode.OverlayBlockingFullDisplay;
    }

    /**
     * OverlayBlockingFullDisplay counts both as an overlay and as an activity window.
     */
    public static boolean isActivityWindow (OverlayMode mode)
    {
        return mode == OverlayMode.ActivityFullWindow ||
               mode == OverlayMode.ActivityFullDisplay ||
               mode == OverlayMode.ActivityFullDisplayNoTitle ||
               mode == OverlayMode.OverlayBlockingFullDisplay;
    }

    /**
     * Any orientation other than Land maps to Land.
     */
    public static Orientation flipOrientation (Orientation ori) {
        return ori == Orientation.Land ? Orientation.Port : Orientation.Land;
    }

    /**
     * Stays -1 until setIndex assigns a position; nothing here reads it except getIndex.
     */
    int index = -1;

    /**
     * -1 means never shown; markShown overwrites the time on every call.
     */
    private long showTime = -1;  // when first shown
    /**
     * Set when the instance is made, including by copy, so getAge and getKey count from that
     * moment and a copy gets a new key.
     */
    private long createTime = System.currentTimeMillis();  // creation time

    /**
     * The orientation that getWidth, getHeight, setWidth, setHeight and hasSize use.
     */
    private Orientation orientation = Orientation.Port;

    /**
     * Null until setWindowMode, so a new scene counts neither as an overlay nor as an activity
     * window.
     */
    private OverlayMode windowMode;

    /**
     * Holds BaseElement objects; list order decides the order of attaching, searching and
     * focusing, and a name lookup returns the first element with that name.
     */
    private List elements = new ArrayList ();

    /**
     * Indexed by Orientation ordinal. A value of -1 means no size has been set for that
     * orientation. The no-argument constructor fills both arrays with it, and the bundle
     * constructor falls back to it when a key is missing.
     */
    private int[] widths = new int [Orientation.values().length],
                 heights = new int [Orientation.values().length];

    /**
     * Set as the layout's background in createLayout; serialize leaves it out while it equals this
     * default.
     */
    private int backColour = 0x33ffffff;
    private int baseWidth, baseHeight;

    /**
     * At 1.0, stored and returned sizes are the same.
     */
    private double scale = 1.0;

    /**
     * Set by createLayout or setParentLayout; applyLayoutSize needs it, and attachToParent passes
     * it on as it is.
     */
    private ViewGroup parentLayout = null;

    private boolean visible = false;
    private boolean focusDone = false;
    private boolean finished = false;

    String  label = null;

    /**
     * The same default that the bundle constructor restores when serialize has left gridSize out.
     */
    private int gridSize = 25;

    // scene-local variables such as %value and %hide_reason, read when the scene is hidden
    private final Bundle variables = new Bundle();

    // shared by the element bitmaps that this scene loads
    private final BitmapFactory.Options imageOptions = new BitmapFactory.Options();

    public Scene ()
    {
        // -1 in both orientations means no size, so hasSize is false until one is set.
        Arrays.fill(widths, -1);
        Arrays.fill(heights, -1);
    }

    // returns the name of the element that raised an event, or null
    static String getElementName (ArrayList params) {
        // The cast is unchecked, so params must hold ReplacementVariable. The first %element_name entry
        // wins.
        for (ReplacementVariable param : (ArrayList<ReplacementVariable>) params) {
            if (param.name.equals("%element_name"))
                return param.value;
        }
        // Also reached for an empty list; every event handler then returns null.
        Log.w("Scene", "no element name in event params");
        return null;
    }

    /**
     * Expects a TextElement named CodeText; a missing one throws. Accept succeeds only when the
     * entered text equals %bpar.
     */
    Param[] handleCodeEntryEvent (EventType eventType, ArrayList params) {
        if (eventType == EventType.Click) {
            final String elementName = getElementName(params);
            if (elementName != null) {
                if (elementName.equals("AcceptButton")) {
                    // Cast without a check, so CodeText must be a TextElement; if it is missing,
                    // the null result throws at getArgText.
                    final TextElement codeText = (TextElement) getElementByName("CodeText");
                    final String code = getVariable("%bpar");
                    // The entered code is the element's arg 1. With %bpar unset, getVariable
                    // returns null and equals is false, so no entry is ever accepted.
                    if (codeText.getArgText(1).equals(code)) {
                        final Param[] cmds = { new Param(49) };
                        cmds[0].setArg(0, getName());
                        // Set before returning, so the reason is already stored when the command
                        // takes effect.
                        setVariable("%hide_reason", "accept");
                        return cmds;
                    }
                    // wrong code: clear it and flash the background
                    codeText.setTextValue("");
                    // The element text and its view are both cleared so they stay in step. The old
                    // background drawable is kept so that BackgroundRestorer can be posted with it
                    // after 100 ms.
                    final TextView view = codeText.getTextView();
                    view.setText("");
                    final Drawable background = view.getBackground();
                    view.setBackgroundColor(Color.BLACK);
                    view.postDelayed(new BackgroundRestorer(this, view, background), 100L);
                    return null;
                }
                if (elementName.equals("CancelButton")) {
                    setVariable("%hide_reason", "cancel");
                    // Cancel returns two commands, in this order.
                    final Param first = new Param(25);
                    first.setArg(0, 0);
                    final Param second = new Param(49);
                    second.setArg(0, getName());
                    return new Param[] { first, second };
                }
                if (elementName.startsWith("Digit")) {
                    // The cast is unchecked here too; a missing CodeText throws at updateText.
                    final TextElement codeText = (TextElement) getElementByName("CodeText");
                    // Drops the five-letter "Digit" prefix, so "Digit7" appends "7" to both the
                    // element text and its view.
                    final String digit = elementName.substring(5);
                    codeText.updateText(digit, TextChangeMode.Append);
                    // The input type is set again on every digit press, before the digit is
                    // appended to the view.
                    codeText.getTextView().setInputType(524417);
                    codeText.getTextView().append(digit);
                }
            }
        }
        return null;
    }

    /**
     * Only an ItemClick on the element named "Menu" yields commands; any other event returns null.
     * In that case actions must be non-null. The list's selection is cleared after the commands
     * are built.
     */
    Param[] handleMenuEvent (EventType eventType, ArrayList params, Param[] actions) {
        Param[] result = null;
        final String elementName = getElementName(params);
        // getElementName runs first, so it logs a missing name even for events that are not item
        // clicks.
        if (elementName != null && elementName.equals("Menu") && eventType == EventType.ItemClick) {
            // One slot more than there are actions, for the command 48 that names this scene.
            result = new Param[actions.length + 1];
            int hideIndex;
            // With a single action whose code is 551, the hide command goes first and the action
            // follows it. Otherwise the actions keep their order and the hide command is appended.
            // For three actions, result[0..2] are the actions and result[3] is the hide command.
            if (actions.length == 1 && actions[0].getCode() == 551) {
                // In this branch the loop runs once and copies the single action into slot 1.
                for (int i = 0; i < actions.length; i++)
                    result[i + 1] = actions[i];
                hideIndex = 0;
            } else {
                // The loop leaves hideIndex at actions.length, the last slot; with no actions the
                // result holds only command 48.
                for (hideIndex = 0; hideIndex < actions.length; hideIndex++)
                    result[hideIndex] = actions[hideIndex];
            }
            // Unlike makeSingleCommand, this command's stop-on-error setting is left as Param
            // created it.
            result[hideIndex] = new Param(48);
            result[hideIndex].setArg(0, getName());
            final ListElement list = (ListElement) getElementByName("Menu");
            // A missing list is only logged; the commands are still returned.
            if (list == null)
                Log.w("Scene", "handleEvent: no list element");
            else
                list.clearSelection();
        }
        return result;
    }

    /**
     * Accept copies the TextEdit1 value into %value before the hide command is returned.
     */
    Param[] handleInputEvent (EventType eventType, ArrayList params) {
        Param[] cmds = null;
        // Other event types, clicks on other elements and a missing name all return null.
        if (eventType == EventType.Click) {
            final String elementName = getElementName(params);
            if (elementName != null) {
                if (elementName.equals("Accept")) {
                    setVariable("%hide_reason", "accept");
                    // The cast is unchecked, so TextEdit1 must exist and be an EditTextElement;
                    // its arg 1 goes into %value before the command is built.
                    setVariable("%value", ((EditTextElement) getElementByName("TextEdit1")).getArgText(1));
                    cmds = makeSingleCommand(48);
                } else if (elementName.equals("Cancel")) {
                    setVariable("%hide_reason", "cancel");
                    // Cancel leaves %value as it was.
                    cmds = makeSingleCommand(48);
                }
            }
        }
        return cmds;
    }

    /**
     * Looks up Button1 to Button3 by name. All three must exist, since a missing one throws at
     * getName. The hide command comes before the command carrying the clicked button's value.
     */
    Param[] handleButtonEvent (EventType eventType, ArrayList params) {
        if (eventType == EventType.Click) {
            final String elementName = getElementName(params);
            if (elementName != null) {
                for (int i = 0; i < 3; i++) {
                    // Builds the names Button1, Button2 and Button3 in turn; the first whose name
                    // equals the clicked one decides, and later buttons are not looked up.
                    final ButtonElement button = (ButtonElement) getElementByName("Button" + String.valueOf(i + 1));
                    if (button.getName().equals(elementName)) {
                        final Param[] cmds = new Param[2];
                        cmds[0] = new Param(48);
                        cmds[0].setArg(0, getName());
                        cmds[1] = new Param(130);
                        cmds[1].setArg(0, button.getArgText(1));
                        cmds[1].setArg(1, true);
                        cmds[1].setArg(2, 10);
                        return cmds;
                    }
                }
            }
        }
        return null;
    }

    Param[] handleTextEvent (EventType eventType, ArrayList params) {
        Param[] cmds = null;
        if (eventType == EventType.Click) {
            final String elementName = getElementName(params);
            // Only a click on Text1 yields a command, and unlike the other handlers no
            // %hide_reason is set here.
            if (elementName != null && elementName.equals("Text1"))
                cmds = makeSingleCommand(48);
        }
        return cmds;
    }

    /**
     * When %bpar exists, the entry must be given twice. The first Accept stores it in %value and
     * asks again. A mismatch clears %value, so the next Accept starts over as a first entry. A
     * match falls through to accept. Without %bpar, the first Accept is accepted.
     */
    Param[] handlePasswordEvent (EventType eventType, ArrayList params) {
        Param[] cmds = null;
        if (eventType == EventType.Click) {
            final String elementName = getElementName(params);
            if (elementName != null && elementName.equals("Accept")) {
                final EditTextElement edit = (EditTextElement) getElementByName("TextEdit1");
                // Read before any branch clears the field, so clearing never loses the entry.
                final String entered = edit.getArgText(1);
                final boolean confirm = hasVariable("%bpar");
                if (confirm && !hasVariable("%value")) {
                    // first entry, ask for confirmation
                    edit.getEditText().setText("");
                    setVariable("%value", entered);
                    // Only the prompt command 548 is returned, with the message as arg 0 and false
                    // as arg 1, so no command 48 follows on this click.
                    cmds = new Param[] { new Param(548) };
                    cmds[0].setArg(0, Strings.get(1095, "Please reenter to confirm."));
                    cmds[0].setArg(1, false);
                } else if (confirm && !entered.equals(getVariable("%value"))) {
                    clearVariable("%value");
                    edit.getEditText().setText("");
                    cmds = new Param[] { new Param(548) };
                    cmds[0].setArg(0, Strings.get(1014, "Passwords don't match."));
                    cmds[0].setArg(1, false);
                } else {
                    // Without %bpar this stores the single entry; with it, the confirmed entry,
                    // which equals the stored one.
                    setVariable("%value", entered);
                    setVariable("%hide_reason", "accept");
                    cmds = makeSingleCommand(48);
                }
            } else if (elementName != null && elementName.equals("Cancel")) {
                // Cancel sets only %hide_reason; a first entry already in %value stays.
                setVariable("%hide_reason", "cancel");
                cmds = makeSingleCommand(48);
            }
        }
        return cmds;
    }

    /**
     * Widths and heights are stored unscaled, so getters go through scaleUp and setters through
     * scaleDown. At scale 2.0, setWidthFor(400) stores 200 and getWidthFor returns 400. Both casts
     * truncate: at scale 1.5, setting 101 stores 67 and reads back 100.
     */
    private int scaleUp (int value) {
        // Truncates toward zero. An unsized -1 at scale 2.0 reads as -2; isSizeSetFor tests the
        // raw arrays, not these results.
        return (int) (scale * (float) value);
    }

    private int scaleDown (int value) {
        return (int) ((float) value / scale);
    }

    /**
     * Every command built here carries the scene name as argument 0 and has its flag cleared.
     */
    final Param[] makeSingleCommand (int cmdCode) {
        Param[] cmds = new Param[1];
        final Param cmd = new Param (cmdCode);
        cmds[0] = cmd;
        cmd.setArg(0, getName());
        cmd.setStopOnError(false);
        return cmds;
    }

    /**
     * Changes only this field; unlike setOrientation, the elements keep their own orientation.
     */
    public final void toggleOrientation() { orientation = flipOrientation(orientation); }

    /**
     * The version is checked before anything is read. Missing size keys read as -1 (unset). The
     * gridSize and backColour defaults equal the field defaults, which serialize relies on when it
     * omits them.
     */
    public Scene (AttributeBundle b) {

        b.verify("Scene", versionNum);

        // The shared Entity fields are read first from the same bundle, before the scene's own
        // keys.
        super.loadFrom(b);
        // One pass per entry of orientationNames, so widthPort and heightPort fill index 0 and the
        // Land keys index 1.
        for (int ori=0; ori<orientationNames.length; ori++) {
            widths[ori] = b.getInt ("width" + orientationNames[ori], -1);
            heights[ori] = b.getInt ("height" + orientationNames[ori], -1);
        }
        gridSize = b.getInt("gridSize", 25);
        backColour = b.getInt ("backColour", 0x33ffffff);

        // Elements are read from consecutive indexed keys, and loading stops at the first missing
        // index, so entries after a gap are not loaded.
        for (int ei=0;;ei++) {
            final String key = AttributeBundle.indexedKey("elements", ei);
            if (!b.has(key)) break;
            // addElement makes this scene each element's parent as it is appended.
            addElement (BaseElement.createFromBundle(b.getBundle(key)));
        }
    }

    public final double getScale() { return scale; }
    public final BitmapFactory.Options getImageOptions() { return imageOptions; }
    /**
     * Null for a variable that was never set or has been cleared.
     */
    public final String getVariable(String name) { return variables.getString(name); }
    public final void setVariable(String name, String value) { variables.putString(name, value); }
    public final boolean hasVariable(String name) { return variables.containsKey(name); }
    public final void clearVariable(String name) { variables.remove(name); }
    /**
     * An exact comparison, so any scale other than 1.0, however close, counts as scaled.
     */
    public final boolean isScaled() { return scale != 1.0; }
    public final void clearParent () {
        // Without a layout only a log line is written. With one, the views are removed from it,
        // but the elements stay in the list and can be attached again.
        if (parentLayout == null)
            Log.d ("Scene", "delete displays: no parent layout");
        else {
            Log.d ("Scene", "emptyParent");
            parentLayout.removeAllViews();
        }
    }
    public final void attachToParent () {
        // Passes parentLayout as it stands, which is null until createLayout or setParentLayout
        // has run.
        for (Object eo: elements)
            ((BaseElement) eo).attachTo(parentLayout);
    }

    public final boolean hasParent() { return parentLayout != null; }
    public final ViewGroup getParentLayout() { return parentLayout; }
    public final boolean isVisible() { return visible; }
    public final void markShown() { showTime = System.currentTimeMillis(); }
    /**
     * Once markShown has run this stays true; nothing here sets showTime back to -1.
     */
    public final boolean isShown() { return showTime != -1; }

    public final OverlayMode getWindowMode() { return windowMode; }
    public final boolean isOverlayMode () { return windowMode != null && isOverlay (windowMode); }
    /**
     * A null window mode counts as plain, because neither isOverlay nor isActivityWindow matches
     * null. isOverlayMode checks for null explicitly.
     */
    public final boolean isPlainMode () { return !isOverlay(windowMode) && !isActivityWindow(windowMode); }

    public final boolean hasPendingElement () {

        // Stops at the first pending element; a scene with no elements has none.
        for (Object eo : elements)
            if (((BaseElement)eo).isPending())
                return true;
        return false;
    }
    public final int getBaseWidth() { return baseWidth; }
    public final int getBaseHeight() { return baseHeight; }

    /**
     * parentLayout must be set. Minimum sizes are applied as well as the layout params.
     */
    public final void applyLayoutSize () {

        // Width and height are the scaled sizes of the current orientation, and the same values
        // become the minimums below.
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getWidth(), getHeight());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        parentLayout.setLayoutParams(lp);
        // The minimums keep the layout from measuring smaller than the scene.
        parentLayout.setMinimumHeight(getHeight());
        parentLayout.setMinimumWidth(getWidth());
    }

    /**
     * True for a scene with no elements.
     */
    public final boolean allFinished () {
        for (Object eo : elements)
            if (!((BaseElement)eo).isFinished())
                return false;
        return true;
    }

    public final boolean anyElementChanged() {
        // Stops at the first changed element; an empty scene reports no change.
        for (Object eo : elements)
            if (((BaseElement) eo).isChanged())
                return true;
        return false;
    }

    public final ArrayList getDumpList() {

        // Starts from the sorted list of all names, so the dump follows name order rather than
        // element order.
        ArrayList<String>list = getElementNamesOfType(-1);
        for (int i=0; i<list.size(); i++) {
            final String name = list.get(i);
            final BaseElement element = getElementByName(name);
            // Each entry becomes "name::dvd::TYPE". Lookup is by name, so elements sharing a name
            // all report the first one's type.
            list.set(i, name + "::dvd::" + element.getKind().toString());
        }
        return list;
    }

    public final void refreshElements() {
        // Each element posts its own refresh; focus is applied only once a layout exists.
        for (Object eo : elements)
            ((BaseElement)eo).postRefresh();
        if(parentLayout != null)
            BaseElement.applyFocus(parentLayout, true);
    }

    /**
     * Milliseconds since this instance was made; a copy starts again near zero.
     */
    public final long getAge() { return System.currentTimeMillis() - createTime; }

    /**
     * Two instances of one scene differ by creation time, e.g. "Popup-12345" versus "Popup-12390".
     * Instances created in the same millisecond share a key.
     */
    public final String getKey() { return getName() + "-" + String.valueOf(createTime); }

    public final BaseElement getFocusedElement() {

	// The first element in list order whose view has focus is returned; elements without a view
	// are skipped.
	for (Object o : elements) {
		BaseElement e = (BaseElement) o;
		View v = e.getView();
		if (v != null && v.hasFocus()) 
		    return e;
	}

	return null;
    }

    // replaces map elements by rectangle elements
    public final void convertMapElements() {

        for (int ei = 0; ei < elements.size(); ei++) {
            final BaseElement eOld = (BaseElement) elements.get(ei);
            // Only MAP elements are replaced; the new RectElement starts with the default style
            // and then takes the old element's shared state through copyFrom.
            if (eOld.getKind() == WidgetType.MAP) {
                final RectElement eNew = new RectElement();
                eNew.setName(eOld.getName());
                eNew.copyFrom(eOld);

                // white fill and stroke
                eNew.getImageSource().setFillColour("#FFFFFFFF");
                eNew.getImageSource().setStrokeColour("#FFFFFFFF");

                // Replaced in place, so the other elements keep their indexes and order, and the
                // replacement keeps the old name.
                elements.set(ei, eNew);
            }
        }
    }
    public final int getWidthFor (Orientation ori) {
        return scaleUp (widths[ori.ordinal()]); }
    public final int countElementsOfType (WidgetType type) {
        int c=0;
        for (Object eo : elements)
            if (((BaseElement) eo).getKind() == type)
                c++;
        return c;
    }

    /**
     * Starts at the count of that type plus one and counts up past taken names. With Button1 and
     * Button3 present, Button3 is taken, so Button4 is returned.
     */
    public final String nextElementName (Resources res, WidgetType type) {

        int i = countElementsOfType(type) + 1;
        while (true) {
            // The prefix is the kind name from the resources passed, so the result depends on that
            // text.
            final String elementName = BaseElement.getKindName(res, type) + i;
            if (!hasElement(elementName))
                return elementName;
            i++;
        }
    }

    @Override
    public final Set collectRefs (PackageManager pm) {
        // A set, so a reference used by several elements appears once.
        final Set set = new HashSet();
        for (Object eo : elements)
            ((BaseElement) eo).collectRefs(pm, set);
        return set;
    }

    final public MyRelativeLayout createLayout(Context ctx) {
        // A new layout is made on every call and replaces any earlier parent layout.
        final MyRelativeLayout layout = new MyRelativeLayout(ctx);
        // Assigned first because applyLayoutSize reads parentLayout.
        parentLayout = layout;
        // The colour goes on the layout itself, behind all the element views.
        layout.setBackgroundColor(backColour);
        applyLayoutSize();
        return layout;
    }

    @Override
    public final EntityType getType() { return EntityType.Scene; }

    /**
     * The scene group is created up front when the scene is selected for UserScene or active by
     * name. Otherwise it is created, marked inactive, only when an element contributes a group.
     * Returns null when neither happens.
     */
    public final FeatureEntry search (List specialPackages,
                                               Context ctx,
                                               FeatureHost featureHost) {

        FeatureEntry sceneGroup;

        final Resources res = ctx.getResources();

        // selectedScene comes from the type filter, and activeScene from a match on the scene
        // name.
        final boolean selectedScene =
            featureHost.isTypeMatched(res, FeatureType.UserScene);

        final boolean activeScene =
            featureHost.matches(getName());

        // Only a name match marks the group active; a type match alone creates it inactive.
        if (selectedScene || activeScene)
            sceneGroup = new FeatureEntry(FeatureType.UserScene,
                                          getName(),
                                          activeScene,
                                          this);
        else
            sceneGroup = null;

        for (Object eo : elements) {
            final FeatureEntry elementGroup =
                ((BaseElement) eo).buildEntry(specialPackages, ctx, featureHost);

            if (elementGroup == null)
                continue;

            if (sceneGroup == null) {
                sceneGroup = new FeatureEntry(FeatureType.UserScene,
                                              getName(),
                                              false,     // not active
                                              this);
                // This test equals selectedScene, and the check after the loop sets the same flag
                // again.
                if (featureHost.isTypeMatched(res, FeatureType.UserScene))
                    sceneGroup.matched = true;
            }

            // Every element that returns an entry becomes a child, in element order.
            sceneGroup.addChild(elementGroup);
        }

        // When selectedScene is true the group was made before the loop, so it is not null here.
        if (selectedScene)
            sceneGroup.matched = true;

        return sceneGroup;
    }

    /**
     * Scene sizes are read through scaleUp, so getWidth and getHeight change as soon as the scale
     * is set. Elements get the same scale.
     */
    public final void setScale(double scale) {
        Log.d("Scene", "set scale: " + scale);
        this.scale = scale;
        for (Object eo : elements)
            ((BaseElement)eo).scaleTo(this.scale);
    }

    public final void setIndex(int index) { this.index = index; }

    /**
     * Only target is range-checked. The element is removed before it is inserted, so target
     * indexes the shortened list: [A,B,C] with source 0 and target 2 gives [B,C,A].
     */
    public final void moveElement(int source, int target) {
        if (target > elements.size()-1)
            Log.w("Scene", "ignore: set element " + source + "to position " + target);
        else {
            final Object element = elements.get(source);
            // Another example: [A,B,C] with source 2 and target 0 gives [C,A,B].
            elements.remove(source);
            elements.add(target, element);
        }
    }

    /**
     * Resizes the scene for the current orientation when it has a size and either exceeds the
     * container in one dimension or force is set; the aspect ratio is kept. Elements are adapted
     * afterwards whether or not the scene was resized. Without a size, only a warning is logged.
     */
    public final void fitToContainer (int containerWidth, int containerHeight, boolean force) {

        // The size before fitting, kept so that the element scale ratios can be worked out after
        // the scene changes.
        int rawWidth = getWidth();
        int rawHeight = getHeight();
        Log.d("Scene", "fitToContainer: " + containerWidth + "x" + containerHeight +
                        " expand: " + force + ", currently ori " + orientationNames[orientation.ordinal()] +
                        " dim " + getWidth() + "x" + getHeight());

        if (hasSize()) {
            // An unforced scene that already fits in both directions keeps its size.
            if (rawWidth > containerWidth || rawHeight > containerHeight || force) {

                // scene wider than tall
                if (rawWidth > rawHeight) {
                    // A scene wider than tall is fitted to the container width first. Raw 800x400
                    // in a 600x1000 container gives aspect 0.5 and a new size of 600x300.
                    final float aspectRatio = (float) rawHeight / rawWidth;
                    setWidth(containerWidth);
                    setHeight((int) ((float) containerWidth * aspectRatio));

                    Log.d("Scene", "width > height, aspect: " + aspectRatio + " new width " +
                            getWidth() + " new height " +
                            getHeight());

                    // if height too big, set to max, and scale other way
                    if (force && getHeight() > containerHeight) {
                        // Forced case only: the height is capped at the container and the width
                        // recomputed from the same ratio. 800x400 forced into 600x200 becomes
                        // 400x200.
                        Log.d("Scene", "height too big");
                        setHeight(containerHeight);
                        setWidth((int) ((float) containerHeight / aspectRatio));
                        Log.d("Scene", "adjusted: geom" + getWidth() + "x" + getHeight());
                    }
                }

                // scene taller than wide, or square
                else {
                    // Scenes with a special name only take the container height; their width stays
                    // as it was.
                    if (NameResolver.isSpecialName(getName())) {
                        setHeight(containerHeight);
                    } else {
                        // Taller or square scenes are fitted to the container height first. Raw
                        // 400x800 in a 1000x600 container gives aspect 0.5 and 300x600.
                        final float aspectRatio = (float) rawWidth / rawHeight;
                        setHeight(containerHeight);
                        setWidth((int) ((float) containerHeight * aspectRatio));

                        Log.d("Scene", "height >= width, aspect: " + aspectRatio + " new dim " +
                                getWidth() + "x" + getHeight());
                        // if width too big, set to max, and scale other way
                        if (force && getWidth() > containerWidth) {
                            // Forced case only: the width is capped at the container and the
                            // height recomputed. 400x800 forced into 200x1000 becomes 200x400.
                            Log.d("Scene", "width too big");
                            setWidth(containerWidth);
                            setHeight((int) ((float) containerWidth / aspectRatio));
                            Log.d("Scene", "adjusted: geom" + getWidth() + "x" + getHeight());
                        }
                    }
                }
            }

            // adapt the elements to the new scene size
            for (Object o: elements) {
                BaseElement elem = (BaseElement) o;
                // Fixed-size elements scale by the ratio of new to raw scene size, which is 1 when
                // the scene was not resized. Otherwise, an element that supports the other
                // orientation is rotated from it. Any remaining element gets a quarter of the
                // scene, e.g. 150x75 for a 600x300 scene.
                if (elem.isPlaced()) {
                    // A scene fitted from 800x400 to 600x300 scales placed elements by 0.75 in
                    // each direction.
                    elem.scaleGeometry((double) getWidth() / rawWidth, (double) getHeight() / rawHeight);
                }
                else if (elem.isPlacedFor(flipOrientation(orientation)))
                    elem.copyGeometry(flipOrientation(orientation), orientation);
                else {
                    // default element size: a quarter of the scene
                    elem.setWidthFor(orientation, getWidth() / 4);
                    elem.setHeightFor(orientation, getHeight() / 4);
                    elem.centerIn(getWidth(), getHeight());
                }
                // Every element gets the final scene size, whichever branch ran.
                elem.fitInsideScene(getWidth(), getHeight());
            }
        }
        else
            Log.w("Scene", "fitToContainer: no dimensions");
        Log.d("Scene", "fitToContainer: new dim: " + getWidth() + "x" + getHeight());
    }

    public final void setElement (int index, BaseElement element) {
        // The element being replaced is released before its slot is overwritten. The new element
        // gets this scene as its parent.
        if (index < elements.size())
            ((BaseElement) elements.get(index)).clearScene();
        // ArrayList.set needs an index below the size, so new elements go through addElement
        // instead.
        elements.set(index, element);
        element.setScene(this);
    }

    /**
     * Elements share a 2000 ms budget measured from the start of the call. Each is ticked with
     * what remains, in steps of 100. Once 100 ms or less remains, the rest are skipped for this
     * call.
     */
    public final void updateTimers (long timeoutMS, long nextTickMS) {
        final long endTime = System.currentTimeMillis() + 2000;
        for (Object eo : elements) {
            final long timeLeftMS = endTime - System.currentTimeMillis();
            if (timeLeftMS > 100)
                ((BaseElement)eo).waitUntilReady(timeLeftMS, 100);
        }
    }

    public final void createDisplays (Context ctx, int flags) {
        Log.d ("Scene", "create element displays, flags: " + flags);
        for (Object eo : elements)
            ((BaseElement)eo).rebuildDisplay(ctx, flags);
    }

    public final void runElements (Context ctx,
                                   SceneContext sceneContext,
                                   String scenePath,
                                   int displayFlags) {
        for (Object eo : elements) {
            // Every element gets this instance's key, which tells two running instances of one
            // scene apart.
            final String key = getKey();
            ((BaseElement)eo).refreshDisplay(ctx,
                                  sceneContext,
                                  scenePath,
                                  key,
                                  displayFlags);
        }
    }

    public final void updateRefs (PackageManager pm, SceneContext data) {
        for (Object eo : elements) {
            BaseElement element = (BaseElement) eo;
            getName();
            // Each element checks its references against the package manager and the scene data.
            element.validate(pm, data);
        }
    }

    public final void setParentLayout (ViewGroup layout) { parentLayout = layout; }

    public final void remapTasks(Map map) {
        for (Object eo : elements)
            ((BaseElement)eo).remapTaskIds(map);
    }

    public final void setWindowMode(OverlayMode mode)
{
        windowMode = mode;
        // The mode is kept here and passed on to every element at once.
        for (Object eo : elements)
            ((BaseElement)eo).setOverlayMode(mode);
    }

    public final void setListener(SceneListener listener)
    {
        // A single adapter bound to this scene serves all the elements.
        final SceneListenerAdapter listenerAdapter = new SceneListenerAdapter(this, listener);
        for (Object eo : elements)
            ((BaseElement) eo).setEventHandler(listenerAdapter);
    }

    /**
     * Appends at the end, so the new element comes last in every walk in list order.
     */
    public final void addElement(BaseElement element) { elements.add(element); element.setScene(this); }
    /**
     * Stored through scaleDown, so the value read back passes through scaleUp and may lose a
     * little to truncation.
     */
    public final void setHeightFor(Orientation ori, int height) { heights[ori.ordinal()] = scaleDown(height); }

    public final void cloneTasks(SceneManager data) {
        for (Object eo : elements)
            ((BaseElement)eo).cloneTasks(data); }

    public final void collectVars (boolean isTest, Set vars, boolean local, boolean builtin) {
        for (Object eo : elements)
            ((BaseElement) eo).collectVariables(isTest, vars, false, builtin);
    }

    /**
     * Every matching element acts, not only the first. Returns whether any matched.
     */
    public final boolean expandMatching (Context ctx, String name, String value) {
        boolean matched = false;
        for (Object eo : elements) {
            final BaseElement element = (BaseElement) eo;
            if (element.matches(name, value)) {
                // Each match posts an expansion carrying this scene's key and name.
                element.postExpansion(ctx, getKey(), getName(), null);
                matched = true;
            }
        }
        return matched;
    }

    public final boolean isFinished() { return finished; }

    public final void markFinished() { finished = true; }

    public final int getHeightFor(Orientation ori) { return scaleUp(heights[ori.ordinal()]); }

    public final String describe (Resources res) {
        final StringBuilder builder = new StringBuilder();
        // The sizes shown are scaled, e.g. "Scene: Popup\n\tP:400x600\tL:600x400 " before the
        // element lines.
        builder.append("Scene: ").append(getName()).append('\n').append("\tP:").append(getWidthFor(Orientation.Port)).append('x')
                .append(getHeightFor(Orientation.Port)).append("\tL:").append(getWidthFor(Orientation.Land)).append('x')
                .append(getHeightFor(Orientation.Land)).append(' ');
        for (Object eo : elements) {
            // The header keeps the builder non-empty, so every element starts on a new line.
            if (builder.length() != 0)
                builder.append("\n");
            builder.append("Element: " + ((BaseElement) eo).describe(res));
        }
        return builder.toString();
    }

    public final BaseElement getElement (int index) { return (BaseElement) elements.get(index); }

    public final void setWidthFor(Orientation ori, int width) { widths[ori.ordinal()] = scaleDown(width); }

    public final boolean hasElementOfType (WidgetType elementType) {
        for (Object eo : elements)
            if (((BaseElement)eo).getKind() == elementType)
                return true;
        return false;
    }

    public final List getElementsOfType (WidgetType elementType) {
        List list = new ArrayList ();
        for (Object eo : elements)
            if (((BaseElement)eo).getKind() == elementType)
                list.add(eo);
        return list;
    }

    public final void setBaseSize(int width, int height) {  baseWidth = width; baseHeight = height; }

    public final void setGridSize (int size) { gridSize = size; }

    /**
     * Acts only when the current orientation has no size. The other orientation's size is copied
     * and then capped at the container. With neither set, the scene takes 65% of the container,
     * e.g. 1000x2000 gives 650x1300.
     */
    public final void shrinkToFit (int containerWidth, int containerHeight) {

        if (!hasSize()) {
            if (isSizeSetFor(flipOrientation(orientation))) {
                setWidthFor(orientation, getWidthFor(flipOrientation(orientation)));
                setHeightFor(orientation, getHeightFor(flipOrientation(orientation)));
                // Each side is capped on its own, so a copied size may change its ratio: 800x400
                // in a 600x1000 container becomes 600x400.
                if (getWidth() > containerWidth)
                    setWidth(containerWidth);
                if (getHeight() > containerHeight)
                    setHeight(containerHeight);
            } else {
                setWidth((int) ((float) containerWidth * 0.65f));
                setHeight((int) ((float) containerHeight * 0.65f));
            }
        }
    }

    /**
     * Acts only for the scene named "Menu". Selected indices are one-based, so a selection of 3
     * reads item 2. The actions of all selected items that have one are started together in a
     * single ExecuteService call; nothing starts when none have one.
     */
    public final void executeMenuActions (Context ctx) {

        Log.d ("Scene", getName() + ": onDestroy");

        if (getName().equals("Menu")){
            final ListElement list = (ListElement)getElementByName("Menu");
            if (list == null)
                Log.w ("Scene", "onDestroy: no list element");
            else {
                final List sels = list.getSelectedIndices();
                final List actionList = new ArrayList();
                Log.d ("Scene", "selsize: " + sels.size());
                if (sels.size() > 0) {
                    for (Object o : sels) {
                        final int i = (Integer)o - 1;
                        final ListItem listItem = list.getItem(i);
                        // Items without an action are skipped, so the list holds only actions, in
                        // selection order.
                        if (listItem.hasAction()) {
                            final Param action = listItem.getAction();
                            actionList.add(action);
                            Log.d ("Scene", "item " + i + " has action");
                        }
                    }
                }

                if (!AppUtils.isEmptyCollection(actionList)) {
                    Log.d ("Scene", "launch exe, size " + actionList.size());
                    // The actions run with the default priority and false as the last argument.
                    ExecuteService.runActions(ctx,
                                         Param.fromList(actionList), TaskEvent.getDefaultPriority(),
                                         false);
                }
            }
        }
    }

    public final void setElementText (String name, String text) {
        // A missing element gives null and is ignored; an element of another type throws on the
        // cast.
        final TextElement te = (TextElement) getElementByName(name);
        if (te != null)
            te.setTextValue(text);
    }


    /**
     * 2 selects Land; every other value selects Port.
     */
    public final void setOrientationFromIndex(int which) { setOrientation(which == 2 ? Orientation.Land : Orientation.Port); }
    /**
     * Runs once per instance, since focusDone is set even when no element is focusable. The first
     * focusable element in list order wins, and a text edit also gets the keyboard with a 300 ms
     * argument.
     */
    public final void focusFirstInput (Context ctx) {

        if (!focusDone) {
            BaseElement element = null;
            for (Object eo : elements) {
                final BaseElement e = (BaseElement) eo;
                if (e.isShowFocus()) {
                    element = e;
                    break;
                }
            }

            if (element != null) {
                // Focus is requested before the keyboard is shown.
                element.requestFocus();
                if (element.getKind() == WidgetType.TEXTEDIT) {
                    AppUtils.showKeyboard(ctx, ((EditTextElement) element).getEditText(),
                                          true,
                                          300L);
                }
            }

            focusDone = true;
        }
    }

    public final void updateElementValue (String name, String valueStr) {
        // Every element is told of the change, not only one whose name matches.
        for (Object eo : elements) {
            ((BaseElement)eo).onValueChanged(name, valueStr);
        }
    }

    public final void resetElementSize (Orientation ori) {
        // Only the first element, and only when it is ready, is given the full scene size for that
        // orientation.
        if (isFirstElementReady()) {
            final BaseElement element = (BaseElement) elements.get(0);
            // The sizes come from the scene getters, so they are scaled values for ori.
            element.setWidthFor(ori, getWidthFor(ori));
            element.setHeightFor(ori, getHeightFor(ori));
        }
    }

    /**
     * Walks backwards so that removing an element does not shift those still to be visited. Each
     * removed element is released.
     */
    public final void removeHidden(boolean removeAll) {
        int i = elements.size()-1;
        while (i >= 0) {
            if (!((BaseElement) elements.get(i)).isVisible())
                ((BaseElement)elements.remove(i)).clearScene();
            i--;
        }
    }

    public final void setDisplayFlags(int flags) {
        for (Object eo : elements)
            ((BaseElement)eo).setStateBits(flags);
    }

    /**
     * Only records the flag; no view is shown or hidden here.
     */
    public final void setVisible (boolean on) { visible = on; }

    public final void setBackColour(int newBackColour) { this.backColour = newBackColour; }

    public final void setOrientation(Orientation ori) {
        // Logs the orientation being left, since this runs before the assignment. Elements then
        // follow the new orientation.
        Log.d ("Scene", "ori -> " + orientationNames[orientation.ordinal()]);
        orientation = ori;
        for (Object eo : elements)
            ((BaseElement) eo).setOrientation(orientation);
    }

    /**
     * Collects the task ids of events that have a listener. Ids equal to -936 are left out unless
     * includeAll is set.
     */
    public final Set getTaskIds(boolean includeAll)
{
        // A set, so a task used by several events or elements appears once.
        final Set keySet = new HashSet();
        for (Object eo : elements) {
            final BaseElement element = (BaseElement) eo;
            // Each element is asked about every event type it declares; types without a task are
            // skipped.
            for (EventType et : element.getEventTypes()) {
                if (element.hasTaskFor(et)) {
                    final int taskId = element.getTaskIdFor(et);
                    if (includeAll || taskId != -936)
                        keySet.add(taskId);
                }
            }
        }
        return keySet;
    }

    public final void removeTaskRef(int taskId) {
        // Each element clears its own references to that task id.
        for (Object eo : elements)
            ((BaseElement) eo).clearTaskId(taskId);
    }

    public final void updateLayout(Orientation ori) {
        // An auto-sized image fills the scene again; the rest are kept inside it.
        for (Object eo : elements) {
            final BaseElement e = (BaseElement) eo;
            // isKind is tested before the cast, so only image elements are cast; each auto-sized
            // one moves to 0,0 and takes the full scaled size for ori.
            if (e.isKind(WidgetType.IMAGE) && ((ImageElement) e).isAutoSize()) {
                e.setXFor(ori, 0);
                e.setYFor(ori, 0);
                e.setWidthFor(ori, getWidthFor(ori));
                e.setHeightFor(ori, getHeightFor(ori));
            }
        }
    }

    /**
     * Removes by index and releases the element; an index outside the list throws.
     */
    public final void removeElement(int index) { ((BaseElement)elements.remove(index)).clearScene(); }
    public final void removeElementByName(String elementName) {
        final int elementIndex = indexOfElement(elementName);
        // An unknown name is only logged, and nothing is removed.
        if (elementIndex == -1)
            Log.e ("Scene", "deleteElement: unknown element " + elementName);
        else
            removeElement(elementIndex);
    }

    final boolean isSizeSetFor (Orientation ori) {
        // Both dimensions must be set; one alone still counts as unsized.
        return widths[ori.ordinal()] != -1 && heights[ori.ordinal()] != -1;
    }
    /**
     * An exact, case-sensitive match; the first element with the name wins, and -1 means none.
     */
    public final int indexOfElement(String name) {
        for (int i = 0; i < elements.size(); i++) {
            final BaseElement element = (BaseElement)elements.get(i);
            if (element.getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
    public final void setWidth(int newWidth) { setWidthFor (orientation, newWidth); }
    public final void setHeight(int newHeight) { setHeightFor (orientation, newHeight); }
    /**
     * Null when no element has the name, so callers that cast the result and then use it throw on
     * a missing name.
     */
    public final BaseElement getElementByName(String widgetName) {
        final int index = indexOfElement(widgetName);
        return index == -1 ? null : (BaseElement)elements.get(index);
    }
    public final boolean hasElement (String name) { return getElementByName(name) != null; }

    /**
     * Tries baseName1, then baseName2 and so on until a name is free.
     */
    public final String uniqueName(String baseName) {
        int n = 2;
        String testName = baseName + "1";
        while (hasElement(testName)) {
            testName = baseName + n;
            n++;
        }
        return testName;
    }

    /**
     * -1 returns every element name. Any other value matches an element when it is among the ids
     * listed for that element's type. The result is sorted, and the break keeps an element from
     * being added twice.
     */
    public final ArrayList getElementNamesOfType (int actionCode) {
        final ArrayList<String> resultList = new ArrayList<String>();

        for (Object eo : elements) {
            final BaseElement element = (BaseElement)eo;
            // -1 skips the id check, so every element is listed whatever its kind.
            if (actionCode == -1)
                resultList.add(element.getName());
            else {

                // check aliases for this type of element
                for (int code : BaseElement.getPropertyIds(element.getKind()))
                    if (code == actionCode) {
                        resultList.add(element.getName());
                        break;
                    }
            }
        }
        AppUtils.sort(resultList);
        return resultList;
    }

    /**
     * An existing "Background" element is reused, and one of another type makes this fail. A new
     * one takes the scene's current size as its bounds and is moved to index 0 after being added.
     * An empty path returns false and adds nothing.
     */
    public final boolean addBackgroundFromFile (String filePath) {

        // Tested once, before anything changes, so the later steps know whether the element is
        // new.
        boolean addingElement = !hasElement("Background");

        ImageElement backImage;

        if (addingElement)
            backImage = new ImageElement();
        else
            backImage = getElementByName("Background") instanceof ImageElement ? (ImageElement) getElementByName("Background") : null;

        // An existing element of another type became null above and fails here, before anything is
        // changed.
        if (backImage == null || backImage.getKind() != WidgetType.IMAGE) {
            Log.e("Scene", "addBackgroundFromFile: existing background element is not an image");
            return false;
        }
        else if (!TextUtils.isEmpty(filePath)) {
            if (addingElement) {
                // Auto size makes updateLayout reset it to fill the scene.
                backImage.setAutoSize(true);
                backImage.setName("Background");
                // The bounds use the scene's scaled size in the current orientation.
                backImage.setBounds(new Rect(0, 0, this.getWidth(), this.getHeight()));
            }

            // For android.resource URIs, only the last path segment is kept, as a resource name.
            // Other paths go through AppUtils.resolvePath.
            if (filePath.startsWith("android.resource://")) {
                Uri uri = Uri.parse(filePath);
                String resourceName = uri.getLastPathSegment();
                backImage.getImageSource().setResourceName(resourceName);
            } else {
                String path = AppUtils.resolvePath(filePath);
                backImage.getImageSource().setPath(path);
            }

            if (addingElement) {
                addElement(backImage);
                // Appended and then moved from the last index to 0, so the background becomes the
                // first element; target 0 is always in range.
                moveElement(getElementCount() - 1, 0);
            }

            return true;
        }

        else {
            // An empty path returns false even for an existing background, which is left
            // unchanged.
            return false;
        }
    }

	/**
	 * Widths and heights are written unscaled, as stored. backColour and gridSize are written only
	 * when they differ from the defaults the bundle constructor falls back to; changing a default
	 * means changing both places.
	 */
	@Override
	public final AttributeBundle serialize(int modeFlags) {

		final AttributeBundle b = new AttributeBundle (getTypeName(), versionNum);

		// The shared Entity fields are written first, in the same order the constructor reads
		// them.
		super.saveTo(b, modeFlags);

		for (int ori=0; ori<orientationNames.length; ori++) {
			// Unsized orientations are written as -1, which the constructor reads back as unset.
			b.putInt ("width" + orientationNames[ori], widths[ori]);
			b.putInt ("height" + orientationNames[ori], heights[ori]);
		}

		if (backColour != 0x33ffffff)
		    b.putInt ("backColour", backColour);

		if (gridSize != 25)
		    b.putInt ("gridSize", gridSize);

		// The elements go under the elements key, which the constructor reads back by consecutive
		// index.
		b.writeList ("elements", elements, modeFlags);

		return b;
	}

    /**
     * The element must exist. Only text edits yield a value, and an empty value leaves %value
     * unchanged.
     */
    public final void saveTextValue(String elementName) {
        final BaseElement element = getElementByName(elementName);
        String value = null;
        switch (element.getKind()) {
            case TEXTEDIT:
                // The live text is read from the view rather than from an arg.
                value = ((EditTextElement) element).getEditText().getText().toString();
                break;
            default:
                // Other kinds are logged and leave %value as it was.
                Log.w("Scene", "SEDVAV: " + elementName + ": bad element type " + element.getKind().toString());
                value = null;
        }
        if (!TextUtils.isEmpty(value))
            setVariable("%value", value);
    }

    /**
     * Elements with exactly this name are selected, and all others are deselected.
     */
    public final void selectElement (String nameToSelect) {
        for (Object eo : elements) {
            final BaseElement element = (BaseElement) eo;
            // An exact name match; several elements sharing the name are all selected.
            final boolean selection = element.getName().equals(nameToSelect);
            element.setSelected(selection);
        }
    }

    /**
     * Only the back key has effects, and the method always returns false.
     */
    public final boolean handleKey(int keyCode)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Every back press sets the reason, whatever the scene's name.
            setVariable("%hide_reason", "back");
            // Back on Enter Key drops any stored %value; on Menu the list selection is cleared,
            // and since that cast is unchecked, Menu must hold a ListElement named Menu.
            if (getName().equals("Enter Key")) {
                if (hasVariable("%value"))
                    clearVariable("%value");
            }
            else if (getName().equals("Menu")) {
                ((ListElement) getElementByName("Menu")).clearSelection();
            }
        }

        return false;
    }

    public final int getElementCount() { return elements.size(); }

    public final int getGridSize() { return gridSize; }
    public final int getBackColour() { return backColour; }

    public final int getIndex() { return index; }

    /**
     * The copy is rebuilt from serialize(0), so only serialized state carries over. Orientation
     * starts as Port and scale at 1.0, and window mode, parent layout and flags are back at their
     * initial values. The copy gets a new createTime and so a different getKey.
     */
    public final Scene copy() {
        Log.d("Scene", "deepCopy: " + getName());
        return new Scene (serialize(0));
    }

    /**
     * Each element recycles its own resources; the list itself is kept.
     */
    public final void releaseElements() { for (Object eo : elements) ((BaseElement)eo).recycle(); }

    public final boolean isFirstElementReady () {
        // False for an empty scene; otherwise only whether element 0 is attached counts.
        return elements.size() > 0  && ((BaseElement)elements.get(0)).isAttached();
    }

    public final int getWidth()
    {
        return getWidthFor (orientation);
    }

    public final int getHeight()
    {
        return getHeightFor (orientation);
    }

    public final void updateDefaultSize () {
        // Acts only when the first element is ready, through resetElementSize.
        resetElementSize(orientation);
    }

    /**
     * Checks the current orientation only; the other one may still be unsized.
     */
    public final boolean hasSize() { return isSizeSetFor(orientation); }

    public final void updateElementSizes () {
        // Each element is fitted to the current scaled scene size.
        for (Object eo : elements)
            ((BaseElement) eo).fitInsideScene(getWidth(), getHeight());
    }
}
