/*
 * Runs the app's main screen: an action bar with one tab per item kind over a single ListView, a
 * busy bar, and dialogs built on showMenu and askText. showTab swaps the list's adapter and click
 * listener to match the tab. reloadData takes the editable store on every resume and after each
 * editor result, and rebuilds all four adapters. Changes go back through the store, and autoBackup
 * saves them on pause or after a result, starting the monitor service when it reports true. Task,
 * scene and context edits go out to editor activities by request code. The static methods let the
 * separate listener and handler classes drive this activity.
 */
package net.ixletro.android.tasker;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The launcher activity: tabs of profiles, tasks, scenes and variables over one list, a busy bar,
 * and the menus that the listeners around it answer. Its static methods are the entry points
 * those listeners call.
 */
public final class Main extends Activity implements ActionBar.TabListener, ListItemActionListener,
        ItemViewActionListener, ViewActionListener, ListItemTouchListener {
    // the tabs in their order on the action bar
    private static final EntityType[] TABS = {EntityType.Profile, EntityType.Task, EntityType.Scene, EntityType.Variable};
    // the context types offered when adding a context (one entry stands for the three state slots)
    private static final int[] CONTEXT_TYPES = {0, 1, 2, 3, 4, 7};
    /**
     * Indexed by context type 0 to 7, giving the tag that a new context's bundle gets. Types 4, 5
     * and 6 share State, and CONTEXT_TYPES offers only 4 for all three.
     */
    private static final String[] CONTEXT_TAGS = {"App", "Time", "Day", "Loc", "State", "State", "State", "Event"};
    // the id of the "new" entry in the list of named contexts
    static final int NEW_ENTRY = 9535435;
    // the request codes of the editors that Main starts
    private static final int EDIT_ACTION = 1, EDIT_SCENE = 2, EDIT_CONTEXT = 3;
    private static final String KEYSTORE = "keystore.user";

    /**
     * Replaced on every reloadData, so items taken from an earlier store are looked up again by id
     * or name before use, as onActivityResult and setTask do.
     */
    SceneManager data;
    EntityType currentTab = EntityType.Profile;
    ProfileListAdapter profileAdapter;
    NameListAdapter taskAdapter;
    NameListAdapter sceneAdapter;
    NameListAdapter variableAdapter;
    /**
     * Both fields name the same helper, so scrolling and drag highlighting share one list and one
     * highlighted row.
     */
    final ListViewHelper listScroller = new ListViewHelper();
    final ListViewHelper dragHighlighter = listScroller;
    Profile selectedProfile;
    /**
     * The context type or task slot of the profile row acted on last; onActivityResult and
     * deleteContext read it.
     */
    int currentSlot;
    ImageView anchorIcon;
    View busyView;
    ListView list;
    EditText searchText;
    View addButton;
    private SharedPreferences prefs;
    /**
     * The index of the project whose items every tab shows; showProject changes it.
     */
    private int projectIndex;
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    final ItemGestureListener selection = new SelectionCallback(this);
    final MainMessageHandler messages = new MainMessageHandler(this);
    // the task whose actions are shown, and the scene open in SceneEdit
    ProfileTask openTask;
    private String openScene;
    // the profile position being dragged, -1 when none
    private int dragFrom = -1;
    /**
     * True while the anchor icon stands in for the add button; reloadData turns it off.
     */
    private boolean dragMode;
    // the storage permission is asked at start and once more after the notice, not in a loop
    private int permissionRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(PrefsConstants.PREFS_FILE, MODE_PRIVATE);
        // the state and event names that contexts are picked and shown by
        StateRegistry.loadNames(this);
        EventSpecs.loadLocalizedNames(this);
        Catalogues.load(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Indeterminate and hidden until setLoading or setBusy posts a task that shows it; isBusy
        // reads its visibility.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(View.GONE);
        busyView = bar;
        root.addView(busyView);
        // showTab shows this field only on the variables tab.
        searchText = new EditText(this);
        searchText.addTextChangedListener(new SearchTextWatcher(this));
        root.addView(searchText);
        list = new ListView(this);
        // The list's drag events go to DragListener, which is given both this activity and the
        // list.
        list.setOnDragListener(new DragListener(this, list));
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false lets long presses on profile and variable rows reach their other
                // handling. Task and scene rows open the item menu, keyed by the name the adapter
                // gives.
                if (currentTab != EntityType.Task && currentTab != EntityType.Scene)
                    return false;
                showItemMenu((String)list.getAdapter().getItem(position));
                return true;
            }
        });
        // The scroller works on this same list, so scrollTo and highlight act on the rows shown
        // here.
        listScroller.list = list;
        // Height 0 with weight 1 gives the list all the height that the bar, the search field and
        // the buttons leave free.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        anchorIcon = new ImageView(this);
        anchorIcon.setImageDrawable(DisplayUtils.getAttrDrawable(this, R.attr.iconRemove));
        // shown while a profile is dragged
        anchorIcon.setVisibility(View.INVISIBLE);
        buttons.addView(anchorIcon);
        Button running = new Button(this);
        running.setText(R.string.running);
        running.setOnClickListener(new ShowTaskListener(this));
        buttons.addView(running);
        Button add = new Button(this);
        add.setText(R.string.add);
        add.setOnClickListener(new FabClickListener(this));
        add.setOnLongClickListener(new LongClickListener(this));
        addButton = add;
        buttons.addView(addButton);
        root.addView(buttons);
        setContentView(root);
        // The permission is asked for at start only when it is not already granted; the answer
        // arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            requestStoragePermission(this);
        // Posted so that it runs after onCreate has returned and the screen is set up.
        uiHandler.post(new MainDeferredAction(this));
    }

    /**
     * Sends message 0 when the permission was granted and 2 otherwise. An empty results array
     * counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // a refusal gives the notice, and its confirmation asks again
        messages.sendEmptyMessage(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED ? 0 : 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The add button stays disabled and the busy bar shows until setLoading(false) is called.
        setLoading(this, true);
        reloadData();
        uiHandler.post(new MainStateTask(this));
        ActionBar bar = getActionBar();
        // Tabs are added only on the first resume; adding the first tab selects it, which calls
        // onTabSelected and shows its list. Later resumes redraw the selected tab with the
        // adapters that reloadData has just made.
        if (bar.getTabCount() == 0) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            String[] labels = getResources().getStringArray(R.array.main_tabs);
            for (int i = 0; i < TABS.length; i++)
                bar.addTab(bar.newTab().setText(labels[i]).setTabListener(this));
        } else {
            showTab(bar.getSelectedNavigationIndex());
        }
    }

    // Saving makes this data the active one and drops the editable copy, so onResume loads again;
    // the monitor then judges the profiles of the saved data.
    @Override
    protected void onPause() {
        super.onPause();
        if (data.autoBackup(this, prefs, getResources(), -1L, false))
            startService(new Intent(this, MonitorService.class));
    }

    // loads the store and makes the adapters for it
    void reloadData() {
        data = SceneManager.getPassiveInstance(this);
        // items that no project lists are filed in project 0, which it makes when there is none
        data.finishLoading();
        // the new adapter selects no rows, so their mode ends
        if (dragMode)
            setDragMode(this, false, false, false);
        // New adapters on each reload, so the old adapters' selection and filter state is gone.
        // This activity fills all four listener roles of the profile adapter.
        profileAdapter = new ProfileListAdapter(this, data, projectIndex);
        profileAdapter.setListeners(this, this, this, this);
        taskAdapter = new NameListAdapter(this);
        sceneAdapter = new NameListAdapter(this);
        variableAdapter = new NameListAdapter(this);
        // All four lists are filled before any of them is shown.
        refresh(TABS);
        // a reload while the screen shows puts the new lists in place
        if (list.getAdapter() != null)
            showTab(Arrays.asList(TABS).indexOf(currentTab));
    }

    void refresh(EntityType... types) {
        // Every tab lists only this project's items, each kind in the sort order the project keeps
        // for it.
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
                    // The TreeSet sorts the variable names and drops duplicates before each value
                    // is read.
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
        // position indexes TABS, which matches the order in which the tabs were added.
        currentTab = TABS[position];
        searchText.setVisibility(currentTab == EntityType.Variable ? View.VISIBLE : View.GONE);
        switch (currentTab) {
            case Profile:
                list.setAdapter(profileAdapter);
                // Profile rows take taps through ItemClickListener, tasks and scenes share
                // ItemSelectListener, and variables use ValueItemClickListener.
                list.setOnItemClickListener(new ItemClickListener(this));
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
                // tasks set variables while the screen shows
                refresh(EntityType.Variable);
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
        // Tapping the current tab again opens that tab's menu.
        openMenu();
    }

    // Shows labels to pick from; ids gives the id each entry reports, null for its position.
    final void showMenu(String[] labels, final int[] ids, final MenuListener listener) {
        new AlertDialog.Builder(this).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With ids null, the position is the id. A cancel reports -1, which no entry can
                // report.
                listener.onMenuResult(new MenuResult(ids == null ? which : ids[which]));
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onMenuResult(new MenuResult(-1));
            }
        }).show();
    }

    private String[] labels(int arrayId) {
        return getResources().getStringArray(arrayId);
    }

    // the menu of the current tab
    void openMenu() {
        ActionBar.Tab tab = getActionBar().getSelectedTab();
        String[] labels = labels(R.array.tab_menu);
        int[] ids = null;
        // variables have no sort order of their own: their tab offers no Sort
        if (currentTab == EntityType.Variable) {
            // With the first label dropped, the two remaining entries are mapped to ClearAll and
            // Import, so the reported ids stay TabMenuItem ordinals, just as the full menu's
            // positions are.
            labels = Arrays.copyOfRange(labels, 1, labels.length);
            ids = new int[] {TabMenuItem.ClearAll.ordinal(), TabMenuItem.Import.ordinal()};
        }
        showMenu(labels, ids, new TabMenuListener(this, tab, tab.getPosition()));
    }

    int getProjectIndex() {
        return projectIndex;
    }

    ListView getProfileList() {
        return list;
    }

    boolean isBusy() {
        // The bar is visible exactly while loading or busy work shows it.
        return busyView.getVisibility() == View.VISIBLE;
    }

    // the answer to a text prompt
    private interface TextResult {
        void onText(String text);
    }

    // asks for a text; OK hands it on, cancel drops it
    private AlertDialog askText(int titleId, String initial, final TextResult result) {
        final EditText input = new EditText(this);
        input.setText(initial);
        // Only OK calls back; cancelling or dismissing the dialog gives nothing. The dialog is
        // returned so a caller can add a cancel listener, as the keystore entry does.
        return new AlertDialog.Builder(this).setTitle(titleId).setView(input)
                .setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.onText(input.getText().toString());
                    }
                }).show();
    }

    // Profile keeps no setters for its switch and contexts: the changed profile is made again from
    // its bundle and replaces the old one under the same id.
    private Profile storeProfile(AttributeBundle b) {
        Profile profile = new Profile(this, b, -1);
        data.addProfile(profile, -1);
        // Callers use the returned object from then on, because the profile object passed in is no
        // longer the stored one.
        return profile;
    }

    void addNew() {
        switch (currentTab) {
            case Profile:
                // a new profile starts with its first context
                selectedProfile = null;
                // A null selectedProfile tells onActivityResult and addContext to make a new
                // profile for the returned context.
                showContextTypes(this, addButton);
                break;
            case Task:
                askText(R.string.name, "", new TextResult() {
                    @Override
                    public void onText(String name) {
                        ProfileTask task = newTask(name);
                        if (task != null)
                            openTask(task);
                    }
                });
                break;
            case Scene:
                askText(R.string.name, "", new TextResult() {
                    @Override
                    public void onText(String name) {
                        // An empty or taken name shows an error and stops here.
                        if (nameRefused(name, data.getSceneByName(name), null))
                            return;
                        Scene scene = new Scene();
                        scene.setName(name);
                        // with no size the scene takes its share of the screen
                        scene.shrinkToFit(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                        // The scene is stored and listed before the editor opens, so
                        // onActivityResult can replace it by the name editScene remembers.
                        data.addScene(scene, projectIndex);
                        refresh(EntityType.Scene);
                        editScene(scene);
                    }
                });
                break;
            case Variable:
                // The prompt starts with % as variable names do. isVarName decides, and a refused
                // name shows error 825.
                askText(R.string.name, "%", new TextResult() {
                    @Override
                    public void onText(String name) {
                        if (Variables.isVarName(name))
                            editVariable(Main.this, new VariableItem(name, ""), null, list, -1);
                        else
                            UiHelper.error(Main.this, 825, name);
                    }
                });
                break;
        }
    }

    // a named task filed in the current project, none for an empty name or one another task has
    ProfileTask newTask(String name) {
        // A null result means an error has already been shown.
        if (nameRefused(name, data.getTaskByName(name), null))
            return null;
        // A temporary task gets its id when it is filed in the project.
        ProfileTask task = SceneManager.newTempTask();
        task.setName(name);
        data.addTaskToProject(task, projectIndex);
        refresh(EntityType.Task);
        return task;
    }

    // an empty name (631), or the name of another item than this one (161), is refused
    boolean nameRefused(String name, Object named, Object item) {
        // The check is by object identity. Example: renaming task A to its own name passes,
        // because named == item; renaming it to task B's name gives error 161.
        if (name.length() == 0)
            UiHelper.error(this, 631, "");
        else if (named != null && named != item)
            UiHelper.error(this, 161, name);
        else
            return false;
        return true;
    }

    // The task's actions: a tap edits one, a long press removes it; add, run and done below.
    void openTask(final ProfileTask task) {
        // Kept for editAction and for onActivityResult, which finds the task again by id in the
        // reloaded store.
        openTask = task;
        String[] labels = new String[task.getParamCount()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = task.getParam(i).getName();
        // Choosing an entry or a button closes the dialog; openTask is called again to show the
        // list after a removal.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(task.getDisplayName())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editAction(which);
                    }
                }).setPositiveButton(R.string.add_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editAction(-1);
                    }
                }).setNeutralButton(R.string.run, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the run moves through a copy, so the stored task keeps no run state
                        ExecuteService.startTask(Main.this, task.copy(), 0, -1, null, null, null);
                    }
                }).setNegativeButton(R.string.done, null).show();
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes the action from the task given here, marks the store changed, and opens
                // a new dialog with the shorter list.
                task.getParams().remove(position);
                data.markDirty();
                openTask(task);
                return true;
            }
        });
    }

    // ActionEdit with the action at that index, or with none (its picker) for index -1
    void editAction(int index) {
        Intent intent = new Intent(this, ActionEdit.class);
        intent.putExtra("raf", EditMode.None.toString());
        intent.putExtra("actioncode", index);
        if (index != -1)
            intent.putExtra("aci", openTask.getParam(index).pack(0).toBundle());
        // the other actions' labels (for the Anchor check) and the count with this action
        ArrayList<String> labels = new ArrayList<String>();
        // The edited action's own label is skipped, and unlabelled actions add nothing to the
        // list.
        for (int i = 0; i < openTask.getParams().size(); i++)
            if (i != index && openTask.getParam(i).hasLabel())
                labels.add(openTask.getParam(i).getLabel());
        intent.putStringArrayListExtra("lbl", labels);
        // Example: with 3 actions, editing one sends 3 and adding one sends 4.
        intent.putExtra("noa", openTask.getParams().size() + (index == -1 ? 1 : 0));
        startActivityForResult(intent, EDIT_ACTION);
    }

    void editScene(Scene scene) {
        openScene = scene.getName();
        Intent intent = new Intent(this, SceneEdit.class);
        intent.putExtra("sc", scene.serialize(0).toBundle());
        intent.putExtra("flags", 0xf);
        startActivityForResult(intent, EDIT_SCENE);
    }

    // Results come before onResume, which reloads the saved store: so they are saved at once.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A cancelled editor or an empty result changes nothing and saves nothing.
        if (resultCode != RESULT_OK || result == null)
            return;
        // Reloading first replaces the store, so openTask, openScene and selectedProfile are then
        // resolved against the new one.
        reloadData();
        if (requestCode == EDIT_ACTION && openTask != null) {
            // Looked up by id, because openTask belongs to the store that was in use before the
            // reload.
            ProfileTask task = data.getTaskById(openTask.getId());
            Param action = new Param(new AttributeBundle(result.getBundleExtra("actisss")));
            int index = result.getIntExtra("actionindex", -1);
            if (index == -1)
                task.getParams().add(action);
            else
                task.substituteAction(action, index);
            data.markDirty();
        } else if (requestCode == EDIT_SCENE && openScene != null) {
            // The scene is replaced whole: the old one is deleted by its remembered name, then the
            // edited one is added to the project shown.
            data.deleteScene(openScene);
            data.addScene(new Scene(new AttributeBundle(result.getBundleExtra("sc"))), projectIndex);
        } else if (requestCode == EDIT_CONTEXT) {
            // A null selectedProfile means the context belongs to a new profile, which addContext
            // creates.
            Profile profile = selectedProfile == null ? null : data.getProfileById(selectedProfile.getId());
            // The context is rebuilt with currentSlot as its type, as editContext set it.
            addContext(profile, ProfileContext.fromBundle(currentSlot, new AttributeBundle(result.getBundleExtra("ctx"))));
            // a new profile is saved with its enter task: loading drops a profile without tasks
            if (profile == null)
                return;
        }
        if (data.autoBackup(this, prefs, getResources(), -1L, false))
            startService(new Intent(this, MonitorService.class));
    }

    void selectItem(int position) {
        selection.onSelect(position);
    }

    void openItem(int position) {
        // The task and scene adapters give names, which are looked up in the store.
        String name = (String)list.getAdapter().getItem(position);
        if (currentTab == EntityType.Task)
            openTask(data.getTaskByName(name));
        else if (currentTab == EntityType.Scene)
            editScene(data.getSceneByName(name));
    }

    // imports a file from the storage folder, or a path, into the tab's kind of item
    void importInto(final EntityType type) {
        askText(R.string.file_path, "", new TextResult() {
            @Override
            public void onText(String path) {
                File file = importFile(path);
                // Profile and scene files have their own importers, and any other tab imports
                // through importFileAsEntity. The lists refresh even after a failed import.
                importFailed(type == EntityType.Profile ? data.importProfileFile(file, projectIndex)
                        : type == EntityType.Scene ? data.importSceneFile(file, projectIndex)
                        : data.importFileAsEntity(Main.this, file, projectIndex));
                refresh(TABS);
            }
        });
    }

    // an import's path: a relative one is in the storage folder
    static File importFile(String path) {
        File file = new File(path);
        // Example: "a.xml" becomes a.xml inside the storage folder, while "/x/a.xml" is used as
        // given.
        return file.isAbsolute() ? file : new File(UiHelper.getStorageDir(), path);
    }

    // says why an import failed, if it did
    boolean importFailed(ImportResult result) {
        if (result.isError())
            UiHelper.errorText(this, getString(R.string.import_failed) + ": " + Strings.get(this, result.errorCode));
        return result.isError();
    }

    // loading goes on once the keystore passphrase was given or refused
    void resumeLoad() {
        new RefreshHandler(this).sendEmptyMessage(0);
        uiHandler.post(new MainStateTask(this));
    }

    // The step confirmed through DeferredMessageHandler: deleting a profile (code 0, args: its
    // id), a task (1, its id), a scene (2, its name) or a project (3, its index).
    void proceed(boolean animate, int code, Object[] args) {
        // args come from confirmDelete or deleteContext, each as a one-element array.
        if (code == 0)
            data.deleteProfile(((Integer)args[0]).intValue());
        else if (code == 1)
            data.deleteTask(((Integer)args[0]).intValue());
        else if (code == 2)
            data.deleteScene((String)args[0]);
        else if (code == 3) {
            // The shown project is remembered first, so that after the deletion showProject finds
            // its new index, or falls back to 0 when it was the project deleted.
            Project shown = data.getProject(projectIndex);
            data.deleteProject(getPackageManager(), ((Integer)args[0]).intValue(), false);
            showProject(shown);
        }
        refresh(TABS);
        // Only callers that showed the busy bar pass animate, and the bar is hidden here.
        if (animate)
            setBusy(this, false);
    }

    boolean isLocked() {
        return data.getProject(projectIndex).isLocked();
    }

    // only the profiles in the user's own order are reordered, while one is dragged
    boolean canReorder() {
        // dragFrom is set only after handleLongClick has started a drag, so drops at any other
        // time are refused.
        return currentTab == EntityType.Profile && profileAdapter.userMode && dragFrom != -1;
    }

    void stopDrag() {
        dragFrom = -1;
        // Also removes the row highlight that the drag left.
        dragHighlighter.clear();
    }

    // A long press drags a profile where the order is the user's, else (or while rows are
    // selected) it selects the row.
    boolean handleLongClick(int position) {
        // Dragging needs user sort order, an unlocked project, at least two profiles and no
        // selected rows; otherwise row stays null and the press toggles selection.
        View row = profileAdapter.userMode && !isLocked() && data.getProfileCount() > 1 && profileAdapter.getSelectedCount() == 0
                ? findProfileRow(this, ((Profile)profileAdapter.getItem(position)).getId()) : null;
        // The row is also null when the profile is off screen, and startDragAndDrop may fail; in
        // either case the press selects instead.
        if (row != null && row.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(row), Boolean.TRUE, 0)) {
            // Recorded only once the drag has really started.
            dragFrom = position;
            return true;
        }
        toggleSelection(this, position);
        return true;
    }

    // 0 the switch, 2 a tap on the name (selects while some rows are selected, else names it),
    // 3 a long press on the name
    @Override
    public void onListItemAction(ListView listView, int action, int position) {
        Profile profile = (Profile)profileAdapter.getItem(position);
        if (action == 0) {
            // Example: a profile that is on gets on=false in its bundle, is rebuilt from it, and
            // replaces the stored one.
            AttributeBundle b = profile.serialize(0);
            b.putBoolean("on", !profile.isEnabled());
            storeProfile(b);
            refresh(EntityType.Profile);
        } else if (action == 2) {
            // While a selection exists, taps keep adding to it rather than opening the properties.
            if (profileAdapter.getSelectedCount() > 0)
                selection.onSelect(position);
            else
                showProperties(profile);
        } else if (action == 3) {
            selection.onLongSelect(position);
        }
    }

    // the profile's name and the window of its time context; Name renames it
    void showProperties(final Profile profile) {
        ProfileProperties properties = new ProfileProperties();
        properties.timerLabel = new TextView(this);
        // A profile without a name is titled by its display name.
        new AlertDialog.Builder(this).setTitle(profile.hasName() ? profile.getName() : profile.getDisplayName(getResources(), true, false, false))
                .setView(properties.timerLabel).setPositiveButton(R.string.name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameProfile(Main.this, profile, false);
                    }
                }).show();
        // Only a profile with a time context, type 1, sends that context to ProfileTimerHandler
        // for the label.
        if (profile.hasContextType(1)) {
            Message msg = new ProfileTimerHandler(properties).obtainMessage(0);
            msg.getData().putBundle("timer", profile.getContext(1).serialize(0).toBundle());
            msg.sendToTarget();
        }
    }

    @Override
    public void onListItemTouch(ListView listView, int position, int action, float x, float y, boolean fromSwitch) {
        // a touch that ends without a drag leaves the drag mode, but not the selection
        if (action == MotionEvent.ACTION_UP && dragFrom == -1 && profileAdapter.getSelectedCount() == 0)
            selection.onRelease(-1);
    }

    // a context row of a profile: a tap edits the context, the long press gives its menu
    @Override
    public void onItemAction(View view, int profilePos, int contextType, boolean longClick) {
        selectedProfile = (Profile)profileAdapter.getItem(profilePos);
        // Here currentSlot holds a context type.
        currentSlot = contextType;
        if (!longClick)
            editContextOfType(this, selectedProfile, contextType, false);
        else
            showMenu(labels(R.array.profile_menu), null, new ProfileMenuListener(this, view, selectedProfile, contextType));
    }

    // a task row of a profile: a tap opens the task, the long press gives the task menu
    @Override
    public void onViewAction(View view, int profilePos, int slot, boolean longClick) {
        selectedProfile = (Profile)profileAdapter.getItem(profilePos);
        // Here currentSlot holds a task slot, not a context type, so its meaning depends on which
        // kind of row set it last.
        currentSlot = slot;
        if (!longClick)
            openTask(data.getTaskById(selectedProfile.getTaskId(slot)));
        else
            showMenu(labels(R.array.task_slot_menu), null, new TaskSlotMenuListener(this, view, selectedProfile, slot, profilePos));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item ids are the indexes 0 to 6 of this array, which onOptionsItemSelected switches
        // on, so both must keep the same order.
        int[] labels = {R.string.export_description, R.string.delete_export, R.string.backup, R.string.restore, R.string.keystore, R.string.word_search, R.string.projects};
        for (int i = 0; i < labels.length; i++)
            menu.add(0, i, i, labels[i]);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // The description is built now, before the handler receives the message.
                Message msg = new ExportHandler(this).obtainMessage(0);
                msg.getData().putString("text", describe());
                msg.sendToTarget();
                break;
            case 1:
                ConfirmDialog.create(this, new FileDeleteHandler(this), 1067, getString(R.string.delete_export_ask),
                        R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
                break;
            case 2:
                File dir = UiHelper.getStorageDir();
                // Writes the whole store as XML to userbackup.xml; a missing storage folder or a
                // failed write shows error 904.
                if (dir == null || !AppUtils.writeText(data.getAsXmlString(0), new File(dir, "userbackup.xml"), false))
                    UiHelper.error(this, 904, getString(R.string.backup));
                break;
            case 3:
                ConfirmDialog.create(this, new BackupHandler(this), 1285, getString(R.string.restore_ask),
                        R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
                break;
            case 4:
                // The loading state shows while the passphrase dialog is up. The keystore handler
                // gets message 0 with the text, or message 1 on cancel.
                setLoading(this, true);
                final Handler keystore = new KeystoreHandler(this);
                askText(R.string.keystore, "", new TextResult() {
                    @Override
                    public void onText(String text) {
                        Message msg = keystore.obtainMessage(0);
                        msg.getData().putString("text", text);
                        msg.sendToTarget();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        keystore.sendEmptyMessage(1);
                    }
                });
                break;
            case 5:
                showSearch();
                break;
            case 6:
                showProjects();
                break;
        }
        return true;
    }

    private void confirmDelete(int code, Object item, String name) {
        // The handler carries the code and the item to proceed once the user confirms.
        ConfirmDialog.create(this, new DeferredMessageHandler(this, false, code, new Object[] {item}), 1067,
                getString(R.string.delete_ask, name), R.string.button_label_ok, R.string.button_label_no, -1, 0).show(this);
    }

    // the menu of the task or scene of that name in the current tab
    void showItemMenu(final String name) {
        final boolean isTask = currentTab == EntityType.Task;
        final ProfileTask task = isTask ? data.getTaskByName(name) : null;
        // Used only on the scenes tab: the rename and export paths for scenes.
        final Scene scene = data.getSceneByName(name);
        showMenu(labels(R.array.item_menu), null, new MenuListener() {
            @Override
            public void onMenuResult(MenuResult result) {
                if (result.isCancelled())
                    return;
                // Menu positions map to ItemMenuItem ordinals, so R.array.item_menu must list its
                // entries in that order.
                switch (ItemMenuItem.values()[result.getIndex()]) {
                    case Name:
                        if (isTask)
                            nameTask(Main.this, list, task, false, 0);
                        else
                            askText(R.string.name, name, new TextResult() {
                                @Override
                                public void onText(String newName) {
                                    if (nameRefused(newName, data.getSceneByName(newName), scene))
                                        return;
                                    data.renameScene(scene, newName);
                                    refresh(EntityType.Scene);
                                }
                            });
                        break;
                    case Delete:
                        // A task is deleted by id and a scene by name, matching what proceed reads
                        // for codes 1 and 2.
                        confirmDelete(isTask ? 1 : 2, isTask ? (Object)Integer.valueOf(task.getId()) : name, name);
                        break;
                    case Export:
                        // A task is written to the top of the storage folder (empty folder name),
                        // and a scene to the scenes folder.
                        if (isTask)
                            exportStore(SceneManager.createWithTask(Main.this, task), "", name);
                        else
                            exportStore(data.createWithScene(Main.this, scene), Scene.getScenesDir().getName(), name);
                        break;
                    case Project:
                        // A scene is filed by its name; the id -1 is not read for scenes.
                        fileInProject(currentTab, isTask ? task.getId() : -1, name);
                        break;
                    case Move:
                        moveInProject(task, name);
                        break;
                }
            }
        });
    }

    // The task or scene takes the place of the one picked among the project's, in the project's
    // own order.
    void moveInProject(final ProfileTask task, final String name) {
        final Project project = data.getProject(projectIndex);
        // Listed in the project's user order, so the picked position matches the indexes moved
        // below.
        final List names = task != null ? data.getTaskNames(data.getTaskList(projectIndex, TaskSortOrder.User))
                : data.getSceneNames(projectIndex, SortOrder.User, false); /* String */
        showMenu((String[])names.toArray(new String[names.size()]), null, new MenuListener() {
            @Override
            public void onMenuResult(MenuResult result) {
                if (result.isCancelled())
                    return;
                String target = (String)names.get(result.getIndex());
                // For a task, both indexes come from the project's task id list: the task's own
                // place and the target's place.
                if (task != null)
                    data.moveTaskInProject(project.getTaskIds().indexOf(task.getId()), projectIndex,
                            project.getTaskIds().indexOf(data.getTaskByName(target).getId()));
                else
                    data.moveSceneInProject(name, projectIndex, project.getSceneNames().indexOf(target));
                refresh(currentTab);
            }
        });
    }

    // Files the profile or task of that id, or the scene of that name, in the project picked, out
    // of the one shown.
    void fileInProject(final EntityType type, final int id, final String sceneName) {
        showMenu(projectNames(), null, new MenuListener() {
            @Override
            public void onMenuResult(MenuResult result) {
                if (result.isCancelled())
                    return;
                if (type == EntityType.Profile) {
                    // The item is removed from the shown project before it is added to the picked
                    // one, so picking the shown project removes it and adds it back.
                    data.removeProfileFromProject(projectIndex, id);
                    data.addProfileToProject(id, result.getIndex());
                } else if (type == EntityType.Task) {
                    data.removeTaskFromProject(projectIndex, id);
                    data.addTaskIdToProject(id, result.getIndex());
                } else {
                    data.removeSceneFromProject(projectIndex, sceneName);
                    data.addSceneToProject(sceneName, result.getIndex());
                }
                refresh(type);
            }
        });
    }

    // Writes a store of one item as XML to a folder of the storage folder, where the tab's Import
    // reads it from, and shows the path.
    void exportStore(SceneManager store, String dirName, String name) {
        // Example: the name "Work" writes Work.xml.
        String fileName = name + ".xml";
        if (store.writeToDataDir(dirName, fileName, 2))
            ConfirmDialog.create(this, null, 1067, new File(new File(UiHelper.getStorageDir(), dirName), fileName).getPath(),
                    R.string.button_label_ok, -1, -1, 521).show(this);
        else
            UiHelper.error(this, 904, name);
    }

    private String[] projectNames() {
        String[] names = new String[data.getProjectCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = data.getProjectName(i);
        return names;
    }

    // The projects, then New and Import: a project gives its menu, a new or imported one shows.
    void showProjects() {
        final int count = data.getProjectCount();
        // New and Import follow the projects: with 3 projects, index 3 is New and index 4 is
        // Import.
        List labels = new ArrayList(Arrays.asList(projectNames())); /* String */
        labels.add(getString(R.string.new_entry));
        labels.add(getString(R.string.word_import));
        showMenu((String[])labels.toArray(new String[labels.size()]), null, new MenuListener() {
            @Override
            public void onMenuResult(final MenuResult result) {
                if (result.isCancelled())
                    return;
                if (result.getIndex() < count) {
                    showMenu(labels(R.array.project_menu), null, new MenuListener() {
                        @Override
                        public void onMenuResult(MenuResult action) {
                            if (!action.isCancelled())
                                projectAction(ProjectMenuItem.values()[action.getIndex()], result.getIndex());
                        }
                    });
                    return;
                }
                // Any index at or past count is New or Import, and the prompt asks for a name or a
                // path accordingly.
                final boolean isNew = result.getIndex() == count;
                askText(isNew ? R.string.name : R.string.file_path, "", new TextResult() {
                    @Override
                    public void onText(String text) {
                        if (isNew)
                            data.addProject(new Project(text));
                        else if (importFailed(data.importProject(getPackageManager(), importFile(text))))
                            return;
                        // The project at index count, the first position after the old projects,
                        // is shown.
                        showProject(data.getProject(count));
                    }
                });
            }
        });
    }

    /**
     * index is the project the user picked, which need not be the one shown.
     */
    void projectAction(ProjectMenuItem action, final int index) {
        final Project project = data.getProject(index);
        switch (action) {
            case Show:
                showProject(project);
                break;
            case Name:
                askText(R.string.name, project.getName(), new TextResult() {
                    @Override
                    public void onText(String name) {
                        data.renameProject(index, name);
                    }
                });
                break;
            case Delete:
                confirmDelete(3, Integer.valueOf(index), project.getName());
                break;
            case Move:
                // the project takes the place of the one picked
                showMenu(projectNames(), null, new MenuListener() {
                    @Override
                    public void onMenuResult(MenuResult result) {
                        if (result.isCancelled())
                            return;
                        // The shown project is remembered so that its new index is found after the
                        // move.
                        Project shown = data.getProject(projectIndex);
                        data.moveProject(index, result.getIndex());
                        showProject(shown);
                    }
                });
                break;
            case Lock:
                // a locked project locks what it holds: the locks are cleared and set again, so an
                // unlocked one frees what it held
                data.toggleProjectLocked(index);
                data.resetProfileEditState();
                data.applyLocks(getPackageManager());
                break;
            case Export:
                exportStore(data.createWithProject(this, project), Project.getProjectsDir().getName(), project.getName());
                break;
        }
    }

    // the lists show that project's items (the first project's when it is gone)
    void showProject(Project project) {
        // indexOf gives -1 for a project no longer in the list, and max turns that into 0.
        projectIndex = Math.max(0, data.getProjects().indexOf(project));
        reloadData();
    }

    // The feature search: each change of the text lists what it finds, what was found inside an
    // item indented below it. A tap opens a found task or scene, or an item's help page.
    void showSearch() {
        final List found = new ArrayList(); /* FeatureEntry */
        final ArrayAdapter<String> labels = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        EditText input = new EditText(this);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change rebuilds all results from actions, events, states, variables and the
                // store's own items, in that order.
                FeatureHost host = new FeatureHost(s.toString());
                List results = new ArrayList(); /* FeatureEntry */
                ActionSpecs.addFeatureActions(Main.this, host, false, results);
                EventSpecs.addFeatureEvents(Main.this, host, false, results);
                StateRegistry.addFeatureStates(Main.this, host, false, results);
                Variables.addFeatureVars(Main.this, host, results);
                data.collectSearchResults(Main.this, host, results);
                found.clear();
                labels.clear();
                // found and labels are filled in the same order, so one list position indexes
                // both.
                addResults(results, "", found, labels);
            }
        });
        ListView results = new ListView(this);
        results.setAdapter(labels);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For an Arg or ListItem owner, the code walks back up the list to the entry whose
                // children contain this one and takes that entry's owner. It repeats while the
                // owner is still an Arg or ListItem, climbing one level each time.
                Object owner = ((FeatureEntry)found.get(position)).getOwner();
                // what was found in an element (its text, a list item) opens as the element does:
                // the scene that holds it
                for (int i = position - 1; i >= 0 && (owner instanceof Arg || owner instanceof ListItem); i--)
                    if (((FeatureEntry)found.get(i)).getChildren().contains(found.get(position)))
                        owner = ((FeatureEntry)found.get(i)).getOwner();
                // An element opens through its scene.
                if (owner instanceof BaseElement)
                    owner = ((BaseElement)owner).scene;
                // A String owner opens as a help page.
                if (owner instanceof ProfileTask)
                    openTask((ProfileTask)owner);
                else if (owner instanceof Scene)
                    editScene((Scene)owner);
                else if (owner instanceof String)
                    HTMLView.open(Main.this, (String)owner);
            }
        });
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.addView(input);
        view.addView(results);
        new AlertDialog.Builder(this).setTitle(R.string.word_search).setView(view).show();
    }

    private static void addResults(List entries, String indent, List found, ArrayAdapter<String> labels) {
        for (Iterator it = entries.iterator(); it.hasNext(); ) {
            FeatureEntry entry = (FeatureEntry)it.next();
            found.add(entry);
            labels.add(indent + entry.getLabel());
            // Depth-first: each entry comes before its children, and each level is indented by
            // four more spaces.
            addResults(entry.getChildren(), indent + "    ", found, labels);
        }
    }

    // the description of the store's profiles and tasks as the store writes it, then of its scenes
    String describe() {
        // The store writes the profile and task text to a cache file, which is read back here as
        // the start of the description.
        File file = new File(getCacheDir(), "description.txt");
        data.writeDescription(getResources(), file);
        StringBuilder text = new StringBuilder(AppUtils.readText(file));
        for (Iterator it = data.getScenes(-2, false).iterator(); it.hasNext(); )
            text.append('\n').append(SceneManager.sceneDescription((Scene)it.next(), getResources())).append('\n');
        return text.toString();
    }

    // the sort menu of a tab, in the order of that tab's sort enum
    static void showSortMenu(Main main, ActionBar.Tab tab, int index) {
        EntityType type = TABS[index];
        // The variables tab has no sort menu.
        if (type == EntityType.Variable)
            return;
        // Profiles have their own sort labels, while tasks and scenes share one list.
        main.showMenu(main.labels(type == EntityType.Profile ? R.array.profile_sorts : R.array.sorts), null, new SortMenuListener(main));
    }

    // scrolls to the profile with that id
    static void scrollToProfile(Main main, ListView list, int profileId) {
        int position = main.profileAdapter.findPositionById(profileId);
        // The scroll is posted so that it runs after the list has laid out its rows.
        if (position != -1)
            list.post(new ListScrollRunnable(main, position));
    }

    // the row of the profile with that id, null when it is not on screen
    static View findProfileRow(Main main, int profileId) {
        int position = main.profileAdapter.findPositionById(profileId);
        // As in ListViewHelper.highlight, the adapter position maps to a child by subtracting the
        // first visible position.
        return position == -1 ? null : main.list.getChildAt(position - main.list.getFirstVisiblePosition());
    }

    // the context types to add to the selected profile (a new one when none is selected)
    static void showContextTypes(Main main, View anchor) {
        // CONTEXT_TYPES serves as the ids, so the listener gets a context type, not a menu
        // position.
        main.showMenu(main.labels(R.array.context_types), CONTEXT_TYPES, new ContextTypeMenuListener(main, anchor));
    }

    // the named location contexts, and an entry for a new one
    static void showLocationContexts(Main main, View anchor) {
        List names = main.data.getVariableNames(3); /* String */
        String[] labels = new String[names.size() + 1];
        int[] ids = new int[labels.length];
        for (int i = 0; i < names.size(); i++) {
            labels[i] = (String)names.get(i);
            // Named entries report their position in names, and the last entry reports NEW_ENTRY.
            ids[i] = i;
        }
        labels[names.size()] = main.getString(R.string.new_entry);
        ids[names.size()] = NEW_ENTRY;
        main.showMenu(labels, ids, new ListSelectListener(main, names));
    }

    static void removeSlotTask(Main main, Profile profile, int slot) {
        main.data.removeProfileTask(main.getPackageManager(), profile, slot);
        main.data.markDirty();
        main.refresh(EntityType.Profile);
    }

    // restores the store from a backup file
    static void restoreBackup(Main main, File dir, String fileName, boolean mustExist) {
        // On success the store is reloaded and every adapter rebuilt; a failure shows error 904
        // naming Restore.
        if (main.data.readFromSdDir(dir, fileName, mustExist, false))
            main.reloadData();
        else
            UiHelper.error(main, 904, main.getString(R.string.restore));
    }

    // The editor of a new context of that type for the profile, or for a new profile when there is
    // none; not new, of the profile's context of that type. States and events take the code that
    // the user picks from their names.
    static void editContextOfType(final Main main, final Profile profile, final int type, boolean isNew) {
        if (!isNew) {
            main.editContext(profile, profile.getContext(type));
            return;
        }
        // Events get version 2, and every other tag gets version 1.
        final AttributeBundle b = new AttributeBundle(CONTEXT_TAGS[type], type == 7 ? 2 : 1);
        if (type == 1) {
            // A new time context covers the whole day, from minute 0 to minute 1439.
            b.putInt("from", 0);
            b.putInt("to", 24 * 60 - 1);
        } else if (type == 3) {
            // A new location starts at 0,0 with a 100 metre radius, written as the strings that
            // LocationContext parses.
            b.putString("lat", "0");
            b.putString("lon", "0");
            b.putInt("rad", 100);
        } else if (type >= 4) {
            final List names = type == 7 ? EventSpecs.getEventNames() : StateRegistry.getSortedNames(); /* String */
            main.showMenu((String[])names.toArray(new String[names.size()]), null, new MenuListener() {
                @Override
                public void onMenuResult(MenuResult result) {
                    if (result.isCancelled())
                        return;
                    String name = (String)names.get(result.getIndex());
                    b.putInt("code", type == 7 ? EventSpecs.getCodeByName(name) : StateRegistry.getIdByName(name));
                    // The bundle is shared with this listener and gains its code only once a name
                    // is picked.
                    main.editContext(profile, ProfileContext.fromBundle(type, b));
                }
            });
            return;
        }
        main.editContext(profile, ProfileContext.fromBundle(type, b));
    }

    // ContextEdit with the context; what it returns goes to the profile (or a new one) in onActivityResult
    void editContext(Profile profile, ProfileContext context) {
        selectedProfile = profile;
        // The slot is the context's type, which onActivityResult uses to rebuild the context.
        currentSlot = context.getType();
        Intent intent = new Intent(this, ContextEdit.class);
        intent.putExtra("type", context.getType());
        intent.putExtra("ctx", context.serialize(0).toBundle());
        startActivityForResult(intent, EDIT_CONTEXT);
    }

    // A new profile then asks for its enter task, on its row once the list shows it.
    void addContext(Profile profile, ProfileContext context) {
        boolean isNew = profile == null;
        if (isNew) {
            profile = data.newProfile();
            data.addProfile(profile, projectIndex);
        }
        AttributeBundle b = profile.serialize(0);
        // Saved under ctx plus the type, for example ctx3 for a location, so a context of a type
        // the profile already has is replaced.
        b.putBundle("ctx" + context.getType(), context.serialize(0));
        // selectedProfile now points to the rebuilt profile, which later calls act on.
        selectedProfile = storeProfile(b);
        refresh(EntityType.Profile);
        // The picker is posted so that it runs after the refresh has been handled.
        if (isNew)
            uiHandler.post(new EnterTaskPicker(this, selectedProfile));
    }

    // reuses a named context: the profile gets a copy that keeps the name
    static void reuseContext(Main main, ProfileContext context) {
        // The copy goes to the selected profile, or to a new profile when none is selected.
        main.addContext(main.selectedProfile, context.duplicateContext());
    }

    static void nameContext(final Main main, final Profile profile, final ProfileContext context, View anchor) {
        main.askText(R.string.name, context.hasLabel() ? context.getLabel() : "", new TextResult() {
            @Override
            public void onText(String name) {
                // the name shows on the row, and other profiles can reuse the context under it
                AttributeBundle ctx = context.serialize(0);
                ctx.putString("label", name);
                ctx.putString("var", name);
                AttributeBundle b = profile.serialize(0);
                b.putBundle("ctx" + context.getType(), ctx);
                main.selectedProfile = main.storeProfile(b);
                main.refresh(EntityType.Profile);
            }
        });
    }

    // Deletes the selected context; the last one goes only with its profile, after a question.
    static boolean deleteContext(Main main) {
        Profile profile = main.selectedProfile;
        // Example: a profile with a time context and a location context loses only the selected
        // one. When only one context is left, deleting the whole profile is offered instead,
        // through proceed code 0.
        if (profile.getSlotCount() > 1) {
            profile.clearContextType(main.currentSlot);
            // The context is cleared on the profile object in place; the result is true when the
            // context went at once, and false while the question is pending.
            main.data.markDirty();
            return true;
        }
        ConfirmDialog.create(main, new DeferredMessageHandler(main, false, 0, new Object[] {profile.getId()}), 1067,
                main.getString(R.string.delete_profile_ask), R.string.button_label_ok, R.string.button_label_no, -1, 0).show(main);
        return false;
    }

    // names the profile
    static void nameProfile(final Main main, final Profile profile, final boolean isNew) {
        main.askText(R.string.name, profile.hasName() ? profile.getName() : "", new TextResult() {
            @Override
            public void onText(String name) {
                main.data.renameProfile(profile, name);
                main.refresh(EntityType.Profile);
                // a clone comes without tasks, and a profile needs one: as a new one, it asks for it
                if (isNew)
                    main.uiHandler.post(new EnterTaskPicker(main, profile));
            }
        });
    }

    // Picks the task for the slot among the named ones; adding also offers a new task.
    static void pickTask(final Main main, final ProfilePopup popup, View anchor, final Profile profile, final int slot) {
        final List tasks = main.data.getTaskList(main.projectIndex, TaskSortOrder.Alpha); /* ProfileTask */
        // With the add popup, New is appended after the tasks, at index tasks.size().
        List labels = main.data.getTaskNames((ArrayList)tasks);
        if (popup == ProfilePopup.ProfileAddOfType)
            labels.add(main.getString(R.string.new_entry));
        main.showMenu((String[])labels.toArray(new String[labels.size()]), null, new MenuListener() {
            @Override
            public void onMenuResult(MenuResult result) {
                if (result.isCancelled())
                    return;
                // Positions below the task count pick a task. The only higher position is New,
                // which asks for a name, files the new task, sets it in the slot and opens it.
                if (result.getIndex() < tasks.size()) {
                    main.setTask(profile, slot, (ProfileTask)tasks.get(result.getIndex()));
                    return;
                }
                main.askText(R.string.name, "", new TextResult() {
                    @Override
                    public void onText(String name) {
                        ProfileTask task = main.newTask(name);
                        if (task == null)
                            return;
                        main.setTask(profile, slot, task);
                        main.openTask(task);
                    }
                });
            }
        });
    }

    void setTask(Profile profile, int slot, ProfileTask task) {
        // The profile is looked up again by id, so the change lands on the store's own object.
        profile = data.getProfileById(profile.getId());
        profile.setTaskId(slot, task.getId());
        data.markDirty();
        refresh(EntityType.Profile);
    }

    static void nameTask(final Main main, View anchor, final ProfileTask task, boolean isNew, int position) {
        main.askText(R.string.name, task.hasName() ? task.getName() : "", new TextResult() {
            @Override
            public void onText(String name) {
                // A task may keep its own name, because nameRefused receives it as the item.
                if (main.nameRefused(name, main.data.getTaskByName(name), task))
                    return;
                main.data.renameTask(task, name, main.projectIndex);
                // The profile rows are refreshed along with the task list.
                main.refresh(EntityType.Profile, EntityType.Task);
            }
        });
    }

    // the names of the tasks running now
    static void showRunningTasks(Main main) {
        String names = ExecuteService.getRunningTaskNames();
        // Null or empty names show the none-running text.
        new AlertDialog.Builder(main).setTitle(R.string.running)
                .setMessage(names == null || names.length() == 0 ? main.getString(R.string.none_running) : names).show();
    }

    // sets a global variable's value (a position of -1 is a new variable)
    static void editVariable(final Main main, final VariableItem variable, View valueView, ListView list, int position) {
        main.askText(R.string.value, variable.value, new TextResult() {
            @Override
            public void onText(String value) {
                // The value is stored as typed, even when it is empty, and the tab then rereads
                // every variable.
                Variables.storeVar(main, variable.name, value);
                main.refresh(EntityType.Variable);
            }
        });
    }

    // the automatic backups, newest first, to restore one
    static void chooseBackup(final Main main) {
        // The TreeMap orders the backups by their keys, and descendingMap reverses that order, so
        // the largest key comes first.
        final List backups = new ArrayList(new TreeMap(SceneManager.listBackups(SceneManager.getBackupDir())).descendingMap().values()); /* File */
        String[] names = new String[backups.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((File)backups.get(i)).getName();
        main.showMenu(names, null, new MenuListener() {
            @Override
            public void onMenuResult(MenuResult result) {
                // Each choice is a folder that must hold userbackup.xml.
                if (!result.isCancelled())
                    restoreBackup(main, (File)backups.get(result.getIndex()), "userbackup.xml", true);
            }
        });
    }

    // installs the key of the passphrase the user gave, salted with the secret
    static void installKey(Main main, String key, String secret, String value) {
        // A null or empty passphrase installs nothing.
        if (value != null && value.length() > 0)
            CryptKeys.check(key, value, secret, 1000);
    }

    static void setBusy(Main main, boolean busy) {
        // Posted to the main looper, so this can be called from any thread.
        main.uiHandler.post(busy ? new ShowBarTask(main) : new HideBarTask(main));
    }

    // asks again for the storage permission, after the notice
    static void requestStoragePermission(Main main) {
        // The count rises on every call, so at most two requests are made per activity instance.
        if (main.permissionRequests++ < 2)
            main.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }

    // the one-time tip on the add button's long press, once the screen is up
    static void showAddTip(Main main) {
        // Shows tip 865 only when it has not been shown before.
        if (!TipDisplay.wasShown(main, 865))
            TipDisplay.maybeShow(main, 865);
    }

    // while loading the bar shows and nothing can be added
    static void setLoading(Main main, boolean loading) {
        // The add button changes at once, while the bar changes through a posted task.
        main.addButton.setEnabled(!loading);
        main.uiHandler.post(loading ? new DelayedShowTask(main, false) : new DelayedHideTask(main, false));
    }

    static void showBusyView(Main main, boolean show, boolean animate) {
        main.busyView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Without animate, the visibility changes without a fade.
        if (animate)
            Animations.fade(main, main.busyView, show ? android.R.anim.fade_in : android.R.anim.fade_out);
    }

    static boolean isDragMode(Main main) {
        return main.dragMode;
    }

    // the drag mode shows the anchor icon in place of the add button
    static void setDragMode(Main main, boolean on, boolean animate, boolean immediate) {
        main.dragMode = on;
        // GONE frees the add button's space; the anchor icon stays in the layout as INVISIBLE when
        // hidden.
        main.addButton.setVisibility(on ? View.GONE : View.VISIBLE);
        // An immediate change is never faded.
        ListBuilderHelper.animateIcon(main, main.anchorIcon, on, animate && !immediate, immediate);
    }

    // a profile dropped on a row takes that row's place
    static boolean dropProfile(Main main, ListView list, float x, float y) {
        int position = ListBuilderHelper.positionAt(list, (int)x, (int)y);
        // Refused when no drag is running, the tab is not profiles, the order is not the user's,
        // or the point hits no row.
        if (!main.canReorder() || position == -1)
            return false;
        // The target position drops the header rows and is kept within the adapter's rows.
        main.data.moveProfileInProject(main.dragFrom, main.projectIndex, ListBuilderHelper.adjustPosition(list, position));
        main.refresh(EntityType.Profile);
        return true;
    }

    static void dragEnded(Main main, Boolean started) {
        // Only a drag that reports it started leaves drag mode; null or FALSE does nothing.
        if (started != null && started.booleanValue())
            setDragMode(main, false, true, false);
    }

    // Selects or unselects a profile row. The first selected row starts the mode (-1), and the
    // last one unselected ends it with the count it had.
    static void toggleSelection(Main main, int position) {
        int before = main.profileAdapter.getSelectedCount();
        // An absent position is added and a present one is removed; the boxed Integer makes the
        // lookup go by value.
        if (!main.profileAdapter.selected.remove(Integer.valueOf(position)))
            main.profileAdapter.selected.add(Integer.valueOf(position));
        main.profileAdapter.notifyDataSetChanged();
        // Example: going from 0 to 1 selected sends -1, going from 1 to 0 sends 1, and going from
        // 2 to 3 sends nothing.
        if ((before == 0) != (main.profileAdapter.getSelectedCount() == 0))
            main.selection.onModeChange(before == 0 ? -1 : before);
    }
}
