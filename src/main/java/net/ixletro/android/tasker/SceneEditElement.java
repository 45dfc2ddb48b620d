/*
 * Edits one scene element in an activity. The element and its scene arrive as bundles, either from
 * saved state or from the intent, and the edited element goes back serialized under "el" with
 * RESULT_OK. Action-bar tabs split the work into an argument tab, a list-item tab for manual
 * lists, a tab for the background element, and one tab per event. The argument tab fills eight
 * superclass rows from the edited element. Event tabs pair a MacroEditView for the event's task
 * with a filter panel. Leaving any tab validates and saves it before the next tab is shown, and
 * tabsReady mutes that handling while the tabs are rebuilt.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Listens to its own tabs, clicks, spinners and list drag-drop events, so most UI changes come
 * back through the handlers below. All of them act on the shared element, currentTab and flags.
 */
public class SceneEditElement extends HasArgsEdit implements ActionBar.TabListener, View.OnClickListener, AdapterView.OnItemSelectedListener, ListBuilderListener {
    /**
     * Bit mask read in several places: bit 8 drops the event tabs, 0x10 drops the list-item tab, 4
     * hides the first argument row, and 0x20 hides it for lists only.
     */
    private int flags = 0;

    /**
     * The element being edited. It is replaced outright when a doodle editor returns, and it is
     * serialized back to the caller on finish.
     */
    BaseElement element;
    /**
     * Copy of the owning scene, used for element-name lists, name-clash checks and the action
     * editor's scene context.
     */
    Scene scene;

    private LinearLayout contentLayout;
    private ScrollView contentScroller;

    ListView listBuilder;
    private MyScrollView otherScroller;
    private View otherContent, bottomRow;

    private MacroEditView macroEdit;
    private ImageView newButton;
    protected ImageView reselectButton;

    /**
     * Name the element had when the editor opened, so a "sename" field left unchanged does not
     * count as a clash with itself.
     */
    private String elementName;

    ListBuilderHelper dragDrop;
    /**
     * Creation time in milliseconds, which makes getEditTag distinct for each editor instance.
     */
    private long editId;

    // event filter controls
    private Spinner filterSpinner;
    private EditText matchEdit;
    private CheckBox blockCheckBox;

    private TextView filterHeader;
    private LinearLayout eventFilterLayout;

    /**
     * False while rebuildTabs removes and re-adds tabs, so the tab callbacks then skip validation
     * and saving.
     */
    boolean tabsReady = false;
    /**
     * currentTab is the tab whose content is shown. selectedTab and previousTab are moved by
     * onTabUnselected, so selectedTab holds the tab being left when onTabSelected runs.
     */
    private int currentTab = 0, selectedTab = 0, previousTab = 0;

    /**
     * Only changes the number shown beside a slider, never the stored value. For kinds with an
     * offset argument, row 3 is shown 100 lower, so progress 150 reads as 50.
     */
    private static int adjustArgValue(BaseElement elem, int argIndex, int argValue)
    {
        return BaseElement.hasOffsetArg(elem.getKind()) && argIndex == 3 ? argValue-100 : argValue;
    }

    private void updateSubtitle()
    {
        getActionBar().setSubtitle(element.getName());        
    }

    /**
     * Hides row 0 on the background-element and list-item tabs and shows it on the others.
     */
    private void updateFirstRowVisibility(int tab)
    {
        rowLayouts[0].setVisibility((isSubElementTab(tab) || isOtherTab(tab)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the content for one tab. For an event tab it loads the task into the macro editor and
     * builds the filter panel. For the list-item tab it refreshes the list builder, and otherwise
     * it rebuilds the argument rows. taskData is non-null only when restoring saved state.
     */
    private void showTab(int tab, ProfileTask taskData)
    {
        int contentVisibility = View.INVISIBLE, macroVisibility = View.INVISIBLE, filterVisibility = View.GONE;

        currentTab = tab;

        // Visibilities start hidden and only the branch for the tab kind raises them, so each tab
        // ends up showing exactly one content area.
        if (isEventTab(tab)) {
            macroVisibility = View.VISIBLE;

            int index = tabToEventIndex(tab);
            macroEdit.init(this, new TaskEditListener(this, tab), 476, 2);
            macroEdit.setRelevantVariableNames(element.getEventParamsAt(index));
            macroEdit.setEditingSceneData(scene.getName(), scene.getElementNamesOfType(-1));
            int taskId = element.getTaskId(index);
            ProfileTask task;
            // With no saved task, an unset id (-1) gets a new temporary task. A stored id that
            // still exists is passed with a null task. A stored id the manager no longer has
            // triggers a warning and a fresh temporary task.
            if (taskData == null) {
                if (taskId == -1) {
                    task = SceneManager.newTempTask();
                }
                else {
                    if (SceneManager.getPassive(this).hasTask(taskId)) {
                        task = null;
                    } else {
                        UiHelper.warn(this, 229);
                        task = SceneManager.newTempTask();
                    }
                }
            }
            else {
                task = taskData;
                taskId = taskData.getId();
            }
            macroEdit.setTask(task, taskId);

            int eventIndex = tabToEventIndex(tab);
            // The filter panel only appears for events the element supports. Its views are
            // re-inflated on every visit, so the filter fields always point at the current tab's
            // widgets.
            if (element.isEventSupported(eventIndex)) {

                filterVisibility = View.VISIBLE;

                Filter filter = element.getFilter(eventIndex);
                // Matches the exact runtime class, so a subclass of either filter falls through
                // and gets an empty panel.
                Class filterClass = filter.getClass();

                // Clears the previous event's filter views, because inflate below appends into
                // this layout.
                eventFilterLayout.removeAllViews();

                LayoutInflater layoutInflater = getLayoutInflater();

                if (filterClass == StrokeFilter.class)
                {
                    // Stroke filter: the spinner position is the direction index and the numeric
                    // field holds the minimum length.
                    StrokeFilter f = (StrokeFilter) filter;
                    layoutInflater.inflate(R.layout.scene_edit_element_event_filter_stroke, eventFilterLayout);
                    UiHelper.setLabel(this, R.id.pl_event_filter_spinner, 1511);
                    UiHelper.setLabel(this, R.id.pl_event_filter_edittext, 1662);

                    filterSpinner = (Spinner) findViewById(R.id.spinner_filter);
                    filterSpinner.setAdapter(UiHelper.makeSpinnerAdapter(this, StrokeFilter.getLabels(getResources())));
                    filterSpinner.setSelection(f.getDirectionIndex(), false);

                    matchEdit = (EditText) findViewById(R.id.edittext_match);
                    matchEdit.setText(String.valueOf(f.getMinLength()));
                    matchEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                else if (filterClass == LinkClickFilter.class)
                {
                    // Link-click filter: the check box mirrors the stop-event flag and the field
                    // holds the URL pattern, or stays empty when there is none.
                    LinkClickFilter f = (LinkClickFilter) filter;
                    layoutInflater.inflate(R.layout.scene_edit_element_event_filter_link_click, eventFilterLayout);

                    UiHelper.setLabel(this, R.id.pl_event_filter_edittext, 1620);
                    UiHelper.setLabel(this, R.id.pl_event_filter_checkbox, 1539);

                    blockCheckBox = (CheckBox) findViewById(R.id.checkbox_block);
                    matchEdit = (EditText) findViewById(R.id.edittext_match);

                    blockCheckBox.setChecked(f.isStopEvent());
                    matchEdit.setText(f.hasUrlPattern() ? f.getUrlPattern() : "");
                }
            }

            HintDialogs.showHint(this, 932);
        }
        else {
            if (isOtherTab(tab)) {
                updateSubtitle();
                updateListBuilder();
            }
            else {
                updateSubtitle();
                contentVisibility = View.VISIBLE;

                setupArgViews();
                updateFirstRowVisibility(tab);
            }
        }

        // Applies the chosen visibilities at the end, after all branches, so every tab switch
        // resets the areas of the tab it replaced.
        contentLayout.setVisibility(contentVisibility);
        macroEdit.setVisibility(macroVisibility);

        eventFilterLayout.setVisibility(filterVisibility);
        filterHeader.setVisibility(filterVisibility);

        // The list-item area, its New button and the bottom button row are visible only on the
        // list-item tab.
        int otherContentVisibility = isOtherTab(tab) ? View.VISIBLE: View.GONE;
        otherContent.setVisibility(otherContentVisibility);
        newButton.setVisibility(otherContentVisibility);
        bottomRow.setVisibility(otherContentVisibility);

        updateReselectButton(tab);
    }

    private void addTab(ActionBar ab, int tabCount)
    {
        ab.addTab(ab.newTab().setTabListener(this));
        updateTabLabel(tabCount);
    }

    // opens the action editor for the click action of a list item
    static void editItemAction(SceneEditElement activity, int actionCode, Param action)
    {
        // Builds the request for the action editor (request code 5) with the scene name, the
        // scene's element names and the variables an item-click event provides.
        Intent intent = new Intent(activity, ActionEdit.class);
        intent.putExtra("raf", EditMode.None.toString());
        intent.putExtra("actioncode", actionCode);
        intent.putExtra("noa", 1);
        SceneContext data = SceneManager.getPassive(activity);
        intent.putExtra("sc", activity.scene.getName());
        intent.putStringArrayListExtra("el", activity.scene.getElementNamesOfType(-1));
        Variables.putVarListExtra(activity, data, null, intent, BaseElement.getEventParams(EventType.ItemClick));

        // A null action opens an empty editor. An existing action with code 1000 or above must
        // belong to a known action plugin, otherwise an error is shown and no editor starts.
        if (action != null) {
            if (action.getCode() >= 1000 && !PluginHelper.isKnown(activity, PluginType.Action, action.getCode())) {
                UiHelper.error(activity, 1219);
                return;
            }
            intent.putExtra("aci", action.pack(0).toBundle());
        }

        activity.startActivityForResult(intent, 5);
    }

    /**
     * Changes the list view only for list elements shown on the list-item tab, or on the argument
     * tab in Manual mode. It fixes the list height at 55dp converted to pixels and hides the list
     * while it has no items.
     */
    private void updateListBuilder()
    {
        int tab = currentTab;
        final boolean isOtherTab = isOtherTab(tab) || (element.isList() && isArgsTab(tab) && getListMode() == ListMode.Manual);

        if (element.isList() && isOtherTab)
        {
            UiHelper.setHeight(listBuilder, DisplayUtils.dpToPx(55));
            int visibility = View.GONE;
            if (element.asList().getItemCount() > 0)
                visibility = View.VISIBLE;
            listBuilder.setVisibility(visibility);
        }
    }

    /**
     * Builds the eight argument rows and connects their buttons to onClick. Then it fills every
     * row from the edited element.
     */
    private void setupArgViews()
    {
        buildArgViews(8, 4079);

        for (int i=0; i<8; i++)
        {
            plusButtons[i].setOnClickListener(this);
            minusButtons[i].setOnClickListener(this);
            icons[i].setOnClickListener(this);
            cropButtons[i].setOnClickListener(this);
            checkBoxes[i].setOnClickListener(this);
        }
        // Only row 1's variable button is connected to this activity here.
        variableButtons[1].setOnClickListener(this);

        updateReselectButton(0);

        updateFirstRowVisibility(0);

        // Index -1 refreshes all rows and hides the unused ones up to row 8.
        setUIFromEvent(-1);
        // Spinner selections are only reported to onItemSelected after this call, so the
        // selections made while filling the rows above come first.
        super.setSpinnerSelectionListener(this, 8);
     }

    /**
     * Saves the macro editor's task as the event's task. A task with at least one action is
     * committed and its id stored. An empty task is dropped if unused and -1 is stored, meaning no
     * task.
     */
    private void storeEventTask(int tab)
    {
        ProfileTask task = this.macroEdit.getTask();
        int eventIndex = tabToEventIndex(tab);
        int taskId;
        if (task.getParamCount() > 0) {
            this.macroEdit.commitTask(-1);
            taskId = this.macroEdit.getTaskId();
        }
        else {
            deleteTaskIfUnused(task.getId());
            taskId = -1;
        }

        // When the event previously had another task, that old task is dropped if nothing else
        // needs it, so switching tasks does not leave unnamed tasks behind.
        int oldTaskId = element.getTaskId(eventIndex);
        if (oldTaskId != -1 && taskId != oldTaskId)
            deleteTaskIfUnused(oldTaskId);

        element.setTaskId(eventIndex, taskId);
    }

    /**
     * Deletes a stored task only if it is not a temporary id, still exists and has no name. Named
     * tasks are kept.
     */
    private void deleteTaskIfUnused(final int taskId)
    {
        if (!SceneManager.isTempId(taskId)) {
            SceneManager manager = SceneManager.getPassiveInstance(this);
            if (manager.hasTask(taskId) && !manager.getTaskById(taskId).hasName())
                manager.deleteTask(taskId);
        }
    }

    private void updateReselectButton(int tab)
    {
        reselectButton.setVisibility(isEventTab(tab) ? View.VISIBLE : View.GONE);
    }

    /**
     * Event tabs follow the argument tab, then the list-item tab if there is one, then the
     * background tab if there is one. For a list with both extra tabs, tab 3 gives 3 - (2 + 1) =
     * event 0. With neither, tab 1 gives event 0.
     */
    private int tabToEventIndex(int tab)
    {
        int i = 0;
        if (element.hasBackground())
            i++;
        i++;
        return tab - (hasOtherTab() ? i + 1 : i);
    }

    /**
     * Recreates all tabs in the order tabToEventIndex expects, then reselects currentTab.
     */
    private void rebuildTabs()
    {
        // Tab callbacks fired by removing, adding and selecting tabs must not validate or save, so
        // they are muted until the end.
        tabsReady = false;

        ActionBar actionBar = getActionBar();
        // removeAllTabs is skipped on first build, when the bar has no tabs yet.
        if (actionBar.getNavigationItemCount() > 0)
            actionBar.removeAllTabs();

        int tabCount = 0;

        addTab(actionBar, tabCount++);

        if (hasOtherTab())
            addTab(actionBar, tabCount++);

        if (element.hasBackground())
            addTab(actionBar, tabCount++);

        // Event tabs are left out entirely when flag bit 8 is set.
        if ((flags & 8) == 0) {
            for (int i = 0; i < element.getEventCount(); i++) {

                // A text element in Scroll mode gets no tab for its Stroke event. onItemSelected
                // rebuilds the tabs when that mode changes.
                if (element.getKind() == WidgetType.TEXT &&
                    i == element.indexOfEvent(EventType.Stroke) &&
                    ((TextElement) element).getScrollMode() == ScrollMode.Scroll)
                    continue;

                // Events whose task is set to the id -936 get no tab.
                if (element.isTaskSet(i) && element.getTaskId(i) == -936)
                    continue;

                addTab(actionBar, tabCount++);
            }
        }

        // Runs while tabsReady is still false, so restoring the selection does not trigger
        // onTabSelected's save logic.
        actionBar.setSelectedNavigationItem(currentTab);

        tabsReady = true;
    }

    /**
     * Copies the filter widgets back into the event's filter. It must run while that tab's filter
     * views are still inflated, that is, before showTab builds another tab.
     */
    private boolean saveFilterValues(int tab)
    {
        final int filterIndex = tabToEventIndex(tab);

        if (element.isEventSupported(filterIndex)) {
            Filter filter = element.getFilter(filterIndex);
            Class filterClass = filter.getClass();

            if (filterClass == StrokeFilter.class)
            {
                StrokeFilter f = (StrokeFilter) filter;
                // The spinner position is used directly as a StrokeDirection ordinal, so the
                // spinner labels must follow the enum order.
                f.setDirection(StrokeDirection.values()[filterSpinner.getSelectedItemPosition()]);
                // an emptied or unreadable field keeps the length the filter had
                Integer minLength = UiHelper.parseInt(UiHelper.getText(matchEdit));
                if (minLength != null)
                    f.setMinLength(minLength);
                element.setFilter(filterIndex, f);
            }
            else if (filterClass == LinkClickFilter.class)
            {
                LinkClickFilter f = (LinkClickFilter) filter;
                f.setStopEvent(blockCheckBox.isChecked());
                // The raw field text is stored, so an empty field sets an empty pattern.
                f.setUrlPattern(UiHelper.getText(matchEdit));
                element.setFilter(filterIndex, f);
            }
            else
                Log.error("EE", "saveFilterValues: unhandled type");
        }

        return true;
    }

    /**
     * Sets and returns the label of the tab at the given position. Event tabs take a string id
     * from element.getIds() at the event's index, and the list-item tab uses the element's title.
     */
    final String updateTabLabel(int tab)
    {
        String tabLabel;
        if (isArgsTab(tab))     // tab 0
            tabLabel = Strings.get(this, 242);
        else if (isSubElementTab(tab))
            tabLabel = Strings.get(this, 1606);
        else if (isOtherTab(tab))
            tabLabel = element.getTitle(getResources());
        else
            tabLabel = Strings.get(this, element.getIds()[tabToEventIndex(tab)]);
        String displayName = tabLabel;

        ActionBar.Tab ab = getActionBar().getTabAt(tab);
        ab.setText(displayName);
        return displayName;
    }

    /**
     * Saves the current tab and, if it is valid, returns the element and closes. It returns false
     * and leaves the editor open when validation fails.
     */
    private boolean saveAndFinish()
    {
        boolean doFinish = true;

        // Only the tab on screen needs saving here, since every tab switch already saved the tab
        // it left.
        if (isEventTab(currentTab))
        {
            saveFilterValues(currentTab);
            if (this.macroEdit.validate(!this.macroEdit.getTask().hasName()))
                storeEventTask(currentTab);
            else
                doFinish = false;
        }
        else {
            if (validateUIValues())
                saveUIValues();
            else
                doFinish = false;
        }

        if (doFinish)
        {
            Intent i = new Intent();

            WidgetType type = element.getKind();
            // An element without a size gets the current screen orientation and a default size by
            // kind. Kinds not listed keep no size.
            if (!element.hasSize())
            {
                element.setOrientationIndex(getResources().getConfiguration().orientation);
                switch (type) {
                    case DOODLE:
                        element.setWidth(240);
                        element.setHeight(240);
                        break;
                    case SLIDER:
                        element.setWidth(150);
                        element.setHeight(48);
                        break;
                    // Lists scale from their item layout: a 200x40 layout gives 400x80, while a
                    // 300x40 layout, being 220 or wider, gives 300x120.
                    case LIST:
                        Scene ls = element.asList().getLayoutPrefs();
                        if (ls.getWidth() < 220) {
                            element.setWidth(ls.getWidth() * 2);
                            element.setHeight(ls.getHeight() * 2);
                        } else {
                            element.setWidth(ls.getWidth());
                            element.setHeight(ls.getHeight() * 3);
                        }
                        break;
                }
            }

            i.putExtra("el", element.serialize(0).toBundle());
            setResult(RESULT_OK, i);
            finish();
        }

        return doFinish;
    }

    private boolean hasOtherTab()
    {
    	// True only when flag 0x10 is clear, the element is a list, and the list is in Manual
    	// mode. Other list modes have no list-item tab.
    	final boolean m = (flags & 0x10) == 0 && element.isList();
    	boolean isAutoList = false;

    	if (m && element != null && element.isList()) {
    	    isAutoList = element.asList().getMode() != ListMode.Manual;
        }

    	return m && !isAutoList;
    }

    /**
     * Any tab that is not the argument, list-item or background tab counts as an event tab, but
     * only if the element has events at all.
     */
    private boolean isEventTab(int tab)
    {
        return !isArgsTab(tab) && !isOtherTab(tab) && !isSubElementTab(tab) && element.getEventCount() > 0;
    }

    /**
     * On the background tab the same argument rows edit the background element, so every row
     * method goes through this instead of using element directly.
     */
    final BaseElement getEditedElement()
    {
        return isSubElementTab(currentTab) ? element.getBackground() : element;
    }

    private static boolean isArgsTab(int tab)
    {
        return tab == 0;
    }

    /**
     * Shows the list-item area only when that tab exists and is current. It then rebuilds the
     * tabs, because a list-mode change can add or remove the list-item tab.
     */
    private void updateOtherContent()
    {
        int visibility = View.GONE;
        if (hasOtherTab())
            if (currentTab == 1)
                visibility = View.VISIBLE;

        otherContent.setVisibility(visibility);
        newButton.setVisibility(visibility);
        bottomRow.setVisibility(visibility);

        // Also restores the tab selection, since rebuildTabs reselects currentTab.
        rebuildTabs();
    }

    private boolean isOtherTab(int tab)
    {
        return hasOtherTab() && tab == 1;
    }

    private LoadMode getLoadMode()
    {
        // Reads the row 1 spinner position as a LoadMode ordinal. getListMode reads the same
        // spinner as a ListMode.
        return LoadMode.values()[getSelectedSpinnerPosition(1)];
    }

    private boolean isSubElementTab(int tab)
    {
        // The background tab is tab 2 when a list-item tab sits before it, otherwise tab 1.
        return element.hasBackground() && tab == (hasOtherTab() ? 2 : 1);
    }

    /**
     * Writes the row widgets back into the edited element by argument type. Both callers run
     * validateUIValues first, so numbers typed here have already parsed. Icon and scene arguments
     * are stored when their pickers return, not here.
     */
    private void saveUIValues()
    {
        BaseElement elem = getEditedElement();
        for (int i = 0; i < elem.getArgCount(); i++)
        {
            switch (elem.getArgType(i))
            {
                case 0:
                    int value;
                    String[] opts = elem.getDisplayNames(getResources(), i);
                    // Integer arguments come from whichever widget setUIFromEvent showed for them:
                    // the spinner position, the slider, or the text field.
                    if (opts != null)
                        value = spinners[i].getSelectedItemPosition();
                    else if (elem.isSlider(i)) {
                        // The slider holds the offset from the minimum: with min 10 and progress 5
                        // the stored value is 15. A minimum of Integer.MIN_VALUE means the
                        // progress is the value itself.
                        value = sliders[i].getProgress();
                        int min = elem.getArgMin(i);
                        if (min > Integer.MIN_VALUE)
                            value += min;
                    }
                    else {
                        // An empty number field stores 0.
                        String s = UiHelper.getText(editTexts[i]);
                        if (s.length() != 0)
                            value = UiHelper.parseInt(s);
                        else
                            value = 0;
                    }

                    // Integer.MAX_VALUE acts as a "no value" marker and is never stored.
                    if (value != Integer.MAX_VALUE)
                        elem.setArgInt(i, value);
                    break;

                case 1:
                    elem.setArgText(i, UiHelper.getText(editTexts[i]));
                    break;

                case 3:
                    elem.setBoolArg(i, this.checkBoxes[i].isChecked());
                    break;
            }
        }
    }

    /**
     * Fills argument rows from the edited element and sets which widgets each row shows. Index -1
     * does all rows and hides the unused ones. Any other index refreshes that single row, which
     * the spinner, slider and result handlers use to react to one change.
     */
    final void setUIFromEvent(int index)
    {
        int first, limit;
        BaseElement elem = getEditedElement();

        if (index == -1) {
            first = 0;
            limit = elem.getArgCount();
        }
        else {
            first = index;
            limit = first + 1;
        }

        final int argCount = elem.getArgCount();
        for (int i=first; i<limit; i++)
        {
            // Every widget starts hidden and each argument type turns on only its own widgets.
            int rowVisibility = View.GONE, spinnerVisibility = View.GONE, iconFrameVisibility = View.GONE, iconVisibility = View.GONE, valVisible = View.GONE, sliderVisibility = View.GONE,
                    cropVisible = View.GONE, labelVisible = View.GONE, checkVisible = View.GONE, editVisible = View.GONE,
                    variableVisible = View.GONE;

            String argLabel = "";
            boolean editEmptyHint = false;

            if (i < argCount)
            {
                labelVisible = View.VISIBLE;

                // Shape row 2 gets a different label when the row 1 padding spinner is not None.
                argLabel = (elem.isShape() && i == 2 && spinners[1].getSelectedItemPosition() != PaddingWidth.None.ordinal()) ?
                        Strings.get(this, 1209) :
                        elem.getParamLabel(getResources(), i);

                switch (elem.getArgType(i))
                {
                    case 0:
                        Argument arg = elem.getArgument(i);

                        int value;
                        // Arguments without a value show the element's default.
                        if (arg.hasValue())
                            value = arg.getValue();
                        else
                            value = elem.getArgDefault(i);

                        final String[] labels = elem.getDisplayNames(getResources(), i);
                        if (labels != null) {
                            setSpinnerOptions(i, labels, value);
                            spinnerVisibility = View.VISIBLE;
                        } else {
                            // The value is clamped into [min, max] and the slider spans max - min.
                            // For example, min 10, max 50 and value 60 give a slider of 40 with
                            // progress 40. Shape row 4 takes its maximum from the corner-radius
                            // limit for the current width and height.
                            if (elem.isSlider(i)) {
                                int max = elem.getArgMax(i);
                                int min = elem.getArgMin(i);
                                if (elem.isShape() && i == 4)
                                    max = ShapeGeometry.maxCornerRadius(elem.getWidth(), elem.getHeight());
                                if (value > max)
                                    value = max;
                                if (value < min)
                                    value = min;

                                sliders[i].setMax(max - min);
                                sliders[i].setProgress((min == Integer.MIN_VALUE) ? value : (value - min));

                                value = adjustArgValue(elem, i, value);

                                valueTexts[i].setText(Integer.toString(value));

                                sliderVisibility = View.VISIBLE;
                                valVisible = View.VISIBLE;
                            } else {
                                // Free integer fields are one line, at most 10 characters, numeric
                                // keyboard.
                                editTexts[i].setLines(1);
                                editTexts[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

                                // A slider element with no stored value shows 0 in row 2 and 100
                                // in row 3. Any other missing value clears the field.
                                String sv = null;
                                if (arg.hasValue())
                                    sv = arg.getText();
                                else if (elem.isKind(WidgetType.SLIDER)) {
                                    if (i == 2)
                                        sv = String.valueOf(0);
                                    else if (i == 3)
                                        sv = String.valueOf(100);
                                }

                                if (sv == null)
                                    editTexts[i].getText().clear();
                                else
                                    editTexts[i].setText(sv);
                                editTexts[i].setHint(Strings.get(this, 125));

                                editTexts[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                                editVisible = View.VISIBLE;
                            }
                        }

                        break;

                    case 1:
                        final boolean isLoadType = elem.isWeb() && i == 2;
                        // A web element's row 2 acts as a file argument ("f") while the load mode
                        // is File, which makes the choose button open a file picker.
                        String type = (isLoadType && getLoadMode() == LoadMode.File) ? "f" : elem.getArgName(i);
                        String prevArgVal = elem.getTextArg(i).getValue();

                        final boolean isFileType = type.equals("f");
                        if (isFileType)
                            iconVisibility = View.VISIBLE; // for file type arg

                        final boolean isColType = type.equals("col");
                        if (isColType) {
                            iconVisibility = View.VISIBLE;
                            variableVisible = View.VISIBLE;
                        }

                        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                        if (type.equals("sename"))
                            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;

                        if (i == 1 && (elem.isKind(WidgetType.TEXT) || elem.isKind(WidgetType.BUTTON)))
                            variableVisible = View.VISIBLE;

                        // Optional arguments get a hint text. This is applied after the switch,
                        // for every row with a visible edit field.
                        editEmptyHint = !elem.isArgRequired(i);

                        // Direct load mode gives the web row 2 field twelve lines. Any count above
                        // one also allows multi-line input.
                        int numLines = (isLoadType && getLoadMode() == LoadMode.Direct) ? 12 : elem.getLines(i);
                        if (numLines > 1)
                            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

                        editTexts[i].setInputType(inputType);

                        super.setMaxLines(i, numLines);

                        editTexts[i].setText(prevArgVal);
                        editVisible = View.VISIBLE;
                        break;

                    case 3:
                        BoolArg ba = elem.getBoolArg(i);
                        checkBoxes[i].setChecked(ba.getValue());
                        checkVisible = View.VISIBLE;
                        break;

                    case 4:
                        boolean gotIcon;

                        // Doodle and image previews are drawn with the element's alpha so they
                        // reflect the opacity slider.
                        if (elem.isKind(WidgetType.DOODLE))
                            gotIcon = drawIconArg((ArgList) elem, i, (float) ((DoodleElement)elem).getAlpha());
                        else if (elem.isKind(WidgetType.IMAGE))
                            gotIcon = drawIconArg((ArgList) elem, i, (float) ((ImageElement)elem).getAlpha());
                        else
                            gotIcon = drawIcon(elem, i);

                        iconFrameVisibility = View.VISIBLE;
                        // The crop button only appears for a croppable icon that was drawn.
                        // Without an icon the value text is shown instead.
                        if (gotIcon)
                        {
                            Attribute icon = elem.getAttribute(i);
                            if (icon.isCroppable())
                                cropVisible = View.VISIBLE;
                        }
                        else
                            valVisible = View.VISIBLE;

                        break;

                    // Scene arguments show a floating preview tagged with this editor's edit tag.
                    // Lists also get the choose button.
                    case 6:
                        SceneContext data = SceneManager.getPassive(this);
                        Scene scene = elem.getScene(i);
                        showFloatingScene(data, i, scene, getEditTag());

                        iconFrameVisibility = View.VISIBLE;
                        if (elem.isList())
                            iconVisibility = View.VISIBLE;

                        break;

                    default:
                        Log.error("EE", "setUIFromEvent: bad arg type");
                        break;
                }
            }

            // Row 0 is hidden by flag 4, or by flag 0x20 when the element is a list.
            boolean hideFirstRow = ((flags & 4) != 0) || ((flags & 0x20) != 0 && element.isList());

            if (hideFirstRow && i == 0)
                rowVisibility = View.GONE;
            else {
                // Shape rows depend on other widgets' live state: row 3 needs padding other than
                // None, and rows 5 and 7 need a nonzero slider in rows 4 and 6. A list's row 2 is
                // hidden in Manual mode. onItemSelected and onProgressChanged refresh these rows
                // when those controls change.
                if (elem.isShape())
                    if ((i == 3 && spinners[1].getSelectedItemPosition() == PaddingWidth.None.ordinal()) ||
                        (i == 5 && sliders[4].getProgress() == 0) ||
                        (i == 7 && sliders[6].getProgress() == 0))
                        rowVisibility = View.GONE;
                    else
                        rowVisibility = View.VISIBLE;
                else if (elem.isList() && i == 2 && getListMode() == ListMode.Manual)
                    rowVisibility = View.GONE;
                else
                    rowVisibility = View.VISIBLE;
            }

            if (editVisible == View.VISIBLE)
                editTexts[i].setHint(editEmptyHint ? Strings.get(this, 125) : "");

            labels[i].setText(argLabel);
            chooseButtons[i].setVisibility(iconVisibility);
            labels[i].setVisibility(labelVisible);
            editTexts[i].setVisibility(editVisible);
            variableButtons[i].setVisibility(variableVisible);
            iconFrames[i].setVisibility(iconFrameVisibility);
            cropButtons[i].setVisibility(cropVisible);

            valueTexts[i].setVisibility(valVisible);
            spinners[i].setVisibility(spinnerVisibility);
            rowLayouts[i].setVisibility(rowVisibility);

            sliders[i].setVisibility(sliderVisibility);
            plusButtons[i].setVisibility(sliderVisibility);
            minusButtons[i].setVisibility(sliderVisibility);
            checkBoxes[i].setVisibility(checkVisible);

            updateRowVisibility(i);
        }

        // After a full refresh, rows from the argument count up to 8 are hidden.
        if (index == -1)
            for (int i = limit; i < 8; i++)
                rowLayouts[i].setVisibility(View.GONE);
    }

    /**
     * Checks each argument row and then cross-field rules. It reports only the first problem and
     * returns false at once, and it changes no element values.
     */
    private boolean validateUIValues()
    {
        boolean rv = true;

        BaseElement elem = getEditedElement();
        for (int i=0; i<elem.getArgCount(); i++)
        {
            final String argName = UiHelper.getText(labels[i]) + " ";
            EditText editText = editTexts[i];
            switch (elem.getArgType(i))
            {
                case 0:
                    int val;

                    // Slider values are in range by construction except for the offset. Spinner
                    // values get the Integer.MAX_VALUE marker and skip the range check.
                    if (elem.isSlider(i)) {
                        val = sliders[i].getProgress();
                        int min = elem.getArgMin(i);
                        if (min > Integer.MIN_VALUE)
                            val += min;

                    } else if (elem.getDisplayNames(getResources(), i) == null) {
                        // Free number fields must be non-empty and parse as integers.
                        if (editText.length() == 0) {
                            UiHelper.error(this, 853, argName);
                            return false;
                        }

                        Integer v = UiHelper.parseInt(UiHelper.getText(editText));
                        if (v == null) {
                            UiHelper.errorText(this, argName + ":" + Strings.get(this, 1383));
                            return false;
                        }

                        val = v;
                    }
                    else
                        val = Integer.MAX_VALUE;

                    // With min 0 and max 100, the entry 150 fails with a message ending "(0-100)".
                    if (val != Integer.MAX_VALUE) {
                        int max = elem.getArgMax(i);
                        int min = elem.getArgMin(i);
                        if (val < min || val > max) {
                            UiHelper.errorText(this, argName + ": " + Strings.get(this, 1399) + " (" + min + "-" + max + ")");
                            return false;
                        }
                    }

                    break;

                case 1:
                    String text = UiHelper.getText(editText);
                    // An empty text field fails only when the argument is required and its row is
                    // visible, so rows hidden by other settings never block saving.
                    if (editText.length() == 0) {
                        if (!!elem.isArgRequired(i) && rowLayouts[i].getVisibility() == View.VISIBLE) {
                            UiHelper.error(this, 631, argName);
                            return false;
                        }

                        break;
                    }

                    boolean specialCase = false;
                    // A list's row 2 skips the generic checks below in every list mode. In Var and
                    // VarArray modes it must name an array variable: an array reference must be
                    // valid, and otherwise a built-in variable is refused.
                    if (elem.isList() && i == 2) {
                        specialCase = true;
                        ListMode listMode = getListMode();
                        switch (listMode) {
                            case VarArray:
                            case Var:
                                if (!Variables.isArrayVarName(text)) {
                                    UiHelper.error(this, 825, argName);
                                    return false;
                                }
                                if (Variables.isArrayRef(text)) {
                                    if (!Variables.isValidArrayRef(text)) {
                                        UiHelper.error(this, 1531, argName);
                                        return false;
                                    }
                                } else if (Variables.isBuiltInVar(text)) {
                                    UiHelper.error(this, 675, argName);
                                    return false;
                                }
                                break;
                        }
                    }

                    if (!specialCase) {
                        String argType = elem.getArgName(i);
                        // The remaining checks follow the argument's declared name: "latlong" must
                        // parse as coordinates, and "col" must be a valid colour or a %-variable
                        // that is a valid, non built-in reference.
                        if (argType.equals("latlong")) {
                            if (GeoHelper.parseLatLong(text) == null) {
                                UiHelper.errorText(this, Strings.get(this, 1575), argName, text);
                                return false;
                            }
                        } else if (argType.equals("col")) {
                            if (text.startsWith("%")) {
                                if (!Variables.isValidArrayRef(text)) {
                                    UiHelper.error(this, 152, argName);
                                    return false;
                                }
                                if (Variables.isBuiltInVar(text)) {
                                    UiHelper.error(this, 675, argName);
                                    return false;
                                }
                            } else if (!ColourUtils.isValid(text)) {
                                UiHelper.errorText(this, Strings.get(this, 28), argName);
                                return false;
                            }
                        } else if (argType.equals("sename")) {
                            // A new element name may not match another element in the scene.
                            // Keeping the name it opened with is allowed.
                            if (!text.equals(this.elementName) && scene.getElementByName(text) != null) {
                                UiHelper.error(this, 161, text);
                                return false;
                            }
                        }
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    break;

                default:
                    Log.error("EE", "validateUIValues: bad arg type");
                    break;
            }
        }

        // Cross-field rules: a slider's row 3 maximum must exceed its row 2 minimum, and a
        // rectangle or oval with padding needs different texts in rows 2 and 3.
        switch (elem.getKind())
        {
            case SLIDER:
                int min = UiHelper.parseInt(UiHelper.getText(editTexts[2]));
                int max = UiHelper.parseInt(UiHelper.getText(editTexts[3]));

                if (max <= min) {
                    UiHelper.error(this, 1114);
                    return false;
                }
                break;

            case RECT:
            case OVAL:
                PaddingWidth pw = PaddingWidth.values()[spinners[1].getSelectedItemPosition()];
                if (pw != PaddingWidth.None)
                    if (UiHelper.getText(editTexts[2]).equals(UiHelper.getText(editTexts[3]))) {
                        UiHelper.error(this, 1006);
                        return false;
                    }
                break;

            default:
                break;
        }

        return rv;
    }

    private ListMode getListMode()
    {
        return ListMode.values()[spinners[1].getSelectedItemPosition()];
    }

    private void showHelp()
    {
        HTMLView.show(this, element.getElementFileName(), -1, HelpStyle.Inform);
    }

    private String getEditTag()
    {
        // Tags list adapters and floating scene previews with this editor's instance.
        return "EE-" + editId;
    }

    @Override
    public final void onListBuilderEvent(ListBuilderEvent event, int targetIndex)
    {
        // Dropping an item on the bin deletes the dragged item and relabels tab 1. A drop on a row
        // moves the item there, and a target of -1 changes nothing.
        ListElement model = this.element.asList();
        if (event == ListBuilderEvent.DropBin) {
            model.deleteItem(dragDrop.getDragIndex());
            model.notifyAdapterChanged();
            updateListBuilder();
            updateTabLabel(1);
        }
        else if (targetIndex != -1) {
            model.moveItem(dragDrop.getDragIndex(), targetIndex);
            model.notifyAdapterChanged();
            updateListBuilder();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent extras)
    {
        // Read before the doodle branch may replace element, so the later branches act on the
        // element that was being edited.
        final BaseElement elem = getEditedElement();

        // The macro editor's own requests go to it whatever the result code. Everything else is
        // handled only on RESULT_OK.
        if (MacroEditView.handlesRequest(request))
            macroEdit.handleActivityResult(request, result, extras);
        else if (result == RESULT_OK)
        {
            if (request == 7)
                setPathText(extras.getExtras().getString("path"), "f");
            else if (request == 51)
            {
                // The doodle editor returns a whole new element, which replaces the edited one
                // before row 1's preview is redrawn.
                Bundle elemBundle = extras.getBundleExtra("doodle");
                element = new DoodleElement(new AttributeBundle(elemBundle));
                setUIFromEvent(1);
            }
            else if (request == 3) {
                // argIndex is the row or list item chosen before the request started, for example
                // by the crop or colour buttons in onClick.
                Attribute icon = elem.getAttribute(argIndex);
                icon.setPath(cropUri.getPath());
                setUIFromEvent(argIndex);
            }
            else if (request == 2) {
                // A returned scene replaces the argument's scene, and the list adapter is reloaded
                // so items use the new layout.
                Bundle elemBundle = extras.getBundleExtra("sc");
                Scene newScene = new Scene(new AttributeBundle(elemBundle));
                elem.setSceneArg(argIndex, newScene);
                ListElement model = elem.asList();
                model.reloadAdapter();
                setUIFromEvent(argIndex);
            }
            else if (request == 50 || request == 4)
            {
                // An image picker result without an icon becomes an empty Attribute. Request 50
                // sets a row's icon, and request 4 sets a list item's icon.
                Attribute icon = ImageSelect.getResult(extras);
                if (icon == null)
                    icon = new Attribute();

                if (request == 50) {
                    elem.setArg(argIndex, icon);
                    setUIFromEvent(argIndex);
                }
                else {
                    ListElement listBuilder = elem.asList();
                    listBuilder.setItemIcon(getPackageManager(), argIndex, icon);
                }
            }
            else if (request == 5)
            {
                // The action editor's result becomes the click action of list item argIndex. A
                // missing bundle is only logged.
                Bundle elementBundle = extras.getBundleExtra("actisss");
                if (elementBundle == null)
                    Log.error("EE", "oar: null action bundle");
                else {
                    AttributeBundle reader = new AttributeBundle(elementBundle);
                    Param a = new Param(reader);
                    ListElement listBuilder = elem.asList();
                    listBuilder.setItemFromAction(SceneManager.getPassive(this), getPackageManager(), argIndex, a, true);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back saves through saveAndFinish instead of the default finish, so an invalid entry
        // keeps the editor open.
        saveAndFinish();
    }

    @Override
    public void onClick(View v)
    {
        BaseElement elem = getEditedElement();

        final int id = v.getId();

        if (id == R.id.button_help)
            showHelp();
        else if (id == R.id.button_list_builder_new) {
            // Adds an item from the entry fields, scrolls to the end so it is visible, and
            // relabels tab 1.
            ListElement listBuilder = (ListElement) getEditedElement();
            listBuilder.addItemFromFields();
            listBuilder.notifyAdapterChanged();
            updateListBuilder();
            otherScroller.fullScroll(View.FOCUS_DOWN);
            updateTabLabel(1);
        }
        else if (id == R.id.button_reselect) {

            // Reselect clears the event's task, but only after the current task passes validation.
            boolean clean = macroEdit.validate(!macroEdit.getTask().hasName());
            if (clean)
                macroEdit.setTask(null, -1);
        }
        else {
            // Row buttons are matched by identity against the row arrays, so each click handles at
            // most one widget kind in a single row.
            for (int i = 0; i < elem.getArgCount(); i++) {

                if (v == chooseButtons[i]) {
                    elem = getEditedElement();

                    String type = elem.getArgName(i);
                    // A list's row 4 opens a selection-mode dialog. A web row 2 in File mode opens
                    // a file picker. A "col" row opens a colour picker seeded with the field's
                    // current text.
                    if (elem.isList() && i == 4) {
                        DialogBuilder.create(this, new SelectionDialogListener(this, i), 565).setItems(ListElement.getSelectionLabels(getResources())).show(this);
                    } else if (elem.isWeb() && i == 2 && getLoadMode() == LoadMode.File)
                        startFileSelect(i, FileKind.File, null);
                    else if (type.equals("col")) {
                        argIndex = i;
                        ColourPickerDialog p = ColourPickerDialog.create(this, new ColourPickListener(this), ColourUtils.parse(UiHelper.getText(editTexts[argIndex])));
                        p.show(this);
                    }
                } else if (v == checkBoxes[i]) {
                    // The hint appears only for a web row 3 check box that becomes ticked while
                    // the load mode is not Direct.
                    if (!elem.isWeb() || i != 3 || !checkBoxes[i].isChecked() || getLoadMode() == LoadMode.Direct)
                        ;
                    else
                        HintDialogs.showHintOnce(this, 1, 234, 1);
                } else if (v == variableButtons[i]) {
                    // The field is focused and argIndex is set first, because the variable picker
                    // result goes to that row. Colour rows use a different list than other rows.
                    argIndex = i;
                    editTexts[i].requestFocus();
                    if (elem.getArgName(i).equals("col"))
                        showListDialog(378, elem, null);
                    else
                        showListDialog(1207, elem, null);
                } else if (v == plusButtons[i]) {
                    // The slider is stepped by one and onProgressChanged is called with fromUser
                    // true, because that method ignores changes not marked as from the user.
                    sliders[i].incrementProgressBy(1);
                    onProgressChanged(sliders[i], sliders[i].getProgress(), true);
                } else if (v == minusButtons[i]) {
                    sliders[i].incrementProgressBy(-1);
                    onProgressChanged(sliders[i], sliders[i].getProgress(), true);
                } else if (v == cropButtons[i]) {
                    argIndex = i;
                    Attribute icon = elem.getAttribute(i);
                    cropImage(icon.getUri(this));
                } else if (v == icons[i]) {
                    // Tapping a preview opens the doodle editor for doodle row 1, the image picker
                    // for icon arguments, or the scene editor for scene arguments.
                    if (elem.isKind(WidgetType.DOODLE) && i == 1) {
                        Intent extras = DoodleEdit.createIntent((DoodleElement)elem);
                        startActivityForResult(extras, 51);
                    }
                    else if (elem.getArgType(i) == 4) {
                        argIndex = i;
                        Intent extras = ImageSelect.createIntent(this, 255);
                        startActivityForResult(extras, 50);
                    }
                    else if (elem.getArgType(i) == 6)
                        startSceneEdit(i, elem.getScene(i), 13);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle inBundle)
    {
        // Saved state is read first, and the launching intent is used only when it holds no
        // element. flags comes from whichever source supplied the element.
        super.initialise(inBundle, R.layout.scene_edit_element);

        ActionBar ab = getActionBar();

        MenuHelper.setHomeButton(this, true);
        ab.setTitle(Strings.get(this, 1094));
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        editId = System.currentTimeMillis();

        dragDrop = new ListBuilderHelper();

        Bundle taskBundle = null;

        Bundle elemBundle = null, sceneBundle = null;
        if (inBundle != null)
        {
            elemBundle = inBundle.getBundle("el");
            sceneBundle = inBundle.getBundle("sc");
            flags = inBundle.getInt("flags", 0);
            if (inBundle.containsKey("task"))
                taskBundle = inBundle.getBundle("task");
        }

        if (elemBundle == null && getIntent() != null)
        {
            Intent i = getIntent();
            elemBundle = i.getBundleExtra("el");
            sceneBundle = i.getBundleExtra("sc");
            flags = i.getIntExtra("flags", 0);
        }

    	// Without an element or a scene bundle the activity finishes.
    	if (elemBundle == null) {
            Log.error("EE", "no element bundle");
            finish();
        }
    	else
        	element = BaseElement.createFromBundle(new AttributeBundle(elemBundle));

       if (sceneBundle == null) {
            Log.error("EE", "no element bundle");
            finish();
        }
        else
            scene = new Scene(new AttributeBundle(sceneBundle));

        elementName = element.getName();

        // A restored tab index is kept in currentTab so the tab rebuild below reselects it.
        if (inBundle != null)
            currentTab = inBundle.getInt("curtab");

        listBuilder = (ListView) findViewById(R.id.list_builder);
        listBuilder.setCacheColorHint(0);
        bottomRow = findViewById(R.id.bottom_row_buttons);
        otherContent = findViewById(R.id.other_content_container);
        listBuilder.setOnTouchListener(new ListTouchListener(this));

        // List elements get a drag-and-drop adapter sharing dragDrop and this editor's tag. Item
        // taps go to ListItemListener.
        if (element.isList()) {
            listBuilder.setAdapter(((ListElement)element).createAdapter(this, dragDrop, ListBuilderTarget.Build, getEditTag()));

            ((ListBuilderAdapter) listBuilder.getAdapter()).setItemListener(new ListItemListener(this));
        }

        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentScroller = (ScrollView) findViewById(R.id.content_scroller);
        otherScroller = (MyScrollView) findViewById(R.id.other_content_scroller);
        attachTouchListener(contentScroller);

        macroEdit = (MacroEditView) findViewById(R.id.task_edit_view);
        macroEdit.setVisibility(View.INVISIBLE);

        filterHeader = (TextView) findViewById(R.id.filter_header_text);
        filterHeader.setVisibility(View.INVISIBLE);
        filterHeader.setText(Strings.get(this, 863));

        eventFilterLayout = (LinearLayout) findViewById(R.id.event_filter_layout);
        eventFilterLayout.setVisibility(View.INVISIBLE);

        reselectButton = (ImageView) findViewById(R.id.button_reselect);
        reselectButton.setOnClickListener(this);
        UiHelper.setButtonHint(this, reselectButton, 704, true);

        newButton = (ImageView) findViewById(R.id.button_list_builder_new);
        newButton.setOnClickListener(this);
        UiHelper.setButtonHint(this, newButton, 1589, true);

        // The rows are built before updateOtherContent, whose tab rebuild needs the widgets
        // already in place.
        setupArgViews();
        updateOtherContent();
        updateListBuilder();

        // After restoring saved state the current tab is redrawn with any unsaved event task,
        // because the mute during the rebuild kept onTabSelected from doing it.
        if (inBundle != null) {
            ProfileTask taskData = (taskBundle == null) ? null : new ProfileTask(new AttributeBundle(taskBundle));
            showTab(currentTab, taskData);
        }

        dragDrop.setViews(listBuilder, newButton, false, null, null, otherScroller, this);
        dragDrop.attach(this, listBuilder);

        if (this.element != null && this.element.isList())
            HintDialogs.showHintOnce(this, 0, 1390, 2);

        updateSubtitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Menu item 109 is help, labelled with the element's kind name.
        if (this.element != null)
            menu.add(0, 109, 0, Strings.get(this, R.string.help) + ": " + Strings.get(this, BaseElement.getKindNameId(this.element.getKind())));

        return super.addArgMenu(menu, 1222, -1);
    }

    @Override
    public void onItemSelected(AdapterView spinner, View view, int pos, long id)
    {
        BaseElement elem = getEditedElement();

        // For shapes, a spinner change refreshes rows 2 and 3, whose label and visibility depend
        // on the padding spinner.
        if (elem.isShape()) {
            setUIFromEvent(2);
            setUIFromEvent(3);
        }
        else if (elem.isList()) {
            // A list's row 1 spinner sets the list mode and rebuilds the tabs, since Manual mode
            // adds the list-item tab. Its row 3 spinner sets the selection mode.
            if (spinner.equals(spinners[1]))
            {
                ListElement lb = elem.asList();
                lb.setMode(ListMode.values()[pos]);
                updateOtherContent();
                setUIFromEvent(2);
            }
            else if (spinner.equals(spinners[3]))
            {
                ListElement lb = elem.asList();
                lb.setSelectionMode(SelectionMode.values()[pos]);
            }
        }
        else if (elem.isWeb()) {
            // For web elements, any spinner change ticks check box 3 in File and Direct load modes
            // and clears it otherwise, then refreshes row 2.
            switch (getLoadMode())
            {
                case File: checkBoxes[3].setChecked(true); break;
                case Direct: checkBoxes[3].setChecked(true); break;
                default: checkBoxes[3].setChecked(false); break;
            }
            setUIFromEvent(2);
        }
        else if (elem.getKind() == WidgetType.TEXT && spinner.equals(spinners[6])) {
            ((TextElement)element).setScrollMode(ScrollMode.values()[pos]);
            // The text element's row 6 spinner sets the scroll mode and rebuilds the tabs, since
            // Scroll mode removes the Stroke event tab.
            rebuildTabs();
        }
    }

    @Override
    public void onNothingSelected(AdapterView spinner)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rv = true;

        switch (item.getItemId())
        {
            case 109:
                showHelp();
                break;

            // Item 6 closes without saving, while the home button saves first.
            case 6:
                finish();
                break;

            case android.R.id.home:
                saveAndFinish();
                break;

            default:
                rv = handleMenuItem(item, null, "activity_elementedit.html");
                break;

        }
        return rv;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        BaseElement elem = getEditedElement();

        // Only user changes are handled. The plus and minus buttons pass true to get here.
        if (fromUser) {
            seekBar.requestFocus();

            for (int i = 0; i < elem.getArgCount(); i++)
                if (seekBar.equals(sliders[i])) {

                    // The shown value adds the minimum back and then applies adjustArgValue: with
                    // min 0, progress 150 in an offset row 3 shows 50.
                    int val = seekBar.getProgress();
                    int min = getEditedElement().getArgMin(i);
                    if (min > Integer.MIN_VALUE)
                        val += min;

                    val = adjustArgValue(elem, i, val);

                    valueTexts[i].setText(Integer.toString(val));

                    // Shape sliders 4 and 6 control whether rows 5 and 7 are shown. Doodle and
                    // image row 2 sets alpha or opacity from the raw progress and redraws row 1's
                    // preview.
                    if (elem.isShape()) {
                        if (i == 4)
                            setUIFromEvent(5);
                        else if (i == 6)
                            setUIFromEvent(7);
                    }
                    else if (elem.isKind(WidgetType.DOODLE)) {
                        if (i == 2) {
                            DoodleElement deldoo = (DoodleElement) elem;
                            deldoo.setAlphaValue(progress);
                            setUIFromEvent(1);
                        }
                    }
                    else if (elem.isKind(WidgetType.IMAGE)) {
                        if (i == 2) {
                            ImageElement elemage = (ImageElement) elem;
                            elemage.setOpacity(progress);
                            setUIFromEvent(1);
                        }
                    }
                    break;
                }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);
        // Stores what onCreate reads back: element, scene, flags, current tab and, on an event
        // tab, the unsaved task.
        outBundle.putBundle("el", this.element.serialize(0).toBundle());
        outBundle.putBundle("sc", this.scene.serialize(0).toBundle());
        outBundle.putInt("flags", this.flags);
        outBundle.putInt("curtab", this.currentTab);

         if (isEventTab(currentTab))
             outBundle.putBundle("task", this.macroEdit.getTask().serialize(0).toBundle());
         else
            outBundle.putBundle("task", null);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // Before tabsReady is set, all selection changes come from rebuildTabs and are ignored.
        if (tabsReady) {

            // hide the keyboard of a focused edit field
            View current = getWindow().getCurrentFocus();
            if (current != null && current.getClass() == EditText.class)
                UiHelper.setKeyboardVisible(this, (EditText)current, false, 0L);

            // selectedTab still holds the tab just left, set by onTabUnselected.
            int oldTabIndex = selectedTab;
            int newTabIndex = tab.getPosition();

            boolean proceedToNew = true;
            // Leaving the list-item tab needs no save. Argument and background tabs are validated
            // and saved. An event tab saves its filter and stores its task if the task validates.
            if (!isOtherTab(oldTabIndex))
            {
                // leaving tab

                if (isArgsTab(oldTabIndex) || isSubElementTab(oldTabIndex)) {
                    proceedToNew = this.validateUIValues();
                    if (proceedToNew)
                        saveUIValues();
                }
                else {
                    saveFilterValues(oldTabIndex);
                    if (macroEdit.validate(!macroEdit.getTask().hasName()))
                        storeEventTask(oldTabIndex);
                    else
                        proceedToNew = false;
                }
            }

            // A failed check keeps the old content on screen and posts a TabRestorer, so the old
            // tab is reselected after this callback returns.
            if (proceedToNew) {
                showTab(tab.getPosition(), (ProfileTask) null);
            }
            else {
                int tabToChangeBackTo = selectedTab;
                bottomRow.post(new TabRestorer(this, tabToChangeBackTo));
                selectedTab = previousTab;
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // Records the tab being left so onTabSelected knows what to save.
        if (tabsReady) {
            previousTab = selectedTab;
            selectedTab = tab.getPosition();
        }
    }

}
