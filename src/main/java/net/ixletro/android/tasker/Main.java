package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The launcher activity: tabs of profiles, tasks, scenes and variables over one list, a busy bar,
 * and the menus that the listeners around it answer. The access$NNNN methods are the entry points
 * those listeners call.
 */
public final class Main extends Activity implements ActionBar.TabListener, ListItemActionListener,
        ItemViewActionListener, ViewActionListener, ListItemTouchListener {
    // the tabs in their order on the action bar
    private static final EntityType[] TABS = {EntityType.Profile, EntityType.Task, EntityType.Scene, EntityType.Variable};
    // the context types offered when adding a context (one entry stands for the three state slots)
    private static final int[] CONTEXT_TYPES = {0, 1, 2, 3, 4, 7};
    private static final String[] CONTEXT_LABELS = {"App", "Time", "Day", "Location", "State", "Event"};
    // the id of the "new" entry in the list of named contexts
    private static final int NEW_ENTRY = 9535435;

    SceneManager data;
    EntityType currentTab = EntityType.Profile;
    ProfileListAdapter profileAdapter;
    NameListAdapter taskAdapter;
    NameListAdapter sceneAdapter;
    NameListAdapter variableAdapter;
    final ListViewHelper listScroller = new ListViewHelper();
    final ListViewHelper dragHighlighter = listScroller;
    Profile selectedProfile;
    int currentSlot;
    ImageView anchorIcon;
    View busyView;
    private ListView list;
    private EditText searchText;
    private View addButton;
    private SharedPreferences prefs;
    private int projectIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PrefsConstants.PREFS_FILE, MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.GONE);
        busyView = bar;
        root.addView(busyView);
        searchText = new EditText(this);
        searchText.addTextChangedListener(new SearchTextWatcher(this));
        root.addView(searchText);
        list = new ListView(this);
        list.setOnDragListener(new DragListener(this, list));
        listScroller.list = list;
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        anchorIcon = new ImageView(this);
        anchorIcon.setImageDrawable(DisplayUtils.getAttrDrawable(this, R.attr.iconRemove));
        buttons.addView(anchorIcon);
        Button add = new Button(this);
        add.setText("+");
        add.setOnClickListener(new FabClickListener(this));
        add.setOnLongClickListener(new LongClickListener(this));
        addButton = add;
        buttons.addView(addButton);
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reloadData();
        ActionBar bar = getActionBar();
        if (bar.getTabCount() == 0) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            for (EntityType type : TABS)
                bar.addTab(bar.newTab().setText(type.name()).setTabListener(this));
        } else {
            showTab(bar.getSelectedNavigationIndex());
        }
    }

    // Saving makes this data the active one and drops the editable copy, so onResume loads again.
    @Override
    protected void onPause() {
        super.onPause();
        data.autoBackup(this, prefs, getResources(), -1L, false);
    }

    // loads the store and makes the adapters for it
    void reloadData() {
        data = SceneManager.getPassiveInstance(this);
        // items that no project lists belong to project 0, so there must be one
        if (data.getProjectCount() == 0)
            data.addProject(new Project(Project.getUnfiledName(this)));
        profileAdapter = new ProfileListAdapter(this, data, projectIndex);
        profileAdapter.setListeners(this, this, this, this);
        taskAdapter = new NameListAdapter(this);
        sceneAdapter = new NameListAdapter(this);
        variableAdapter = new NameListAdapter(this);
        refresh(TABS);
    }

    void refresh(EntityType... types) {
        Project project = data.getProject(projectIndex);
        for (EntityType type : types) {
            switch (type) {
                case Profile:
                    profileAdapter.updateProfiles(projectIndex, project.getProfileSort(), true);
                    break;
                case Task:
                    taskAdapter.applySort(data, projectIndex, project.getTaskSort());
                    break;
                case Scene:
                    sceneAdapter.applySort(data, projectIndex, project.getSceneSort());
                    break;
                case Variable:
                    List items = new ArrayList(); /* VariableItem */
                    for (Iterator it = new TreeSet(Variables.getVarKeys(this, false, false)).iterator(); it.hasNext(); ) {
                        String name = (String)it.next();
                        items.add(new VariableItem(name, Variables.getVarText(this, name)));
                    }
                    variableAdapter.setItems(items);
                    variableAdapter.applyFilter();
                    break;
            }
        }
    }

    private void showTab(int position) {
        currentTab = TABS[position];
        searchText.setVisibility(currentTab == EntityType.Variable ? View.VISIBLE : View.GONE);
        switch (currentTab) {
            case Profile:
                list.setAdapter(profileAdapter);
                list.setOnItemClickListener(null);
                break;
            case Task:
                list.setAdapter(taskAdapter);
                list.setOnItemClickListener(new ItemSelectListener(this));
                break;
            case Scene:
                list.setAdapter(sceneAdapter);
                list.setOnItemClickListener(new ItemSelectListener(this));
                break;
            case Variable:
                list.setAdapter(variableAdapter);
                list.setOnItemClickListener(new ValueItemClickListener(this));
                break;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        showTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        openMenu();
    }

    // Shows labels to pick from; ids gives the id each entry reports, null for its position.
    final void showMenu(String[] labels, final int[] ids, final MenuListener listener) {
        new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onMenuResult(new MenuResult(ids == null ? which : ids[which]));
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onMenuResult(new MenuResult(-1));
            }
        }).show();
    }

    private static String[] names(Enum[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++)
            names[i] = values[i].name();
        return names;
    }

    // the menu of the current tab
    void openMenu() {
        ActionBar.Tab tab = getActionBar().getSelectedTab();
        showMenu(names(TabMenuItem.values()), null, new TabMenuListener(this, tab, tab.getPosition()));
    }

    int getSortIndex() {
        return projectIndex;
    }

    ListView getProfileList() {
        return list;
    }

    boolean isBusy() {
        return busyView.getVisibility() == View.VISIBLE;
    }

    void addNew() {
        if (currentTab != EntityType.Profile)
            throw new UnsupportedOperationException("gap: Main.addNew");
        // a new profile starts with its first context
        selectedProfile = null;
        access$8800(this, addButton);
    }

    void selectItem(int position) {
        throw new UnsupportedOperationException("gap: Main.selectItem");
    }

    void openItem(int position) {
        throw new UnsupportedOperationException("gap: Main.openItem");
    }

    void importInto(EntityType type) {
        throw new UnsupportedOperationException("gap: Main.importInto");
    }

    void resumeLoad() {
        throw new UnsupportedOperationException("gap: Main.resumeLoad");
    }

    void proceed(boolean animate, int code, Object[] args) {
        throw new UnsupportedOperationException("gap: Main.proceed");
    }

    boolean isLocked() {
        throw new UnsupportedOperationException("gap: Main.isLocked");
    }

    boolean canReorder() {
        throw new UnsupportedOperationException("gap: Main.canReorder");
    }

    void stopDrag() {
        throw new UnsupportedOperationException("gap: Main.stopDrag");
    }

    boolean handleLongClick(int position) {
        throw new UnsupportedOperationException("gap: Main.handleLongClick");
    }

    @Override
    public void onListItemAction(ListView listView, int action, int position) {
        throw new UnsupportedOperationException("gap: Main.onListItemAction");
    }

    @Override
    public void onListItemTouch(ListView listView, int position, int action, float x, float y, boolean fromSwitch) {
        throw new UnsupportedOperationException("gap: Main.onListItemTouch");
    }

    // a context row of a profile: the long press gives the context menu
    @Override
    public void onItemAction(View view, int profilePos, int contextType, boolean longClick) {
        selectedProfile = (Profile)profileAdapter.getItem(profilePos);
        currentSlot = contextType;
        if (!longClick)
            throw new UnsupportedOperationException("gap: Main.onItemAction");
        showMenu(names(ProfileMenuItem.values()), null, new ProfileMenuListener(this, view, selectedProfile, contextType));
    }

    // a task row of a profile: the long press gives the task menu
    @Override
    public void onViewAction(View view, int profilePos, int slot, boolean longClick) {
        selectedProfile = (Profile)profileAdapter.getItem(profilePos);
        currentSlot = slot;
        if (!longClick)
            throw new UnsupportedOperationException("gap: Main.onViewAction");
        showMenu(names(ContextMenuItem.values()), null, new ExitMenuListener(this, view, selectedProfile, slot, profilePos));
    }

    // the sort menu of a tab, in the order of that tab's sort enum
    static void access$3300(Main main, ActionBar.Tab tab, int index) {
        EntityType type = TABS[index];
        if (type == EntityType.Variable)
            return;
        Enum[] values = type == EntityType.Task ? TaskSortOrder.values()
                : type == EntityType.Profile ? (Enum[])ProfileType.values() : SortOrder.values();
        main.showMenu(names(values), null, new ItemTypeMenuListener(main));
    }

    static void access$6400(Main main, EntityType[] types) {
        main.refresh(types);
    }

    static void access$8000(Main main, EntityType type) {
        main.refresh(type);
    }

    // scrolls to the profile with that id
    static void access$4200(Main main, ListView list, int profileId) {
        int position = main.profileAdapter.findPositionById(profileId);
        if (position != -1)
            list.post(new ListScrollRunnable(main, position));
    }

    // the row of the profile with that id, null when it is not on screen
    static View access$11000(Main main, int profileId) {
        int position = main.profileAdapter.findPositionById(profileId);
        return position == -1 ? null : main.list.getChildAt(position - main.list.getFirstVisiblePosition());
    }

    // the context types to add to the selected profile (a new one when none is selected)
    static void access$8800(Main main, View anchor) {
        main.showMenu(CONTEXT_LABELS, CONTEXT_TYPES, new ModeSelectListener(main, anchor));
    }

    // the named location contexts, and an entry for a new one
    static void access$7500(Main main, View anchor) {
        List names = main.data.getVariableNames(3); /* String */
        String[] labels = new String[names.size() + 1];
        int[] ids = new int[labels.length];
        for (int i = 0; i < names.size(); i++) {
            labels[i] = (String)names.get(i);
            ids[i] = i;
        }
        labels[names.size()] = "+";
        ids[names.size()] = NEW_ENTRY;
        main.showMenu(labels, ids, new ListSelectListener(main, names));
    }

    static void access$9400(Main main, Profile profile, int slot) {
        main.data.removeProfileTask(main.getPackageManager(), profile, slot);
        main.data.markDirty();
        main.refresh(EntityType.Profile);
    }

    // restores the store from a backup file
    static void access$6800(Main main, File dir, String fileName, boolean mustExist) {
        if (main.data.readFromSdDir(dir, fileName, mustExist, false))
            main.refresh(TABS);
    }

    static void access$4800(Main main, Profile profile, int type, boolean isNew) {
        throw new UnsupportedOperationException("gap: Main.access$4800");
    }

    static void access$5600(Main main, ProfileContext context) {
        throw new UnsupportedOperationException("gap: Main.access$5600");
    }

    static void access$4900(Main main, Profile profile, ProfileContext context, View anchor) {
        throw new UnsupportedOperationException("gap: Main.access$4900");
    }

    static boolean access$1100(Main main) {
        throw new UnsupportedOperationException("gap: Main.access$1100");
    }

    static void access$5000(Main main, Profile profile, boolean isNew) {
        throw new UnsupportedOperationException("gap: Main.access$5000");
    }

    static void access$5400(Main main, ProfilePopup popup, View anchor, Profile profile, int slot) {
        throw new UnsupportedOperationException("gap: Main.access$5400");
    }

    static void access$3800(Main main, View anchor, ProfileTask task, boolean isNew, int position) {
        throw new UnsupportedOperationException("gap: Main.access$3800");
    }

    static void access$2800(Main main) {
        throw new UnsupportedOperationException("gap: Main.access$2800");
    }

    static void access$5100(Main main, VariableItem variable, View valueView, ListView list, int position) {
        throw new UnsupportedOperationException("gap: Main.access$5100");
    }

    static void access$1000(Main main) {
        throw new UnsupportedOperationException("gap: Main.access$1000");
    }

    static void access$4400(Main main, String key, String secret, String value) {
        throw new UnsupportedOperationException("gap: Main.access$4400");
    }

    static void access$5700(Main main, boolean flag) {
        throw new UnsupportedOperationException("gap: Main.access$5700");
    }

    static void access$12800(Main main) {
        throw new UnsupportedOperationException("gap: Main.access$12800");
    }

    static void access$12900(Main main) {
        throw new UnsupportedOperationException("gap: Main.access$12900");
    }

    static void access$8200(Main main, boolean flag) {
        throw new UnsupportedOperationException("gap: Main.access$8200");
    }

    static void access$5800(Main main, boolean show, boolean animate) {
        throw new UnsupportedOperationException("gap: Main.access$5800");
    }

    static boolean access$1400(Main main) {
        throw new UnsupportedOperationException("gap: Main.access$1400");
    }

    static void access$5900(Main main, boolean on, boolean animate, boolean immediate) {
        throw new UnsupportedOperationException("gap: Main.access$5900");
    }

    static boolean access$6700(Main main, ListView list, float x, float y) {
        throw new UnsupportedOperationException("gap: Main.access$6700");
    }

    static void access$9200(Main main, Boolean localState) {
        throw new UnsupportedOperationException("gap: Main.access$9200");
    }

    static void access$11400(Main main, int position) {
        throw new UnsupportedOperationException("gap: Main.access$11400");
    }
}
