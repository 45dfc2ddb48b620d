/*
 * Edits one action: its code, up to nine argument rows, a label, an optional variable condition, a
 * continue-on-error flag and, for some codes, a list of items. onCreate builds the action from its
 * launch extras or saved state, then initTextModes, setUIFromAction(-1) and initListBuilder draw
 * it. Clicks, spinner changes, slider moves and picker or activity results write into the action
 * or its row widgets and redraw single rows with setUIFromAction(argNo); argIndex tells a pending
 * result which row it belongs to, and editFlag marks that an outside activity is open. Back or
 * home runs validateUIValues, which copies the widgets into the action with setActionFromUI and
 * calls done. With editMode None done returns the packed action to the caller; in other modes it
 * runs the action at once and closes the editor.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ActionEdit extends HasArgsEdit implements TextWatcher, AdapterView.OnItemSelectedListener,
        ListBuilderListener
{
    /**
     * Visible only for codes of 1000 and above (set in setUIFromAction). Its click opens the
     * plugin's own edit activity under request 51, prefilled with any bundle already held in
     * argument 0.
     */
    private Button pluginEditButton;

    /**
     * Enabled and disabled as one unit with conditionCheckBox, both when the condition row is
     * drawn and when the box is clicked.
     */
    private LinearLayout conditionSpecLayout;

    /**
     * Its visibility is read back by setActionFromUI: while this layout is hidden the action is
     * stored as stopping on error, whatever the checkbox shows.
     */
    private LinearLayout continueOnErrorLayout;

    /**
     * Hidden for code 300; for every other code it holds the if-row with the checkbox, operator
     * button and both sides.
     */
    private LinearLayout conditionLayout;
    /**
     * Its text is one entry of string array 84, and getConditionOp turns that text back into the
     * operator index, so the button text is the only place the chosen operator lives until it is
     * saved.
     */
    private Button conditionButton;
    /**
     * Unchecked means operator 0, no condition; setActionFromUI and validateUIValues only read the
     * operator button while this box is checked.
     */
    private CheckBox conditionCheckBox;

    /**
     * Checked means continue on error, the inverse of the action's stopOnError flag;
     * setUIFromAction writes it as !stopOnError.
     */
    private CheckBox continueOnErrorCheckBox;
    /**
     * Left side of the condition. validateUIValues requires it to start with "%", be longer than
     * that single character and contain a variable reference.
     */
    private EditText lhsEditText;
    /**
     * Right side of the condition. It is made invisible, not gone, for unary operators and must be
     * non-empty for the others.
     */
    EditText rhsEditText;

    /**
     * Free label of the action. For code 300 the label is mandatory and must not clash with
     * labelList unless it equals initialLabel.
     */
    private EditText labelEditText;

    private LinearLayout labelLayout;
    /**
     * Drag support for the list builder; its drag index names the item that onListBuilderEvent
     * moves or deletes.
     */
    ListBuilderHelper listHelper;
    /**
     * Hidden while the action picker covers the editor, and scrolled to the bottom after a list
     * item is added so the new item is in view.
     */
    MyScrollView contentScroller;
    private LinearLayout listBuilderLayout;
    ListView listBuilder;
    private ImageButton newButton;
    private ImageButton varConditionButton;

    /**
     * Static, so the engine query in checkTtsEngines runs once per process and every editor
     * instance shares the result; entries are ResolveInfo objects.
     */
    static List ttsEngines = null;
    /**
     * Voices taken from the engine check result (request 50). Reset to null whenever a new engine
     * pick starts, and kept across recreation under "ttsv".
     */
    private static ArrayList ttsVoices = null;
    /**
     * Position chosen in the engine list, -1 before any choice; reset together with ttsVoices and
     * saved under "ttse".
     */
    static int ttsSelection = -1;
    String ttsPackage;
    /**
     * Opened lazily by getCamera to read supported sizes and modes. It is released in onPause and
     * whenever spinner 0 of code 101 changes, so the next read opens the newly chosen camera.
     */
    private Camera camera = null;
    /**
     * Non-null only while a test run of a script is in progress; the run button of row 0 stays
     * hidden for exactly as long as it is set.
     */
    private ScriptUtils scriptRunner = null;
    /**
     * Name of the scene the caller is editing, from extra "sc". When an argument names this scene,
     * scriptElements stands in for the scene manager, which may not hold its unsaved elements.
     */
    private String scriptName = null;
    /**
     * Each entry is an element name, then "::dvd::", then a WidgetType constant name, as split by
     * getElementNames and findElementType.
     */
    private ArrayList scriptElements = null;
    /**
     * Set on each state save. getListTag builds the list adapter tag from it, so the tag changes
     * after every save and is "ActionEdit-0" before the first.
     */
    private long lastSaveTime;
    /**
     * Set by onUserLeaveHint when the user leaves a run-mode editor while no outside activity of
     * its own is open; onPause then closes the editor.
     */
    private boolean leftWhileEditing = false;

    // per argument: edited as variable text instead of its normal widget
    private boolean[] textMode = new boolean[MAX_ARGS];
    /**
     * Stream volume from before the first slider preview, or -1 when nothing is stored;
     * adjustAudioVolume writes it back and clears it.
     */
    private int savedVolume = -1;
    /**
     * None edits the action for a caller and returns it; any other mode runs the action directly
     * from done. Exe also makes getSceneManager use the active scene manager, and UI forbids
     * global variables during validation.
     */
    EditMode editMode = EditMode.None;
    /**
     * Labels of the caller's other actions from extra "lbl", or null. It feeds the label picker of
     * code 135, the goto-target notice and the uniqueness check of code 300.
     */
    private List labelList = null;
    /**
     * Label the action had when editing began, so a code 300 action can keep its own label without
     * a duplicate-label error.
     */
    private String initialLabel = null;
    /**
     * Launch extras, or their saved copy after recreation. onSaveInstanceState writes the current
     * action back into it so the next onCreate rebuilds that action instead of a fresh one.
     */
    private Bundle editExtras;
    /**
     * Overwritten in onCreate from extra "noa", where Bundle.getInt gives 0 for a missing key. For
     * code 135 the slider of row 1 must stay below it.
     */
    private int maxCount = 99;
    /**
     * Position passed by the caller under "actioncode", -1 when absent. done returns it under
     * "actionindex", and code 135 rejects a slider target equal to it.
     */
    private int actionCode;
    private TextView ifLabel;
    /**
     * Null until an action is picked; most methods below read it without a null check and rely on
     * onCreate or the picker having set it first.
     */
    Param action;

    /**
     * Stops the test run that onClick starts for code 129; onPause also calls it so a script does
     * not keep running once the editor is hidden.
     */
    final void stopScript()
    {
        Log.info("ActionEdit", "stop JSI");
        if (scriptRunner == null)
            Log.warning("ActionEdit", "stopJSI: null");
        else {
            // The runner is cleared right after stopping so a later click can start a fresh run;
            // onClick refuses to start while it is set.
            scriptRunner._stop();
            scriptRunner = null;
        }

        // Restores the run button that was hidden when the run began.
        cropButtons[0].setVisibility(View.VISIBLE);
    }

    /**
     * True for spinner 0 positions 9 to 11 inclusive, for example 10. Code 133 uses it to hide row
     * 1 or row 2 and to skip the number check.
     */
    private boolean isAppPickType()
    {
        final int sp0 = getSelectedSpinnerPosition(0);
        return sp0 >= 9 && sp0 <= 11;
    }

    /**
     * Requires ttsEngines to be non-null, which checkTtsEngines ensures before the "l" branch
     * calls this. EnginePickListener handles the chosen entry.
     */
    private void showEnginePicker()
    {
        final String[] names = new String[ttsEngines.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getPackageManager()
                    .getApplicationLabel(
                            ((ResolveInfo) ttsEngines.get(i)).activityInfo.applicationInfo)
                    .toString();
            // An engine with no application label is listed under a lowercased fallback string in
            // angle brackets, so the list has no blank rows.
            if (TextUtils.isEmpty(names[i]))
                names[i] = "<" + Strings.getString(this, 32, new Object[0]).toLowerCase() + ">";
        }
        DialogBuilder.create(this, new EnginePickListener(this), 1024)
                .setItems(names).show(this);
    }

    /**
     * Scene name typed in row 0. When it is a variable ("%...") and a scene is under edit, that
     * scene's name is used instead: "%scene" with scriptName "Main" yields "Main".
     */
    private String getActionText()
    {
        String out = AppUtils.getText(editTexts[0]);

        if (out.startsWith("%"))
            if (scriptName != null)
                out = scriptName;

        return out;
    }

    /**
     * With no action yet the dialog opens in list mode; otherwise it preselects the current code
     * and its category. The second flag tells the dialog whether the editor is in a run mode.
     */
    private void showActionDialog()
    {
        final ActionPickerDialog dlg = new ActionPickerDialog(this);
        // Cleared so a new pick is not taken as a discard by the base class.
        discardFlag = false;

        if (action == null)
            dlg.setListMode(true, editMode != EditMode.None);
        else {
            dlg.setPendingAction(action.getCode());
            dlg.setListMode(false, editMode != EditMode.None, ActionSpecs.getCategory(action.getCode()));
        }

        dlg.setOnDismissListener(new DismissListener(this, dlg));
        dlg.setOnCancelListener(new CancelListener(this));

        // The editor body is hidden while the picker covers it; the dismiss listener deals with
        // the dialog's outcome.
        contentScroller.setVisibility(View.INVISIBLE);

        dlg.show();
        // Kept in the base class field so the open dialog can be reached while it is shown.
        dialog = dlg;
    }

    /**
     * Returns the names of sceneName's elements whose widget type accepts the current action code.
     * The result is null when the scene is unknown and may be empty when nothing matches. The
     * sename picker reports those two cases with different messages.
     */
    private List getElementNames(final String sceneName)
    {
        List out;

        // For the scene under edit, the caller's element list is searched instead of the scene
        // manager.
        if (scriptName != null && scriptName.equals(sceneName)) {
            out = new ArrayList();

            for (final String s : (ArrayList<String>) scriptElements) {
                // sa[0] is the element name and sa[1] a WidgetType constant name; valueOf throws
                // if that name matches no constant.
                final String[] sa = s.split("::dvd::");
                final int[] codes = BaseElement.getPropertyIds(WidgetType.valueOf(sa[1]));
                // An element is added at most once: the inner loop stops on the first property id
                // equal to the action code.
                for (int code : codes)
                    if (code == action.getCode()) {
                        out.add(sa[0]);
                        break;
                    }
            }
        } else {
            final SceneContext sc = getSceneManager();
            // Null rather than empty signals an unknown scene, which showArgPicker reports with a
            // different message.
            out = sc.hasScene(sceneName) ? sc.getSceneElementNames(sceneName, action.getCode()) : null;
        }

        return out;
    }

    /**
     * Names are the extras keys of a sticky broadcast: registerReceiver with a null receiver
     * returns the current sticky intent without registering anything. Keys containing "/" are kept
     * for the exporter with the first slash spaced out ("a/b" becomes "a / b"); keys without a
     * slash are kept otherwise. The list is sorted, and empty when no broadcast is present.
     */
    private List queryZoomNames(final boolean forExporter)
    {
        final List<String> out = new ArrayList<String>();

        final Intent broadcast = registerReceiver(null, new IntentFilter(
                "net.ixletro.android.zoom.ACTION_QUERY_NAMES"));
        if (broadcast != null) {
            final Bundle bu = broadcast.getExtras();
            if (bu != null) {
                final Set<String> keys = bu.keySet();
                for (final String n : keys)
                    if (forExporter && n.contains("/"))
                        out.add(n.replaceFirst("/", " / "));
                    else if (!forExporter && !n.contains("/"))
                        out.add(n);
            }
        }

        Collections.sort(out);

        return out;
    }

    /**
     * Sets argIndex for the pick listener. An empty collection shows emptyMessage instead of a
     * picker, unless emptyMessage is -1, in which case the empty picker still opens.
     */
    private void showCollectionPicker(final int argIndex, final int id, final Collection sa,
                                      final int emptyMessage)
    {
        this.argIndex = argIndex;

        if (sa.size() == 0 && emptyMessage != -1)
            AppUtils.showInfo(this, emptyMessage, new Object[0]);
        else {
            final DialogBuilder dbAlone = DialogBuilder.create(this, new CollectionPickListener(
                    this, argIndex), id);
            // Only these three exact classes use the list overload of setItems; any other
            // collection, such as the key set of a map, takes the set overload.
            if (sa.getClass() == List.class || sa.getClass() == ArrayList.class
                    || sa.getClass() == LinkedList.class)
                dbAlone.setItems((List) sa);
            else
                dbAlone.setItems((Set) sa);
            dbAlone.show(this);
        }
    }

    /**
     * Single-choice form of showPicker, used for picture sizes and MIME types.
     */
    private void showStringPicker(final int argIndex, final int id, final String[] sa,
                                  final int emptyMessage)
    {
        showPicker(argIndex, id, sa, emptyMessage, false);
    }

    /**
     * Same empty-collection rule as showCollectionPicker. multiChoice switches the dialog to
     * multiple selection, used for script files and can be used for profiles.
     */
    private void showPicker(final int argIndex, final int id, final String[] sa,
                            final int emptyMessage, final boolean multiChoice)
    {
        this.argIndex = argIndex;

        if (sa.length == 0 && emptyMessage != -1)
            AppUtils.showInfo(this, emptyMessage, new Object[0]);
        else {
            final DialogBuilder db = DialogBuilder.create(this, new CollectionPickListener(this,
                    argIndex), id);
            db.setItems(sa);
            if (multiChoice)
                db.setMultiChoice();
            db.show(this);
        }
    }

    // picks profile names for a "prof" argument, under the argument's name
    private void selectProfile(final int argNo, final boolean multiChoice)
    {
        final List names = getSceneManager().getProfileNames();
        showPicker(argNo, ActionSpecs.getSpec(action.getCode()).getArgNameId(argNo),
                (String[]) names.toArray(new String[names.size()]), -1, multiChoice);
    }

    // picks a task name for the "m" argument in argIndex
    private void pickTask(final Handler listener, final SceneContext data)
    {
        DialogBuilder.create(this, listener, ActionSpecs.getSpec(action.getCode()).getArgNameId(argIndex))
                .setItems(data.getSortedTaskNames()).show(this);
    }

    /**
     * editFlag is raised before launching so onPause does not close a run-mode editor while the
     * outside activity is in front; onActivityResult clears it again. If the launch throws, the
     * flag is cleared at once and an error is shown: a fixed message for SecurityException, the
     * exception text for anything else.
     */
    private void startIntentGuarded(final Intent i, final int reqCode)
    {
        editFlag = true;
        try {
            startActivityForResult(i, reqCode);
        } catch (final SecurityException e) {
            editFlag = false;
            AppUtils.showError(this, 1695, new Object[0]);
        } catch (final Exception e) {
            editFlag = false;
            AppUtils.showErrorText(this, e.toString(), new Object[0]);
        }
    }

    /**
     * Opens a nested editor for list item index in mode None with noa 1; its result returns as
     * request 5 and is stored at argIndex. With no subAction the child receives neither "aci" nor
     * "actionindex", so it opens its own action picker.
     */
    static void editSubAction(ActionEdit edit, int index, Param subAction)
    {
        Intent intent = new Intent(edit, ActionEdit.class);
        intent.putExtra("raf", EditMode.None.toString());
        intent.putExtra("actioncode", index);
        intent.putExtra("noa", 1);
        edit.argIndex = index;
        if (subAction != null) {
            // Codes from 1000 up are plugin actions; an uninstalled plugin is refused with an
            // error and no editor opens.
            if (subAction.getCode() >= 1000 && !PluginHelper.isInstalled(edit.getPackageManager(), PluginType.Action, subAction.getCode())) {
                AppUtils.showError(edit, 1219, new Object[0]);
                return;
            }
            intent.putExtra("aci", subAction.pack(0).toBundle());
        }
        edit.startActivityForResult(intent, 5);
    }

    /**
     * Static entry point so helper listeners can use the guarded launch with its editFlag
     * handling.
     */
    static void startGuarded(ActionEdit edit, Intent intent, int reqCode)
    {
        edit.startIntentGuarded(intent, reqCode);
    }

    /**
     * Codes without a stream type (-1) are ignored. With maximise true the current volume is
     * stored, but only once, so repeated slider previews keep the original. With false the stored
     * volume is written back, the volume bar is shown and the store is reset to -1.
     */
    private void adjustAudioVolume(final boolean maximise, final int code)
    {
        final int stream = ActionSpecs.getStreamType(code);
        if (stream != -1) {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null)
                if (maximise) {
                    if (savedVolume == -1)
                        savedVolume = audioManager.getStreamVolume(stream);
                } else {
                    if (savedVolume != -1) {
                        AppUtils.showVolumeBar(this, stream);
                        audioManager.setStreamVolume(stream, savedVolume, 0);
                        savedVolume = -1;
                    }
                }
        }
    }

    /**
     * Checks one frequency text of code 915, where code carries the CPU chosen in spinner 0. A "%"
     * text must be a variable name; other text must parse (iValue non-null) and be valid for that
     * CPU. Each failing branch takes its result from the show call.
     */
    private boolean validateValue(int code, String value, Integer iValue)
    {
        boolean valid = true;

        if (value.startsWith("%")) {
            if (!Variables.isVarName(value))
                valid = AppUtils.showError(this, 825, new Object[]{value});
        } else if (iValue == null)
            valid = AppUtils.showErrorText(this, value + ": " + Strings.getString(this, 1383, new Object[0]),
                    new Object[0]);
        else if (!DeviceInfo.isValidValue(code, iValue.intValue()))
            valid = AppUtils.showError(this, 560, new Object[]{Strings.getString(this, 252, new Object[0]), value});

        return valid;
    }

    /**
     * Same two sources as getElementNames; null when the scene or the element is not found, which
     * validateUIValues reports as a missing element.
     */
    private WidgetType findElementType(final String sceneName, final String elementName)
    {
        WidgetType out = null;

        if (scriptName != null && scriptName.equals(sceneName)) {
            for (String s : (ArrayList<String>) scriptElements) {
                final String[] sa = s.split("::dvd::");
                if (sa[0].equals(elementName)) {
                    out = WidgetType.valueOf(sa[1]);
                    break;
                }
            }
        } else {
            final SceneContext sc = getSceneManager();
            if (sc.hasScene(sceneName))
                if (sc.hasSceneElement(sceneName, elementName))
                    out = sc.getElementType(sceneName, elementName);
        }

        return out;
    }

    /**
     * resID 674 lists the elements of the scene named in row 0. Any other id lists scene names,
     * with the spec's menu values for this argument added at the top as display names.
     * ActionEditTextHandler writes the choice into row argNo.
     */
    private void showListPicker(int argNo, int resID)
    {
        final DialogBuilder db = DialogBuilder.create(this, new ActionEditTextHandler(this,
                argNo, resID), resID);
        if (resID == 674)
            db.setItems(getElementNames(getActionText()));
        else {
            final List items = getSceneNames();
            for (final String value : ActionSpecs.getMenuArgValues(action.getCode(), argNo))
                if (value != null)
                    if (!items.contains(value))
                        items.add(0, NameResolver.resolve(this, value));
            db.setItems(items);
        }
        db.show(this);
    }

    /**
     * Builds an item from the list builder's input fields, then reloads the list and scrolls so
     * the new item is visible.
     */
    static void addListItem(ActionEdit edit)
    {
        edit.action.getList().addItemFromFields();
        edit.onListChanged();
        edit.contentScroller.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * -1 means the picker was cancelled. If argIndex is set, the picker served an "act"
     * argument, so only that field's text changes. Otherwise the whole action is replaced.
     */
    static void onActionPicked(ActionEdit edit, int code)
    {
        if (code != -1) {
            if (edit.argIndex != -1)
                edit.editTexts[edit.argIndex].setText(ActionSpecs.getActionTitle(code));
            else {
                // Any volume previewed for the old action is restored before the action is
                // replaced.
                if (edit.action != null)
                    edit.adjustAudioVolume(false, edit.action.getCode());
                // The new action starts with the defaults of its code.
                edit.action = new Param(code);
                edit.invalidateOptionsMenu();
                // Codes 38 and 40 skip drawing and go straight to validateUIValues, which saves
                // and closes when the values pass.
                if (code != 38 && code != 40) {
                    // Text modes must match the new arguments before any row is drawn.
                    edit.initTextModes();
                    // At most one hint is shown, chosen by code; codes 95 and 97 share one hint,
                    // and codes with a config flag share another.
                    if (code == 256)
                        HintDialogs.showHintOnce(edit, 1, 1735, 1);
                    else if (code == 915)
                        HintDialogs.showHintOnce(edit, 1, 701, 1);
                    else if (code == 450)
                        HintDialogs.showHint(edit, 1211);
                    else if (code != 95 && code != 97) {
                        if (code == 433)
                            HintDialogs.showHint(edit, 1336);
                        else if (code == 150)
                            HintDialogs.showHintOnce(edit, 1, 925, 1);
                        else if (code == 3877)
                            HintDialogs.showHintOnce(edit, 1, 63, 1);
                        else if (code == 3155)
                            HintDialogs.showHint(edit, 1318);
                        else if (code == 1221)
                            HintDialogs.showHintOnce(edit, 1, 1103, 1);
                        else if (code == 42)
                            HintDialogs.showHintOnce(edit, 1, 669, 1);
                        else if (code == 444)
                            HintDialogs.showHintOnce(edit, 1, 80, 1);
                        else if (ActionSpecs.hasConfigFlag(code))
                            HintDialogs.showHint(edit, 776);
                    } else
                        HintDialogs.showHint(edit, 1089);
                    edit.setUIFromAction(-1);
                    edit.initListBuilder();
                    // When row 0 is an app argument, the app selector opens at once under request
                    // 6 for row 0; its third flag is true only for code 20.
                    if (edit.action.getArgCount() > 0 && edit.action.getArgType(0) == 2) {
                        edit.argIndex = 0;
                        edit.startIntentGuarded(AppSelect.createIntent(true, false, edit.action.getCode() == 20, null), 6);
                    }
                } else
                    edit.validateUIValues();
            }
        }
    }

    /**
     * Refreshes the action and redraws row argNo only when its warning state changed. A true
     * result tells the caller the row is already redrawn, as onActivityResult checks for request
     * 6. Returns false when there is no action.
     */
    final boolean updateArgState(int argNo)
    {
        boolean changed = false;
        if (action != null) {
            boolean hadWarning = action.hasArgWarning(argNo);
            refreshAction();
            if (hadWarning != action.hasArgWarning(argNo)) {
                setUIFromAction(argNo);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Opens the picker that matches the argument's kind. Each branch sets argIndex, or passes
     * argNo to its listener, so the result lands in the right row. index is reused as the loop
     * counter in both the "tz" and "i" branches. Only one branch runs per call, so it always
     * starts at 0.
     */
    private void showArgPicker(int argNo)
    {
        String extension = null;
        int index = 0;
        int code = action.getCode();
        editTexts[argNo].requestFocus();
        // For code 915, rows above 1 get the frequency list of the CPU chosen in spinner 0 and
        // return; rows 0 and 1 fall through to the kind checks.
        if (code == 915) {
            if (argNo > 1) {
                argIndex = argNo;
                DialogBuilder.create(this, new FrequencyPickHandler(this), 1212)
                        .setItems(DeviceInfo.getFrequencies(getSelectedSpinnerPosition(0))).show(this);
                return;
            }
        } else if (code == 135 && argNo == 2)
            showCollectionPicker(argNo, 1279, labelList, -1);
        // The argument's kind string from the spec selects the picker below; the else-if chain
        // runs at most one branch.
        String kind = ActionSpecs.getArgDescription(code, argNo);
        if (kind.equals("iuri")) {
            argIndex = argNo;
            // The chosen image's data string is written into row argIndex when request 55 returns.
            startIntentGuarded(new Intent("net.ixletro.android.zoom.ACTION_IMAGE_SELECT"), 55);
        } else if (kind.equals("zelem"))
            showCollectionPicker(argNo, 1359, queryZoomNames(true), 127);
        else if (kind.equals("js"))
            DialogBuilder.create(this, new ScriptActionPickListener(this, argNo), 1540)
                    .setItems(ScriptUtils._getImplementedActionDefinitions()).show(this);
        else if (kind.equals("jsl"))
            DialogBuilder.create(this, new ScriptLibraryPickListener(this, argNo), 1088)
                    .setItems(ScriptUtils.getLibraryLabels()).show(this);
        else if (kind.equals("sname")) {
            // With no scenes there is nothing to pick, so an info message is shown instead.
            if (getSceneNames().isEmpty())
                AppUtils.showInfo(this, 1268, new Object[0]);
            else
                showListPicker(argNo, 1648);
        } else if (kind.equals("sename")) {
            // The scene is row 0's text, or the scene under edit when row 0 holds a variable.
            String sceneName = getActionText();
            List elements = getElementNames(sceneName);
            if (elements == null)
                AppUtils.showInfo(this, 1487, new Object[]{sceneName});
            else if (elements.isEmpty())
                AppUtils.showInfo(this, 1454, new Object[]{sceneName});
            else
                showListPicker(argNo, 674);
        } else if (kind.equals("psize")) {
            // With no camera available nothing is shown.
            Camera selected = getCamera();
            if (selected != null)
                showStringPicker(argNo, 1352, CameraFeatures.getPictureSizes(selected, false), 336);
        } else if (kind.equals("zwidg"))
            showCollectionPicker(argNo, 726, queryZoomNames(false), 397);
        else if (kind.equals("cpug")) {
            int selection = getSelectedSpinnerPosition(0);
            String tag = "ActionEdit/" + selection;
            showCollectionPicker(argNo, 221, DeviceInfo.getGovernors(selection), -1);
        } else if (kind.equals("f"))
            startFileSelect(argNo, FileKind.File, code == 422 ? ".zip" : extension);
        else if (kind.equals("col")) {
            argIndex = argNo;
            String current = AppUtils.getText(editTexts[argIndex]);
            // An empty field starts the colour picker at opaque black; otherwise the current text
            // is parsed.
            int colour = ColourUtils.parse(current.length() == 0 ? "#FF000000" : current);
            ColourPickerDialog.create(this, new ColourPickListener(this), colour).show(this);
        } else if (kind.equals("b")) {
            argIndex = argNo;
            // Gallery pick under request 53; the result's file path is written into the row and
            // the action.
            Intent intent = new Intent("android.intent.action.PICK");
            intent.setType("image/*");
            startIntentGuarded(intent, 53);
        } else if (kind.equals("ctit"))
            showCollectionPicker(argNo, 1555, CalendarUtils.getEventTitles(getContentResolver(), getSecondArgText()), 141);
        else if (kind.equals("cloc"))
            showCollectionPicker(argNo, 215, CalendarUtils.getEventLocations(getContentResolver(), getSecondArgText()), 236);
        else if (kind.equals("tz")) {
            // "Etc/" prefixes are removed, so "Etc/UTC" becomes "UTC"; an id that is empty after
            // removal is skipped.
            List zones = new ArrayList<>();
            String[] availableIDs = TimeZone.getAvailableIDs();
            int length = availableIDs.length;
            for (; index < length; index++) {
                String zone = availableIDs[index];
                if (zone.startsWith("Etc/"))
                    zone = zone.substring(4);
                if (zone.length() > 0)
                    zones.add(zone);
            }
            showCollectionPicker(argNo, 1119, zones, -1);
        } else if (kind.equals("ccal"))
            showCollectionPicker(argNo, 1738, CalendarHelper.getCalendars(getContentResolver(), -1, true, true).keySet(), 109);
        else if (kind.equals("r")) {
            // Lists the files of a fixed scripts folder on external storage for multiple choice; a
            // missing folder and an empty one give different errors.
            File dir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null && files.length != 0) {
                    String[] names = new String[files.length];
                    for (int i = 0; i < files.length; i++)
                        names[i] = files[i].getName();
                    showPicker(argNo, 37, names, -1, true);
                } else
                    AppUtils.showError(this, 934, new Object[0]);
            } else
                AppUtils.showError(this, 418, new Object[0]);
        } else if (kind.equals("mime"))
            showStringPicker(argNo, 479, Strings.getStringArray(this, 34), -1);
        else if (kind.equals("act")) {
            argIndex = argNo;
            showActionDialog();
        } else if (kind.equals("d"))
            startFileSelect(argNo, FileKind.Dir, null);
        else if (kind.equals("i")) {
            // Icon names from ImageSelect and the built-in icon names are merged into one sorted
            // list.
            SharedPreferences prefs = this.sharedPreferences;
            List icons = ImageSelect.getIconNames(false, false);
            String[] builtin = BuiltinIcons.getNames();
            int length = builtin.length;
            for (; index < length; index++)
                icons.add(builtin[index]);
            Collections.sort(icons);
            showCollectionPicker(argNo, 1249, icons, -1);
        } else if (kind.equals("rtn")) {
            argIndex = argNo;
            // The ringtone type comes from spinner 0; the picker offers silent but not default,
            // and request 52 writes the title into the row.
            int type = ActionSpecs.getModeBit(getSelectedSpinnerPosition(0));
            Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
            intent.putExtra("android.intent.extra.ringtone.TYPE", type);
            intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
            intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
            startIntentGuarded(intent, 52);
        } else if (kind.equals("a"))
            showCollectionPicker(argNo, 918, TaskerAppWidgetConfigure.getWidgetNames(this), 295);
        else if (kind.equals("l")) {
            // A new engine pick clears the previous engine choice and voice list first; nothing
            // happens when no engine exists.
            if (checkTtsEngines()) {
                ttsSelection = -1;
                ttsVoices = null;
                showEnginePicker();
            }
        } else if (!kind.equals("p") && !kind.equals("pv")) {
            if (kind.equals("prof"))
                selectProfile(argNo, false);
            else if (kind.equals("m")) {
                argIndex = argNo;
                // Code 552 also stores the task and refreshes its linked argument.
                pickTask(action.getCode() == 552 ? new TaskButtonPickListener(this, argNo)
                        : new CollectionPickListener(this, argNo), getSceneManager());
            } else if (code == 115 && argNo == 1) {
                argIndex = argNo;
                switch (getSelectedSpinnerPosition(0)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        startFileSelect(argNo, FileKind.File, null);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        argIndex = argNo;
                        startIntentGuarded(AppSelect.createIntent(true, false, true, null), 6);
                        break;
                    case 11:
                        showVariableSelect(1041);
                        break;
                    case 22:
                        DialogBuilder.create(this, new CollectionPickListener(this, argNo), 1789)
                                .setItems(ActionSpecs.getVisibleActionNames()).show(this);
                        break;
                    case 23:
                        DialogBuilder.create(this, new CollectionPickListener(this, argNo), 348)
                                .setItems(DataSources.getNames()).show(this);
                        break;
                    case 24:
                        DialogBuilder.create(this, new CollectionPickListener(this, argNo), 692)
                                .setItems(DataTypes.getNames()).show(this);
                        break;
                    default:
                        Log.warning("ActionEdit", "unhandled test data param");
                        break;
                }
            }
        } else if (ContactPicker.start(this, editTexts[argNo], false)) {
            argIndex = argNo;
            editFlag = true;
        }
    }

    // argNo -1 refreshes every argument plus the label and condition area
    final void setUIFromAction(int argNo)
    {
        int code = action.getCode();
        if (argNo == -1) {
            // Continue on error is offered only when editing for a caller and the code can fail;
            // in beginner mode only if the action already continues on error.
            if (editMode == EditMode.None && ActionSpecs.canFail(code)
                    && (!isBeginnerMode() || !action.stopOnError())) {
                continueOnErrorLayout.setVisibility(View.VISIBLE);
                continueOnErrorCheckBox.setChecked(!action.stopOnError());
            } else
                continueOnErrorLayout.setVisibility(View.GONE);
            pluginEditButton.setVisibility(code < 1000 ? View.GONE : View.VISIBLE);
            // Code 300 gets no hint because its label is mandatory and checked in
            // validateUIValues.
            labelEditText.setHint(code == 300 ? "" : Strings.getString(this, 125, new Object[0]));
            // In beginner mode the label row appears only when the action already has a label; run
            // modes hide it.
            if (editMode == EditMode.None && (!isBeginnerMode() || action.hasLabel())) {
                labelEditText.setText(action.hasLabel() ? action.getLabel() : "");
                labelLayout.setVisibility(View.VISIBLE);
            } else
                labelLayout.setVisibility(View.GONE);
            // Codes 35 and 37 must have a condition, so their checkbox is hidden; code 35 also
            // gets a fixed subtitle and a different prefix word.
            if (code == 35) {
                getActionBar().setSubtitle(Strings.getString(this, 350, new Object[0]));
                ifLabel.setText(Strings.getString(this, 568, new Object[0]) + " ");
                conditionCheckBox.setVisibility(View.GONE);
            } else if (code == 37) {
                getActionBar().setSubtitle(action.getName());
                ifLabel.setText("");
                conditionCheckBox.setVisibility(View.GONE);
            } else {
                conditionCheckBox.setVisibility(View.VISIBLE);
                getActionBar().setSubtitle(action.getName());
                ifLabel.setText(Strings.getString(this, 269, new Object[0]) + " ");
            }
            if (code == 300)
                conditionLayout.setVisibility(View.GONE);
            else {
                conditionLayout.setVisibility(View.VISIBLE);
                String lhs = "%";
                int op = action.getConditionOp();
                // Forcing operator 1 with an empty "%" condition keeps codes 35 and 37 from being
                // drawn or saved without a condition.
                if (op == 0 && (code == 35 || code == 37)) {
                    op = 1;
                    action.setCondition("%", "");
                }
                // Unary operators take no right side; its field becomes invisible so the row keeps
                // its layout.
                boolean hasRhs = !ConditionOps.isUnary(op);
                String rhs;
                boolean conditional;
                if (op == 0) {
                    rhs = "";
                    conditional = false;
                } else {
                    lhs = action.getConditionLhs();
                    rhs = hasRhs ? action.getConditionRhs() : "";
                    conditional = true;
                }
                // Codes that end a block cannot have a condition switched on.
                conditionCheckBox.setEnabled(ActionSpecs.isNotBlockEnd(code));
                conditionCheckBox.setChecked(conditional);
                AppUtils.setEnabledDeep(conditionSpecLayout, conditional);
                AppUtils.setEnabledDeep(varConditionButton, conditional);
                setConditionOpText(op);
                lhsEditText.setText(lhs);
                if (hasRhs) {
                    rhsEditText.setText(rhs);
                    AppUtils.moveCursorToEnd(rhsEditText);
                    rhsEditText.setVisibility(View.VISIBLE);
                } else
                    rhsEditText.setVisibility(View.INVISIBLE);
                AppUtils.moveCursorToEnd(lhsEditText);
            }
        }
        int end;
        int arg;
        // argNo -1 walks every argument of the action; otherwise only row argNo is redrawn.
        if (argNo == -1) {
            end = action.getArgCount();
            arg = 0;
        } else {
            end = argNo + 1;
            arg = argNo;
        }
        // In each row, visibility values are 0 to show and 8 to hide (the platform's visible and
        // gone). Every switch branch assigns each variable that the setVisibility calls at the end
        // of the loop need.
        for (; arg < end; arg++) {
            // These five start with defaults because some branches below leave them unset.
            int pickVis = 8;
            int valueVis = 8;
            int modeVis = 8;
            int layoutVis = 0;
            int buttonVis = 8;
            boolean spinnerEnabled = true;
            int hintFlag;
            int textVis;
            int seekVis;
            int iconVis;
            int labelVis;
            int checkVis;
            int spinVis;
            if (arg < action.getArgCount()) {
                // Row 3 of code 64 is relabelled for point or marker mode, and row 1 of code 185
                // when spinner 0 is at position 0; otherwise the spec's name is used.
                String label = isMapPointArg(arg) ? Strings.getString(this, 1197, new Object[0])
                        : isMapMarkerArg(arg) ? Strings.getString(this, 1205, new Object[0])
                        : action.getCode() == 185 && arg == 1 && getSelectedSpinnerPosition(0) == 0
                        ? Strings.getString(this, 1632, new Object[0])
                        : action.getArgName(getResources(), arg);
                labels[arg].setText(label);
                // Argument types as read below: 0 number, 1 text, 2 app, 3 boolean, 4 icon
                // attribute, 5 bundle, 6 label only.
                switch (action.getArgType(arg)) {
                    case 0: {
                        Argument intArg = action.getIntArg(arg);
                        boolean valueSet = intArg.hasValue();
                        int value;
                        // Unset numbers show the spec default for this code and row.
                        if (valueSet)
                            value = intArg.getValue();
                        else
                            value = ActionSpecs.getArgDefault(code, arg);
                        // A number with an option list is drawn as a spinner and its value is the
                        // selected position.
                        String[] entries = ActionSpecs.getArgOptions(getResources(), code, arg);
                        if (entries != null) {
                            // For code 101 the stored number indexes the full option list. Its
                            // label is kept, the list is cut to the modes the chosen camera
                            // supports (sorted and relabelled), and the number is found again by
                            // that label, or -1 if the camera lacks it. A camera with none of
                            // these modes hides the row.
                            if (code == 101 && arg != 0) {
                                if (!valueSet)
                                    value = 0;
                                String selected = entries[value];
                                if (arg == 8) {
                                    List modes = CameraFeatures.getFlashModes(getCamera(), false);
                                    if (AppUtils.isNullOrEmpty((Collection) modes))
                                        layoutVis = 8;
                                    else {
                                        Collections.sort(modes);
                                        entries = AppUtils.toStringArray(CameraFeatures.toLabels(resources, modes,
                                                ActionSpecs.flashModes, ActionSpecs.flashModeStringIds));
                                        layoutVis = 0;
                                    }
                                } else if (arg == 7) {
                                    List modes = CameraFeatures.getWhiteBalanceModes(getCamera(), false);
                                    if (AppUtils.isNullOrEmpty((Collection) modes))
                                        layoutVis = 8;
                                    else {
                                        Collections.sort(modes);
                                        entries = AppUtils.toStringArray(CameraFeatures.toLabels(resources, modes,
                                                ActionSpecs.whiteBalanceModes, ActionSpecs.whiteBalanceStringIds));
                                        layoutVis = 0;
                                    }
                                } else if (arg == 6) {
                                    List modes = CameraFeatures.getSceneModes(getCamera(), false);
                                    if (AppUtils.isNullOrEmpty((Collection) modes))
                                        layoutVis = 8;
                                    else {
                                        Collections.sort(modes);
                                        entries = AppUtils.toStringArray(CameraFeatures.toLabels(resources, modes,
                                                ActionSpecs.sceneModes, ActionSpecs.sceneModeStringIds));
                                        layoutVis = 0;
                                    }
                                } else
                                    layoutVis = 0;
                                value = AppUtils.indexOf(selected, entries);
                            }
                            // Code 820 keeps two flags in bits 0 and 1, which map to spinner
                            // positions: 1 to 1, 2 to 2, both to 3, none to 0. setActionFromUI
                            // maps the position back.
                            if (code == 820)
                                setSpinnerOptions(0, 17, (value & 1) > 0 ? (value & 2) > 0 ? 3 : 1 : (value & 2) > 0 ? 2 : 0);
                            else
                                setSpinnerOptions(arg, entries, value);
                            // If only one camera facing exists, the spinner is forced to it (rear
                            // at 0, front at 1) and disabled so the missing one cannot be chosen.
                            if (code == 101 && arg == 0) {
                                int front = CameraFeatures.getCameraIndex(1);
                                int rear = CameraFeatures.getCameraIndex(0);
                                boolean hasFront = front != -1;
                                boolean hasRear = rear != -1;
                                Log.info("ActionEdit", "camera: front index : " + front + " rear: " + rear);
                                if (hasFront && hasRear)
                                    spinnerEnabled = true;
                                else {
                                    if (hasRear)
                                        spinners[arg].setSelection(0, false);
                                    else if (hasFront)
                                        spinners[arg].setSelection(1, false);
                                    spinnerEnabled = false;
                                }
                            }
                            hintFlag = 0;
                            textVis = 8;
                            pickVis = 8;
                            seekVis = 8;
                            spinVis = 0;
                            iconVis = 8;
                            buttonVis = 8;
                            labelVis = 0;
                            valueVis = 8;
                            checkVis = 8;
                            break;
                        }
                        // Slider numbers can switch to variable text by the swap button, offered
                        // only when editing for a caller and, in beginner mode, only if a variable
                        // is already used.
                        if (ActionSpecs.isSeekArg(code, arg)) {
                            if (editMode == EditMode.None && (!isBeginnerMode() || intArg.isVariable()))
                                modeVis = 0;
                            else
                                modeVis = 8;
                            // Text mode shows the stored variable, or a lone "%" to start one, on
                            // a single line.
                            if (textMode[arg]) {
                                editTexts[arg].setLines(1);
                                editTexts[arg].setInputType(524289);
                                if (intArg.isVariable())
                                    editTexts[arg].setText(intArg.getVariable());
                                else
                                    editTexts[arg].setText("%");
                                AppUtils.moveCursorToEnd(editTexts[arg]);
                                hintFlag = 0;
                                textVis = 0;
                                seekVis = 8;
                                iconVis = 8;
                                buttonVis = 8;
                                labelVis = 0;
                                pickVis = 8;
                                spinVis = 8;
                                checkVis = 8;
                                valueVis = 8;
                                layoutVis = 0;
                                break;
                            }
                            // The maximum comes from the spec unless overridden: stream codes use
                            // the device's maximum for row 0 and the current volume when unset;
                            // code 999 asks the chosen light, with -1 or above 255 clamped to 255;
                            // code 130 defaults to 5; code 810 reads the current screen brightness
                            // setting, keeping the default if it is missing.
                            int max = ActionSpecs.getArgMax(code, arg);
                            if (ActionSpecs.getStreamType(code) != -1 && arg == 0) {
                                AudioManager audioManager = (AudioManager) getSystemService("audio");
                                if (audioManager == null) {
                                    AppUtils.showError(this, 414, new Object[0]);
                                    max = 0;
                                } else {
                                    int stream = ActionSpecs.getStreamType(code);
                                    max = audioManager.getStreamMaxVolume(stream);
                                    if (!valueSet)
                                        value = audioManager.getStreamVolume(stream);
                                }
                            } else if (code == 999) {
                                max = Lights.getMaxFor(AppUtils.getText(editTexts[0]));
                                if (max == -1 || max > 255)
                                    max = 255;
                            } else if (code == 130 && !valueSet)
                                value = 5;
                            else if (code == 810 && !valueSet) {
                                ContentResolver contentResolver = getContentResolver();
                                if (contentResolver != null) {
                                    try {
                                        value = android.provider.Settings.System.getInt(contentResolver,
                                                "screen_brightness");
                                    } catch (android.provider.Settings.SettingNotFoundException e) {
                                        // keep the default
                                    }
                                }
                            }
                            // The slider runs from 0 to max - min and shows value - min: min 1,
                            // max 10 and value 4 give setMax(9) and progress 3. A minimum of
                            // Integer.MIN_VALUE means the value is used as progress without
                            // offset.
                            int min = ActionSpecs.getArgMin(code, arg);
                            sliders[arg].setMax(max - min);
                            sliders[arg].setProgress(min == Integer.MIN_VALUE ? value : value - min);
                            // Code 47 and setting-type codes show words for some values, so their
                            // value label goes through onProgressChanged.
                            if (code != 47 && !ActionSpecs.hasSettingType(code))
                                valueTexts[arg].setText(Integer.toString(value));
                            else
                                onProgressChanged(sliders[arg], value - min, true);
                            layoutVis = 0;
                            textVis = 8;
                            seekVis = 0;
                            checkVis = 8;
                            buttonVis = 8;
                            valueVis = 0;
                            labelVis = 0;
                            hintFlag = 0;
                            iconVis = 8;
                            spinVis = 8;
                            pickVis = 8;
                            break;
                        }
                        // Plain numbers are one line of at most 20 characters; codes 794 and 795
                        // use a different input type from the rest.
                        editTexts[arg].setLines(1);
                        editTexts[arg].setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                        if (code != 794 && code != 795)
                            editTexts[arg].setInputType(12290);
                        else
                            editTexts[arg].setInputType(2);
                        // Code 915 offers its frequency picker on this row.
                        if (code == 915)
                            pickVis = 0;
                        // Text shown, in order: the variable, the stored number, then code
                        // defaults: "0" for code 60 row 6, the CPU's minimum (row 2) or maximum
                        // frequency for 915, "80" for codes 116 and 118, otherwise empty.
                        Argument numberArg = action.getIntArg(arg);
                        if (numberArg.isVariable())
                            editTexts[arg].setText(numberArg.getVariable());
                        else if (numberArg.hasValue())
                            editTexts[arg].setText(Integer.toString(numberArg.getValue()));
                        else if (code == 60 && arg == 6)
                            editTexts[arg].setText("0");
                        else if (code == 915) {
                            if (arg == 2)
                                editTexts[arg].setText(String.valueOf(DeviceInfo.getMinFrequency(getSelectedSpinnerPosition(0))));
                            else
                                editTexts[arg].setText(String.valueOf(DeviceInfo.getMaxFrequency(getSelectedSpinnerPosition(0))));
                        } else if (code != 118 && code != 116)
                            editTexts[arg].setText("");
                        else
                            editTexts[arg].setText("80");
                        hintFlag = 0;
                        textVis = 0;
                        seekVis = 8;
                        iconVis = 8;
                        buttonVis = 8;
                        labelVis = 0;
                        checkVis = 8;
                        valueVis = 8;
                        layoutVis = 0;
                        spinVis = 8;
                        break;
                    }
                    case 1: {
                        String kind = ActionSpecs.getArgDescription(code, arg);
                        TextArg stringArg = action.getStringArg(arg);
                        // A setting-type argument names a scene. An existing scene is used, a
                        // missing name gets a scene built for it, and an empty value gets the
                        // spec's default scene; the scene is then updated from the action and
                        // shown floating under the current list tag.
                        if (ActionSpecs.hasSettingTypeFor(code, arg)) {
                            SceneContext data = getSceneManager();
                            Scene scene = null;
                            if (stringArg.hasValue()) {
                                String sceneName = stringArg.getValue();
                                if (data.hasScene(sceneName))
                                    scene = data.getSceneByName(sceneName);
                                else
                                    scene = ActionSpecs.createSceneFor(this, sceneName);
                            }
                            if (scene == null)
                                scene = ActionSpecs.createSceneFor(this, code, arg);
                            ActionSpecs.applyToScene(this, getSceneManager(), scene, action, arg, null);
                            valueTexts[arg].setText(NameResolver.resolve(this, scene.getName()));
                            editTexts[arg].setText(scene.getName());
                            showFloatingScene(data, arg, scene, getListTag());
                            hintFlag = 0;
                            layoutVis = 0;
                            textVis = 8;
                            seekVis = 8;
                            checkVis = 8;
                            iconVis = 0;
                            buttonVis = 8;
                            valueVis = 0;
                            labelVis = 0;
                            spinVis = 8;
                            pickVis = 8;
                            break;
                        }
                        String value = stringArg.getValue();
                        // Rows the spec marks as disabled show hint string 125 instead of the
                        // default "%" start.
                        if (!ActionSpecs.isArgEnabled(code, arg))
                            hintFlag = 1;
                        else
                            hintFlag = 0;
                        // For the picture size, an empty value takes the last listed size; a
                        // literal size the camera does not offer shows a notice, while text with a
                        // variable is left alone.
                        if (code == 101 && arg == 5) {
                            String[] sizes = CameraFeatures.getPictureSizes(getCamera(), false);
                            if (!AppUtils.isEmptyArray(sizes) && CameraFeatures.findSize(value, sizes) == null) {
                                if (TextUtils.isEmpty(value))
                                    value = sizes[sizes.length - 1];
                                else if (!Variables.hasVarRef(value))
                                    AppUtils.showInfo(this, 1188, new Object[0]);
                            }
                        }
                        // Zoom row of code 64: empty means 15, and non-numeric text forces text
                        // mode. The slider runs 0 to 20 for zoom 1 to 21, so zoom 15 is progress
                        // 14.
                        if (isMapZoomArg(arg)) {
                            Integer zoom;
                            if (TextUtils.isEmpty(value))
                                zoom = 15;
                            else {
                                zoom = AppUtils.parseInteger(value);
                                if (zoom == null)
                                    textMode[arg] = true;
                            }
                            if (textMode[arg]) {
                                if (!value.startsWith("%"))
                                    value = "%";
                                editTexts[arg].setLines(1);
                                editTexts[arg].setInputType(524289);
                                AppUtils.setTextAndCursor(editTexts[arg], value);
                                textVis = 0;
                                seekVis = 8;
                            } else {
                                valueVis = 0;
                                if (zoom == null)
                                    zoom = 15;
                                sliders[arg].setMax(20);
                                sliders[arg].setProgress(zoom.intValue() - 1);
                                valueTexts[arg].setText(String.valueOf(zoom));
                                seekVis = 0;
                                textVis = 8;
                            }
                            modeVis = 0;
                            buttonVis = 8;
                            iconVis = 8;
                            labelVis = 0;
                            layoutVis = 0;
                            checkVis = 8;
                            spinVis = 8;
                            pickVis = 8;
                            break;
                        }
                        // Code 999 shows the light names in a spinner; an unknown stored name
                        // selects the first light.
                        if (code == 999) {
                            int selection = AppUtils.indexOf(value, Lights.getNames());
                            String[] names = Lights.getNames();
                            if (selection == -1)
                                selection = 0;
                            setSpinnerOptions(arg, names, selection);
                            iconVis = 8;
                            textVis = 8;
                            pickVis = 8;
                            spinVis = 0;
                            seekVis = 8;
                            buttonVis = 8;
                            labelVis = 0;
                            checkVis = 8;
                            valueVis = 8;
                            layoutVis = 0;
                            break;
                        }
                        // The default input type is refined by kind. Variable kinds with an empty
                        // value and no hint start at "%", except row 1 of codes 415 and 416.
                        int inputType = 524289;
                        if (!kind.equals("c") && !kind.equals("p")) {
                            if (!kind.equals("w") && !kind.equals("a") && !kind.equals("m")) {
                                if (kind.equals("let"))
                                    inputType = 528385;
                                else if (!kind.equals("var") && !kind.equals("uvar")) {
                                    // An empty element name is filled in when exactly one element
                                    // of the scene in row 0 has a widget type the code accepts;
                                    // zero or several matches leave it empty.
                                    if (kind.equals("sename") && TextUtils.isEmpty(value)) {
                                        Set types = BaseElement.getKindsFor(code);
                                        Set matching = new HashSet<>();
                                        String sceneName = AppUtils.getText(editTexts[0]);
                                        List elements = getElementNames(sceneName);
                                        if (elements != null) {
                                            for (String element : (List<String>) elements) {
                                                WidgetType type = findElementType(sceneName, element);
                                                if (type != null && types.contains(type))
                                                    matching.add(element);
                                            }
                                            if (matching.size() == 1)
                                                value = (String) matching.iterator().next();
                                        }
                                        inputType = 532481;
                                    } else if (kind.equals("sname")) {
                                        inputType = 532481;
                                        // An empty scene name defaults to the scene under edit
                                        // when that scene is among the known scenes.
                                        if (TextUtils.isEmpty(value) && scriptName != null && getSceneNames().contains(scriptName))
                                            value = scriptName;
                                    } else if (code == 457 && TextUtils.isEmpty(value)) {
                                        inputType = 532481;
                                        // Code 457 with no ringtone starts at the default ringtone
                                        // for the type in spinner 0, or "Silent" when there is
                                        // none.
                                        value = Ringtones.getDefaultName(this, ActionSpecs.getModeBit(getSelectedSpinnerPosition(0)));
                                        if (value == null)
                                            value = "Silent";
                                    } else if (kind.equals("cpug")) {
                                        // An empty governor starts at the current governor of the
                                        // CPU chosen in spinner 0.
                                        if (TextUtils.isEmpty(value))
                                            value = DeviceInfo.getCurrentGovernor(getSelectedSpinnerPosition(0));
                                    } else if (kind.equals("s"))
                                        inputType = 540673;
                                    else if (kind.equals("pp"))
                                        inputType = 524417;
                                } else if (value.length() == 0 && hintFlag == 0 && (code != 415 && code != 416 || arg != 1))
                                    value = "%";
                            } else
                                inputType = 532481;
                        } else
                            inputType = 3;
                        // The pick button appears only for kinds that showArgPicker has a picker
                        // for; every other text kind hides it.
                        pickVis = !kind.equals("col") && !kind.equals("zelem") && !kind.equals("zwidg") && !kind.equals("act")
                                && !kind.equals("a") && !kind.equals("p") && !kind.equals("pv") && !kind.equals("f")
                                && !kind.equals("d") && !kind.equals("m") && !kind.equals("i") && !kind.equals("b")
                                && !kind.equals("l") && !kind.equals("r") && !kind.equals("mime") && !kind.equals("prof")
                                && !kind.equals("rtn") && !kind.equals("cloc") && !kind.equals("ctit")
                                && !kind.equals("ccal") && !kind.equals("tz") && !kind.equals("iuri")
                                && !kind.equals("cpug") && !kind.equals("cpuf") && !kind.equals("sname")
                                && !kind.equals("sename") && !kind.equals("psize") && !kind.equals("js")
                                && !kind.equals("jsl") ? 8 : 0;
                        // For scripts the row's crop button becomes a run button (handled in
                        // onClick for code 129); code 131 row 0 gets a folder button that opens
                        // the file for viewing.
                        if (kind.equals("js")) {
                            cropButtons[arg].setImageResource(ThemeUtil.getAttrResource(this, R.attr.iconTestTask));
                            editTexts[arg].setGravity(51);
                            inputType = 524433;
                            buttonVis = 0;
                        } else if (code == 131 && arg == 0) {
                            buttonVis = 0;
                            cropButtons[arg].setImageResource(ThemeUtil.getAttrResource(this, R.attr.iconDir));
                        }
                        // Code 115 row 1 has a picker except at spinner position 11 and positions
                        // 12 to 19; positions 22 to 24 switch to a different input type.
                        if (code == 115 && arg == 1) {
                            int selection = getSelectedSpinnerPosition(0);
                            pickVis = selection != 11 && (selection < 12 || selection > 19) ? 0 : 8;
                            if (selection == 22 || selection == 24 || selection == 23)
                                inputType = 2;
                        } else if (code == 135 && arg == 2 && labelList != null && labelList.size() > 0)
                            pickVis = 0;
                        else if (TextUtils.isEmpty(value) && (code == 559 && arg == 1 || code == 699 && arg == 1))
                            value = "default:default";
                        // More than one line adds a flag bit to the input type and raises the
                        // row's line limit through the base class.
                        int lines = ActionSpecs.getArgLines(code, arg);
                        if (lines > 1)
                            inputType |= 0x20000;
                        super.setMaxLines(arg, lines);
                        // Code 15 row 0 is capped at 8 characters unless an existing value is
                        // already longer; the filter goes on before the text is set so it applies
                        // to that text.
                        if (code == 15 && arg == 0 && (value == null || value.length() < 8))
                            editTexts[arg].setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                        editTexts[arg].setText(value);
                        editTexts[arg].setInputType(inputType);
                        AppUtils.moveCursorToEnd(editTexts[arg]);
                        spinVis = 8;
                        labelVis = 0;
                        textVis = 0;
                        iconVis = 8;
                        seekVis = 8;
                        checkVis = 8;
                        valueVis = 8;
                        layoutVis = 0;
                        break;
                    }
                    case 2: {
                        AppArg appArg = action.getAppArg(arg);
                        Drawable icon = null;
                        // An unset app argument shows the warning icon and no label; a set one
                        // whose icon cannot be loaded shows its label with the warning icon.
                        if (appArg.isSet()) {
                            valueVis = 0;
                            valueTexts[arg].setText(appArg.getLabel());
                            icon = appArg.getIcon(getPackageManager());
                        }
                        if (icon == null)
                            icons[arg].setImageResource(R.drawable.cust_warning);
                        else
                            icons[arg].setImageDrawable(icon);
                        hintFlag = 0;
                        textVis = 8;
                        seekVis = 8;
                        iconVis = 0;
                        buttonVis = 8;
                        labelVis = 0;
                        checkVis = 8;
                        layoutVis = 0;
                        spinVis = 8;
                        pickVis = 8;
                        break;
                    }
                    case 3: {
                        BoolArg boolArg = action.getBoolArg(arg);
                        // Scene-set booleans are chosen from a spinner by index, 0 when unset; all
                        // other booleans are checkboxes defaulting from the spec.
                        if (ActionSpecs.isSceneSetArg(code, arg)) {
                            setSpinnerOptions(arg, ActionSpecs.getArgHelpId(code, arg), boolArg.isSet() ? boolArg.getIndex() : 0);
                            hintFlag = 0;
                            pickVis = 8;
                            spinVis = 0;
                            iconVis = 8;
                            textVis = 8;
                            seekVis = 8;
                            buttonVis = 8;
                            labelVis = 0;
                            checkVis = 8;
                            valueVis = 8;
                            layoutVis = 0;
                            break;
                        }
                        checkBoxes[arg].setChecked(boolArg.isSet() ? boolArg.getValue() : ActionSpecs.isArgTrue(code, arg));
                        hintFlag = 0;
                        valueVis = 8;
                        layoutVis = 0;
                        iconVis = 8;
                        checkVis = 0;
                        textVis = 8;
                        seekVis = 8;
                        buttonVis = 8;
                        labelVis = 0;
                        spinVis = 8;
                        pickVis = 8;
                        break;
                    }
                    case 4: {
                        // Code 138 icons cannot switch to text, so the swap button is hidden for
                        // it.
                        if (code != 138)
                            modeVis = 0;
                        else
                            modeVis = 8;
                        Attribute iconArg = action.getAttribute(arg);
                        // An icon held as a variable is drawn in text mode regardless of the
                        // earlier mode.
                        if (iconArg.isVariable())
                            textMode[arg] = true;
                        if (textMode[arg]) {
                            editTexts[arg].setLines(1);
                            editTexts[arg].setInputType(524289);
                            String variable = iconArg.getVariable();
                            if (TextUtils.isEmpty(variable))
                                editTexts[arg].setText("%");
                            else
                                editTexts[arg].setText(variable);
                            AppUtils.moveCursorToEnd(editTexts[arg]);
                            hintFlag = 0;
                            textVis = 0;
                            seekVis = 8;
                            iconVis = 8;
                            buttonVis = 8;
                            labelVis = 0;
                            pickVis = 8;
                            spinVis = 8;
                            checkVis = 8;
                            valueVis = 8;
                            layoutVis = 0;
                            break;
                        }
                        // Beginner mode and run modes hide the swap button as well.
                        modeVis = !isBeginnerMode() && editMode == EditMode.None ? modeVis : 8;
                        // Code 60 row 8 gets the theme's place icon when it has none.
                        if (code == 60 && arg == 8 && iconArg.isEmpty())
                            iconArg.setResourceName(getResources().getResourceEntryName(ThemeUtil.getAttrResource(this, R.attr.iconPlace)));
                        // A drawn croppable icon also shows the crop button, a drawn other icon
                        // shows the icon alone, and when nothing is drawn the value text is shown
                        // beside it.
                        if (drawIcon(action, arg)) {
                            if (iconArg.isCroppable()) {
                                hintFlag = 0;
                                labelVis = 0;
                                iconVis = 0;
                                textVis = 8;
                                seekVis = 8;
                                buttonVis = 0;
                                checkVis = 8;
                                valueVis = 8;
                                layoutVis = 0;
                                spinVis = 8;
                                pickVis = 8;
                                break;
                            }
                            hintFlag = 0;
                            iconVis = 0;
                            textVis = 8;
                            seekVis = 8;
                            buttonVis = 8;
                            labelVis = 0;
                            pickVis = 8;
                            spinVis = 8;
                            checkVis = 8;
                            valueVis = 8;
                            layoutVis = 0;
                            break;
                        }
                        hintFlag = 0;
                        iconVis = 0;
                        textVis = 8;
                        seekVis = 8;
                        buttonVis = 8;
                        labelVis = 0;
                        pickVis = 8;
                        spinVis = 8;
                        checkVis = 8;
                        valueVis = 0;
                        layoutVis = 0;
                        break;
                    }
                    case 5:
                        // Bundle arguments show a summary text only; they are edited through the
                        // plugin button.
                        valueTexts[arg].setText(action.getBundleArg(arg).getText());
                        hintFlag = 0;
                        textVis = 8;
                        seekVis = 8;
                        iconVis = 8;
                        buttonVis = 8;
                        labelVis = 0;
                        checkVis = 8;
                        valueVis = 0;
                        layoutVis = 0;
                        spinVis = 8;
                        pickVis = 8;
                        break;
                    case 6:
                        hintFlag = 0;
                        textVis = 8;
                        seekVis = 8;
                        iconVis = 8;
                        buttonVis = 8;
                        labelVis = 0;
                        checkVis = 8;
                        valueVis = 8;
                        layoutVis = 0;
                        spinVis = 8;
                        pickVis = 8;
                        break;
                    default:
                        Log.error("ActionEdit", "setUIFromAction: bad arg type");
                        hintFlag = 0;
                        textVis = 8;
                        seekVis = 8;
                        iconVis = 8;
                        buttonVis = 8;
                        labelVis = 0;
                        checkVis = 8;
                        valueVis = 8;
                        layoutVis = 0;
                        spinVis = 8;
                        pickVis = 8;
                        break;
                }
            } else {
                // A single-row redraw past the argument count keeps the row layout but shows
                // nothing in it.
                hintFlag = 0;
                textVis = 8;
                seekVis = 8;
                iconVis = 8;
                buttonVis = 8;
                labelVis = 8;
                checkVis = 8;
                valueVis = 8;
                layoutVis = 0;
                spinVis = 8;
                pickVis = 8;
            }
            // The variable button follows the text field except for code 15 row 1, code 131 rows 0
            // and 1, and code 129 row 1, which do not show it.
            int varButtonVis = code == 15 && arg == 1 || code == 131 && (arg == 1 || arg == 0) || code == 129 && arg == 1 ? 8 : textVis;
            // Row-hiding rules, first match wins: code 133 hides row 1 for app pick types and row
            // 2 otherwise; code 185 row 1 hides at spinner position 4; code 442 row 1 at position
            // 0.
            if (ActionSpecs.hasSingleArg(code) && arg != 0)
                layoutVis = 8;
            else if ((code == 538 && arg == 5 || code == 536 && arg == 5 || code == 523 && arg == 5 || code == 525 && arg == 6)
                    && !Platform.supportsExtendedArgs())
                layoutVis = 8;
            else if (code == 133) {
                boolean appPick = isAppPickType();
                if (appPick && arg == 1 || !appPick && arg == 2)
                    layoutVis = 8;
            } else if (code == 185 && arg == 1 && getSelectedSpinnerPosition(0) == 4)
                layoutVis = 8;
            else if (code == 442 && arg == 1 && getSelectedSpinnerPosition(0) == 0)
                layoutVis = 8;
            else if (code == 53 && arg == 3) {
                // Code 53 row 3 is only needed for the Find and LoadURL modes of spinner 2.
                WebControlMode mode = WebControlMode.values()[getSelectedSpinnerPosition(2)];
                if (mode != WebControlMode.Find && mode != WebControlMode.LoadURL)
                    layoutVis = 8;
            } else if (code == 60 && AppUtils.getText(editTexts[3]).length() == 0 && (arg == 4 || arg == 5))
                layoutVis = 8;
            else if (code == 60 && arg == 7) {
                Integer count = AppUtils.parseInteger(AppUtils.getText(editTexts[6]));
                if (count == null || count.intValue() == 0)
                    layoutVis = 8;
            } else if (code == 598 && arg == 7 && !checkBoxes[6].isChecked())
                layoutVis = 8;
            else if (code == 15 && arg == 0) {
                // Code 15 row 0 hides while boolean 4 is set; the checkbox handler redraws row 0.
                if (action.getBoolArg(4).getValue())
                    layoutVis = 8;
            } else if (code == 64 && arg == 3) {
                // Code 64 row 3 is only used by the move-to and set-zoom modes.
                MapControlMode mode = MapControlMode.values()[getSelectedSpinnerPosition(2)];
                if (mode != MapControlMode.MoveToMarker && mode != MapControlMode.MoveToMarkerAnimated
                        && mode != MapControlMode.MoveToPoint && mode != MapControlMode.MoveToPointAnimated
                        && mode != MapControlMode.SetZoom)
                    layoutVis = 8;
            } else if (code == 135) {
                if (!ActionSpecs.isValidArgValue(getSelectedSpinnerPosition(0), arg))
                    layoutVis = 8;
            } else if (code == 47 && (arg == 2 || arg == 3)) {
                // Code 47 rows 2 and 3 are hidden for activity-window modes of spinner 1.
                if (Scene.isActivityWindow(OverlayMode.values()[getSelectedSpinnerPosition(1)]))
                    layoutVis = 8;
            } else if (code == 119) {
                // Code 119: row 4 shows only at spinner position 0, row 1 hides at position 1, row
                // 3 hides at position 2.
                int selection = getSelectedSpinnerPosition(0);
                if (arg == 4) {
                    if (selection != 0)
                        layoutVis = 8;
                } else if (arg == 1) {
                    if (selection == 1)
                        layoutVis = 8;
                } else if (arg == 3 && selection == 2)
                    layoutVis = 8;
            } else if (code == 444 && arg == 1 && getSelectedSpinnerPosition(0) != 1)
                layoutVis = 8;
            else if (code == 643 && arg == 1 && getSelectedSpinnerPosition(0) != 0)
                layoutVis = 8;
            else if (arg == 0 && code == 915 && DeviceInfo.getCpuCount() < 2)
                layoutVis = 8;
            // The row's warning icon follows the action's own argument check.
            int markerVis = action.hasArgWarning(arg) ? 0 : 8;
            problemIcons[arg].setVisibility(markerVis);
            labels[arg].setVisibility(labelVis);
            valueTexts[arg].setVisibility(valueVis);
            editTexts[arg].setVisibility(textVis);
            variableButtons[arg].setVisibility(varButtonVis);
            editTexts[arg].setHint(hintFlag != 0 ? Strings.getString(this, 125, new Object[0]) : "");
            iconFrames[arg].setVisibility(iconVis);
            cropButtons[arg].setVisibility(buttonVis);
            checkBoxes[arg].setVisibility(checkVis);
            spinners[arg].setVisibility(spinVis);
            // Enabled state is set only for visible spinners, so hidden ones keep theirs.
            if (spinVis == 0)
                spinners[arg].setEnabled(spinnerEnabled);
            sliders[arg].setVisibility(seekVis);
            plusButtons[arg].setVisibility(seekVis);
            minusButtons[arg].setVisibility(seekVis);
            swapButtons[arg].setVisibility(modeVis);
            chooseButtons[arg].setVisibility(pickVis);
            rowLayouts[arg].setVisibility(layoutVis);
            showPrivacyIcon(arg, action);
            updateRowVisibility(arg);
        }
        // After a full redraw arg equals the argument count; rows from there up to the ninth are
        // hidden.
        if (argNo == -1) {
            for (; arg < 9; arg++)
                rowLayouts[arg].setVisibility(View.GONE);
        }
    }

    /**
     * op indexes string array 84; getConditionOp reverses the lookup by text.
     */
    final void setConditionOpText(int op)
    {
        conditionButton.setText(Strings.getStringArray(this, 84)[op]);
    }

    /**
     * Lets the action recompute derived state such as argument warnings from the package and scene
     * managers; a null action is ignored.
     */
    private void refreshAction()
    {
        if (action != null)
            action.refresh(getPackageManager(), getSceneManager());
    }

    /**
     * Row 3 of code 64 serves the point, marker and zoom modes, chosen by spinner 2.
     */
    private boolean isMapControlArg(int arg)
    {
        return action.getCode() == 64 && arg == 3;
    }

    /**
     * Run modes execute the action now at the default priority, passing whether the mode is UI,
     * then close through stopAndFinish. Otherwise the packed action and its position go back to
     * the caller with RESULT_OK.
     */
    final void done()
    {
        if (editMode != EditMode.None) {
            ExecuteService.runActions(this, new Param[]{action}, TaskEvent.getDefaultPriority(),
                    editMode == EditMode.UI);
            stopAndFinish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("actisss", action.pack(0).toBundle());
            intent.putExtra("actionindex", actionCode);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Marker mode is whichever map-control mode is neither point nor zoom.
     */
    private boolean isMapMarkerArg(int arg)
    {
        return isMapControlArg(arg) && !isMapPointArg(arg) && !isMapZoomArg(arg);
    }

    /**
     * Static accessor so helper listeners can read spinner 0.
     */
    static int getFirstSelection(ActionEdit edit)
    {
        return edit.getSelectedSpinnerPosition(0);
    }

    /**
     * Copies every widget into the action; validateUIValues and onSaveInstanceState call it. The
     * condition sides are written only when an operator is set, so an unchecked condition keeps
     * its old sides with operator 0.
     */
    private void setActionFromUI()
    {
        int code = action.getCode();
        action.setLabel(AppUtils.getText(labelEditText));
        // A hidden layout or an unchecked box both mean stop on error.
        action.setStopOnError(continueOnErrorLayout.getVisibility() != View.VISIBLE || !continueOnErrorCheckBox.isChecked());
        int op;
        if (conditionCheckBox.isChecked())
            op = getConditionOp();
        else
            op = 0;
        action.setConditionOp(op);
        if (op != 0)
            action.setCondition(AppUtils.getText(lhsEditText), AppUtils.getText(rhsEditText));
        for (int arg = 0; arg < action.getArgCount(); arg++) {
            switch (action.getArgType(arg)) {
                case 0: {
                    // Text mode stores the field text as the argument's variable and skips the
                    // number handling.
                    if (textMode[arg]) {
                        action.getIntArg(arg).setVariable(AppUtils.getText(editTexts[arg]));
                        break;
                    }
                    // Integer.MAX_VALUE marks nothing to store; a text that is not a number is
                    // stored as a variable below and keeps this mark, so setArg is skipped.
                    int value = Integer.MAX_VALUE;
                    if (code == 820) {
                        switch (getSelectedSpinnerPosition(arg)) {
                            case 1:
                                value = 1;
                                break;
                            case 2:
                                value = 2;
                                break;
                            case 3:
                                value = 3;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    } else if (code == 101 && (arg == 6 || arg == 8 || arg == 7)) {
                        // A hidden camera-mode row stores 0; otherwise the shown label is looked
                        // up among that mode's label string ids, and -1 (not found) becomes 0.
                        if (rowLayouts[arg].getVisibility() == View.GONE)
                            value = 0;
                        else if (arg == 8)
                            value = CameraFeatures.indexOfLabel(resources, (String) spinners[arg].getSelectedItem(), ActionSpecs.flashModeStringIds);
                        else if (arg == 6)
                            value = CameraFeatures.indexOfLabel(resources, (String) spinners[arg].getSelectedItem(), ActionSpecs.sceneModeStringIds);
                        else if (arg == 7)
                            value = CameraFeatures.indexOfLabel(resources, (String) spinners[arg].getSelectedItem(), ActionSpecs.whiteBalanceStringIds);
                        if (value == -1)
                            value = 0;
                    } else if (ActionSpecs.getArgOptions(getResources(), code, arg) != null)
                        value = getSelectedSpinnerPosition(arg);
                    else if (ActionSpecs.isSeekArg(code, arg)) {
                        value = sliders[arg].getProgress();
                        int min = ActionSpecs.getArgMin(code, arg);
                        if (min > Integer.MIN_VALUE)
                            value += min;
                    } else {
                        String text = AppUtils.getText(editTexts[arg]);
                        // Empty text stores 0.
                        if (text.length() == 0)
                            value = 0;
                        else {
                            Integer parsed = AppUtils.parseInteger(text);
                            if (parsed == null)
                                action.getIntArg(arg).setVariable(text);
                            else
                                value = parsed;
                        }
                    }
                    if (value != Integer.MAX_VALUE)
                        action.setArg(arg, value);
                    break;
                }
                case 1: {
                    String text;
                    if (code == 999)
                        text = (String) spinners[arg].getSelectedItem();
                    else if (isMapZoomArg(arg)) {
                        // The zoom slider stores progress plus one, so progress 14 stores "15";
                        // text mode stores the variable text.
                        if (!textMode[arg])
                            text = String.valueOf(sliders[arg].getProgress() + 1);
                        else
                            text = AppUtils.getText(editTexts[arg]);
                    } else if (code == 51 && arg == 3 || code == 547 && arg == 1 || code == 598 && (arg == 1 || arg == 7))
                        text = editTexts[arg].getText().toString();
                    else
                        text = AppUtils.getText(editTexts[arg]);
                    String kind = ActionSpecs.getArgDescription(code, arg);
                    // Code 699 row 2 gets ".wav" appended unless its extension already is "wav":
                    // "alarm" becomes "alarm.wav".
                    if (code == 699 && arg == 2) {
                        if (!AppUtils.getExtension(text, false).equals("wav"))
                            text = text + ".wav";
                    } else if (kind.equals("k") && text.length() == 0)
                        text = RandomKey.create();
                    else if ((kind.equals("d") || kind.equals("f")) && (code != 116 || arg != 2))
                        text = AppUtils.normalisePath(text, true);
                    action.setArg(arg, text);
                    break;
                }
                // App and bundle arguments are stored directly by their pickers and the plugin
                // result, not read from widgets.
                case 2:
                case 5:
                    break;
                case 3:
                    if (ActionSpecs.isSceneSetArg(code, arg)) {
                        action.setBoolIndex(arg, getSelectedSpinnerPosition(arg));
                        break;
                    }
                    action.setArg(arg, checkBoxes[arg].isChecked());
                    break;
                case 4:
                    // Icons not in text mode are already stored by the image, crop and app
                    // results.
                    if (textMode[arg])
                        action.getAttribute(arg).setVariable(AppUtils.getText(editTexts[arg]));
                    break;
                default:
                    Log.error("ActionEdit", "setActionFromUI: bad arg type");
                    break;
            }
        }
    }

    /**
     * Point mode is either of the two move-to-point positions of spinner 2 for code 64.
     */
    private boolean isMapPointArg(int arg)
    {
        boolean point = false;
        if (isMapControlArg(arg)) {
            int mode = getSelectedSpinnerPosition(2);
            if (mode == MapControlMode.MoveToPoint.ordinal() || mode == MapControlMode.MoveToPointAnimated.ordinal())
                point = true;
        }
        return point;
    }

    /**
     * -1 when the button text is not found in string array 84.
     */
    final int getConditionOp()
    {
        return AppUtils.indexOf(conditionButton.getText().toString(), Strings.getStringArray(this, 84));
    }

    private boolean isMapZoomArg(int arg)
    {
        return isMapControlArg(arg) && getSelectedSpinnerPosition(2) == MapControlMode.SetZoom.ordinal();
    }

    /**
     * titleId sets the dialog title and is also handed to VariablePickListener; the base class
     * lists variables for the action.
     */
    private void showVariableSelect(int titleId)
    {
        VariablePickListener listener = new VariablePickListener(this, titleId);
        super.showListDialog(titleId, action, listener);
    }

    /**
     * Checks the widget values in order: code rules, the condition, cross-row rules, each
     * argument, scene elements, then final code rules. Each failure shows a message and leaves the
     * labelled block with valid false or with the show call's result. If valid, the widgets are
     * copied into the action and done runs, except that code 16 without device admin asks for
     * confirmation first. Returns true only when done ran.
     */
    final boolean validateUIValues()
    {
        int code = action.getCode();
        String label = AppUtils.getText(labelEditText);
        int labelLength = label.length();
        boolean valid;
        check: {
            // Code 551 needs at least one list item.
            if (code == 551) {
                if (action.getList().getItemCount() == 0) {
                    valid = AppUtils.showError(this, 650, new Object[0]);
                    break check;
                }
            } else if (code == 300) {
                if (labelLength == 0) {
                    valid = AppUtils.showError(this, 898, new Object[]{Strings.getString(this, 957, new Object[0])});
                    break check;
                }
                // A label already used by another action is refused unless it is the label this
                // action started with.
                if (labelList != null && labelList.contains(label) && (initialLabel == null || !initialLabel.equals(label))) {
                    valid = AppUtils.showError(this, 1408, new Object[]{label});
                    break check;
                }
            } else {
                // Codes 35 and 37 need an operator. Any set operator needs a "%" left side longer
                // than one character that holds a variable reference, and a non-empty right side
                // unless the operator is unary.
                int op;
                if (conditionCheckBox.isChecked())
                    op = getConditionOp();
                else
                    op = 0;
                if (op == 0) {
                    if (code == 35 || code == 37) {
                        valid = AppUtils.showError(this, 658, new Object[0]);
                        break check;
                    }
                } else {
                    String lhs = AppUtils.getText(lhsEditText);
                    if (!lhs.startsWith("%")) {
                        valid = AppUtils.showError(this, 1523, new Object[0]);
                        break check;
                    }
                    if (lhs.length() == 1) {
                        valid = AppUtils.showError(this, 1523, new Object[0]);
                        break check;
                    }
                    if (!Variables.hasVarRef(lhs)) {
                        valid = AppUtils.showError(this, 825, new Object[]{lhs});
                        break check;
                    }
                    if (!ConditionOps.isUnary(op) && AppUtils.getText(rhsEditText).length() == 0) {
                        valid = AppUtils.showError(this, 975, new Object[0]);
                        break check;
                    }
                }
            }
            // Cross-row rules: code 406 refuses slider 1 above 0 together with checkbox 2; code
            // 812 refuses slider 0 below 7 with sliders 1 and 2 at 0 unless one of the first three
            // rows is in text mode.
            if (code == 406 && sliders[1].getProgress() > 0 && checkBoxes[2].isChecked())
                valid = AppUtils.showError(this, 263, new Object[0]);
            else if (code == 812 && sliders[0].getProgress() < 7 && sliders[1].getProgress() == 0
                    && sliders[2].getProgress() == 0 && !textMode[0] && !textMode[1] && !textMode[2])
                valid = AppUtils.showError(this, 996, new Object[0]);
            else {
                // Codes 35 and 30 need at least one of the first five sliders non-zero or in text
                // mode.
                if (code == 35 || code == 30) {
                    boolean anySet = false;
                    for (int i = 0; i < 5; i++)
                        if (sliders[i].getProgress() != 0 || textMode[i]) {
                            anySet = true;
                            break;
                        }
                    if (!anySet) {
                        valid = AppUtils.showError(this, 145, new Object[0]);
                        break check;
                    }
                }
                // Code 119 needs exactly one of rows 1 and 2. Row 1 is refused at spinner position
                // 1, and a row 3 count above 1 (progress 1 or more, not in text mode) is refused
                // at position 2 or together with row 1.
                if (code == 119) {
                    String first = AppUtils.getText(editTexts[1]);
                    String second = AppUtils.getText(editTexts[2]);
                    boolean hasFirst = !TextUtils.isEmpty(first);
                    boolean hasSecond = !TextUtils.isEmpty(second);
                    if (!hasFirst && !hasSecond || hasFirst && hasSecond) {
                        valid = AppUtils.showError(this, 956, new Object[0]);
                        break check;
                    }
                    int selection = getSelectedSpinnerPosition(0);
                    if (hasFirst && selection == 1) {
                        valid = AppUtils.showError(this, 1032, new Object[0]);
                        break check;
                    }
                    if (!textMode[3] && sliders[3].getProgress() + 1 > 1) {
                        if (selection == 2) {
                            valid = AppUtils.showError(this, 567, new Object[0]);
                            break check;
                        }
                        if (hasFirst) {
                            valid = AppUtils.showError(this, 601, new Object[0]);
                            break check;
                        }
                    }
                }
                // Set when a user-variable argument names a global variable. At the end it turns
                // the result into the negation of showHintOnce for hint 1130, so that hint can
                // stop the save.
                boolean globalVarUsed = false;
                for (int arg = 0; arg < action.getArgCount(); arg++) {
                    // Row label plus a space, used as the prefix of error messages.
                    String argName = AppUtils.getText(labels[arg]) + " ";
                    EditText text = editTexts[arg];
                    String textValue = AppUtils.getText((TextView) text);
                    switch (action.getArgType(arg)) {
                        case 0: {
                            int value = Integer.MAX_VALUE;
                            if (ActionSpecs.isSeekArg(code, arg)) {
                                // Text-mode sliders need text, and any variable reference in it
                                // must be a valid array reference.
                                if (textMode[arg]) {
                                    if (text.length() == 0) {
                                        valid = AppUtils.showError(this, 631, new Object[]{argName});
                                        break check;
                                    }
                                    if (Variables.hasVarRef(textValue) && !Variables.isValidArrayRef(textValue)) {
                                        valid = AppUtils.showError(this, 1531, new Object[]{argName});
                                        break check;
                                    }
                                }
                                // Code 135 at spinner position 0: row 1 targets an action
                                // position, which must be below maxCount and not this action's own
                                // position; maxCount 5 allows 0 to 4.
                                if (code == 135 && getSelectedSpinnerPosition(0) == 0 && arg == 1) {
                                    int progress = sliders[arg].getProgress();
                                    if (progress >= maxCount) {
                                        valid = AppUtils.showError(this, 1413, new Object[]{argName});
                                        break check;
                                    }
                                    if (progress == actionCode) {
                                        valid = AppUtils.showError(this, 1305, new Object[]{argName});
                                        break check;
                                    }
                                } else {
                                    value = sliders[arg].getProgress();
                                    int min = ActionSpecs.getArgMin(code, arg);
                                    if (min > Integer.MIN_VALUE)
                                        value += min;
                                }
                            } else {
                                // Option rows cannot be out of range, so they are skipped; code
                                // 888 skips the number check, and so does code 133 in app pick
                                // mode.
                                if (ActionSpecs.getArgOptions(getResources(), code, arg) != null)
                                    break;
                                if (code == 888)
                                    value = Integer.MAX_VALUE;
                                else if (code != 133 || !isAppPickType()) {
                                    if (text.length() == 0) {
                                        valid = AppUtils.showError(this, 853, new Object[]{argName});
                                        break check;
                                    }
                                    String entered = AppUtils.getText((TextView) text);
                                    // A variable name passes without parsing or range check.
                                    if (!Variables.isVarName(entered)) {
                                        Integer parsed = AppUtils.parseInteger(entered);
                                        if (parsed == null) {
                                            valid = AppUtils.showErrorText(this, argName + ":" + Strings.getString(this, 1383, new Object[0]),
                                                    new Object[0]);
                                            break check;
                                        }
                                        value = parsed;
                                    }
                                }
                            }
                            // Inclusive range from the spec: minimum 0, maximum 100 and value 150
                            // show the message ending "(0-100)".
                            if (value != Integer.MAX_VALUE) {
                                int max = ActionSpecs.getArgMax(code, arg);
                                int min = ActionSpecs.getArgMin(code, arg);
                                if (value >= min && value <= max)
                                    break;
                                valid = AppUtils.showErrorText(this,
                                        argName + ": " + Strings.getString(this, 1399, new Object[0]) + " (" + min + "-" + max + ")",
                                        new Object[0]);
                                break check;
                            }
                            break;
                        }
                        case 1: {
                            String entered = AppUtils.getText((TextView) text);
                            // Code 999 rows come from a spinner and need no text check.
                            if (code != 999) {
                                if (isMapZoomArg(arg)) {
                                    if (textMode[arg] && !Variables.isVarName(textValue)) {
                                        valid = AppUtils.showError(this, 825, new Object[]{argName});
                                        break check;
                                    }
                                } else if (!isMapMarkerArg(arg) && (code != 135 || getSelectedSpinnerPosition(0) == 1)) {
                                    if (text.length() == 0) {
                                        // Empty text fails only when the spec enables the row and
                                        // the row is visible.
                                        if (ActionSpecs.isArgEnabled(code, arg) && rowLayouts[arg].getVisibility() == View.VISIBLE) {
                                            valid = AppUtils.showError(this, 631, new Object[]{argName});
                                            break check;
                                        }
                                    } else {
                                        // A goto target may not be the action's own label.
                                        if (code == 135 && getSelectedSpinnerPosition(0) == 1
                                                && AppUtils.getText(labelEditText).equals(entered)) {
                                            valid = AppUtils.showError(this, 1305, new Object[]{argName});
                                            break check;
                                        }
                                        // Text naming an existing scene for a setting-type
                                        // argument is checked by the spec against that scene's
                                        // contents.
                                        if (ActionSpecs.hasSettingTypeFor(code, arg) && getSceneManager().hasScene(entered)) {
                                            ValidationError error = ActionSpecs.checkSceneArg(getResources(), code, arg,
                                                    getSceneManager().getSceneByName(entered));
                                            if (error != null) {
                                                error.show(this);
                                                valid = false;
                                                break check;
                                            }
                                        } else {
                                            String kind = ActionSpecs.getArgDescription(code, arg);
                                            // Ringtones: a variable must be a valid name; a
                                            // literal must be "Silent" or exist for the type in
                                            // spinner 0.
                                            if (kind.equals("rtn")) {
                                                if (entered.startsWith("%")) {
                                                    if (!Variables.isVarName(entered)) {
                                                        valid = AppUtils.showError(this, 825, new Object[]{argName});
                                                        break check;
                                                    }
                                                } else if (entered.length() > 0) {
                                                    int type = getSelectedSpinnerPosition(0);
                                                    if (!entered.equals("Silent") && Ringtones.findUri(this, ActionSpecs.getModeBit(type), entered) == null) {
                                                        valid = AppUtils.showError(this, 931,
                                                                new Object[]{Strings.getStringArray(this, 18)[type], entered});
                                                        break check;
                                                    }
                                                }
                                            } else if (kind.equals("pv")) {
                                                // Contact values may be variables, but then must be
                                                // valid names.
                                                if (entered.startsWith("%") && !Variables.isVarName(entered)) {
                                                    valid = AppUtils.showError(this, 825, new Object[]{argName});
                                                    break check;
                                                }
                                            } else if (kind.equals("latlong")) {
                                                // Coordinates must parse or be a variable name.
                                                if (!Variables.isVarName(entered) && GeoUtils.parseLatLong(entered) == null) {
                                                    valid = AppUtils.showError(this, 1575, new Object[]{argName, entered});
                                                    break check;
                                                }
                                            } else if (kind.equals("c")) {
                                                // Only digits are allowed; the empty case was
                                                // handled above.
                                                if (!TextUtils.isDigitsOnly(entered)) {
                                                    valid = AppUtils.showError(this, 853, new Object[]{argName});
                                                    break check;
                                                }
                                            } else if (kind.equals("v")) {
                                                // Vibrate patterns must parse or be a variable name.
                                                if (ActionSpecs.parseVibratePattern(entered) == null && !Variables.isVarName(entered)) {
                                                    valid = AppUtils.showErrorText(this, argName + Strings.getString(this, 1325, new Object[0]),
                                                            new Object[0]);
                                                    break check;
                                                }
                                            } else if (kind.equals("col")) {
                                                // Colours: "%" text must be a valid array reference,
                                                // any other text a valid colour.
                                                if (entered.startsWith("%")) {
                                                    if (!Variables.isValidArrayRef(entered)) {
                                                        valid = AppUtils.showError(this, 612, new Object[]{argName});
                                                        break check;
                                                    }
                                                } else if (!ColourUtils.isValid(entered)) {
                                                    valid = AppUtils.showErrorText(this, Strings.getString(this, 28, new Object[0]),
                                                            new Object[]{argName});
                                                    break check;
                                                }
                                            } else if (kind.equals("sname")) {
                                                // Scene names: a variable name, the scene under
                                                // edit, an existing scene or a built-in name.
                                                if (entered.startsWith("%")) {
                                                    if (!Variables.isVarName(entered)) {
                                                        valid = AppUtils.showError(this, 825, new Object[]{argName});
                                                        break check;
                                                    }
                                                } else if (!(scriptName != null && scriptName.equals(entered)
                                                        || getSceneManager().hasScene(entered) || NameResolver.isBuiltinName(entered))) {
                                                    valid = AppUtils.showError(this, 1487, new Object[]{entered});
                                                    break check;
                                                }
                                            } else if (kind.equals("act")) {
                                                // Action names must map to a code, and that code
                                                // must be completable.
                                                int namedCode = ActionSpecs.getCodeByName(entered);
                                                if (namedCode == -1) {
                                                    valid = AppUtils.showError(this, 1600, new Object[0]);
                                                    break check;
                                                }
                                                if (!ActionSpecs.isCompletable(namedCode)) {
                                                    valid = AppUtils.showErrorText(this,
                                                            Strings.getString(this, 1141, new Object[0]).toLowerCase() + " " + entered
                                                            + " " + Strings.getString(this, 1492, new Object[0]), new Object[0]);
                                                    break check;
                                                }
                                            } else if (code != 415 && code != 416 || arg != 1 || entered.startsWith("%")) {
                                                // Code 877 row 7 may only be filled when row 6 is.
                                                if (code == 877 && arg == 7) {
                                                    if (entered.length() > 0 && AppUtils.getText(editTexts[6]).length() == 0) {
                                                        valid = AppUtils.showErrorText(this, argName + ": " + Strings.getString(this, 813, new Object[0]),
                                                                new Object[0]);
                                                        break check;
                                                    }
                                                } else if (code == 109) {
                                                    // Code 109 only shows a notice for a name without a
                                                    // known image extension or content URI; the value
                                                    // still passes.
                                                    if (!entered.startsWith("content://") && !entered.endsWith(".jpg")
                                                            && !entered.endsWith(".png") && !entered.endsWith(".jpeg")
                                                            && !entered.endsWith(".JPG") && !entered.endsWith(".PNG")
                                                            && !entered.endsWith(".JPEG"))
                                                        AppUtils.showInfo(this, 1502, new Object[0]);
                                                } else if (kind.equals("var") || kind.equals("uvar")) {
                                                    // Code 549 requires "%" only while checkbox 1 is
                                                    // unchecked.
                                                    if (code == 549) {
                                                        if (!checkBoxes[1].isChecked() && !entered.startsWith("%")) {
                                                            valid = AppUtils.showError(this, 825, new Object[]{entered});
                                                            break check;
                                                        }
                                                    } else {
                                                        // Built-in variables may only be the target of code
                                                        // 590.
                                                        if (Variables.isBuiltInVar(entered) && code != 590) {
                                                            valid = AppUtils.showError(this, 770, new Object[0]);
                                                            break check;
                                                        }
                                                        // Array references are accepted in place of names,
                                                        // except for array actions and code 592.
                                                        if (!Variables.isVarName(entered)
                                                                && (!Variables.isValidArrayRef(entered) || ActionSpecs.isArrayAction(code) || code == 592)) {
                                                            valid = AppUtils.showError(this, 612, new Object[]{entered});
                                                            break check;
                                                        }
                                                        // Global names are refused in UI mode and for
                                                        // category 120 codes other than 590; user-variable
                                                        // kinds only mark the global hint.
                                                        if (!Variables.isLocalName(entered)) {
                                                            if (editMode == EditMode.UI) {
                                                                valid = AppUtils.showError(this, 675, new Object[]{argName});
                                                                break check;
                                                            }
                                                            if (kind.equals("uvar"))
                                                                globalVarUsed = true;
                                                            else if (code != 590 && ActionSpecs.getCategory(code) == 120) {
                                                                valid = AppUtils.showError(this, 675, new Object[]{argName});
                                                                break check;
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (AppUtils.parseInteger(entered) == null) {
                                                valid = AppUtils.showErrorText(this, argName + ":" + Strings.getString(this, 1383, new Object[0]),
                                                        new Object[0]);
                                                break check;
                                            }
                                        }
                                    }
                                }
                            }
                            // Code 101 row 1 drops a ".jpg" ending with a notice, so "photo.jpg"
                            // becomes "photo"; the field is edited and the value passes.
                            if (code == 101 && arg == 1) {
                                String fileName = AppUtils.getText((TextView) text);
                                if (fileName.endsWith(".jpg")) {
                                    AppUtils.showInfoText(this, argName + Strings.getString(this, 1565, new Object[0]), new Object[0]);
                                    text.setText(fileName.substring(0, fileName.length() - 4));
                                }
                            }
                            break;
                        }
                        case 2:
                            // App arguments must have an app chosen.
                            if (!action.getAppArg(arg).isSet()) {
                                valid = AppUtils.showErrorText(this, argName + Strings.getString(this, 805, new Object[0]), new Object[0]);
                                break check;
                            }
                            break;
                        case 3:
                            // Code 47 with checkbox 4 in overlay mode shows a message and fails.
                            if (code == 47 && arg == 4 && checkBoxes[arg].isChecked()
                                    && getSelectedSpinnerPosition(1) == OverlayMode.Overlay.ordinal()) {
                                MessageDialog.show(this, 206, 1196);
                                valid = false;
                                break check;
                            }
                            break;
                        case 4:
                        case 6:
                            break;
                        case 5:
                            // Bundle arguments must hold a valid bundle.
                            if (!action.getBundleArg(arg).isValid()) {
                                valid = AppUtils.showError(this, 1689, new Object[0]);
                                break check;
                            }
                            break;
                        default:
                            Log.error("ActionEdit", "validateUIValues: bad arg type");
                            break;
                    }
                }
                // Scene element actions take the scene from row 0 and the element from row 1. A
                // variable in either must be a valid array reference; otherwise the element must
                // exist and its type must support the code. With a variable scene the element is
                // not looked up.
                if (ActionSpecs.isSceneElementAction(code)) {
                    String sceneName = AppUtils.getText(editTexts[0]);
                    String elementName = AppUtils.getText(editTexts[1]);
                    if (Variables.hasVarRef(sceneName)) {
                        if (Variables.hasVarRef(sceneName) && !Variables.isValidArrayRef(sceneName)) {
                            valid = AppUtils.showError(this, 152, new Object[]{Strings.getString(this, 351, new Object[0])});
                            break check;
                        }
                    } else if (Variables.hasVarRef(elementName)) {
                        if (Variables.hasVarRef(elementName) && !Variables.isValidArrayRef(elementName)) {
                            valid = AppUtils.showError(this, 152, new Object[]{Strings.getString(this, 1640, new Object[0])});
                            break check;
                        }
                    } else {
                        WidgetType type = findElementType(sceneName, elementName);
                        if (type == null) {
                            valid = AppUtils.showError(this, 1347, new Object[]{sceneName, elementName});
                            break check;
                        }
                        if (AppUtils.indexOfCode(code, BaseElement.getPropertyIds(type)) == -1) {
                            valid = AppUtils.showError(this, 1192, new Object[]{BaseElement.getKindName(resources, type)});
                            break check;
                        }
                    }
                }
                // Activity-window modes need a scene that supports them when the scene is known;
                // otherwise the global hint decides.
                if (code == 47) {
                    String sceneName = AppUtils.getText(editTexts[0]);
                    SceneContext data;
                    if (Scene.isActivityWindow(OverlayMode.values()[getSelectedSpinnerPosition(1)])
                            && (data = getSceneManager()).hasScene(sceneName) && !data.sceneSupportsActivity(sceneName)) {
                        AppUtils.showError(this, 233, new Object[0]);
                        valid = false;
                    } else
                        valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                } else if (code == 877) {
                    // Code 877 rows 2 and 3 are mutually exclusive.
                    String second = AppUtils.getText(editTexts[2]);
                    String third = AppUtils.getText(editTexts[3]);
                    if (second.length() > 0 && third.length() > 0)
                        valid = AppUtils.showError(this, 155, new Object[]{action.getArgName(resources, 2), action.getArgName(resources, 3)});
                    else
                        valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                } else if (code == 915) {
                    // Code 915: the governor is a variable name or valid for the chosen CPU, each
                    // frequency passes validateValue, and when both are numbers the minimum may
                    // not exceed the maximum, so 800 and 600 fail.
                    int selection = getSelectedSpinnerPosition(0);
                    String governor = AppUtils.getText(editTexts[1]);
                    String minText = AppUtils.getText(editTexts[2]);
                    String maxText = AppUtils.getText(editTexts[3]);
                    Integer min = AppUtils.parseInteger(minText);
                    Integer max = AppUtils.parseInteger(maxText);
                    if (governor.startsWith("%")) {
                        if (!Variables.isVarName(governor)) {
                            valid = AppUtils.showError(this, 825, new Object[]{governor});
                            break check;
                        }
                    } else if (!DeviceInfo.isValidGovernor(selection, governor)) {
                        valid = AppUtils.showError(this, 560, new Object[]{Strings.getString(this, 662, new Object[0]), governor});
                        break check;
                    }
                    if (!validateValue(selection, minText, min))
                        valid = false;
                    else if (!validateValue(selection, maxText, max))
                        valid = false;
                    else if (min != null && max != null && min.intValue() > max.intValue())
                        valid = AppUtils.showError(this, 1114, new Object[0]);
                    else
                        valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                } else if (code == 545) {
                    // Code 545 needs from strictly below to when both are numbers; 5 and 5 fail.
                    Integer from = AppUtils.parseInteger(AppUtils.getText(editTexts[1]));
                    Integer to = AppUtils.parseInteger(AppUtils.getText(editTexts[2]));
                    if (from != null && to != null && from.intValue() >= to.intValue())
                        valid = AppUtils.showError(this, 1114, new Object[0]);
                    else
                        valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                } else if (code == 567) {
                    // Code 567 ratio: one or two "/" parts, no leading or trailing slash, each
                    // part an integer or a variable name. "16/9" and "4" pass; "/9", "16/" and
                    // "1/2/3" fail. Pattern.quote makes the slash a literal for split.
                    String ratio = AppUtils.getText(editTexts[0]);
                    if (ratio.length() > 0) {
                        String[] parts = ratio.split(Pattern.quote("/"));
                        if (ratio.endsWith("/") || ratio.startsWith("/") || parts.length <= 0 || parts.length > 2)
                            valid = AppUtils.showErrorText(this, Strings.getString(this, 1281, new Object[0]) + ": " + ratio, new Object[0]);
                        else {
                            for (int i = 0; i < parts.length; i++) {
                                String part = parts[i].trim();
                                if (TextUtils.isEmpty(part) || AppUtils.parseInteger(part) == null && !Variables.isVarName(part)) {
                                    valid = AppUtils.showErrorText(this, Strings.getString(this, 1281, new Object[0]) + ": " + part,
                                            new Object[0]);
                                    break check;
                                }
                            }
                            valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                        }
                    } else
                        valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                } else {
                    // An unknown goto label only informs; it does not fail.
                    if (code == 135 && getSelectedSpinnerPosition(0) == 1) {
                        String target = AppUtils.getText(editTexts[2]);
                        if (labelList == null || !labelList.contains(target))
                            AppUtils.showInfo(this, 660, new Object[]{target});
                    }
                    valid = !globalVarUsed || !HintDialogs.showHintOnce(this, 1, 1130, 1);
                }
            }
        }
        if (valid) {
            setActionFromUI();
            // Code 16 needs device admin; without it a confirm dialog is shown and the method
            // returns false.
            if (action.getCode() != 16 || MyDeviceAdminReceiver.isAdmin(this)) {
                done();
                return true;
            }
            ConfirmDialog.create(this, new DeviceAdminConfirmListener(this), 676, Strings.getString(this, 1441, new Object[0]),
                    R.string.button_label_ok,
                    R.string.button_label_no, -1, 0).show(this);
        }
        return false;
    }

    /**
     * Only number arguments holding a variable start in text mode; every other row below the
     * argument count is reset to false.
     */
    final void initTextModes()
    {
        for (int arg = 0; arg < action.getArgCount(); arg++)
            textMode[arg] = action.getArgType(arg) == 0 && action.getIntArg(arg).isVariable();
    }

    private String getSecondArgText()
    {
        return AppUtils.getText(editTexts[1]);
    }

    /**
     * Tells ExecuteService the editor is closing before finishing.
     */
    final void stopAndFinish()
    {
        ExecuteService.onEditorClosed(this);
        finish();
    }

    /**
     * All scenes, sorted by name.
     */
    private List getSceneNames()
    {
        return getSceneManager().getSceneNames(-2, SortOrder.Alpha, true);
    }

    /**
     * Queries engines only once per process. Returns false, with an info message, when no engine
     * exists.
     */
    final boolean checkTtsEngines()
    {
        if (ttsEngines == null)
            ttsEngines = getPackageManager().queryIntentActivities(new Intent("android.speech.tts.engine.CHECK_TTS_DATA"), 0);
        boolean found = !AppUtils.isNullOrEmpty((Collection) ttsEngines);
        if (!found)
            AppUtils.showInfo(this, 53, new Object[0]);
        return found;
    }

    /**
     * Tag for the list adapter and floating scenes; it changes with every save.
     */
    private String getListTag()
    {
        return "ActionEdit-" + String.valueOf(lastSaveTime);
    }

    /**
     * For codes with a setting type, redraws the row that getSettingType names, for example after
     * a checkbox, list or configuration change.
     */
    final void updateLinkedArg()
    {
        if (action != null) {
            int code = action.getCode();
            if (ActionSpecs.hasSettingType(code))
                setUIFromAction(ActionSpecs.getSettingType(code));
        }
    }

    /**
     * Codes without a list builder hide the whole area. With one, the list is capped at 55 dp and
     * hidden while empty, while the area with its new-item button stays.
     */
    private void updateListBuilderVisibility()
    {
        int visibility = View.VISIBLE;
        if (usesListBuilder()) {
            AppUtils.setMaxHeight(listBuilder, AppUtils.dp(55));
            listBuilder.setVisibility(action.getList().getItemCount() > 0 ? View.VISIBLE : View.GONE);
        } else
            visibility = View.GONE;
        listBuilderLayout.setVisibility(visibility);
    }

    /**
     * Code 551 always uses the list builder; notification actions use it only where the platform
     * supports it.
     */
    private boolean usesListBuilder()
    {
        boolean uses = false;
        if (action != null) {
            int code = action.getCode();
            if (code == 551 || ActionSpecs.isNotificationAction(code) && Platform.supportsListBuilder())
                uses = true;
        }
        return uses;
    }

    /**
     * Sets up the list for the current action: code 551 lists allow single selection, others none.
     * Visibility is updated for every code, including those without a list.
     */
    final void initListBuilder()
    {
        if (usesListBuilder()) {
            AppUtils.setTextFromRes(this, R.id.list_builder_label, action != null && action.getCode() == 551 ? 971 : 836);
            action.initList(this, GridStyle.Standard);
            action.getList().setSelectionMode(SelectionMode.Single);
            ListElement list = action.getList();
            list.setSelectionMode(action.getCode() == 551 ? SelectionMode.Single : SelectionMode.None);
            listBuilder.setAdapter(list.createAdapter(this, listHelper, ListBuilderTarget.Build, getListTag()));
            ((ListBuilderAdapter) listBuilder.getAdapter()).setItemClickCallback(new ListItemClickListener(this));
        }
        updateListBuilderVisibility();
    }

    /**
     * After any list edit: reload the adapter, fix visibility and redraw a linked row.
     */
    final void onListChanged()
    {
        action.getList().reloadAdapter();
        updateListBuilderVisibility();
        updateLinkedArg();
    }

    private void releaseCamera()
    {
        // Released and cleared so getCamera opens a fresh one next time.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Spinner 0 position 0 selects camera facing 0, any other position facing 1. When no such
     * camera exists it logs and returns null; an open camera is reused until released.
     */
    private Camera getCamera()
    {
        if (camera == null) {
            Log.info("ActionEdit", "get selected cam");
            int selection = getSelectedSpinnerPosition(0);
            int index = CameraFeatures.getCameraIndex(selection != 0 ? 1 : 0);
            if (index == -1)
                Log.warning("ActionEdit", "couldn't get cam index for tasker index " + selection);
            else
                camera = Camera.open(index);
            Log.info("ActionEdit", "get sel done");
        } else
            Log.info("ActionEdit", "return existing cam");
        return camera;
    }

    /**
     * Argument fields first, then the condition sides; null when none of them has focus.
     */
    public final EditText getFocusedText()
    {
        EditText text = super.findFocusedArg(action);
        if (text == null) {
            View currentFocus = getWindow().getCurrentFocus();
            if (currentFocus != null) {
                if (currentFocus.equals(lhsEditText))
                    return lhsEditText;
                if (currentFocus.equals(rhsEditText))
                    return rhsEditText;
            }
            text = null;
        }
        return text;
    }

    /**
     * Dropping on the bin deletes the dragged item, a drop at a position moves it there, and
     * position -1 does nothing.
     */
    @Override
    public final void onListBuilderEvent(ListBuilderEvent event, int position)
    {
        if (event == ListBuilderEvent.DropBin) {
            action.getList().deleteItem(listHelper.getDragIndex());
            onListChanged();
        } else if (position != -1) {
            action.getList().moveItem(listHelper.getDragIndex(), position);
            onListChanged();
        }
    }

    /**
     * Registered only on rows 3 and 6; code 60 redraws the rows whose visibility depends on them.
     */
    @Override
    public void afterTextChanged(Editable editable)
    {
        if (action != null && action.getCode() == 60) {
            setUIFromAction(4);
            setUIFromAction(5);
            setUIFromAction(7);
        }
    }

    /**
     * Exe mode reads the active scenes, every other mode the passive copy.
     */
    @Override
    public final SceneContext getSceneManager()
    {
        return editMode == EditMode.Exe ? SceneManager.getActive(this) : SceneManager.getPassive(this);
    }

    @Override
    public void beforeTextChanged(final CharSequence cs, final int start, final int count,
                                  final int after)
    {
    }

    /**
     * Dispatches on request code, writing into row argIndex as set before launch. editFlag is
     * cleared at the end unless the voice data install was just launched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        boolean stillEditing = false;
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                // Request 6: app arguments store package, class and label; code 115 row 1 gets the
                // package text; any other row takes the app as an icon component.
                AppSelection selection = new AppSelection(new AttributeBundle(intent.getBundleExtra("ssc")));
                if (action.getArgType(argIndex) == 2) {
                    action.setArg(argIndex, selection.getPackage(), selection.getClassName(), selection.getLabel());
                    // Redraws here only if updateArgState did not already.
                    if (!updateArgState(argIndex))
                        setUIFromAction(argIndex);
                    if (action.getCode() == 18)
                        HintDialogs.showHintOnce(this, 1, 1661, 1);
                } else if (action.getCode() == 115 && argIndex == 1)
                    AppUtils.setTextAndCursor(editTexts[argIndex], selection.getPackage());
                else {
                    action.getAttribute(argIndex).setComponent(selection.getPackage(), selection.getClassName());
                    drawIcon(action, argIndex);
                }
            }
        } else if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                String path = intent.getExtras().getString("path");
                int code = action.getCode();
                // Codes 116 and 118 also set row 5 to the generic binary MIME type.
                boolean binary = code == 118 || code == 116;
                setPathText(path, ActionSpecs.getArgDescription(code, argIndex));
                if (binary)
                    AppUtils.setTextAndCursor(editTexts[5], "application/octet-stream");
            }
        } else if (requestCode == 59)
            HintDialogs.showHint(this, 283);
        else if (requestCode == 56) {
            if (resultCode == RESULT_OK)
                MessageDialog.show(this, 206, 1185);
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                Bundle bundleExtra = intent.getBundleExtra("actisss");
                // A missing bundle is logged and the list is left unchanged.
                if (bundleExtra == null)
                    Log.error("ActionEdit", "oar: null action bundle");
                else {
                    Param subAction = new Param(new AttributeBundle(bundleExtra));
                    // The sub-action is stored at argIndex in the action's list.
                    boolean standalone = !usesListBuilder() || !ActionSpecs.isNotificationAction(action.getCode());
                    action.getList().setItemFromAction(getSceneManager(), getPackageManager(), argIndex, subAction, standalone);
                    refreshAction();
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // The cropped image's path is taken from cropUri and the row redrawn.
                action.getAttribute(argIndex).setPath(cropUri.getPath());
                setUIFromAction(argIndex);
            }
        } else if (requestCode == 55) {
            if (resultCode == RESULT_OK) {
                String dataString = intent.getDataString();
                // A missing data string clears the row.
                String uri = dataString == null ? "" : dataString;
                editTexts[argIndex].setText(uri);
            }
        } else if (requestCode != 58 && requestCode != 4) {
            if (requestCode == 53) {
                if (resultCode == RESULT_OK) {
                    // The file path comes from the "_data" column of the returned URI; without it
                    // an error is shown. The shortened path is stored straight into the action as
                    // well as the field.
                    String path = AppUtils.queryColumn(getContentResolver(), intent.getData(), "_data");
                    if (path == null)
                        AppUtils.showError(this, 1476, new Object[0]);
                    else {
                        String shortPath = AppUtils.shortenPath(path);
                        editTexts[argIndex].setText(shortPath);
                        action.setArg(argIndex, shortPath);
                        updateLinkedArg();
                    }
                }
            } else if (ContactPicker.isContactRequest(requestCode)) {
                int code = action.getCode();
                // Contact mode: 2 for codes 95 and 99, 1 for codes 41, 250 and 111, else 0.
                int mode = code != 95 && code != 99 ? code != 41 && code != 41 && code != 250 && code != 111 ? 0 : 1 : 2;
                if (!ContactPicker.handleResult(requestCode, resultCode, intent, getContentResolver(), editTexts[argIndex], mode, true))
                    AppUtils.showInfo(this, 1633, new Object[0]);
            } else if (requestCode == 52) {
                if (resultCode == RESULT_OK) {
                    String title = Ringtones.getTitle(this, ActionSpecs.getModeBit(getSelectedSpinnerPosition(0)),
                            (Uri) intent.getExtras().get("android.intent.extra.ringtone.PICKED_URI"));
                    // An unknown ringtone URI clears the row.
                    String text = title == null ? "" : title;
                    editTexts[argIndex].setText(text);
                }
            } else if (requestCode == 51) {
                // Plugin result: row 0 holds the bundle. A valid bundle updates the action and
                // rows 0, 2 and 1; an invalid one shows an error.
                argIndex = 0;
                if (resultCode == RESULT_OK) {
                    Bundle bundle = Plugins.getResultBundle(intent);
                    if (bundle != null) {
                        if (Plugins.isValidBundle(bundle)) {
                            action.setPluginBundle(0, bundle);
                            Plugins.updateFromResult(action, action.getCode(), PluginType.Action);
                            setUIFromAction(argIndex);
                            setUIFromAction(2);
                            setUIFromAction(1);
                        } else
                            AppUtils.showError(this, 444, new Object[0]);
                    }
                } else if (resultCode == RESULT_CANCELED)
                    Log.info("ActionEdit", "Cancelled");
                else
                    Log.info("ActionEdit", "R: " + resultCode);
            } else if (requestCode == 50) {
                // Engine check result. Result code 1, or 0 from one particular engine package,
                // counts as success. -2 starts the data install under request 57 and keeps
                // editFlag as startIntentGuarded left it; any other code is shown as an error.
                if (resultCode != 1 && (ttsPackage == null || !ttsPackage.equals("com.svox.classic") || resultCode != 0)) {
                    if (resultCode == -2) {
                        AppUtils.showNotice(this, 154, new Object[0]);
                        startIntentGuarded(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"), 57);
                        stillEditing = editFlag;
                    } else
                        AppUtils.showErrorText(this, Strings.getString(this, 686, new Object[0]) + ": " + resultCode, new Object[0]);
                } else if (intent == null)
                    AppUtils.showError(this, 1583, new Object[0]);
                else if (intent.getExtras() == null)
                    AppUtils.showError(this, 671, new Object[0]);
                else {
                    // Voices come first from "availableVoices", then, if still empty, from
                    // "dataFilesInfo" without duplicates.
                    if (intent.hasExtra("availableVoices")) {
                        Log.info("ActionEdit", "try get voices from EXTRA_AVAILABLE_VOICES");
                        ttsVoices = intent.getStringArrayListExtra("availableVoices");
                    }
                    if (AppUtils.isNullOrEmpty((Collection) ttsVoices)) {
                        Log.info("ActionEdit", "no voices so far...");
                        if (intent.hasExtra("dataFilesInfo")) {
                            Log.info("ActionEdit", "try get voices from EXTRA_VOICE_DATA_FILES_INFO");
                            String[] dataFiles = intent.getStringArrayExtra("dataFilesInfo");
                            if (!AppUtils.isEmptyArray(dataFiles)) {
                                Log.info("ActionEdit", "array empty");
                                ttsVoices = new ArrayList<>();
                                for (String dataFile : dataFiles) {
                                    Log.info("ActionEdit", "found file: " + dataFile);
                                    if (!ttsVoices.contains(dataFile))
                                        ttsVoices.add(dataFile);
                                }
                            }
                        }
                    }
                    if (AppUtils.isNullOrEmpty((Collection) ttsVoices))
                        AppUtils.showError(this, 771, new Object[0]);
                    else {
                        // Row 1 is redrawn and the voice picker opens for it.
                        setUIFromAction(1);
                        argIndex = 1;
                        DialogBuilder.create(this, new VoicePickListener(this), 816).setItems(ttsVoices).show(this);
                    }
                }
            }
        } else if (resultCode == RESULT_OK) {
            // Icon results need the row recorded at launch.
            if (argIndex == -1)
                Log.error("ActionEdit", "oar: icon select: no editingArgNo");
            else {
                Attribute icon = ImageSelect.getResult(intent);
                // Request 58 sets or clears an argument icon. Request 4 sets the icon of list
                // entry argIndex.
                if (requestCode == 58) {
                    if (icon == null)
                        action.getAttribute(argIndex).clear();
                    else
                        action.setArg(argIndex, icon);
                    setUIFromAction(argIndex);
                } else
                    action.getList().setItemIcon(getPackageManager(), argIndex, icon);
            }
        }
        editFlag = stillEditing;
    }

    /**
     * Handles clicks on the condition controls, the plugin button and every row button, matched by
     * identity.
     */
    @Override
    public void onClick(View view)
    {
        if (conditionCheckBox.equals(view)) {
            boolean checked = conditionCheckBox.isChecked();
            AppUtils.setEnabledDeep(conditionSpecLayout, checked);
            AppUtils.setEnabledDeep(varConditionButton, checked);
            // First check with no operator selects operator 1, then focus moves to the left side.
            if (checked) {
                if (action.getConditionOp() == 0) {
                    setConditionOpText(1);
                    action.setConditionOp(1);
                }
                lhsEditText.requestFocus();
            }
        } else if (conditionButton.equals(view))
            DialogBuilder.create(this, new ConditionOpHandler(this), 498).setItems(Strings.getStringArray(this, 84)).show(this);
        else if (varConditionButton.equals(view)) {
            // The chosen variable goes to the right side only if it has focus; otherwise focus
            // moves to the left side first.
            EditText text = getFocusedText();
            if (text == null || !text.equals(rhsEditText))
                lhsEditText.requestFocus();
            showVariableSelect(1041);
        } else if (pluginEditButton.equals(view)) {
            argIndex = 0;
            Intent intent = Plugins.getEditIntent(getPackageManager(), PluginType.Action, action.getCode(),
                    getString(R.string.app_name));
            if (intent == null)
                AppUtils.showError(this, 1219, new Object[0]);
            else {
                BundleArg pluginArg = action.getBundleArg(0);
                // Existing plugin data is passed so the plugin edits it.
                if (pluginArg.hasData())
                    intent.putExtras(pluginArg.getBundle());
                startIntentGuarded(intent, 51);
            }
        } else {
            // Nine rows are matched; privacy buttons only when the feature exists.
            for (int arg = 0; arg < 9; arg++) {
                if (view == cropButtons[arg]) {
                    argIndex = arg;
                    // For code 129 the crop button runs the script in arg 0 with the libraries in
                    // arg 1 and the auto-exit flag from checkbox 2. Only one run at a time is allowed,
                    // and button 0 stays hidden until stopScript.
                    if (action.getCode() == 129) {
                        String script = AppUtils.getText(editTexts[argIndex]);
                        String libraries = AppUtils.getText(editTexts[1]);
                        boolean autoExit = checkBoxes[2].isChecked();
                        // A second run is refused while one is active, and an empty script starts
                        // nothing.
                        if (scriptRunner != null)
                            Log.warning("ActionEdit", "jsi not null");
                        else if (script.length() > 0) {
                            ScriptResultListener listener = new ScriptResultListener(this, argIndex);
                            scriptRunner = ScriptUtils.runPureScript(this, 50000, 10, autoExit, script, libraries, new Bundle(), listener);
                            if (scriptRunner != null)
                                cropButtons[0].setVisibility(View.INVISIBLE);
                        }
                    } else if (action.getCode() == 131) {
                        // Code 131: the row 0 path is resolved and opened for viewing as
                        // JavaScript under request 59; an empty path, an unresolvable one or no
                        // viewer each give an error.
                        String path = AppUtils.getText(editTexts[0]);
                        if (path.length() == 0)
                            AppUtils.showError(this, 1350, new Object[0]);
                        else {
                            String resolved = AppUtils.resolvePath(path);
                            if (resolved == null)
                                AppUtils.showError(this, 1746, new Object[0]);
                            else {
                                File file = new File(resolved);
                                try {
                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(Uri.fromFile(file), "text/javascript");
                                    startActivityForResult(intent, 59);
                                } catch (Exception e) {
                                    AppUtils.showErrorText(this, "no editor", new Object[0]);
                                }
                            }
                        }
                    } else
                        cropImage(action.getAttribute(arg).getUri(this));
                } else if (hasFeature && view == privacyButtons[arg]) {
                    // The privacy button flips the argument's visibility.
                    action.getArg(arg).setVisibility(IntentPortal.flipVisibility(action.getPrivacyLevel(arg)));
                    setUIFromAction(arg);
                } else if (view == icons[arg]) {
                    // Icon click: app rows open the app selector, text rows the scene list, icon
                    // rows the image selector under request 58 with flags built from the code and
                    // mode.
                    if (action.getArgType(arg) == 2) {
                        argIndex = arg;
                        startIntentGuarded(AppSelect.createIntent(true, false, action.getCode() == 20, null), 6);
                    } else if (action.getArgType(arg) == 1)
                        showListPicker(arg, 1648);
                    else if (action.getArgType(arg) == 4) {
                        argIndex = arg;
                        int code = action.getCode();
                        int flags;
                        if (code != 138)
                            flags = 36;
                        else
                            flags = 4;
                        if (editMode == EditMode.None && code != 138)
                            flags |= 8;
                        if (code != 525 && code != 538 && code != 536 && code != 523 && code != 138) {
                            if (code != 188)
                                flags |= 0x80;
                            flags |= 0x53;
                        }
                        startIntentGuarded(ImageSelect.createIntent(this, flags), 58);
                    }
                } else if (view == chooseButtons[arg])
                    showArgPicker(arg);
                else if (view == variableButtons[arg]) {
                    // uvar rows need at least one existing user variable; otherwise a warning is
                    // shown.
                    editTexts[arg].requestFocus();
                    if (ActionSpecs.getArgDescription(action.getCode(), arg).equals("uvar")) {
                        if (Variables.getVarNames(this, pendingList).isEmpty())
                            AppUtils.showWarning(this, 667, new Object[0]);
                        else
                            showVariableSelect(378);
                    } else
                        showVariableSelect(1041);
                } else if (view == plusButtons[arg]) {
                    // incrementProgressBy stays within the slider range; the explicit call with
                    // true runs the label and volume update that onProgressChanged only does for
                    // user changes.
                    sliders[arg].incrementProgressBy(1);
                    onProgressChanged(sliders[arg], sliders[arg].getProgress(), true);
                } else if (view == minusButtons[arg]) {
                    sliders[arg].incrementProgressBy(-1);
                    onProgressChanged(sliders[arg], sliders[arg].getProgress(), true);
                } else if (view == swapButtons[arg]) {
                    // Switches the row between its widget and variable text. An icon switched to
                    // text keeps its URI as text; switching back clears it; a zoom row switched
                    // back clears the stored text. The row is redrawn, then a hint is shown and
                    // the field focused.
                    textMode[arg] = !textMode[arg];
                    String uriText;
                    if (textMode[arg]) {
                        if (action.getArgType(arg) == 4) {
                            Uri uri = action.getAttribute(arg).getUri(this);
                            if (uri != null)
                                uriText = uri.toString();
                            else
                                uriText = null;
                        } else
                            uriText = null;
                    } else if (action.getArgType(arg) == 4) {
                        editTexts[arg].setText("");
                        action.getAttribute(arg).clear();
                        uriText = null;
                    } else {
                        if (isMapZoomArg(arg)) {
                            action.setArg(arg, "");
                            editTexts[arg].setText("");
                        }
                        uriText = null;
                    }
                    setUIFromAction(arg);
                    if (textMode[arg]) {
                        if (action.getArgType(arg) == 4) {
                            if (uriText != null)
                                AppUtils.setTextAndCursor(editTexts[arg], uriText);
                            HintDialogs.showHint(this, 1381);
                        } else
                            HintDialogs.showHint(this, 879);
                        editTexts[arg].requestFocus();
                    }
                } else if (view == checkBoxes[arg]) {
                    int code = action.getCode();
                    // Setting-type codes store the checkbox at once and redraw the linked row.
                    if (ActionSpecs.getSettingType(code) != -1) {
                        action.setArg(arg, checkBoxes[arg].isChecked());
                        updateLinkedArg();
                    }
                    if (code == 47 && arg == 4 && !checkBoxes[arg].isChecked())
                        HintDialogs.showHintOnce(this, 1, 710, 1);
                    else if (code == 15 && arg == 4) {
                        // Code 15 row 4 hides row 0 when set, so row 0 is redrawn.
                        action.setArg(4, checkBoxes[4].isChecked());
                        setUIFromAction(0);
                    } else if (code == 810 && arg == 1)
                        HintDialogs.showHintOnce(this, 1, 1019, 1);
                    else if (code == 598 && arg == 6)
                        setUIFromAction(7);
                    else if (code == 41 && !AppUtils.hasFeature(getPackageManager(), "sms"))
                        HintDialogs.showHintOnce(this, 1, 178, 1);
                    else if ((code == 18 && arg == 1 || code == 123 && arg == 2 || code == 406 && arg == 2
                            || code == 404 && arg == 2 || code == 405 && arg == 2 || code == 400 && arg == 2
                            || code == 409 && arg == 2 || code == 408 && arg == 2) && !RootChecker.hasRoot(this)) {
                        checkBoxes[arg].setChecked(false);
                        AppUtils.showError(this, 510, new Object[0]);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // The linked row is redrawn and the action bar rebuilt for the new configuration.
        super.onConfigurationChanged(configuration);
        updateLinkedArg();
        getActionBar().hide();
        MenuHelper.setHomeButton(this, true);
        getActionBar().show();
        invalidateOptionsMenu();
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // Views are found and wired before the action is built because setUIFromAction needs them.
        super.initialise(bundle, R.layout.actionedit);
        listHelper = new ListBuilderHelper();
        ifLabel = (TextView) findViewById(R.id.textview_if);
        lhsEditText = (EditText) findViewById(R.id.lhs_edittext);
        labelEditText = (EditText) findViewById(R.id.label_edittext);
        rhsEditText = (EditText) findViewById(R.id.rhs_edittext);
        labelLayout = (LinearLayout) findViewById(R.id.label_layout);
        ((TextView) findViewById(R.id.word_label))
                .setText(Strings.getString(this, 957, new Object[0]) + " ");
        conditionButton = (Button) findViewById(R.id.condition_button);
        conditionButton.setOnClickListener(this);
        conditionCheckBox = (CheckBox) findViewById(R.id.condition_checkbox);
        conditionCheckBox.setOnClickListener(this);
        findViewById(R.id.condition_layout).setVisibility(editMode != EditMode.None ? View.GONE : View.VISIBLE);
        setTitle(Strings.getString(this, 399, new Object[0]));
        continueOnErrorCheckBox = (CheckBox) findViewById(R.id.continue_on_error_checkbox);
        conditionSpecLayout = (LinearLayout) findViewById(R.id.condition_spec);
        continueOnErrorLayout = (LinearLayout) findViewById(R.id.continue_on_error_layout);
        conditionLayout = (LinearLayout) findViewById(R.id.condition_layout);
        AppUtils.setTextFromRes(this, R.id.continue_on_error_label, 1362);
        listBuilderLayout = (LinearLayout) findViewById(R.id.list_builder_layout);
        listBuilder = (ListView) findViewById(R.id.list_builder);
        listBuilder.setOnTouchListener(new ListTouchListener(this));
        newButton = (ImageButton) findViewById(R.id.button_new);
        if (newButton != null)
            newButton.setOnClickListener(new NewItemClickListener(this));
        contentScroller = (MyScrollView) findViewById(R.id.content_scroller);
        setScroller(contentScroller);
        // Nine rows are built, with a different view mask when the privacy feature is present.
        buildArgViews(9, hasFeature ? 57343 : 24575);
        for (int i = 0; i < 9; i++) {
            plusButtons[i].setOnClickListener(this);
            minusButtons[i].setOnClickListener(this);
            swapButtons[i].setOnClickListener(this);
            checkBoxes[i].setOnClickListener(this);
            cropButtons[i].setOnClickListener(this);
            if (hasFeature)
                privacyButtons[i].setOnClickListener(this);
        }
        // Only rows 3 and 6 drive other rows (code 60).
        editTexts[3].addTextChangedListener(this);
        editTexts[6].addTextChangedListener(this);
        pluginEditButton = (Button) findViewById(R.id.button_plugin_edit);
        pluginEditButton.setOnClickListener(this);
        varConditionButton = (ImageButton) findViewById(R.id.button_var_condition);
        varConditionButton.setOnClickListener(this);
        // A fresh start reads the intent extras; recreation reads the saved copy and the voice
        // state.
        if (bundle == null)
            editExtras = getIntent().getExtras();
        else {
            editExtras = bundle.getBundle("savedState");
            initialLabel = bundle.getString("ilabel");
            if (bundle.containsKey("ttsv"))
                ttsVoices = bundle.getStringArrayList("ttsv");
            if (bundle.containsKey("ttse"))
                ttsSelection = bundle.getInt("ttse");
        }
        // -1 when the caller passed no position.
        actionCode = editExtras.getInt("actioncode", -1);
        if (editExtras.containsKey("raf"))
            editMode = EditMode.valueOf(editExtras.getString("raf"));
        labelList = editExtras.getStringArrayList("lbl");
        // 0 when the caller passed no count.
        maxCount = editExtras.getInt("noa");
        if (editExtras.containsKey("sc")) {
            scriptName = editExtras.getString("sc");
            scriptElements = editExtras.getStringArrayList("el");
        }
        // Three starts: "actionindex" gives a new action of that code; otherwise "aci" gives a
        // saved action; with neither, a fresh start opens the action picker and a recreation shows
        // nothing.
        Bundle actionBundle = editExtras.getBundle("aci");
        int newCode = editExtras.getInt("actionindex", -1);
        if (newCode != -1) {
            action = new Param(newCode);
            initTextModes();
            setUIFromAction(-1);
            initListBuilder();
            if (editMode == EditMode.None)
                HintDialogs.showHintOnce(this, 0, 926, 3);
        } else if (actionBundle == null) {
            if (bundle == null) {
                argIndex = -1;
                showActionDialog();
            }
        } else {
            action = new Param(new AttributeBundle(actionBundle));
            if (bundle == null)
                initialLabel = action.hasLabel() ? action.getLabel() : null;
            refreshAction();
            initTextModes();
            setUIFromAction(-1);
            initListBuilder();
            int existingCode = action.getCode();
            // Chained hints: each later one is tried only when the earlier calls returned false,
            // and the last only for code 551.
            if ((ActionSpecs.isNamedSetting(existingCode) ? !HintDialogs.showHintOnce(this, 1, 754, 1) : true)
                    && !HintDialogs.showHintOnce(this, 0, 926, 3) && existingCode == 551)
                HintDialogs.showHintOnce(this, 0, 1390, 2);
        }
        // The list helper is wired once all views exist.
        listHelper.setViews(listBuilder, newButton, false, findViewById(R.id.scroll_up_indicator_lb),
                findViewById(R.id.scroll_down_indicator_lb), contentScroller, this);
        listHelper.attach(this, listBuilder);
        super.setSpinnerSelectionListener(this, 3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item 8 re-picks the action; help is added only when the action has an anchor.
        ActivityUI.addMenuItem(this, 8, 1141, menu);
        if (action != null && action.getHelpAnchor() != null)
            ActivityUI.addHelpItem(this, 7777, menu);
        return super.addArgMenu(menu, 1222, 4);
    }

    @Override
    public void onItemSelected(final AdapterView parent, final View v, final int which,
                               final long id)
    {
        // arg becomes the row whose spinner changed, or -1 if none matches.
        int code = action.getCode();
        int arg = 0;
        while (true) {
            if (arg >= action.getArgCount()) {
                arg = -1;
                break;
            }
            if (parent.equals(spinners[arg]))
                break;
            arg++;
        }
        // Codes 457 and 192 react only to row 0; every other code redraws the rows that depend on
        // the spinner.
        if (code != 457 && code != 192) {
            if (code == 101) {
                if (arg == 0) {
                    // The camera is released so the redrawn rows read modes of the newly chosen
                    // camera.
                    releaseCamera();
                    setUIFromAction(6);
                    setUIFromAction(8);
                    setUIFromAction(7);
                    setUIFromAction(5);
                }
            } else if (code == 53)
                setUIFromAction(3);
            else if (code == 185)
                setUIFromAction(1);
            else if (code == 64)
                setUIFromAction(3);
            else if (code == 135) {
                setUIFromAction(1);
                setUIFromAction(2);
            } else if (code == 47) {
                // Code 47 stores the mode at once because rows 2 and 3 read it; overlay mode with
                // input elements shows a warning.
                action.setArg(1, getSelectedSpinnerPosition(1));
                setUIFromAction(2);
                setUIFromAction(3);
                if (action.getCode() == 47) {
                    String sceneName = AppUtils.getText(editTexts[0]);
                    if (OverlayMode.values()[getSelectedSpinnerPosition(1)] == OverlayMode.Overlay) {
                        SceneContext data = getSceneManager();
                        if (data.hasScene(sceneName) && data.sceneHasInputElements(sceneName))
                            MessageDialog.show(this, 206, 872);
                    }
                }
            } else if (code == 119) {
                setUIFromAction(1);
                setUIFromAction(4);
                setUIFromAction(3);
            } else if (code == 999) {
                setUIFromAction(1);
                // A new light resets the brightness slider to 0.
                sliders[1].setProgress(0);
            } else if (code == 552) {
                // Code 552 stores the selection and redraws the linked row.
                action.setArg(1, which);
                updateLinkedArg();
            } else if (code == 133 && arg == 0) {
                setUIFromAction(2);
                setUIFromAction(1);
            } else if (code == 559) {
                if (which != 3)
                    HintDialogs.showHintOnce(this, 1, 1506, 1);
            } else if (code != 444 && code != 442 && code != 115) {
                if (code == 643 && which == 0)
                    setUIFromAction(1);
            } else
                setUIFromAction(1);
        } else if (arg == 0) {
            // A ringtone not found for the new type is cleared.
            String ringtone = AppUtils.getText(editTexts[1]);
            if (ringtone.length() > 0 && Ringtones.findUri(this, ActionSpecs.getModeBit(which), ringtone) == null) {
                action.setArg(1, "");
                setUIFromAction(1);
            }
            if (code == 192) {
                // Code 192 moves spinner 2 to the stream for the ringtone type: type 4 to position
                // 4, 2 to 5, 1 to 2; other types only log.
                int type = ActionSpecs.getModeBit(which);
                int streamIndex;
                if (type == 4)
                    streamIndex = 4;
                else if (type == 2)
                    streamIndex = 5;
                else if (type == 1)
                    streamIndex = 2;
                else {
                    Log.error("ActionEdit", "unexpected ringtone type " + type);
                    streamIndex = -1;
                }
                if (streamIndex != -1)
                    spinners[2].setSelection(streamIndex, true);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back validates first; an invalid form consumes the key, a valid one has already run done
        // before the normal handling.
        return keyCode == KeyEvent.KEYCODE_BACK && !validateUIValues() ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNothingSelected(final AdapterView parent)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        // 6 cancels, 8 re-picks, 7777 shows help (a fixed page for code 915), home validates and
        // saves.
        switch (item.getItemId()) {
            case 6:
                if (editMode != EditMode.None) {
                    stopAndFinish();
                    break;
                }
                finish();
                break;
            case 8:
                argIndex = -1;
                showActionDialog();
                break;
            case 7777:
                if (action.getHelpAnchor() != null) {
                    // editFlag keeps a run-mode editor open while help is shown.
                    editFlag = true;
                    if (action.getCode() == 915) {
                        HTMLView.show(this, "cpu.html", -1, HelpStyle.Inform);
                        break;
                    }
                    HTMLView.show(this, helpPath("ah", action.getHelpAnchor()), -1, HelpStyle.Inform);
                }
                break;
            case android.R.id.home:
                validateUIValues();
                break;
            default:
                handled = handleMenuItem(item, "help/ah_index.html", "activity_actionedit.html");
                break;
        }
        return handled;
    }

    /**
     * Frees the camera, stops a script run and restores preview volume. A run-mode editor closes
     * if the user left or it is finishing, unless an outside activity of its own is open.
     */
    @Override
    protected void onPause()
    {
        Log.info("ActionEdit", "onpause");
        super.onPause();
        releaseCamera();
        if (scriptRunner != null)
            stopScript();
        if (action != null)
            adjustAudioVolume(false, action.getCode());
        if (editMode != EditMode.None && !editFlag && (leftWhileEditing || isFinishing()))
            stopAndFinish();
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progressValue, boolean fromUser)
    {
        int textRes = 1057;
        // Only user changes are handled; the row is found by slider identity.
        if (fromUser) {
            bar.requestFocus();
            if (sliders == null)
                Log.error("ActionEdit", "onProgressChanged: null seekers");
            else if (valueTexts == null)
                Log.error("ActionEdit", "onProgressChanged: null seekers");
            else if (action == null)
                Log.error("ActionEdit", "onProgressChanged: null action");
            else {
                for (int arg = 0; arg < action.getArgCount(); arg++) {
                    if (sliders[arg] == null)
                        Log.error("ActionEdit", "onProgressChanged: null seeker index " + arg);
                    else if (valueTexts[arg] == null)
                        Log.error("ActionEdit", "onProgressChanged: null text view index " + arg);
                    else if (bar.equals(sliders[arg])) {
                        int code = action.getCode();
                        int progress = bar.getProgress();
                        int min;
                        // Zoom sliders count from 1.
                        if (isMapZoomArg(arg))
                            min = 1;
                        else
                            min = ActionSpecs.getArgMin(code, arg);
                        if (min > Integer.MIN_VALUE)
                            progress += min;
                        boolean secondArg = arg == 2;
                        String text;
                        // Setting-type codes show a special word at the value 600.
                        if (ActionSpecs.getSettingType(code) != -1 && min + progressValue == 600)
                            text = Strings.getString(this, 1125, new Object[0]);
                        else if (code == 47 && (arg == 3 || secondArg)) {
                            if (progress == 100)
                                textRes = 626;
                            else if (progress == 0)
                                textRes = secondArg ? 1775 : 1143;
                            else if (progress == 200)
                                textRes = secondArg ? 1057 : 504;
                            else if (progress < 100)
                                textRes = secondArg ? 1775 : 379;
                            else if (!secondArg)
                                textRes = 596;
                            text = Strings.getString(this, textRes, new Object[0]);
                        } else
                            text = Integer.toString(progress);
                        valueTexts[arg].setText(text);
                        // Stream codes preview the volume live; the first preview stores the
                        // original volume for restoring.
                        int stream = ActionSpecs.getStreamType(code);
                        if (stream != -1) {
                            AudioManager audioManager = (AudioManager) getSystemService("audio");
                            if (audioManager != null) {
                                adjustAudioVolume(true, code);
                                AppUtils.showVolumeBar(this, stream);
                                audioManager.setStreamVolume(stream, progress, 4);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // The widgets are copied into the action and packed into editExtras, which is saved whole
        // with the mode, voice state and initial label.
        super.onSaveInstanceState(bundle);
        Log.info("ActionEdit", "OSIS");
        lastSaveTime = System.currentTimeMillis();
        if (action != null) {
            setActionFromUI();
            editExtras.putBundle("aci", action.pack(0).toBundle());
            // the saved action, not a new one of the launch code, is rebuilt
            editExtras.remove("actionindex");
        }
        editExtras.putInt("actioncode", actionCode);
        if (scriptName != null) {
            bundle.putString("sc", scriptName);
            bundle.putStringArrayList("el", scriptElements);
        }
        bundle.putString("raf", editMode.toString());
        bundle.putBundle("savedState", editExtras);
        bundle.putStringArrayList("ttsv", ttsVoices);
        bundle.putString("ilabel", initialLabel);
        bundle.putInt("ttse", ttsSelection);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar)
    {
        // Dragging a slider takes focus from the condition fields.
        if (lhsEditText.hasFocus())
            lhsEditText.clearFocus();
        if (rhsEditText.hasFocus())
            rhsEditText.clearFocus();
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar)
    {
    }

    @Override
    public void onTextChanged(final CharSequence cs, final int start, final int before,
                              final int count)
    {
    }

    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Marks leaving only when no outside activity of its own is open.
        if (editMode != EditMode.None && !editFlag)
            leftWhileEditing = true;
    }
}
