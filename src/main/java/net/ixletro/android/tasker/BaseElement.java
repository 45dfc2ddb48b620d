/*
 * Models one element of a scene: its kind, its geometry for portrait and landscape, a list of
 * typed arguments, a task id and a filter per event, and the Android views that show it. Geometry
 * is stored in scale-independent units and turned into pixels through scale on every get and set,
 * using the slot for the current orientation. An element is built fresh from a kind, with its
 * defaults filling the args, or rebuilt from an AttributeBundle in the keys that saveTo writes;
 * createFromBundle picks the subclass by the stored class name. rebuildDisplay makes the views,
 * applyPadding and attachTo place them, refreshDisplay redraws them, and setEventHandler wires
 * events to listeners.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseElement implements ArgList
{
	/**
	 * Passed in this order to Strings.getStrings, which gives the order of the labels
	 * returned.
	 */
	private static final int[] DIRECTION_IDS = new int[]
	{
		363,
		993,
		824,
		760
	};

	/**
	 * Indexed by EventType ordinal in getEventParams, so each row's position must match the enum's
	 * declaration order; an empty row leaves that event with only the common names.
	 */
	private static final String[][] EVENT_PARAM_NAMES = new String[][]
	{
		{},
		{},
		{"%old_val", "%new_val"},
		{"%url"},
		{"%url"},
		{"%stroke_len", "%stroke_dir"},
		{"%coord", "%label"},
		{"%coord", "%label"},
		{"%tap_index", "%tap_label", "%select_indices", "%select_labels"},
		{"%tap_index", "%tap_label", "%select_indices", "%select_labels"},
	};
	
	/**
	 * getEventParams lists these first for every event type; fireEventWithActions fills
	 * %event_type, %element_name and %element_type itself.
	 */
	private static final String[] COMMON_EXTRA_NAMES = new String[]
	{
	    "%scene_name"
	    , "%element_name"
	    , "%element_type"
	    , "%event_type"
	};

	/**
	 * hasTaskEvent counts a set task only when its event type is in this list; subclasses report
	 * their own events through getEventTypes.
	 */
	public static final EventType[] EVENT_TYPES = new EventType[]
		{
			EventType.Click
            , EventType.LongClick
            , EventType.ValueSelected
            , EventType.LinkClick
            , EventType.Stroke

            , EventType.MapClick
            , EventType.MapLongClick

            , EventType.ItemClick
            , EventType.ItemLongClick
		};

	/**
	 * Theme attributes indexed by WidgetType ordinal through getKindIconAttr; getKindIconId
	 * resolves the chosen one against the context's theme to get a drawable id.
	 */
	private static final int[] ICON_ATTRS = new int[]
	{
		R.attr.iconButton,
		R.attr.iconPicture,
		R.attr.iconText,
		R.attr.iconText,
		R.attr.iconBrush,
		R.attr.iconContextLoc,
		R.attr.iconList,
		R.attr.iconOval,
		R.attr.iconRectangle,
		R.attr.iconSlider,
		R.attr.iconWWW
	};

	/**
	 * String ids indexed by WidgetType ordinal, read by getKindName, getKindNameId and describeTo.
	 */
	private static final int[] NAME_IDS = new int[]
	{
		380,
		506,
		301,
		728,
		670,
		893,
		654,
		327,
		1398,
		1713,
		706
	};

	/**
	 * Per-kind property id lists indexed by WidgetType ordinal through getPropertyIds; getKindsFor
	 * scans them to find which kinds carry a given property. The same four ids open every row, so
	 * getKindsFor reports each listed kind for those.
	 */
	private static final int[][] PROPERTY_IDS = new int[][]
	{
		new int[]{57, 58, 65, 195, 51, 54, 71},
		new int[]{57, 58, 65, 195, 66, 56, 55},
		new int[]{57, 58, 65, 195, 51, 54, 71, 55, 56},
		new int[]{57, 58, 65, 195, 51, 54, 71, 55, 56},
		new int[]{57, 58, 65, 195},
		new int[]{57, 58, 65, 195, 50, 60, 63, 64},
		new int[]{57, 58, 65, 195, 56, 55},
		new int[]{57, 58, 65, 195, 55, 56},
		new int[]{57, 58, 65, 195, 55, 56},
		new int[]{57, 58, 65, 195, 50},
		new int[]{57, 58, 65, 195, 53},
	};

    // specified
    protected Scene scene;

    /**
     * Factor from stored units to pixels: toPixels multiplies and toUnits divides, both
     * truncating, so a round trip can lose a pixel, e.g. at scale 1.5, 7 px becomes 4 units and
     * reads back as 6 px.
     */
    private double scale;
    /**
     * Filled by the defaults' initArgs or readArg, one entry per getDefaults().count(); the typed
     * getters cast the entry, so reading an index as the wrong arg type throws ClassCastException.
     */
    private List args; // index 0 is element name

	/**
	 * saveTo writes this only when it is nonzero, and the bundle constructor reads a missing value
	 * as 0.
	 */
	private int flags; // persisted: 1 custom, 2 locked, 4 visible, 8 show focus

    // view/ui
    private View display;

	/**
	 * The view's own padding, captured by rebuildDisplay right after createView in the order left,
	 * right, top, bottom; applyPadding reads the top and bottom entries for buttons.
	 */
	private int[] padding;
	
	/**
	 * Chooses which slot of xs, ys, widths and heights the getters and setters without an
	 * Orientation argument use; starts as Port.
	 */
	private Orientation orientation;

	// these are indexed by Orientation enum
	private int[] xs;
	private int[] ys;
	private int[] widths;
	private int[] heights;


	// view/ui
    protected ScrollView scrollView;
    /**
     * Outline layout made by rebuildDisplay when prefFlags bit 4 is set; updateIcon adds the
     * warning and focus icons to it.
     */
    private MyRelativeLayout frame;
	
	// operating
	private int[] taskIds;
	/**
	 * taskIds and filters are sized together by initArrays to getEventTypes().length, so slot i in
	 * each belongs to getEventTypes()[i]; -1 in taskIds means no task.
	 */
	private Filter[] filters; // null means default filter

	private OverlayMode overlayMode;

	/**
	 * Created on demand by getBackground, so hasBackground is the check that does not create one;
	 * saveTo writes it only when present.
	 */
	private RectElement background;
	
	/**
	 * Fixed at construction; it selects padding rules, the resizable and input checks, the help
	 * file name and which extra refs collectRefs adds.
	 */
	private WidgetType kind;

	private int state; // not persisted; see BIT_* below

	/**
	 * BIT_EDITABLE and BIT_INVALID have their own setters; the other bits are set through
	 * setStateBits with a mask chosen by the caller.
	 */
	private static final int BIT_UPDATING		= 1;
	private static final int BIT_EDITABLE		= 2;
	private static final int BIT_INVALID		= 4;
	private static final int BIT_REFRESH		= 8;


	/**
	 * Builds a fresh element of kind k with unplaced geometry: every coordinate and size starts at
	 * -1, so isPlaced and hasSize report false until bounds are set.
	 */
	public BaseElement(WidgetType k)
	{
		super();
		

		scene = null;
		scrollView = null;
		padding = new int[4];

	    frame = null;
	    overlayMode = null;
	    background = null;
		orientation = Orientation.Port;
	    xs = new int[Orientation.values().length];
		ys = new int[2];
	    widths = new int[2];
	    heights = new int[2];
	    scale = 1.0;
	    flags = 0;
	    state = 0;

		kind = k;

		// Must come before the fill below, because taskIds stays null until initArrays sizes it
		// from the subclass's getEventTypes().
		initArrays();
		
		// -1 in a task slot means no task, the value isTaskSet and hasTaskEvent test for.
		Arrays.fill(taskIds, -1);

		Arrays.fill(xs, -1);
		Arrays.fill(ys, -1);
		Arrays.fill(widths, -1);
		Arrays.fill(heights, -1);

	    setVisible(true); // otherwise will default not-visible

	    args = new ArrayList();
	    // The defaults decide how many args there are and their first values; index 0 is the name
	    // that getName reads.
	    getDefaults().initArgs(args);
	}

	/**
	 * Restores an element from a packed bundle once verify has checked the prefix and version.
	 * Geometry comes from one geom string of eight comma-separated numbers, portrait first, as
	 * saveTo writes it, or from separate x, y, width and height keys suffixed with each
	 * orientation name, missing keys giving -1.
	 */
	public BaseElement(WidgetType k, AttributeBundle attrs, String prefix, int version)
	{
	    super();

	    scene = null;
	    scrollView = null;
	    padding = new int[4];

	    frame = null;
	    overlayMode = null;
	    background = null;
		orientation = Orientation.Port;
	    xs = new int[Orientation.values().length];
	    ys = new int[2];
	    widths = new int[2];
	    heights = new int[2];
	    scale = 1.0;
	    flags = 0;
	    state = 0;
	    args = new ArrayList();

	    attrs.verify(prefix, version);
	    kind = k;

	    String attr = attrs.getString("geom");
	    if (attr == null)
	    {
	    	for (int i=0; i<2; i++)
	    	{
	    		// The per-key layout: with Scene.orientationNames[i] as the suffix, slot i's x is
	    		// read from "x" plus that name, and likewise for y, width and height.
	    		xs[i] = attrs.getInt("x" + Scene.orientationNames[i], -1);
	    		ys[i] = attrs.getInt("y" + Scene.orientationNames[i], -1);
	    		widths[i] = attrs.getInt("width" + Scene.orientationNames[i], -1);
	    		heights[i] = attrs.getInt("height" + Scene.orientationNames[i], -1);
	    	}
	    }
	    else
	    {
	    	String[] parts = attr.split(",");
	    	// Any other part count logs a warning and leaves all geometry at 0, since these arrays
	    	// were newly allocated and not filled with -1 on this path; a non-numeric part throws
	    	// NumberFormatException.
	    	if (parts.length == 8)
	    	{
	    		xs[0] = Integer.parseInt(parts[0]);
	    		ys[0] = Integer.parseInt(parts[1]);
	    		widths[0] = Integer.parseInt(parts[2]);
	    		heights[0] = Integer.parseInt(parts[3]);
	    		xs[1] = Integer.parseInt(parts[4]);
	    		ys[1] = Integer.parseInt(parts[5]);
	    		widths[1] = Integer.parseInt(parts[6]);
	    		heights[1] = Integer.parseInt(parts[7]);
	    	}
	    	else
	    		Log.warn("SE", "unpack: bad geom: " + attr);
	    }


	    flags = attrs.getInt("flags", 0);

		// Runs after kind is set and before the event loop below fills taskIds and filters.
		initArrays();

		AttributeBundle attrFilter, attrArg;
		EventType[] eventTypes = getEventTypes();
	    // The background exists only when the bundle holds one, so hasBackground stays false
	    // otherwise.
	    if (attrs.has("background"))
	    	background = new RectElement(attrs.getBundle("background"));
		
	    for (int i=0; i<eventTypes.length; i++)
	    {
	    	String entry = eventTypes[i].toString();
	    	// Tries the event name plus Task first, then the lower-cased form that saveTo writes,
	    	// e.g. Click is looked up as ClickTask and then clickTask.
	    	String taskKey = entry + "Task";
	    	if (!attrs.has(taskKey))
	    		taskKey = entry.toLowerCase() + "Task";
	    	taskIds[i] = attrs.getInt(taskKey, -1);

	    	Filter filter = null; 
	    	// Filters are stored under keys indexed by event position; an unknown filter class is
	    	// logged and the slot stays null, so getFilter later supplies the default.
	    	String filterKey = AttributeBundle.indexedKey("filter", i);
	    	if (attrs.has(filterKey))
	    	{
		    	attrFilter = attrs.getBundle(filterKey);

				if (attrFilter.getClassName().equals("LinkClickFilter"))
		    		filter = new LinkClickFilter(attrFilter);
				else if (attrFilter.getClassName().equals("StrokeFilter"))
					filter = new StrokeFilter(attrFilter);
				else
					Log.error("SEEF", "fromPackedObject: unknown event class");
	    	}
	    	filters[i] = filter;
	    }
	    

	    // Reads one arg per defaults entry; bundles below version 2 are converted for two kinds
	    // before the standard read.
	    for (int i=0; i<getDefaults().count(); i++)
	    {
	    	attrArg = null;
	    	
	    	// older versions stored some args differently
	    	if (attrs.getVersion() < 2)
	    	{
	    		// A text element's arg 6 was once a boolean; true becomes ScrollMode.Scroll's
	    		// ordinal and false ScrollMode.None's, wrapped in an Argument bundle for readArg.
	    		if (kind == WidgetType.TEXT && i == 6)
	    		{
					Argument arg = new Argument();
					arg.setValue((new BoolArg(attrs.getBundle(AttributeBundle.indexedKey("arg", 6))).getValue()) ? ScrollMode.Scroll.ordinal() :  ScrollMode.None.ordinal());
	    			attrArg = arg.toBundle(0);
				}
	    		else if (kind == WidgetType.WEB)
	    		{
	    		    // For web elements, slot 1 gets a load mode fixed to Uri and the value
	    		    // formerly stored at arg 1 moves to slot 2; other indexes fall through to the
	    		    // standard read.
	    		    if (i == 1)
	    		    	attrArg = new Argument(LoadMode.Uri.ordinal()).toBundle(0);
	    			else if (i == 2)
	    				attrArg = attrs.getBundle(AttributeBundle.indexedKey("arg", 1));
	    		}
			}

	    	if (attrArg == null)
	   			// standard read
	    		attrArg = attrs.getBundle(AttributeBundle.indexedKey("arg", i));

	    	// readArg places the parsed arg at position i in args.
	    	getDefaults().readArg(i, attrArg, args);
	    }
	}

	/**
	 * True when the event at this position has a task that is not the disabled marker written by
	 * disableEvent; used wherever task references are gathered, shown or cloned.
	 */
	private boolean isEventActive(int eventIndex)
	{
		EventType type = getEventTypes()[eventIndex];
		// -936 marks a disabled event
		return hasTaskFor(type) && (getTaskIdFor(type) != -936);
	}

	/**
	 * Inverse of toPixels, truncating toward zero, e.g. 100 px at scale 2.0 gives 50 units.
	 */
	private int toUnits(int pixels)
	{
		return (int)(((double)pixels) / scale);
	}

    /**
     * Only values starting with % go through Variables.expandVariables, along with the coordinate
     * bundle; any other value is returned unchanged, and a null value throws NullPointerException.
     */
    public static String expandIfVariable(Context context, String value, Bundle coordinateData)
    {
        return value.startsWith("%") ? Variables.expandVariables(context, value, false, false, coordinateData) : value;
    }

	public static final String getKindName(Resources r, WidgetType kind)
	{
		return Strings.getString(r, NAME_IDS[kind.ordinal()], new Object[]{});
	}
	
	/**
	 * Collects each kind whose property list contains prop, with AppUtils.indexOf giving -1 for
	 * absent.
	 */
	public static Set getKindsFor(int prop)
	{
		Set<WidgetType> set = new HashSet();
		for (WidgetType t : WidgetType.values())
			if (AppUtils.indexOf(prop, getPropertyIds(t)) != -1)
				set.add(t);

		return set;
	}

	/**
	 * Maps a kind to a newly built default subclass and gives null for a kind not listed; MAP
	 * builds a SceneElement and LIST a ListElement in the standard grid style.
	 */
	public static BaseElement createForKind(Context context, WidgetType kind)
    {
        return kind == WidgetType.BUTTON     ? new ButtonElement() :
               kind == WidgetType.LIST       ? new ListElement(context, GridStyle.Standard) :
               kind == WidgetType.MAP        ? new SceneElement() :
               kind == WidgetType.TEXTEDIT   ? new EditTextElement() :
               kind == WidgetType.RECT       ? new RectElement() :
               kind == WidgetType.OVAL       ? new OvalElement() :
               kind == WidgetType.IMAGE      ? new ImageElement() :
               kind == WidgetType.TEXT       ? new TextElement() :
               kind == WidgetType.DOODLE     ? new DoodleElement() :
               kind == WidgetType.SLIDER     ? new SliderElement() :
               kind == WidgetType.WEB ? new WebElement() : null;

    }

	/**
	 * Get appropriate subclass for this element
	 * @param attrs packed element
	 * @return the element, or null for an unknown class
	 */
	public static BaseElement createFromBundle(AttributeBundle attrs)
	{
	    BaseElement e;
	    // Compares the exact stored class name, so the bundle must hold the simple class name;
	    // each branch passes the whole bundle to that subclass's restoring constructor.
	    if (attrs.getClassName().equals("ButtonElement"))
	        e = new ButtonElement(attrs);
	    else if (attrs.getClassName().equals("SceneElement"))
	        e = new SceneElement(attrs);
	    else if (attrs.getClassName().equals("EditTextElement"))
	        e = new EditTextElement(attrs);
	    else if (attrs.getClassName().equals("RectElement"))
	        e = new RectElement(attrs);
	    else if (attrs.getClassName().equals("OvalElement"))
	        e = new OvalElement(attrs);
	    else if (attrs.getClassName().equals("ImageElement"))
	        e = new ImageElement(attrs);
	    else if (attrs.getClassName().equals("TextElement"))
	        e = new TextElement(attrs);
	    else if (attrs.getClassName().equals("DoodleElement"))
	        e = new DoodleElement(attrs);
	    else if (attrs.getClassName().equals("SliderElement"))
	        e = new SliderElement(attrs);
	    else if (attrs.getClassName().equals("WebElement"))
	        e = new WebElement(attrs);
	    else if (attrs.getClassName().equals("ListElement"))
	        e = new ListElement(attrs);
	    else
	    {
	        Log.error("SE", "unknown element class: " + attrs.getClassName());
	        e = null;
	    }

	    return e;
	}

	/**
	 * Builds the parent search-result entry for this element, named by arg 0 with the kind's icon;
	 * matched is set when the filter matches the element type itself.
	 */
	private FeatureEntry createSceneEntry(Context context, FeatureHost fh)
    {
        Resources r = context.getResources();
	    FeatureEntry eParent = new FeatureEntry(FeatureType.UserSceneElement,
									        getArgText(0),
									        new Attribute(r, getKindIconId(context, kind)),
									        false,
									        this);

	    if (fh.isTypeMatched(context.getResources(), FeatureType.UserSceneElement))
	    	eParent.matched = true;

	    return eParent;
    }

	/**
	 * Adds or removes one overlay icon in the frame, using the drawable id also as the view id so
	 * a later call can find it; rule1 and rule2 are RelativeLayout rules and a negative value
	 * skips one. A second active call finds the view and does nothing; frame must not be null.
	 */
	private void updateIcon(Context context, int id, int rule1, int rule2, boolean active)
	{
		ImageView v = (ImageView)frame.findViewById(id);
		if (active)
		{
			if (v == null)
			{
				v = new ImageView(context);
				v.setId(id);
				v.setImageResource(id);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (rule1 >= 0)
					lp.addRule(rule1);
				if (rule2 >= 0)
					lp.addRule(rule2);
				frame.addView(v, lp);
				frame.requestLayout();
			}
		}
		else
			if (v != null)
				frame.removeView(v);	
	}

	/**
	 * Turns all four input properties off or on together, so a disabled view neither clicks,
	 * long-clicks nor takes focus.
	 */
	public static void setViewDisabled(View v, boolean disabled)
    {
        v.setClickable(!disabled);
        v.setLongClickable(!disabled);
        v.setFocusable(!disabled);
        v.setFocusableInTouchMode(!disabled);
    }

	/**
	 * Tells rebuildDisplay whether to make a new view: whenever none exists, when prefFlags bit 8
	 * is set, and when bit 2 is set for text and button kinds.
	 */
	private boolean isHidden(View d, int prefFlags)
	{
		return (d == null) ||
			   (((kind == WidgetType.TEXT) || (kind == WidgetType.BUTTON)) && ((prefFlags & 2) > 0)) ||
			   ((prefFlags & 8) > 0);
	}
	/**
	 * Returns the shared table row itself, so writing into it changes it for every element of that
	 * kind.
	 */
	public static int[] getPropertyIds(WidgetType kind)
	{
		return PROPERTY_IDS[kind.ordinal()];
	}

	/**
	 * Allocates new arrays, dropping any previous contents; both constructors call it once kind is
	 * set.
	 */
	private void initArrays()
	{
	    int eventCount = getEventTypes().length;
	    taskIds = new int[eventCount];
	    filters = new Filter[eventCount];
	}

	private boolean hasFrame()
	{
		return frame != null;
	}

	/**
	 * The outermost content view: the scroll wrapper when one was made, else the subclass's view;
	 * this is what attachTo adds and applyBackground paints.
	 */
	private View getContentView()
	{
		return (scrollView != null) ? scrollView : getView();
	}

	private static int getKindIconId(Context context, WidgetType type)
	{
		return DisplayUtils.resolveAttr(context, getKindIconAttr(type));
	}

	public static final int getKindNameId(WidgetType kind)
	{
		return NAME_IDS[kind.ordinal()];
	}

	/**
	 * Places a view inside a RelativeLayout parent at the current pixel geometry, using the left
	 * and top margins as the position.
	 */
	private void layoutView(View v)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getWidth(), getHeight());
		lp.setMargins(getX(), getY(), 0, 0);
		v.setLayoutParams(lp);
	}

	public static String[] getDirectionLabels(Resources r)
	{
		return Strings.getStrings(r, DIRECTION_IDS);
	}
	
	public static int getKindIconAttr(WidgetType kind)
	{
		return ICON_ATTRS[kind.ordinal()];
	}

	/**
	 * Renders arg idx as display text by the type code from the defaults. For type 0 a small spec
	 * shows the number itself; otherwise the subclass's display names serve as a lookup, e.g.
	 * value 2 with labels a, b, c shows c. Unknown type codes give ???.
	 */
	private String getParamText(Resources r, int idx)
	{
		String text;

		switch (getArgType(idx))
		{
			case 0:
				if (isSmallArgType(idx))
					text = getArgument(idx).getText();
				else
				{
					String[] labels = getDisplayNames(r, idx);
					if (labels == null)
						text = getArgument(idx).getText();
					else
					{
						int value = getArgument(idx).getValue();
						// A value past the end of the labels falls back to text such as index 5
						// for value 5 with three labels.
						text = (value >= labels.length) ? ("index " + value) : labels[value];
					}
				}
				break;
			case 1:
				text = getArgText(idx);
				break;
			case 3:
				text = getBoolArg(idx).getDisplayText(r);
				break;
			case 4:
				text = getAttribute(idx).getText();
				break;
			case 6:
				text = getSceneArg(idx).getSceneName();
				break;
			default:
				text = "???";
				break;
		}
		
		return text;
	}
	
	/**
	 * The common names come first and then the event's own, so the first four entries are the same
	 * for every event; each call builds a new list.
	 */
	public static List getEventParams(EventType type)
	{
	    List<String> names = new ArrayList<String>();

	    for (String name : COMMON_EXTRA_NAMES)
	    	names.add(name);

	    for (String name : EVENT_PARAM_NAMES[type.ordinal()])
	    	names.add(name);

	    return names;
	}

	public static boolean isTextual(WidgetType type)
	{
		return (type == WidgetType.TEXT) ||
		       (type == WidgetType.TEXTEDIT) ||
		       (type == WidgetType.BUTTON);
	}

	public static boolean isPlain(WidgetType type)
	{
	    // Everything except the two shape kinds and images counts as plain.
	    return !isShapeKind(type) && (type != WidgetType.IMAGE);
	}

	// orientation support

	private boolean hasSizeFor(Orientation o)
	{
		// Both sizes must be positive in pixels, so an unset -1, or a size that truncates to 0 at
		// a small scale, e.g. 1 unit at 0.5, counts as no size.
		return (getWidthFor(o) > 0) && (getHeightFor(o) > 0);
	}
	private int getXFor(Orientation o)
	{
		return toPixels(xs[o.ordinal()]);
	}

	// flags

	private void setInvalid(boolean set)
	{
	    if (set)
	    	state |= BIT_INVALID;
	    else
	    	state &= ~BIT_INVALID;
	}
	
	private static boolean isShapeKind(WidgetType type)
	{
	    return type == WidgetType.OVAL || type == WidgetType.RECT;
	}
	
	private int getWidthFor(Orientation o)
	{
		return toPixels(widths[o.ordinal()]);
	}

	public final void setHeight(int value)
	{
		setHeightFor(orientation, value);
	}

	public final boolean isUpdating()
	{
		return ((state & BIT_UPDATING) > 0);
	}
	
	/**
	 * Unlike getRect, uses the raw stored units without applying scale, so at scale 2.0 a 50-unit
	 * width gives a rect 50 wide where getRect gives 100.
	 */
	public final Rect getBoundsCurrent()
	{
		int x = xs[orientation.ordinal()];
		int y = ys[orientation.ordinal()];
		return new Rect(x,
				        y,
				        x + widths[orientation.ordinal()],
				        y + heights[orientation.ordinal()]);
	}

	protected final boolean hasRefreshBit(int bit)
	{
		return ((state & BIT_REFRESH) > 0);
	}

	public final Rect getRect()
	{
		return new Rect(getX(), getY(), getRight(), getBottom());
	}
	
	protected final void clearRefreshBit(int bit)
	{
		state &= ~BIT_REFRESH;
	}

	/**
	 * Only sets bits; clearing goes through the dedicated setters or clearRefreshBit.
	 */
	protected final void setStateBits(int val)
	{
		state |= val;
	}
	
	/**
	 * Map and text-edit elements keep a fixed size; every other kind can be resized.
	 */
	public final boolean isResizable()
	{
		WidgetType k = kind;
		return (k != WidgetType.MAP) &&
			   (k != WidgetType.TEXTEDIT);
	}

	/**
	 * Does nothing until rebuildDisplay has made a frame; invalidate makes the new colour draw.
	 */
	public final void setFrameColour(int c)
	{
	    if (frame != null)
	    {
	        frame.setFrameColour(c);
	        frame.invalidate();
	    }
	}

	protected boolean needsScroll()
	{
		return false;
	}

	public final ViewGroup getFrame()
	{
		return frame;
	}
	
	public final void setOrientationIndex(int o)
	{
		// Index 2 selects landscape and every other value portrait, e.g. 0 and 1 both give Port.
		orientation = (o == 2) ? Orientation.Land : Orientation.Port;
	}

	/**
	 * Truncates toward zero; -1 units at scale 2.0 gives -2, so an unset value stays negative but
	 * no longer equals -1.
	 */
	protected final int toPixels(int units)
	{
		return (int)(((double)units) * scale);
	}

	/**
	 * Queues a RefreshRunnable on the view's message queue; with no view attached nothing is
	 * queued and the request is not kept.
	 */
	public final void postRefresh()
	{
		if (isAttached())
	    	getView().post(new RefreshRunnable(this));
	}

	/**
	 * A null slot yields a new default from Filter.create on each call, so changes made to it are
	 * not kept; setFilter stores one.
	 */
	public final Filter getFilter(int idx)
	{
		return (filters[idx] == null) ? Filter.create(getEventTypes()[idx]) : filters[idx];
	}
	
	/**
	 * Lays out the frame and content view from the current geometry, then sets padding on the
	 * display by kind. It returns early with a warning when there is neither a scroll wrapper nor
	 * an attached view.
	 */
	protected final void applyPadding()
	{
	    int l, r, t, b;
	    View view;

	    if (hasFrame())
	    	layoutView(frame);

	    // With a scroll wrapper, the wrapper takes the geometry, because the display sits inside
	    // it filling the viewport.
	    if (scrollView != null)
	    	layoutView(scrollView);
	    else if (isAttached())
	    	layoutView(display);
	    else
	    {
	    	Log.warn("SE", "udg: no display");
	    	return;
	    }		    


        view = display;
	    // Sliders get a fixed 20 dp on each side, unaffected by scale.
	    if (kind == WidgetType.SLIDER)
	    {    	
	    	l = AppUtils.dpToPx(20);
	    	r = l;
	    	t = 0;
	    	b = 0;
	    }
	    else if (kind == WidgetType.BUTTON)
	    {
	    	// Side padding is 8 units scaled, e.g. 12 px at scale 1.5. When the view's own top
	    	// padding was smaller than its bottom, top becomes 0 and bottom keeps only the
	    	// difference, e.g. 4 and 10 give 0 and 6.
	    	int s = toPixels(8);

	    	l = s;
	    	r = s;

	    	if (padding[2] < padding[3])
	    	{
	    		t = 0;
	    		b = padding[3] - padding[2];
	    	}
	    	else
	    	{
	    		t = s;
	    		b = s;
	    	}
	    }
	    else if (kind == WidgetType.TEXT)
	    {
	    	// 6 units plus the background border's padding, scaled together, e.g. 6 plus 2 at
	    	// scale 2.0 gives 16 px on every side.
	    	int s = 6;
	    	
	    	if (hasBackground())
	    		s += AppUtils.toPadding(getBackground().getImageSource().getBorderSize());

	    	s = toPixels(s);
	    	l = s;
	    	r = s;
	    	t = s;
	    	b = s;
	    }
	    else if (hasBackground())
	    {
	    	// Other kinds with a background get the border padding unscaled on all sides.
	    	int s = AppUtils.toPadding(getBackground().getImageSource().getBorderSize());
	    	l = s;
	    	r = s;
	    	t = s;
	    	b = s;
        }
	    else
	    	l = r = t = b = 0;
 
	    	
    	// Padding always goes on the display, even when a scroll wrapper holds it.
    	view.setPadding(l, t, r, b);

		// Lists recompute their columns because the padding changes the space they have.
		if (isKind(WidgetType.LIST))
			asList().updateColumns("udg");
	}

	public final List getEventParamsAt(int eventIndex)
	{
		return getEventParams(getEventTypes()[eventIndex]);
	}
	
	/**
	 * Attachment is judged only by the subclass's getView returning a view; postRefresh,
	 * postExpansion and waitUntilReady all rely on it.
	 */
	public final boolean isAttached()
	{
		return getView() != null;
	}

	public final int getEventCount()
	{
		return getEventTypes().length;
	}
	
	public final void clearTaskId(int taskId)
	{
		// Resets each event slot holding taskId to -1; passing -1 changes nothing.
		for (EventType type : getEventTypes())
		{
			int i = indexOfEvent(type);
			if (taskIds[i] == taskId)
				taskIds[i] = -1;
		}
	}

	protected boolean hasExtraInput()
	{
		return false;
	}

	/**
	 * Called by rebuildDisplay to make the content view; a null result leaves padding unrecorded.
	 */
	abstract public View createView(Context context, int prefFlags);
	protected void onUpdate()
	{
	}
	abstract public String getText(Context context);
	
	public final boolean hasInput()
	{
		return (kind == WidgetType.TEXT) ||
			   (kind == WidgetType.TEXTEDIT) ||
			   (kind == WidgetType.LIST) ||
			   (kind == WidgetType.IMAGE);
	}

	// event support

	public boolean hasTaskEvent()
	{
		// True when some event with a task is also one of the shared EVENT_TYPES; an event type a
		// subclass adds outside that list does not count.
		boolean onePresent = false;
		
		for (EventType type : getEventTypes())
		{
			int i = indexOfEvent(type);
			if (taskIds[i] != -1)
				for (EventType notType : BaseElement.EVENT_TYPES)
					if (type == notType)
					{
						onePresent = true;
						break;
					}
		}
		return onePresent;
	}

	public final boolean isInvalid()
	{
		return (state & BIT_INVALID) > 0;
	}

	public final void markCustom()
	{
	    // Bit 1 of the persisted flags.
	    flags |= 1;
	}

	public final boolean isCustom()
	{
		return (flags & 1) > 0;
	}

	public final boolean isShape()
	{
	    return isShapeKind(kind);
	}

	/**
	 * Creates an empty RectElement on first use, after which hasBackground reports true and saveTo
	 * writes it; call hasBackground to test without creating one.
	 */
	public final RectElement getBackground()
	{
	    if (background == null)
	    	background = new RectElement();
	    return background;
	}
	
	public final ImageSource getBackgroundImage()
	{
		return getBackground().getImageSource();
	}

	public final ListElement asList()
	{
		// Throws ClassCastException unless this element is a ListElement.
		return (ListElement)this;
	}

	public final boolean isList()
	{
		return isKind(WidgetType.LIST);
	}

	public final boolean isWeb()
	{
		return isKind(WidgetType.WEB);
	}

	public boolean isSpecial()
	{
		return false;
	}

	/**
	 * Values are pixels at the current orientation and scale.
	 */
	public final String getPositionString()
	{
		return getX() + "," + getY();	
	}

	final public String getSizeString()
	{
		return getWidth() + "x" + getHeight();
	}
	
	public abstract View getView();

	/**
	 * Linear search of getEventTypes(); a type the element does not list runs past the end and
	 * throws ArrayIndexOutOfBoundsException, so callers must pass a supported type.
	 */
	protected final int indexOfEvent(EventType type)
    {
        int i=0;
        EventType[] types = getEventTypes();
        while (types[i] != type)
        	i++;

        return i;
    }

	abstract public EventType[] getEventTypes();

	public String describe(Resources r)
	{
		StringBuilder result = new StringBuilder();
		describeTo(r, result);
		return result.toString();
	}

	/**
	 * Goes through setBounds with origin 0,0, so it also moves the element to the top left in the
	 * current orientation.
	 */
	public final void setSize(int w, int h)
	{
		setBounds(new Rect(0, 0, w, h));
	}

	public final void setWidthFor(Orientation o, int pixels)
	{
	    // Takes pixels and stores units through toUnits.
	    widths[o.ordinal()] = toUnits(pixels);
	}

    /**
     * Bit 8 of the persisted flags; refreshDisplay shows the focus icon from it.
     */
    public final void setShowFocus(boolean on)
	{
		if (on)
			flags |= 8;
		else
			flags &= ~8;
	}

	/**
	 * Bit 4 of the persisted flags; refreshDisplay turns it into VISIBLE or GONE.
	 */
	public final void setVisible(boolean on)
	{
		if (on)
			flags |= 4;
		else
			flags &= ~4;
	}

	public final Scene getScene(int idx)
	{
		return getSceneArg(idx).getScene();
	}

	/**
	 * Uses pixel width and height, e.g. w 100 and width 30 put x at 35; an element larger than the
	 * area gets a negative position.
	 */
	public final void centerIn(int w, int h)
	{
		setX((w - getWidth()) / 2);
		setY((h - getHeight()) / 2);
	}

	public final void setOrientation(Orientation o)
	{
		orientation = o;
	}
	
	/**
	 * Bit 2 of the persisted flags.
	 */
	public final void setLocked(boolean on)
	{
		if (on)
			flags |= 2;
		else
			flags &= ~2;
	}
	
	abstract public int[] getIds();
		

	public final SceneArg getSceneArg(int idx)
	{
		return (SceneArg)args.get(idx);
	}

	/**
	 * Supplies the arg count, types, specs, labels and reading and writing of args for the kind;
	 * almost every arg accessor goes through it.
	 */
	protected abstract ElementDefaults getDefaults();

    /**
     * Pulls the element back inside a scene of the given pixel size, first by shifting left and,
     * when that is not enough, by pinning x to 0 and trimming the width; height works the same
     * way. E.g. x 80 width 40 in a 100-wide scene moves to x 60, while x 10 width 120 becomes x 0
     * width 100.
     */
    public final void fitInsideScene(int sceneWidth, int sceneHeight)
    {
        int delta = getRight() - sceneWidth;
        if (delta > 0)
        {
            if (delta > getX())
            {
                // width doesn't all fit
                // put at left
                int excess = delta - getX();
                setX(0);
                setWidth(getWidth()- excess);
            }
            else
                setX(getX() - delta);
            Log.debug("SE", "fitInsideScene: element off scene right, adjusted bounds, now " + getRect().toShortString());
        }

        delta = getBottom() - sceneHeight;
        if (delta > 0)
        {
            if (delta > getY())
            {
                // height doesn't all fit
                // put at top
                int excess = delta - getY();
                setY(0);
                setHeight(getHeight() - excess);
            }
            else
                setY(getY() - delta);
            Log.debug("SE", "fitInsideScene: element off scene bottom, adjusted bounds, now " + getRect().toShortString());
        }
    }

	/** sets whether the element's view takes input **/
	public final void setDisabled(boolean disabled)
	{
		// display must already exist; a null view throws NullPointerException.
		setViewDisabled(display, disabled);
	}

	public final boolean isKind(WidgetType type)
	{
		return kind == type;
	}

	/**
	 * Casts the stored arg, so a non-text slot throws ClassCastException.
	 */
	@Override
	public final TextArg getTextArg(int idx)
	{
		return (TextArg)args.get(idx);
	}

	public final String getArgText(int idx)
	{
		return getTextArg(idx).getValue();
	}

	protected final boolean hasBackground()
	{
	    return background != null;
	}

	/**
	 * Loads the background image at the current pixel size with the scene's image options and sets
	 * it on the content view; when loadBitmap returns null the previous background stays. scene
	 * must be set.
	 */
	protected final void applyBackground()
	{
        View view = getContentView();

        Bitmap bm = getBackground().getImageSource().loadBitmap(view.getContext(),
        		                                    getWidth(),
                                                    getHeight(),
                                                    scene.getImageOptions());
        if (bm != null)
        {
            Context context = view.getContext();
            ViewUtils.setBackground(view, new BitmapDrawable(context.getResources(), bm));
        }
	}

	public final boolean isBoolArgOn(int idx)
	{
		return getBoolArg(idx).getValue();
	}
	
	/**
	 * Type codes come from the defaults; getParamText switches on them.
	 */
	@Override
	public final int getArgType(int idx)
	{
		return getDefaults().getType(idx);
	}

	public final WidgetType getKind()
	{
		return kind;
	}

    public final double getScale()
    {
        return scale;
    }
    
    abstract public AttributeBundle serialize(int version);    
	public final int getArgInt(int idx)
	{
		return getArgument(idx).getValue();
	}
	
	public final boolean isEditable()
	{
		return (state & BIT_EDITABLE) > 0;
	}

	public final BoolArg getBoolArg(int idx)
	{
		return (BoolArg)args.get(idx);
	}

	public final void toggleEditable()
	{
		setEditable(!isEditable());
	}

	/**
	 * An arg's own setting wins; Unset falls back to the kind's default for that index.
	 */
	@Override
	public final Visibility getVisibility(int idx)
	{
		Visibility v = ((Arg)args.get(idx)).getVisibilitySetting();
		if (v == Visibility.Unset)
			v = getDefaults().getDefaultVisibility(idx);
		return v;
	}

	public final boolean isLocked()
	{
		return (flags & 2) > 0;
	}

	/**
	 * Reads the spec's maximum, which isSmallArgType compares with 1000.
	 */
	public final int getArgTypeCode(int idx)
	{
		return ArgTable.getMax(getDefaults().getSpec(idx));
	}

	public final boolean isShowFocus()
	{
		return 	(flags & 8) > 0;
	}
	
	public final int getArgMin(int idx)
	{
		return ArgTable.getMin(getDefaults().getSpec(idx));
	}
	
	public final void toggleLocked()
	{
		setLocked(!isLocked());
	}
	
	public final int getArgMax(int idx)
	{
		return ArgTable.getMax(getDefaults().getSpec(idx));
	}

	public final String getName()
	{
		return getArgText(0);
	}
	
	public final boolean isPlaced()
	{
		return isPlacedFor(orientation);
	}

	/**
	 * Specs whose code is at most 1000 count as small; getParamText shows them as plain numbers
	 * rather than labels.
	 */
	public final boolean isSmallArgType(int idx)
	{
		return getArgTypeCode(idx) <= 1000;
	}

	public final boolean hasSize()
	{
		return hasSizeFor(orientation);
	}

	public final boolean isArgRequired(int idx)
	{
		return !ArgTable.isOptional(getDefaults().getSpec(idx));
	}

	public final int getX()
	{
		return getXFor(orientation);
	}

	public final String getArgName(int idx)
	{
		return ArgTable.getName(getDefaults().getSpec(idx));
	}

	public final int getY()
	{
		return getYFor(orientation);
	}

	public final int getArgDefault(int idx)
	{
		return ArgTable.getDefault(getDefaults().getSpec(idx));
	}
	
	public final int getRight()
	{
		return getX() + getWidth();
	}

	/**
	 * -1 is the only unset value; the disabled marker still counts as set, which is why
	 * isEventActive checks it separately.
	 */
	public final boolean isTaskSet(int taskIndex)
	{
		return taskIds[taskIndex] != -1;
	}

	public final int getBottom()
	{
		return getY() + getHeight();
	}
	
	public final int getTaskId(int idx)
	{
		return taskIds[idx];
	}

	public final int getWidth()
	{
		return getWidthFor(orientation);
	}

	public final void setX(int pixels)
	{
		setXFor(orientation, pixels);
	}

	public final int getHeight()
	{
		return getHeightFor(orientation);
	}

	public final void setY(int pixels)
	{
		setYFor(orientation, pixels);
	}

	public final void setWidth(int pixels)
	{
	    setWidthFor(orientation, pixels);
	}

	public final boolean isVisible()
	{
		return (flags & 4) > 0;
	}

	@Override
	public final int getArgCount()
	{
		return getDefaults().count();
	}
	
	public abstract String[] getDisplayNames(Resources r, int index);
	
	public String getElementFileName()
    {
		// Lists use menu in the name and other kinds their lower-cased kind name, e.g. a button
		// gives element_button.html.
		return "element_" + (isList() ? "menu" : kind.toString().toLowerCase()) + ".html";
	}

	public final void focusView()
	{
		// The view is made focusable first, because requestFocus does nothing on a view that
		// cannot take focus.
		View v = getView();
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();		
	}

	public final int getYFor(Orientation o)
	{
		return toPixels(ys[o.ordinal()]);
	}

	public final int getHeightFor(Orientation o)
	{
		return toPixels(heights[o.ordinal()]);
	}

	public final View getDisplay()
	{
		return display;
	}

	public final String getParamLabel(Resources r, int idx)
	{
		return Strings.getString(r, getDefaults().getLabelId(idx), new Object[]{});
	}
	
	public final void setTaskId(int idx, int taskId)
	{
	    taskIds[idx] = taskId;
	}

	public final void setArgText(int idx, String v)
	{
		getTextArg(idx).setValue(v);
	}

	public final void setName(String name)
	{
		setArgText(0, name);
	}

	/**
	 * Makes only what is missing or must be remade: the content view, a scroll wrapper when the
	 * subclass needs scrolling and prefFlags bit 2 is clear, and the frame when bit 4 is set. An
	 * existing display is kept unless isHidden says otherwise.
	 */
	protected final void rebuildDisplay(Context context, int prefFlags)
	{
		if (isHidden(display, prefFlags))
		{
			display = createView(context, prefFlags);
			if (display != null)
			{
				// Recorded as left, right, top, bottom for applyPadding.
				padding[0] = display.getPaddingLeft();
				padding[1] = display.getPaddingRight();
				padding[2] = display.getPaddingTop();
				padding[3] = display.getPaddingBottom();
			}
		}
		
		// The wrapper takes getView(), so the subclass must return the display just made; the
		// wrapper is made once and kept until recycle.
		if (needsScroll() && ((prefFlags & 2) == 0)
				&& (scrollView == null))
		{
			scrollView = new ScrollView(context);
			scrollView.setFillViewport(true);
			scrollView.addView(getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		if (((prefFlags & 4) > 0) &&
				isHidden(frame, prefFlags))
			{
				frame = new MyRelativeLayout(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				frame.setLayoutParams(lp);
				frame.setFrame(true);
				frame.setFrameWidth(6);
				frame.setFrameStyle(FrameStyle.ShortSquareDots);
			}
	}

	public final void attachTo(ViewGroup parent)
	{
	    // The content view goes in first and the frame after, so the frame draws above it;
	    // applyPadding gives both their positions.
	    parent.addView(getContentView());
	    if (hasFrame())
	    	parent.addView(frame);

	}

	public void onValueChanged(String oldVal, String newVal)
	{
	}

    public final void setXFor(Orientation o, int units)
	{
		// Takes a pixel value and stores units through toUnits.
		xs[o.ordinal()] = toUnits(units);
	}

	public String getTitle(Resources r)
	{
		return null;
	}

	@Override
	public final Attribute getAttribute(int idx)
	{
		return (Attribute)args.get(idx);
	}

    public void setListeners(ElementEventListener l, FilterRegistry f)
    {
        // Binding needs a display, so rebuildDisplay must run first; otherwise only an error is
        // logged.
        if (display == null)
            Log.error("SE", "setHandler: no display");
        else
            bindListeners(l, f);
    }

	public abstract void bindListeners(ElementEventListener l,
										FilterRegistry f);

	public final void setEditable(boolean on)
	{
		if (on)
			state |= BIT_EDITABLE;
		else
			state &= ~BIT_EDITABLE;
	}

	/**
	 * Passes the event and its task id to the listener; the caller's extra variables come first in
	 * the list, then event type, element name and element type. The id may be -1 or the disabled
	 * marker, since nothing here checks it.
	 */
	protected final void fireEventWithActions(ElementEventListener listener, EventType type, Param[] params, ReplacementVariable... extra)
	{
		int taskId = getTaskIdFor(type);

		List<ReplacementVariable> l = new ArrayList<ReplacementVariable>();

		for (ReplacementVariable rv : extra)
			l.add(rv);

		l.add(new ReplacementVariable("%event_type", type.toString()));
		l.add(new ReplacementVariable("%element_name", getArgText(0)));
		l.add(new ReplacementVariable("%element_type", kind.toString()));

		listener.onEvent(type, taskId, params, l);
	}

	protected final void fireEvent(ElementEventListener listener, EventType type, ReplacementVariable... extra)
	{
		fireEventWithActions(listener, type, null, extra);	
	}

	/**
	 * Filter.create returning null marks an event type this element cannot handle.
	 */
	public final boolean isEventSupported(int idx)
	{
		return Filter.create(getEventTypes()[idx]) != null;
	}

	public final boolean hasTaskFor(EventType type)
	{
		return isTaskSet(indexOfEvent(type));
	}

	public final int getBottomFor(Orientation o)
	{
		return getYFor(o) + getHeightFor(o);
	}

	public final int getTaskIdFor(EventType type)
    {
        int ti = indexOfEvent(type);

        return taskIds[ti];
    }

	public final void setHeightFor(Orientation o, int pixels)
	{
	    heights[o.ordinal()] = toUnits(pixels);
	}

	/**
	 * Rect.intersects with an empty box at the point needs strict inequalities, so only points
	 * strictly inside count and a point on any edge is outside.
	 */
	public final boolean containsPoint(int x, int y)
	{
		return getRect().intersects(x, y, x, y);
	}

	@Override
	public final Argument getArgument(int idx)
	{
		return (Argument)args.get(idx);
	}
	
	/**
	 * Adds a task ref for each active event plus refs from buttons, lists and images, into the
	 * given set or a new one; validate checks each ref.
	 */
	public final Set collectRefs(PackageManager pm, Set set)
	{
		if (set == null)
			set = new HashSet();

	    for (EventType type : getEventTypes())
	    {
	        int ti = indexOfEvent(type);

	        if (isEventActive(ti))
	            set.add(new EntityRef(EntityType.Task, taskIds[ti]));
	    }

	    switch (kind)
	    {
	        case BUTTON     : ((ButtonElement)this).loadIcons(set); break;
	        case LIST       : asList().addListRefs(set); break;
	        case IMAGE      : ((ImageElement)this).addImageRefs(set); break;
	        default         :
	    }

	    return set;
    }

	/**
	 * Installs a click and a long-click listener only for events with a registered filter; without
	 * a long-click filter the view is made not long-clickable. Returns whether either listener was
	 * installed.
	 */
	protected final boolean setClickHandler(View v, FilterRegistry f, ElementEventListener l)
    {
		boolean found = false;
		
	    if (v == null)
	        Log.error("SE", "setClickHandler: null display, type " + kind);
	    else
	    {
	    	if (f.hasFilter(EventType.Click))
	    	{
				v.setOnClickListener(new FakeClickListener(this, v, l));
				found = true;
	    	}
	    	if (f.hasFilter(EventType.LongClick))
	    	{
	            v.setOnLongClickListener(new ElementLongClickListener(this, l));
				found = true;
	    	}
	    	else
	    		v.setLongClickable(false);
	    }
	    return found;
    }

	public boolean replaceText(String was, String is)
	{
		return hasBackground() ? background.replaceText(was, is) : false;
	}

	public abstract BaseElement duplicate(boolean cloneTasks);

	/**
	 * Tests raw stored x and y for -1 before scaling, since a scaled -1 would no longer equal -1.
	 */
	final boolean isPlacedFor(Orientation o)
	{
		return hasSizeFor(o) && (xs[o.ordinal()] != -1) && (ys[o.ordinal()] != -1);
	}

    /**
     * Builds a search-result tree for this element, or returns null when nothing matches. The
     * parent entry is made up front when the name or element type matches, otherwise only when a
     * task, arg or list item matches. Children are existing entries whose task id equals an active
     * event's task, args whose label or value match, and matching list items.
     */
    public final FeatureEntry buildEntry(List entries, Context context, FeatureHost sceneFilter)
    {
        FeatureEntry eParent = null;

        Resources r = context.getResources();
        String name = getArgText(0);

        boolean active = sceneFilter.isTypeMatched(r, FeatureType.UserSceneElement);
        boolean u = sceneFilter.matches(name);
        if (u || active)
	        eParent = new FeatureEntry(FeatureType.UserSceneElement,
	        						 name,
	        						 new Attribute(r, getKindIconId(context, kind)),
	        						 u,
	        						 this);

	    for (int i=0; i<getEventTypes().length; i++)
	    {
	        if (isEventActive(i))
	        {
	            int taskId = taskIds[i];

	            Iterator it = entries.iterator();
	            while (it.hasNext())
	            {
	            	FeatureEntry e = (FeatureEntry)it.next();
	                if (e.getTaskId() == taskId)
	                {
	                    if (eParent == null)
	                        eParent = createSceneEntry(context, sceneFilter);

	                    eParent.addChild(e);
	                }
	            }
	        }
	    }

	    // arguments
	    Resources res = context.getResources();
	    // Starts at 1 because arg 0 is the name, already matched above.
	    for (int idx=1; idx<getDefaults().count(); idx++)
	    {
	    	String label = getParamLabel(res, idx);
	    	String value = getParamText(res, idx);

	    	if (sceneFilter.matches(label) || sceneFilter.matches(value))
	    	{
	    	    if (eParent == null)
	    	        eParent = createSceneEntry(context, sceneFilter);

	    	    eParent.addChild(new FeatureEntry(FeatureType.UserSceneElementParam,
	    	    		 (label + ": " + value),
                             true,
                             (Arg)args.get(idx)));
	    	}
	    }

	    // list items
	    if (isKind(WidgetType.LIST))
	    {
	    	List lItems = ListElement.buildItems(r, sceneFilter, asList().getItems());

	    	if (lItems != null)
	    	{
	    	    if (eParent == null)
	    	        eParent = createSceneEntry(context, sceneFilter);
	    	    eParent.addChildren(lItems);
	    	}
	    }

	    // active means eParent was created up front, so this never dereferences null.
	    if (active)
	    	eParent.matched = true;
	    
	    return eParent;
    }

    public final void clearScene()
    {
        scene = null;
    }

    /**
     * Changes only the conversion factor, not the stored units, so every pixel getter moves at
     * once, e.g. a 50-unit width reads 50 at 1.0 and 75 at 1.5.
     */
    public void scaleTo(double factor)
    {
        scale = factor;
    }

    /**
     * Scales only the current orientation's pixel geometry, truncating each product.
     */
    public final void scaleGeometry(double scaleX, double scaleY)
    {
    	setX((int)((double)getX() * scaleX));
    	setY((int)((double)getY() * scaleY));

    	setWidth((int)((double)getWidth() * scaleX));
    	setHeight((int)((double)getHeight() * scaleY));
    }

    public final void setArgInt(int idx, int value)
	{
		getArgument(idx).setValue(value);
	}
    
    @Override
    public final void setArgValue(int idx, String value)
	{
		setArgText(idx, value);
	}

    public final void setArg(int idx, Attribute arg)
    {
        args.set(idx, arg);
    }

    public final void setSceneArg(int idx, Scene scene)
    {
        getSceneArg(idx).setScene(scene);
    }

    public final void setFilter(int eventIndex, Filter filter)
    {
        filters[eventIndex] = filter;
    }

    public final void setBoolArg(int idx, boolean value)
    {
        getBoolArg(idx).setOn(value);
    }

    /**
     * Blocks the calling thread in steps of intervalMS until a view is attached or maxMS has
     * passed; a notify on this element ends a step early. It returns without saying which
     * happened, so callers check isAttached.
     */
    public final void waitUntilReady(long maxMS, long intervalMS)
    {
        if (!isAttached())
        {
            long endBy = System.currentTimeMillis() + maxMS;

            while (!isAttached() && (System.currentTimeMillis() < endBy))
                synchronized (this)
                {
                    try
                    {
                        this.wait(intervalMS);
                    }
                    catch (Exception e)
                    {
                        Log.debug("SE", "wait: " + getArgText(0) + " exc: " + e.getMessage());
                    }
                }
        }
    }

    abstract protected void updateDisplay(Context context, String scenePath, int displayFlags);

    public final void postExpansion(Context context, String scenePath, String origin, Bundle data)
    {
        if (isAttached())
            getView().post(new ExpandRunnable(this, context, scenePath, origin, data));
    }

    /**
     * Applies visibility, background and the frame's warning and focus icons, then lets the
     * subclass redraw content through updateDisplay; without a display it only logs.
     */
    public final void refreshDisplay(Context context, SceneContext sceneContext, String scenePath, String origin, int displayFlags)
    {
        if (display == null)
            Log.warn("SE", "udc: no display");
        else
        {
        	int visibility = isVisible() ? View.VISIBLE : View.GONE;

			display.setVisibility(visibility);

	        if (hasBackground())
	        	applyBackground();

			if (hasFrame())
			{
				// The warning icon follows the state that validate left.
				updateIcon(context, R.drawable.cust_warning, RelativeLayout.CENTER_IN_PARENT, -1, isInvalid());
				updateIcon(context, 
			                DisplayUtils.resolveAttr(context, R.attr.iconFocus),
			                RelativeLayout.ALIGN_PARENT_RIGHT,
			                RelativeLayout.ALIGN_PARENT_TOP,
			                isShowFocus());
			}
	        updateDisplay(context, scenePath, displayFlags);
        }
    }

	/**
	 * Validate references to entities such as tasks
	 *
	 */
	public final void validate(PackageManager pm, SceneContext sc)
	{
		// Cleared first so an earlier failure does not stick; then any invalid ref, or any set
		// task the context knows that reports a problem, marks the element invalid.
		setInvalid(false);

		Set refs = collectRefs(pm, null);
		for (Iterator riter = refs.iterator(); riter.hasNext();)
			if (!((EntityRef)riter.next()).isValid(pm, sc))
				{
					setInvalid(true);
					break;
				}

		// Tasks are checked only when all refs resolved, since one failure is enough.
		if (!isInvalid())
		{
			for (int i=0; i<getEventTypes().length; i++)
				if (isTaskSet(i))
				{
					int taskId = taskIds[i];
					if (sc.hasTask(taskId) &&
						sc.getTaskById(taskId).hasProblem((Context) null))
					{
						setInvalid(true);
						break;
					}
				}
		}
	}

	/**
	 * Writes a plain-text summary: name and kind name, raw stored geometry for both orientations,
	 * each arg from index 1 with label and text, then an Events header only when at least one
	 * event is active.
	 */
	public void describeTo(Resources r, StringBuilder result)
	{
		boolean showHeader = true;

		int portIndex = Orientation.Port.ordinal();
		int landIndex = Orientation.Land.ordinal();

		result.append(getArgText(0)).append('/').append(Strings.getString(r, NAME_IDS[kind.ordinal()], new Object[]{})).append("\n");
		result.append("\tGeometry:\n");
		// These are stored units, not pixels.
		result.append("\t\tP:").append(xs[portIndex]).append(",").append(ys[portIndex]).append(' ').append(widths[portIndex]).append("x").append(heights[portIndex]);
		result.append(" L:").append(xs[landIndex]).append(",").append(ys[landIndex]).append(' ').append(widths[landIndex]).append("x").append(heights[landIndex]);
		result.append('\n');

		// args
		result.append("\tContent:\n");
		for (int idx=1; idx<args.size(); idx++)
    		result.append("\t\t").append(getParamLabel(r, idx)).append(": ").append(getParamText(r, idx)).append('\n');

		EventType[] types = getEventTypes();
		for (int i=0; i<types.length; i++)
			if (isEventActive(i))
			{
				if (showHeader)
				{
					result.append("\tEvents:\n");
					showHeader = false;
				}
				result.append("\t\t").append(types[i].toString()).append(": ").append(taskIds[i]).append('\n');
			}
	}

	public final void setBounds(Rect r)
	{
		setX(r.left);
		setY(r.top);
		setWidth(r.right - r.left);
		setHeight(r.bottom - r.top);
	}

	public final void setDisplay(View view)
    {
        if (view == null)
            Log.warn("SE", "setDisplay: refusing to set null");
        else
            display = view;
    }

    public final void setOverlayMode(OverlayMode mode)
	{
		overlayMode = mode;
	}

	protected final void setStrokeHandler(View v, FilterRegistry f, ElementEventListener l, boolean consumeTouch)
    {
        if (v == null)
            Log.error("SE", "setStrokeHandler: null display, type " + kind);
        else if (f.hasFilter(EventType.Stroke))
            v.setOnTouchListener(new StrokeTouchListener(this, consumeTouch, f, l));
    }

    /**
     * Throws ClassCastException for any ViewGroup that is not a MyRelativeLayout.
     */
    protected final void setFrame(ViewGroup frame)
    {
        if (frame == null)
            Log.warn("SE", "setFrame: refusing to set null");
        else
            this.frame = (MyRelativeLayout)frame;
    }

    public final void setYFor(Orientation o, int pixels)
    {
        ys[o.ordinal()] = toUnits(pixels);
    }
    
	/**
	 * Goes through pixels and back, so at a scale other than 1.0 values can shift, e.g. 7 units at
	 * 1.5 become 10 px and then 6 units.
	 */
	public final void copyGeometry(Orientation source, Orientation target)
	{
		setWidthFor(target, getWidthFor(source));
	    setHeightFor(target, getHeightFor(source));
	    setXFor(target, getXFor(source));
	    setYFor(target, getYFor(source));
	}

    public final void copyFrom(BaseElement element)
    {
        // Copies through pixels, so each element's own scale is applied on the way out and in.
        for (Orientation o : Orientation.values())
        {
            setXFor(o, element.getXFor(o));
            setYFor(o, element.getYFor(o));
            setWidthFor(o, element.getWidthFor(o));
            setHeightFor(o, element.getHeightFor(o));
        }
    }

    /**
     * Registers a filter for every event that has a task or an explicit filter, using the default
     * filter for a null slot, then hands the registry to setListeners; events with neither get no
     * filter.
     */
    public final void setEventHandler(ElementEventListener eventListener)
    {
        FilterRegistry ef = new FilterRegistry(this);

        for (EventType type : getEventTypes())
        {
            int i = indexOfEvent(type);

            if ((taskIds[i] != -1) || (filters[i] != null))
                ef.addFilter(type, getFilter(i));
        }

        setListeners(eventListener, ef);
    }

    /**
     * Replaces set task ids found as keys in map, whose values must be Integers; ids not in the
     * map stay. The int id is boxed for the lookup, so the map must use Integer keys.
     */
    public final void remapTaskIds(Map map)
    {
	    for (int i=0; i<getEventTypes().length; i++)
	    	if (isTaskSet(i))
			{
				int taskId = taskIds[i];
				if (map.containsKey(taskId))
				{
					int newTaskId = ((Integer)map.get(taskId)).intValue();
					Log.debug("SE", getArgText(0) + ": remap taskID " + taskId + " -> " + newTaskId);

					taskIds[i] = newTaskId;
				}
			}
	}

    public final void setBackgroundImage(ImageSource iS)
    {
        background = new RectElement(iS);
    }

	public final void disableEvent(EventType ev, int profId)
	{
		int index = indexOfEvent(ev);
		// isEventActive skips this marker, but the slot still counts as set for isTaskSet and
		// saveTo.
		taskIds[index] = -936;
	}

	public void saveTo(AttributeBundle attrs, int serializeFlags)
	{
		StringBuilder s = new StringBuilder();

	    // Raw units, portrait then landscape, in the order the bundle constructor parses, e.g.
	    // 0,0,100,50,-1,-1,-1,-1 for an element placed only in portrait.
	    s.append(String.valueOf(xs[0])).append(',').append(String.valueOf(ys[0]))
	     .append(',').append(String.valueOf(widths[0])).append(',').append(String.valueOf(heights[0]))
	     .append(',').append(String.valueOf(xs[1])).append(',').append(String.valueOf(ys[1]))
	     .append(',').append(String.valueOf(widths[1])).append(',').append(String.valueOf(heights[1]));

	    attrs.putString("geom", s.toString());

	    if (background != null)
	        attrs.putBundle("background", background.serialize(serializeFlags));

	    if (flags > 0)
			attrs.putInt("flags", flags);

	    for (int idx=0; idx<getEventTypes().length; idx++)
	    {
	        boolean filterPresent = filters[idx] != null;
	        // A filter is written when it has content or its event has a task, keyed by event
	        // position, so restoring needs getEventTypes to keep the same order.
	        if (filterPresent &&
	        	(!filters[idx].isEmpty() || isTaskSet(idx)))
	            attrs.putBundle(AttributeBundle.indexedKey("filter", idx), filters[idx].serialize(0)); 

	        // The lower-cased key is the second name the bundle constructor tries.
	        if (isTaskSet(idx))
	            attrs.putInt((getEventTypes()[idx].toString().toLowerCase()) + "Task", taskIds[idx]);
	    }

		getDefaults().writeArgs(attrs, args, serializeFlags);
	}

	public final void setScene(Scene scene)
	{
		this.scene = scene;	
	}

	public void collectVariables(boolean isTest, Set vars, boolean local, boolean builtin)
	{
		Variables.collectArgVarsFrom(this, isTest, vars, local, builtin);
	}

    public final void cloneTasks(SceneManager data)
    {
        // For each active event, copies an unnamed task into data and points the slot at the copy;
        // named tasks stay shared.
        for (int i=0; i<getEventTypes().length; i++)
            if (isEventActive(i))
            {
                int taskId = taskIds[i];
                ProfileTask task = data.getTaskById(taskId);

                if (task == null)
                    Log.error("SE", "cloneTask: skipping unknown task ID " + taskId);
                else if (!task.hasName())
                {
                    ProfileTask newTask = task.copy();

                    // The copy's id is reset to -1 before addTask, and getId is read only
                    // afterwards for the slot's new value.
                    newTask.setId(-1);

                    data.addTask(newTask);

                    taskIds[i] = newTask.getId();
                }
            }
    }

	/**
	 * The pressed look on a tap. True asks FakeClickListener to post clearPressed.
	 */
	protected boolean showPressed()
	{
		return false;
	}

	protected void clearPressed()
	{
	}

	/**
	 * Whether the element's content uses the variable name; kinds that show variables override
	 * this.
	 */
	public boolean matches(String name, String value)
	{
		return false;
	}

	public void requestFocus()
	{
		focusView();
	}

	/**
	 * Drops the views so that they can be collected; rebuildDisplay makes new ones.
	 */
	public final void recycle()
	{
		// After this hasFrame is false and display is null, so rebuildDisplay must run before
		// applyPadding, setDisabled or setListeners.
		display = null;
		scrollView = null;
		frame = null;
	}

	/**
	 * An int arg with a "min:max:default" spec is edited with a slider.
	 */
	public final boolean isSlider(int idx)
	{
		// e.g. 0:100:50 splits into three parts; specs with two or four parts do not count.
		return (getArgType(idx) == 0) && (getDefaults().getSpec(idx).split(":").length == 3);
	}

	/**
	 * The line count of a text arg: the second part of its spec, e.g. 2 for "w:2:?".
	 */
	public final int getLines(int idx)
	{
		String[] parts = getDefaults().getSpec(idx).split(":");
		// A spec without a colon gives 1; a non-numeric second part throws NumberFormatException.
		return (parts.length > 1) ? Integer.parseInt(parts[1]) : 1;
	}

	/**
	 * The kinds whose arg 3 (0 to 200, 100 by default) the editor shows shifted down by 100.
	 */
	public static boolean hasOffsetArg(WidgetType kind)
	{
		return kind == WidgetType.BUTTON || kind == WidgetType.TEXT || kind == WidgetType.TEXTEDIT;
	}

	/**
	 * Content whose references all resolve (see validate).
	 */
	public boolean hasValidContent()
	{
		return !isInvalid();
	}

	/**
	 * An update of the view is under way.
	 */
	public boolean isPending()
	{
		return isUpdating();
	}

	public boolean isFinished()
	{
		return !isUpdating();
	}

	/**
	 * A refresh has been asked for and not yet shown.
	 */
	public boolean isChanged()
	{
		return hasRefreshBit(BIT_REFRESH);
	}

	/**
	 * The editor shows the selected element's frame.
	 */
	public final void setSelected(boolean selected)
	{
		if (frame != null)
		{
			frame.setFrame(selected);
			frame.invalidate();
		}
	}

	/**
	 * Focuses the first (or last) child that takes focus.
	 */
	public static void applyFocus(ViewGroup parent, boolean first)
	{
		int n = parent.getChildCount();
		for (int i = 0; i < n; i++)
		{
			// With first false the children are walked from the end, e.g. with 3 children the
			// order is 2, 1, 0; the loop stops at the first visible child that is focusable.
			View v = parent.getChildAt(first ? i : n - 1 - i);
			if (v.isFocusable() && v.getVisibility() == View.VISIBLE)
			{
				v.requestFocus();
				break;
			}
		}
	}
}
