/*
 * A list element that shows ListItems in a GridView through a ListBuilderAdapter built on the same
 * items list. Argument 1 picks the mode: Manual items are edited and saved, VarArray reads the
 * variable's numbered entries from 1 up, and Var splits one variable's value at commas. Edits and
 * matching variable changes set dirty; updateDisplay then refills the items, creates the adapter
 * or notifies it, and sets the column count. Argument 3 holds the selection mode, argument 4 the
 * layout scene, and arguments 5 and 6 the spacing. Click callbacks first change the selection,
 * then fire events with tap and selection variables.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ListElement extends BaseElement implements ElementInterface {

	private static final int resourceIds[] = new int[] { 367, 1275 };
    
	/**
	 * Returned by getSelectionLabels.
	 */
	private static final int labelResourceIds[] = new int[] { 1489, 1656 };
	
	/**
	 * Resolved by getDisplayNames for list id 3 (selection) and list id 1 (mode).
	 */
	private static int selectionResourceIds[] = new int[] { 1603, 1470, 1696 };
	private static int modeResourceIds[] = new int[] { 645, 677, 1638 };
	
	protected static final ElementDefaults defaultProps = new ElementDefaults(
			4,
			1, 1205, "sename:1", 0,
			0, 1626, "", 0,
			1, 1638, "var:1", 0,
			0, 1015, "", 0,
			6, 1478, "", 0,
			0, 766, "0:100:1", 0,
			0, 1376, "0:100:1", 0
			);
	        
    private static final EventType[] triggerTypes = new EventType[] { EventType.ItemClick, EventType.ItemLongClick };

	/**
	 * This same list is handed to the adapter, so changes show once the adapter is notified.
	 * setItems replaces the reference.
	 */
	List items = new ArrayList<ListItem>();
	/**
	 * Null until createAdapter runs; createView and a new display reset it.
	 */
	private ListBuilderAdapter adapter = null;
	/**
	 * True means the items must be rebuilt from the mode's source on the next updateDisplay. It
	 * starts true so the first display loads them.
	 */
	private boolean dirty = true;
	/**
	 * -1 matches no real count, so the first updateColumns on a visible list sets the columns.
	 */
	private int columnCount = -1;

	public static String getElementName() { return "ListElement"; }
    public static int getElementVersion() { return 1; }

    public ListElement(Context c, GridStyle gs) {
    	super(WidgetType.LIST);
    	
    	// attribute 4 holds the layout properties
    	if(!getSceneArg(4).hasValue()) {
    		// The layout scene is only built when the element has none, so one read from a bundle
    		// is kept.
    		setSceneArg(4, SceneFactory.createListLayout(c, gs));
    	}
    }

    public ListElement(AttributeBundle b) {
    	super(WidgetType.LIST, b, ListElement.getElementName(), ListElement.getElementVersion());

        // Items are read for every mode here, but serialize only writes them in Manual mode.
        loadItems(b, items);
    }

    // manual mode
    public static List buildItems(Resources res, FeatureHost f, List items) {
		List<FeatureEntry> entries = null;
    	for(Iterator i = items.iterator(); i.hasNext() ; ) {
    		ListItem li = (ListItem)i.next();
    		
    		String label = li.getLabel();
    		FeatureEntry le = null;
    		// An item whose label matches gets an entry flagged true; an item matched only through
    		// its action gets one flagged false. In both cases the action entry is added as a
    		// child.
    		if(f.matches(label)) {
        		Attribute icon = null;
    			if(li.hasIcon())
    				icon = li.getIcon();
    			
    			le = new FeatureEntry(FeatureType.UserListItem, label, icon, true, li);
    		}
    		if(li.hasAction()) {
    			FeatureEntry action = li.getAction().toListEntry(res, f);
    			if(action != null) {
    				if(le == null) {
    					Attribute icon = null;
    	    			if(li.hasIcon())
    	    				icon = li.getIcon();
    	    			
    	    			le = new FeatureEntry(FeatureType.UserListItem, label, icon, false, li);
    				}
    				le.addChild(action);
    			}
    		}
    		
    		if(le != null) {
    			if(entries == null)
    				entries = new LinkedList<FeatureEntry>();
    			entries.add(le);
    		}
    	}
        return entries;
    }
    
    public static void saveItems(List items, AttributeBundle b, int flags) {
        // An empty list writes no keys, so hasItems reports false when the element is read back.
        if(items.size() > 0)
            b.writeList("item", items, flags);
    }
    public static boolean hasItems(AttributeBundle b) {
        return b.has(AttributeBundle.indexedKey("item", 0));
    }
    public static void loadItems(AttributeBundle b, List items) {
        // Reads item0, item1 and so on until the first missing key, so a gap ends the load.
        for(int i = 0 ; ; i++) {
            String id = AttributeBundle.indexedKey("item", i);
            if(!b.has(id))
                break;
            else
                items.add(new ListItem(b.getBundle(id)));
        }
    }
    
    public static String[] getSelectionLabels(Resources res) {
    	return Strings.getStrings(res, labelResourceIds);
	} 
	
	public final void deleteItem(int index) {
		if(index >= items.size())
			Log.warn("SEL", "deleteItem: bad index: " + index + " size " + items.size());
		else {
			items.remove(index);
			// dirty is only set after a real removal.
			dirty = true;
		}
	}
    
	public final boolean selectItem(int index) {
		boolean bOK = false;
		if(index >= items.size()) {
			Log.info("SEL", "select: bad index: " + index + ", only " + items.size() + " items");
		} else {
			// In Single mode the other items are cleared first. In None mode nothing changes, but
			// the call still reports success.
			SelectionMode sm = getSelectionMode("select " + index);
			if(sm != SelectionMode.None) {
				if(sm == SelectionMode.Single)
					clearSelection();
				((ListItem)items.get(index)).select();
			}
			bOK = true;
		}
		return bOK;
	}
	public final boolean deselectItem(int index) {
		boolean bOK = false;
		if(index >= items.size()) {
			Log.info("SEL", "deselect: bad index: " + index + ", only " + items.size() + " items");
		} else {
			((ListItem)items.get(index)).deselect();
			bOK = true;
		}
		return bOK;
	}

	public final void setSpacing(int h, int v) {
		setArgInt(5, h);
		setArgInt(6, v);
	}

	public final void moveItem(int from, int to) {
	    int nItems = items.size();
	    if(from > nItems - 1)
	        Log.warn("SEL", "moveItem: from too large (" + from + "/" + nItems + ")");
	    else if(to > nItems - 1)
	        Log.warn("SEL", "moveAction: to too large (" + to + "/" + nItems + ")");
	    else if(from != to) {
	    	// to is applied to the shortened list. Example: with 4 items, moving 0 to 3 removes
	    	// item 0, leaving 3, and inserting at 3 puts it last.
	    	ListItem item = (ListItem)items.remove(from);
	        items.add(to, item);
	        dirty = true;
	    }
	}
	
    /**
     * A null attribute clears the icon. A component icon whose activity label is found also sets
     * the label and builds an action with code 20 from that component and label.
     */
    public final void setItemIcon(PackageManager pm, int index, Attribute a) {
        ListItem item = getItem(index);
        if(a == null)
            item.getIcon().clear();
        else {
            item.setIcon(a);

            // if a shortcut, also make it the action
            if(a.isComponent()) {
                String label = PackageChecker.getActivityLabel(pm, PackageChecker.findActivity(pm, new ComponentName(a.getPackageName(), a.getClassName())));
                if(label != null) {
                    item.setLabel(label);

                    Param action = new Param(20);
                    action.setArg(0,
                            a.getPackageName(), a.getClassName(), label);
                    action.setArg(1, "");
                    action.setArg(2, false);
                    
                    item.setAction(action);
                }

            }
        }
        // The adapter is told on every path, including the null case.
        refreshAdapter();
    }
    
    /**
     * A null action is ignored. For an app argument (kind 2) the label comes from the app and, if
     * asked, the icon too. For a string argument (kind 1) the string becomes the label, and a task
     * of that name supplies its icon if it has one.
     */
    public final void setItemFromAction(SceneContext c, PackageManager pm, int index, Param action, boolean useAppIcon) {
        if(action != null) {
            ListItem item = getItem(index);
            item.setAction(action);

            if(action.getArgCount() > 0) {
                if(ActionSpecs.getArgKind(action.getCode(), 0) == 2) {
                    AppArg arg = action.getAppArg(0);

                    if(useAppIcon) {
                        Attribute icon = new Attribute();
                        icon.setComponent(arg.getPackageName(), arg.getClassName());
                        item.setIcon(icon);
                    }

                    String appLabel = PackageChecker.getAppLabel(pm, arg.getPackageName());
                    if(appLabel != null)
                        item.setLabel(appLabel);

                } else if(ActionSpecs.getArgKind(action.getCode(), 0) == 1) {
                    String label = action.getStringArg(0).getValue();
                    // A value beginning with % is a variable, so the label and icon are left as
                    // they were.
                    if(!label.startsWith("%")) { // not variable substitution
                        if (c.isTaskNameUsed(label)) {
                            // use the task's icon if it has one
                            ProfileTask task = c.getTaskByName(label);
                            if (!task.getIcon().isEmpty())
                                item.setIcon(task.getIcon());
                        }
                        item.setLabel(label);
                    }
                }
            }
            refreshAdapter();
        }
    }
	
    private void refreshAdapter() {
        // With no adapter yet, the next updateDisplay reads the list fresh anyway.
        if(adapter != null)
            adapter.notifyDataSetInvalidated();    	
    }
    
	public final ListBuilderAdapter createAdapter(Context context, ListBuilderHelper builderHelper, ListBuilderTarget builderTarget, String tag) {
		// Each call replaces the adapter. The tag is only used in the log text passed to
		// getSelectionMode.
		adapter = new ListBuilderAdapter(context, builderHelper, builderTarget, items, getScene(4), null);
		adapter.setSelectionMode(getSelectionMode("createAdapter mode " + builderTarget + " tag " + tag));
		return adapter;
	}

    @Override
    public final boolean hasValidContent() {
    	// Items with actions count as valid content even when the base check fails.
    	if(super.hasValidContent())
    		return true;
    	for(Iterator i = items.iterator(); i.hasNext(); ) {
    		ListItem li = (ListItem)i.next();
    		if(li.hasAction())
    			return true;
    	}
    	return false;
    }
    @Override
    public final boolean hasExtraInput() { return true; }

    @Override
    public final View createView(Context c, int index) {
		// a new grid gets its own adapter and column count in updateDisplay
		adapter = null;
		columnCount = -1;
		GridView v = new GridView(c);
		// Columns stretch to share the width, so updateColumns only needs to set their number.
		v.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		return v;
	}
    @Override
    public final String getText(Context context) { return getSelectedLabels(); }
    @Override
    public final BaseElement duplicate(boolean cloneTasks) {
    	return new ListElement(serialize(0));
    }

    @Override
    public final void scaleTo(final double scale) {
    	super.scaleTo(scale);
    	// Without an adapter only the base scale is set; updateDisplay copies getScale into the
    	// scene and adapter when it creates them.
    	if(adapter != null) {
    		Scene s = getScene(4);
			s.setScale(scale);
    		adapter.setScale(scale);
    		updateColumns("setScale (" + scale + ")");
    	}
    }
    
    @Override // element interface
    public final void updateDisplay(Context context, String scenePath, int flags) {

    	GridView av = (GridView)getDisplay();

    	av.setHorizontalSpacing(getArgInt(5));
    	av.setVerticalSpacing(getArgInt(6));

    	// Bit 2 of flags marks an editor display rather than a live one.
    	boolean editable = (flags & 2) != 0;
    	boolean newData = false;

    	if(dirty) {
	    	switch(getMode()) {
    			case Var:
	    			items.clear();
	    			loadFromVariable(context);
	    			break;
    			case VarArray:
	    			items.clear();
	    			
	        		String varName = getArgText(2);
	    			try {
	    				// The count comes from findBound, and the items are the values of name1
	    				// through nameN, in that order.
	    				int iElements = Variables.findBound(context, varName, -6, null);
	    				for(int i = 1; i <= iElements; i++) {
	    					String val = Variables.getValueOrEmpty(context, varName + i);
	    					// A missing entry becomes an empty item, so the numbering stays the
	    					// same as the array's indices.
	    					if(val == null) val = "";
	    					items.add(new ListItem(val, null, null));
	    				}
	    		        
	    			} catch(OutOfMemoryError oome) {
	    				Log.info("SEL", "fillFromVarArr: oom");
	    	    		// Running out of memory leaves the list empty rather than partly filled.
	    	    		items.clear();
	    			}
	    			break;
    			case Manual:
	    			// Manual items are already held in the list, so there is nothing to reload.
	    			break;
	    	}
	    	// Cleared even after a failed load, so no retry happens until matches or an edit sets
	    	// dirty again.
	    	dirty = false;
	    	newData = true;
    	}
    		
    	if(adapter == null) {
    		createAdapter(context, null, editable ? ListBuilderTarget.DisplayEdit : ListBuilderTarget.DisplayLive, scenePath);
    		
    		Scene s = getScene(4);
			s.setScale(getScale());
    		adapter.setScale(getScale());
    		((GridView)av).setAdapter(adapter);
    	} else {
    		// Fresh data only needs a change notice; otherwise the adapter is invalidated so items
    		// rebuild their views.
    		if(newData) 
    			adapter.notifyDataSetChanged();
    		else
    			adapter.notifyDataSetInvalidated();
    	}
    	
    	// Runs on every display, since the element's width may have changed.
    	updateColumns("udcc");
		if(editable) {
			// In the editor the grid takes no touches, so taps go to the element editing instead.
			av.setEnabled(false);
			setEditable(true);
		}
	}
	
    @Override
    public final void describeTo(Resources res, StringBuilder sb) {
    	super.describeTo(res, sb);
    	if(items.size() > 0) {
    		sb.append("\tItems:\n");
        	int iItem = 1;
    		// Items are numbered from 1 in the description.
    		for(Iterator i = items.iterator(); i.hasNext() ; iItem++) {
        		ListItem li = (ListItem)i.next();
        		sb.append("\t\t").append(iItem).append(". ");
        		sb.append(li.getDescription(res));
        		sb.append('\n');
        	}
    	}
    }

    @Override
    public final void bindListeners(ElementEventListener listener, FilterRegistry f) {
    	// The adapter must already exist, so updateDisplay or createAdapter has to run before
    	// binding.
    	adapter.setItemClickCallback(new ListItemClickHandler(this, listener));
    	// A long-click callback is only installed when a filter asks for item long clicks;
    	// otherwise any old one is removed.
    	if(f.hasFilter(EventType.ItemLongClick))
    		adapter.setItemLongClickCallback(new ListItemLongClickHandler(this, listener));
    	else
    		adapter.setItemLongClickCallback(null);
    }

    // runs the item's action (click only) with the tap and selection variables
    void onItemEvent(ElementEventListener listener, EventType type, int position) {
        ListItem item = (ListItem)items.get(position);
        // Only a click runs the item's action. A long click fires the event with no actions.
        Param[] a = type == EventType.ItemClick && item.hasAction() ?
        		new Param[] { item.getAction() } : new Param[] { };
        StringBuilder sb = new StringBuilder();
        // Indices are 1-based: with items 1 and 3 selected, the list is "1,3".
        for(Iterator i = getSelectedIndices().iterator(); i.hasNext(); ) {
            int index = (Integer)i.next();
            if(sb.length() > 0) sb.append(',');
            sb.append(index);
        }
        String selectedList = sb.toString();
        String selectedNames = getSelectedLabels();
        fireEventWithActions(listener,
                type, a,
        		new ReplacementVariable("%tap_index", position + 1),
        		new ReplacementVariable("%tap_label", item.hasLabel() ? item.getLabel() : null),
                new ReplacementVariable("%select_indices", selectedList.length() != 0 ? selectedList : null),
                new ReplacementVariable("%select_labels", selectedNames.length() != 0 ? selectedNames : null));
    }

    @Override
    public final EventType[] getEventTypes() {
    	return triggerTypes;
    }

    @Override
	protected final ElementDefaults getDefaults() { return defaultProps; }

	@Override
	public final int[] getIds() { return resourceIds; }
	
    @Override
	public final View getView() { return getDisplay(); }
    
    @Override
	public final AttributeBundle serialize(int flags) {
		AttributeBundle b = new AttributeBundle(ListElement.getElementName(), ListElement.getElementVersion());
		super.saveTo(b, flags);
		// Only Manual items are saved; the variable modes rebuild theirs from the variable.
		if(getMode() == ListMode.Manual)
			saveItems(items, b, flags);
		return b;
	}

	public final void setItems(List list) {
		// Null is ignored, so the element always keeps a list.
		if(list != null) {
			items = list;
			dirty = true;
		}
	}

	public final void collectVariables(Set s) {
		for(Iterator i = items.iterator(); i.hasNext(); ) {
			ListItem li = (ListItem)i.next();
			li.collectVariables(s);
		}
	}
    @Override
	public final void collectVariables(boolean isTest, Set vars, boolean local, boolean builtin) {
		super.collectVariables(isTest, vars, local, builtin);
		// Base variables are collected first, then each item adds its own.
		for(Iterator i = items.iterator(); i.hasNext(); )
			((ListItem)i.next()).collectVariables(isTest, vars, local, builtin);
	}
    @Override
	public final boolean matches(String var, String message) {
		boolean update = false;
		
		// Var compares the whole variable name. VarArray strips the index first, so a change to
		// any numbered entry of the array matches.
		if(getMode() == ListMode.Var) {
			update = getArgText(2).equals(var);
		} else if(getMode() == ListMode.VarArray) {
			update = getArgText(2).equals(Variables.trimIndex(var));
		}
		if(update)
			dirty = true;
		// The result is dirty itself, so it can be true from an earlier change even when var does
		// not match.
		return dirty;
	}
    @Override
	public final String[] getDisplayNames(Resources res, int listId) {
		if(listId == 3) {
			return Strings.getStrings(res, selectionResourceIds);
		} else if(listId == 1) {
			return Strings.getStrings(res, modeResourceIds);
		} else
			return null;
    }
    @Override
    public final boolean replaceText(String search, String replace) {
    	// Each item is replaced in before the base element's own text.
    	if(items != null)
	    	for(Iterator i = items.iterator(); i.hasNext(); )
	    		((ListItem)i.next()).replaceInValues(search, replace);
    	return super.replaceText(search, replace);
    }

	public final List getItems() { return items; }

	public final void addListRefs(Set refs) {
		for(Iterator i = items.iterator(); i.hasNext(); ) {
			ListItem li = (ListItem)i.next();
			if(li.hasIcon())
				li.getIcon().loadIcons(refs);
		}
	}

	public final int getVerticalSpacing() { return getArgInt(6); }

	public final SelectionMode getSelectionMode(String comment) {
		int iVal = getArgInt(3);
    	SelectionMode[] sms = SelectionMode.values();
    	SelectionMode sm;
    	// An out-of-range value is logged with a stack trace and treated as None. comment only
    	// labels the log line.
    	if(iVal >= sms.length || iVal < 0) {
    		Log.warn("SEL", "getSelectionMode: " + comment + ": bad value: " + iVal);
    		Log.warn("SEL", Log.getStackTrace());
    		sm = SelectionMode.None;
    	} else
    		sm = sms[iVal];
		return sm;
	}    
    
    public final Scene getLayoutPrefs() { return getScene(4); }

	public final int getItemCount() { return items.size(); }    	  

	@Override
	public final String getTitle(Resources res) {
	    String title = Strings.getString(res, 971, new Object[] { });
	    if(getItemCount() > 0)
	        title += "\n(" + getItemCount() + ")";
	    return title;
	}
	
	/**
	 * Positions are reported from 1, the same numbering as %select_indices.
	 */
	public final List getSelectedIndices() { // 1-based
		List<Integer> list = new ArrayList<Integer>();
		for(int i = 0; i < items.size() ; i++)
			if(((ListItem)items.get(i)).isSelected())
				list.add(i + 1);
		return list;
	}

	public final ListItem getItem(int index) { return (ListItem)items.get(index); }
	
	public final ListMode getMode() {
    	// The ordinal in argument 1 maps in ListMode's order: 0 Manual, 1 VarArray, 2 Var.
    	return ListMode.values()[getArgInt(1)];
	}

	/**
	 * Joins the labels of the selected items with commas, skipping selected items that have no
	 * label.
	 */
	final String getSelectedLabels() {
		StringBuilder sb = new StringBuilder();
		for(Iterator i = items.iterator(); i.hasNext(); ) {
			ListItem item = (ListItem)i.next();
			if(item.isSelected() && item.hasLabel()) {
				if(sb.length() > 0) sb.append(',');
				sb.append(item.getLabel());
			}
		}
		return sb.toString();
	}
	
	public final void clearSelection() {
		for(Iterator i = items.iterator(); i.hasNext(); )
			((ListItem)i.next()).deselect();
	}

	public final void reloadAdapter() {
		if(adapter != null) {
			adapter.reload();
			adapter.notifyDataSetInvalidated();
		}
	}

	public final void notifyAdapterChanged() {
    	if(adapter != null) 
    		adapter.notifyDataSetChanged();
	}

	public final void setMode(ListMode mode) {
		setArgInt(1, mode.ordinal());
	}
	public final void setSelectionMode(SelectionMode mode) {
		// Stored as an ordinal, so SelectionMode's order must stay the same as the values
		// getSelectionMode reads.
		setArgInt(3, mode.ordinal());

		if(mode != SelectionMode.None) {
			// Switching to Single clears everything only when more than one item is selected; one
			// selection is kept. Multiple keeps the current selection.
			if(mode == SelectionMode.Single) {
				int iSelectCount = 0;
				for(Iterator i = items.iterator(); i.hasNext(); ) {
					ListItem item = (ListItem)i.next();
					if(item.isSelected()) iSelectCount++;
				}
				if(iSelectCount > 1)
					clearSelection();
			}
		} else 
			clearSelection();			

		if(adapter != null)
			adapter.setSelectionMode(mode);
		refreshAdapter();
	}

	public final void addItemFromFields() {
		// HACK - we're tracking of labels of fields, by looking into the layout prefs scene
		Scene sceneLayoutProperties = getScene(4);
		// A missing or hidden Icon gives the item no icon; a missing or hidden Label gives it an
		// empty label.
		ImageElement icon = (ImageElement)sceneLayoutProperties.getElementByName("Icon");
		TextElement label = (TextElement)sceneLayoutProperties.getElementByName("Label");

		Attribute a = null;
		if(icon != null && icon.isVisible())
			a = icon.getImageSource();
		String sLabel = label != null && label.isVisible() ? label.getArgText(1) :  "";

		ListItem item = new ListItem(sLabel, a, null);
		items.add(item);
		// dirty is set so the next display shows the new item.
		dirty = true;
	}

	
    public final void toggleSelect(final int position, boolean append) { 
    	boolean bChanged = false;
		if(position >= items.size()) {
			Log.info("SEL", "toggleSelect: bad index: " + position + ", only " + items.size() + " items");
		} else {
			// The adapter is only notified when the select or deselect reports success. In None
			// mode selectItem reports success without any change.
			if(((ListItem)items.get(position)).isSelected()) 
				bChanged = deselectItem(position);
			else
				bChanged = selectItem(position);
		}
    	if(bChanged)
    		notifyAdapterChanged();
    }
    
    // deal with changing width of view and number of columns
    protected final void updateColumns(String source) {
    	if(getDisplay() != null) {
			int iLayoutWidth = getScene(4).getWidth();
			int iViewWidth;
			if(iLayoutWidth > 0)
				iViewWidth = getWidth() / iLayoutWidth;
			else {
				Log.info("SEL", "updateDisplayColumns: " + source + ": layout width is " + iLayoutWidth);
				iViewWidth = 1;
			}
    		// The grid is only touched when the count changes and the element is visible.
    		if(iViewWidth != columnCount && isVisible()) {
    	    	((GridView)getDisplay()).setNumColumns(iViewWidth);
				// Recorded only once applied, so a hidden view gets the count when shown.
				columnCount = iViewWidth;
    		}
    	}
    }
	    	
    /**
     * Splits the variable at commas; an empty value adds no items. "a,,b" gives three items, the
     * middle one empty.
     */
    private void loadFromVariable(Context context) {
		try {
			String value = Variables.getValueOrEmpty(context, getArgText(2));
			if(!TextUtils.isEmpty(value))
			    for(String item: value.split(","))
			    	items.add(new ListItem(item, null, null));
		} catch(OutOfMemoryError oome) {
			Log.info("SEL", "fillFromVar: oom");
			items.clear();
		}
	}

}
