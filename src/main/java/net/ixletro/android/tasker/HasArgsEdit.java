/*
 * Abstract base activity for screens that edit up to nine arguments, each shown as a row of
 * optional widgets. A subclass calls initialise from its own onCreate and then buildArgViews,
 * which inflates one row per argument and fills the per-row widget arrays that every other helper
 * indexes by row. Pickers started here record the row in argIndex before launching, so a later
 * result such as a chosen path can be written back to that row by setPathText. argIndex, editFlag
 * and discardFlag are written to the saved state and read back in initialise, and the menu helpers
 * map item ids 3 to 5 onto help pages.
 */
package net.ixletro.android.tasker;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class HasArgsEdit extends MyActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Sizes every per-row widget array, so buildArgViews must be given at most nine rows or it
     * indexes past the arrays.
     */
    protected static final int MAX_ARGS = 9;
    
    /**
     * Any open dialog is cancelled and cleared when instance state is saved, so it is never
     * carried across a save.
     */
    protected Dialog dialog = null;
    /**
     * Names read from the "dvn" key of the saved state or launch extras, passed to
     * Variables.getVarNames when the variable list dialog is built.
     */
    protected List pendingList = null;
    protected SharedPreferences sharedPreferences;
    protected boolean hasFeature = false,
                      editFlag = false,
                      discardFlag = false;
    protected Resources resources;
    /**
     * Row that a pending picker will write back to, -1 until one is started; startSceneEdit stores
     * a scene ID here instead of a row.
     */
    protected int argIndex = -1;
    
    /**
     * Each array slot stays null for rows that were not built and for widgets whose flag bit was
     * not set.
     */
    protected LinearLayout [] rowLayouts = new LinearLayout [MAX_ARGS];
    protected ViewGroup [] containers = new ViewGroup[MAX_ARGS];
    protected SeekBar [] sliders = new SeekBar [MAX_ARGS];
    protected TextView [] labels = new TextView [MAX_ARGS];
    protected EditText [] editTexts = new EditText [MAX_ARGS];
    protected TextView [] valueTexts = new TextView [MAX_ARGS];
    protected CheckBox [] checkBoxes = new CheckBox [MAX_ARGS];
    protected Spinner [] spinners = new Spinner [MAX_ARGS];
    protected MyRelativeLayout [] iconFrames = new MyRelativeLayout [MAX_ARGS];
    protected ImageView [] icons = new ImageView [MAX_ARGS];
    protected ImageView [] cropButtons = new ImageView [MAX_ARGS];
    protected ImageView [] helpButtons = new ImageView [MAX_ARGS];
    protected ImageButton [] plusButtons = new ImageButton [MAX_ARGS];
    protected ImageButton [] minusButtons = new ImageButton [MAX_ARGS];
    protected ImageView [] swapButtons = new ImageView [MAX_ARGS];
    protected ImageView [] chooseButtons = new ImageView [MAX_ARGS];
    protected ImageView [] variableButtons = new ImageView [MAX_ARGS];
    protected ImageView [] problemIcons = new ImageView [MAX_ARGS];
    protected ImageView [] privacyButtons = new ImageView [MAX_ARGS];
    
    /**
     * Output location of the most recent crop request; replaced on every cropImage call, even when
     * the crop activity then fails to start.
     */
    protected Uri cropUri;

    /**
     * Must be called instead of super.onCreate; a field is overwritten only when its key is
     * present, so a fresh start keeps the declared defaults.
     */
    public final void initialise(Bundle savedInstanceState, int layoutID)
    {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ean")) argIndex = savedInstanceState.getInt("ean");
            if (savedInstanceState.containsKey("efl")) editFlag = savedInstanceState.getBoolean("efl");
            if (savedInstanceState.containsKey("dcf")) discardFlag = savedInstanceState.getBoolean("dcf");
        }

        super.onCreate(savedInstanceState);
        // Defaults the result to cancelled, so leaving the screen without a later setResult
        // reports no change.
        setResult(RESULT_CANCELED, null);

        sharedPreferences = Utils.getPrefs(this);

        hasFeature = IntentPortal.hasAllCapabilities(getPackageManager());

        // Saved state wins over the launching intent, so a recreated activity keeps its own "dvn"
        // list rather than the one it was first started with.
        Bundle state = savedInstanceState;
        if (state == null) state = getIntent().getExtras();

        pendingList = new ArrayList<>();
        if (state != null && state.containsKey("dvn")) {
            pendingList = state.getStringArrayList("dvn");
        }

        resources = getResources();

        // The layout must contain arg_container, so buildArgViews can only run after this call.
        setContentView(layoutID);
        MenuHelper.init(this, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("ean", argIndex);
        outState.putBoolean("efl", editFlag);
        outState.putBoolean("dcf", discardFlag);
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Empty and without a super call, so the framework's default view-state restore does not run
     * here; the fields were already restored in initialise.
     */
    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState)
    {
    }

    /**
     * A help resource of -1 means the row has no help and its button is hidden; otherwise clicking
     * opens that row's title and help text. Every row below defaults.count() needs a help button,
     * which only the 0x10000 flag creates.
     */
    public final void setupHelpButtons(Context context, ElementDefaults defaults)
    {
        for (int i = 0; i < defaults.count(); i++)
            if (defaults.getHelpRes(i) != -1) {
                int 
                    titleResId = defaults.getLabelId(i),
                    helpResId = defaults.getHelpRes(i);
                helpButtons[i].setVisibility(View.VISIBLE);
                helpButtons[i].setOnClickListener(new HelpClickListener(this, context, titleResId, helpResId));
            }
            else
                helpButtons[i].setVisibility(View.GONE);
    }
    
    /**
     * The checkbox and icon widgets are not considered, so a row with only a visible checkbox
     * still gets its frame hidden.
     */
    public final void updateRowVisibility(int i)
    {
        containers[i].setVisibility(
                (sliders[i] != null && sliders[i].getVisibility() == View.VISIBLE) ||
                (editTexts[i] != null && editTexts[i].getVisibility() == View.VISIBLE) ||
                (spinners[i] != null && spinners[i].getVisibility() == View.VISIBLE) ||
                (valueTexts[i] != null && valueTexts[i].getVisibility() == View.VISIBLE) ?
                View.VISIBLE : View.GONE);
    }

    protected final void setMaxLines(int index, int maxLines)
    {
        // Anything above two lines becomes effectively unlimited: 1 stays 1, 2 stays 2, 3 becomes
        // 999.
        editTexts[index].setMaxLines(maxLines > 2 ? 999 : maxLines);        
    }

    /**
     * Only edit texts of the first getArgCount() rows are compared with the focused view; if
     * nothing is focused, or focus is on another view, the result is null.
     */
    protected final EditText findFocusedArg(ArgList args)
    {
        View curFocus = getWindow().getCurrentFocus();
        if (curFocus != null) {
            for (int i = 0; i < args.getArgCount(); i++)
                if (curFocus.equals(editTexts[i]))
                    return editTexts[i];
        }
        return null;
    }
    
    //  common GUI stuff

    // each bit in flags selects a widget that every argument row gets; unselected widgets are removed
    protected final void buildArgViews (int number, int flags) {

        // Clearing the container first makes a repeated build replace the rows instead of
        // appending to them.
        final LinearLayout dummy = (LinearLayout) findViewById(R.id.arg_container);
        dummy.removeAllViews();

        final LayoutInflater inflator = LayoutInflater.from(this);

        for (int argId = 0; argId < number; argId++) {

            // Inflated without a parent and then added, so each row is attached to arg_container
            // in argument order.
            LinearLayout root = (LinearLayout) inflator.inflate(R.layout.arglayout, null);
            dummy.addView(root);

            LinearLayout secondLayout = (LinearLayout) root.findViewById(R.id.second_layout);
            LinearLayout sliderLayout = (LinearLayout) root.findViewById(R.id.slider_layout);
            
            containers[argId] = (ViewGroup) root.findViewById(R.id.frame);

            // The plugin edit button survives only on row 0 and only with bit 0x1000; with that
            // bit, row 0 keeps it and rows 1 and up lose it.
            if ((flags & 0x1000) == 0 || argId > 0)
                Utils.removeChild(secondLayout, R.id.button_plugin_edit);
                
            // Likewise row 0 only, with bit 0x2000, but this part is removed from the row root
            // rather than from the second layout.
            if ((flags & 0x2000) == 0 || argId != 0)
                Utils.removeChild(root, R.id.cell_near_layout);

            if ((flags & 0x400) > 0) {
                chooseButtons[argId] = (ImageView) root.findViewById(R.id.choose);
                chooseButtons[argId].setOnClickListener(this);
                chooseButtons[argId].setContentDescription(Strings.get(this, R.string.bl_choose, new Object[0]));
            }
            else
                Utils.removeChild(secondLayout, R.id.choose);

            if ((flags & 0x800) > 0) {
                variableButtons[argId] = (ImageView) root.findViewById(R.id.button_var);
                variableButtons[argId].setOnClickListener(this);
                variableButtons[argId].setContentDescription(Strings.get(this, 829, new Object[0]));
            }
            else
                Utils.removeChild(secondLayout, R.id.button_var);
              
            // Bits 2, 1 and 8 only collect references; when unset the edit text, layout or label
            // stays in the row untouched.
            if ((flags & 2) > 0)
                editTexts[argId] = (EditText) root.findViewById(R.id.edittext);
            
            if ((flags & 1) > 0)
                rowLayouts[argId] = (LinearLayout) root.findViewById(R.id.layout);

            if ((flags & 0x4000) > 0)
                problemIcons[argId] = (ImageView) root.findViewById(R.id.problem_icon);
            else
                Utils.removeChild(secondLayout, R.id.problem_icon);
                  
            if ((flags & 0x8000) > 0)
                privacyButtons[argId] = (ImageView) root.findViewById(R.id.privacy_button);
            else
                Utils.removeChild(secondLayout, R.id.privacy_button);
          
            if ((flags & 0x10000) > 0) {
                helpButtons[argId] = (ImageView) root.findViewById(R.id.help_button);
                helpButtons[argId].setContentDescription(Strings.get(this, R.string.help, new Object[0]));
            }
            else
                Utils.removeChild(secondLayout, R.id.help_button);

                  
            if ((flags & 0x20) > 0)
                checkBoxes[argId] = (CheckBox) root.findViewById(R.id.checkbox);
            else
                Utils.removeChild(secondLayout, R.id.checkbox);
                  
            // The spinner sits in the row frame, so it is removed from there rather than from the
            // second layout.
            if ((flags & 0x40) > 0)
                spinners[argId] = (Spinner) root.findViewById(R.id.spinner);
            else
                Utils.removeChild(containers[argId], R.id.spinner);
                  
            // Marks the row's edit text focusable, so bit 0x200 relies on bit 2 having set
            // editTexts for this row.
            if ((flags & 0x200) > 0) {
                valueTexts[argId] = (TextView) root.findViewById(R.id.text);
                editTexts[argId].setFocusable(true);
                editTexts[argId].setFocusableInTouchMode(true);
            }
            else
                Utils.removeChild(sliderLayout, R.id.text);
              
            if ((flags & 8) > 0)
                labels[argId] = (TextView) root.findViewById(R.id.label);
              
            if ((flags & 0x80) > 0) {
                // Slider changes arrive at this activity's SeekBar callbacks, with the row told
                // apart by which slider is passed.
                sliders[argId] = (SeekBar) root.findViewById(R.id.seeker);
                sliders[argId].setOnSeekBarChangeListener(this); 
            }
            else
                Utils.removeChild(sliderLayout, R.id.seeker);
              
            // The icon gets a grey two-pixel line frame and its clicks go to this activity's
            // onClick, as do the choose and variable buttons.
            if ((flags & 4) > 0) {
                icons[argId] = (ImageView) root.findViewById(R.id.icon);
                icons[argId].setOnClickListener(this);
                iconFrames[argId] = (MyRelativeLayout) root.findViewById(R.id.icon_frame);
                iconFrames[argId].setFrame(true);
                iconFrames[argId].setFrameColour(0xffaaaaaa);
                iconFrames[argId].setFrameStyle(FrameStyle.Line);
                iconFrames[argId].setFrameWidth(2);
                cropButtons[argId] = (ImageView) root.findViewById(R.id.button_crop);
            }
            else {
                Utils.removeChild(secondLayout, R.id.icon_frame);
                Utils.removeChild(secondLayout, R.id.button_crop);
            }
              
            // Only accessibility descriptions are set here; plus and minus get no click listener
            // from this method.
            if ((flags & 0x100) > 0) {
                plusButtons[argId] = (ImageButton) root.findViewById(R.id.plus);
                plusButtons[argId].setContentDescription(Strings.get(this, 1807, new Object[0]));
                minusButtons[argId] = (ImageButton) root.findViewById(R.id.minus);
                minusButtons[argId].setContentDescription(Strings.get(this, 1170, new Object[0]));
            }
            else {
                Utils.removeChild(sliderLayout, R.id.plus);
                Utils.removeChild(sliderLayout, R.id.minus);
            }

            // Example: flags 0x282 (bits 2, 0x80 and 0x200) keep the edit text, slider and value
            // text and strip every optional part of the second layout.
            if ((flags & 0x10) > 0) {
                swapButtons[argId] = (ImageView) root.findViewById(R.id.swap);
                swapButtons[argId].setContentDescription(Strings.get(this, 
                                                                                                   R.string.bl_switch_x,
                                                                                                   new Object[] {""}));
            }
            else
                Utils.removeChild(secondLayout, R.id.swap);
                  
              
        }
    }
    
    /**
     * Without the capability found at start-up the button keeps whatever visibility the inflated
     * layout gave it.
     */
    protected final void showPrivacyIcon(int index, ArgList args)
    {
        if (hasFeature) {
            privacyButtons[index].setImageResource(IntentPortal.getVisibilityIcon(this, args.getPrivacyLevel(index)));
            privacyButtons[index].setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Writes the crop into an "image" folder under "cache" in the directory from Utils.getSdDir;
     * if that directory is unavailable or the folder check fails, sdDir stays null, a warning is
     * logged and no crop is started.
     */
    protected final void cropImage(Uri uri)
    {
        File sdDir = null;
        File baseDir = Utils.getSdDir();
        if (baseDir == null)
            Log.warn("MyBitmap", "failed to get SD dir");
        else {
            File imageDir = new File(baseDir, "cache/image");
    
            if (Utils.checkDir(imageDir, true))
                sdDir = imageDir;
        }
        if (sdDir == null || !sdDir.exists()) {
            boolean result = sdDir != null && sdDir.mkdirs();
            if (!result) {
                Log.warn("HasArgsEdit", " failed mkdir");
                return;
            }
        }
        // A random numeric suffix gives each request its own file name, such as "crop." followed
        // by digits.
        File cropFile = new File(sdDir, "crop." + Integer.toString(Math.abs((new Random()).nextInt())));
        cropUri = Uri.fromFile(cropFile);
        // Asks for a square 1:1 crop written to cropUri, with request code 3; if starting the
        // activity throws, an error message is shown instead.
        Intent intent = new Intent("com.android.camera.action.CROP");
        try {
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("noFaceDetection", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                startActivityForResult(intent, 3);
        }
        catch (Exception e) {
            Utils.showError(this, 1266, new Object[0]);
        }
    }
    
    /**
     * An attribute that exists but is empty is drawn at half opacity; a missing attribute is drawn
     * fully opaque.
     */
    protected final boolean drawIcon (ArgList args, int index) {

        Attribute a = args.getAttribute(index);
        float alpha = a != null && a.isEmpty() ? 0.5f : 1.0f;
        return drawIconArg(args, index, alpha);
    }
    
    /**
     * Loads the attribute's image at 128 by 128, or the theme placeholder when there is none.
     * Returns false when no icon could be produced or loading threw, after logging the exception.
     */
    protected final boolean drawIconArg (ArgList args, int index, float alpha)
    {
         boolean drawn = false;
         Attribute a = args.getAttribute(index);
         try {
             Drawable icon;
             boolean hasRealIcon = a != null && !a.isEmpty();
             if (hasRealIcon)
                 icon = a.loadDrawable(this, 128, 128);
             else
                 icon = DisplayUtils.getAttrDrawable(this, R.attr.iconIcon);

             if (icon != null) {
                 // Icons start at the scaled button size; one whose intrinsic width is at least
                 // 128 or height above 128 is sized to a scaled 128 square, so a 256 by 64 image
                 // gets 128 by 128.
                 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                         Utils.scale(getResources().getDimensionPixelSize(R.dimen.ib_size)),
                         Utils.scale(getResources().getDimensionPixelSize(R.dimen.ib_size)));
                 if (icon.getIntrinsicWidth() >= 128 ||
                     icon.getIntrinsicHeight() > 128) {
                     params.height = Utils.scale(128);
                     params.width = params.height;
                 }
                 params.addRule(RelativeLayout.CENTER_IN_PARENT);
                 icons[index].setLayoutParams(params);
                 icons[index].setImageDrawable(icon);
                 icons[index].setAlpha(alpha);
                 // A dark tint on a light theme gets the header colour behind it so the icon stays
                 // visible; every other case clears the background.
                 if (hasRealIcon && a.hasTint() &&
                     DisplayUtils.isDarkColour(a.getTint()) &&
                     DisplayUtils.isLightTheme((Context)this))
                     icons[index].setBackgroundColor(DisplayUtils.getAttrColour(this, R.attr.colourHeader));
                 else
                     icons[index].setBackgroundColor(Color.TRANSPARENT);
                 drawn = true;
             }
         }
         catch (Exception e) {
             Log.error("HasArgsEdit", "drawIconArg: failed to load parameter icon", e);
         }
         // no icon could be shown, fall back to showing its location as text
         if (!drawn && a != null) {
             Uri uri = a.getUri(this);
             if (uri != null)
                 valueTexts[index].setText(uri.toString());
         }
         return drawn;
    }
    
    protected final void showSceneListDialog(Handler handler, SceneContext sceneManager)
    {
        // An empty result shows a message and no dialog; otherwise labels and values are looked up
        // through getSceneManager, not the context passed in.
        ArrayList indexes = sceneManager.getSceneNames(-2, SortOrder.Alpha, true);
        
        if (indexes.size() == 0)
            Utils.showMessage(this, 364, new Object[0]);
        else {
            DialogBuilder.create(this, handler, 704).setLabelsAndValues(getSceneManager().getNames(indexes),
                                           getSceneManager().getValues(indexes))
                                   .show(this);
        }
    }

    /**
     * Public and not final, so a subclass may supply a different scene context to the pickers that
     * call this.
     */
    public SceneContext getSceneManager()
    {
        return SceneManager.getPassive(this);
    }
    
    public final void setSpinnerSelectionListener(AdapterView.OnItemSelectedListener listener, int numArgs)
    {
        // On SDK 16 and later the listener is attached later through a runnable posted on the
        // first spinner, not right away; earlier versions attach directly. Either way spinners
        // must exist for the first numArgs rows.
        if (Utils.getSdkVersion() >= 16)
            spinners[0].post(new SpinnerListenerSetter(this, numArgs, listener));
        else
            for (int index = 0; index < numArgs; index++)
                spinners[index].setOnItemSelectedListener(listener);
    }
    
    protected final void attachTouchListener(View view)
    {
        view.setOnTouchListener(new ArgTouchListener(this));
    }

    protected final void startFileSelect(int index, 
					 FileKind kind,
					 String restrictedPath) {
	// Remembered so the selected path can be written to this row when the result with request code
	// 7 returns.
	argIndex = index;
	// The external storage root is passed as the starting folder, or null when it is unavailable.
	File rootDir = Environment.getExternalStorageDirectory();
	Intent i = FileSelect.createIntent (null, 
				  rootDir == null ? null : rootDir.toString(),
				  kind,
				  restrictedPath,
				  true, true);
	startActivityForResult(i, 7);
    }
    
    protected final void showListDialog(int requestCode, ArgList args, Handler handler)
    {
        // Request code 1207 both appends built-in names and tells the default handler to show
        // them; 1041 appends built-ins with availability colours.
        boolean shouldShowVarNames = requestCode == 1207;

        DialogBuilder dialogBuilder = DialogBuilder.create(
                                                                      this,
                                                                      (handler == null ? new VariableSelectHandler(this, shouldShowVarNames, args, requestCode) : handler),
                                                                      requestCode);
        ArrayList localVarNames = Variables.getVarNames(this,
                                           pendingList);
        
        // Stores how many leading entries are local names, because local names always come before
        // built-ins in the list.
        dialogBuilder.getArguments().putInt("boo", localVarNames.size());
        
        ArrayList<String> values = new ArrayList();
        values.addAll(localVarNames);
        ArrayList<String> builtInVarNames = new ArrayList();
        ArrayList builtInIds = new ArrayList<>();

        // Example: three local names and two built-ins where the second is unavailable give
        // colours of text, text, text, text and red.
        if (requestCode == 1041) {
                Variables.addBuiltInNames(this, builtInVarNames, builtInIds, false);

               int numLocal = values.size();
               int textColour = DisplayUtils.getAttrColour(this, android.R.attr.textColorPrimary);
               int redColour = DisplayUtils.getAttrColour(this, R.attr.colourRed);
               int[] colors = new int [numLocal + builtInIds.size()];
               for (int i = 0; i < numLocal; i++)
                   colors[i] = textColour;
               // built-in variables that aren't available are shown in red
               for (int i = 0; i < builtInIds.size(); i++)
                   colors[numLocal + i] = Variables.isVarAvailable(this, (Integer)builtInIds.get(i)) ?
                                          textColour : redColour;
               
               values.addAll(builtInVarNames);
               dialogBuilder.setColours(colors);
        }
        else {
                 // For codes other than 1041 and 1207 the list holds only local names.
                 if (shouldShowVarNames) {
                     Variables.addBuiltInNames(
                                 this, 
                                 builtInVarNames,
                                 builtInIds, true);
                     values.addAll(builtInVarNames);

                 }
        }
        dialogBuilder.setItems(values);
        dialogBuilder.show(this);
    }
    
    protected final void setPathText(String path, String type)
    {
        // Uses the row saved by the last picker launch, so argIndex must hold a valid row when
        // this runs.
        EditText editText = editTexts[argIndex];
        
        File file = new File(path);
          
        editText.setText(path);
        // For type "f" a directory path gets a trailing separator and the cursor moves to the end,
        // so "/sdcard/Download" becomes "/sdcard/Download/".
        if (type.equals("f") && file.isDirectory()) {
            editText.append(File.separator);
            Utils.moveCursorToEnd(editText);
        }
    }
    
    protected final void showDirectoryPicker(int index)
    {
        // Saved before the dialog opens so the chosen entry can be applied to this row.
        argIndex = index;
        DialogBuilder.create(this, new ChoiceHandler(this, 5), 1610).setChoices(PickerChoices.items)
                          .show(this);
    }
    
    protected final void showFloatingScene(SceneContext sceneManager,
                                           int sceneID,
                                           Scene scene,
                                           String instanceID)
    {
        // Detaches the scene from any earlier parent, then builds its layout at display scale
        // against a 2000 by 2000 base before running its elements.
        scene.clearParent();
        scene.setScale(Utils.getDisplayScale(this));
        scene.createLayout(this);

        ((MyRelativeLayout)scene.getParentLayout()).setOnLayoutCallback(new SceneLayoutCallback(this, scene, sceneID));
        
        scene.setBaseSize(2000, 2000);
        scene.fitToContainer(2000, 2000, false);
        scene.createDisplays(this, 16);
        scene.attachToParent();
        scene.refreshElements();
        scene.runElements(this, sceneManager, instanceID, 16);
        
        // the scene is briefly added to the window manager so that it gets laid out
        WindowManager.LayoutParams params =
            new WindowManager.LayoutParams(
                                         scene.getWidth(),
                                         scene.getHeight(),
                                         WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                         WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                         -3);
        // Kept invisible and anchored bottom-right so nothing shows during the brief attach; it is
        // removed straight after adding.
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        scene.getParentLayout().setVisibility(View.INVISIBLE);
        WindowManager windowManager = getWindow().getWindowManager();
        windowManager.addView(scene.getParentLayout(), params);
        windowManager.removeView(scene.getParentLayout());
    }
    
    protected final void setSpinnerOptions(int index, int optionsResId, int selectedIndex)
    {
        setSpinnerOptions(index, Strings.getArray(this, optionsResId), selectedIndex);
    }
    
    protected final void setSpinnerOptions(int index, String [] options, int selectedIndex)
    {
        ArrayAdapter adapter = Utils.makeSpinnerAdapter(this, options);
        
        // A selection at or past the end falls back to the first entry: five options with
        // selectedIndex 7 selects 0.
        spinners[index].setAdapter(adapter);
        
        if (selectedIndex >= options.length)
            selectedIndex = 0;
        spinners[index].setSelection(selectedIndex, true);
    }
    
    protected final int getSelectedSpinnerPosition(int index)
    {
        // Follows AdapterView, which returns INVALID_POSITION (-1) when nothing is selected.
        return spinners[index].getSelectedItemPosition();
    }

    /**
     * Checks rows of type 0 or 1 whose spec names a valid text type; the first empty one shows an
     * error naming its label and stops with false.
     */
    public final boolean validateArgs(Context context, ElementDefaults defaults)
    {
        for (int i = 0; i < defaults.count(); i++) {
            String label = ArgTable.getName(defaults.getSpec(i));
            if ((defaults.getType(i) == 1 || defaults.getType(i) == 0) &&
                TextArg.isValidType(label)) {
                if (Utils.getText((TextView)editTexts[i]).length() == 0) {
                    Utils.showError(
                                    this, 631, new Object[] {Strings.get(context,
                                                                                defaults.getLabelId(i),
                                                                                new Object[0])});
                    return false;
                }
            }
        }

        return true;
    }
    
    public final boolean addArgMenu(Menu menu, int labelResId, int helpRef)
    {
        // Item ids: 5 is the page help, added only when helpRef is not -1, then 4 and 3 follow the
        // MenuHelper items.
        super.onCreateOptionsMenu(menu);
        MenuHelper.addItems(this, 6, menu);

        if (helpRef != -1)
            menu.add(0, 5, 0, Strings.get(this, helpRef, new Object[0]));
        
        
       menu.add(0, 4, 0, Strings.get(this, 1222, new Object[0]));
       menu.add(0, 3, 0, Strings.get(this, 274, new Object[0]));
        return true;
    }

    public final boolean handleMenuItem(MenuItem item, String page, String subPage)
    {
        // Any id other than 4 or 5, including 3, opens the help index, and true is always
        // returned, so every item is consumed here.
        switch (item.getItemId()) {
            case 4:
                HTMLView.show (this, subPage, -1, HelpStyle.Inform);
                break;
            case 5:
                HTMLView.open(this, page);
                break;
            default:
                HTMLView.open(this, "index.html");
                break;
        }
        return true;
    }
    
    protected final void showItemPicker (int tagId, boolean action)
    {
        // An empty name list shows a message; otherwise the chosen item goes to an
        // ItemSelectHandler with the given action flag and tag.
        if (getSceneManager().getNameList().size() == 0)
            Utils.showMessage(this, 190, new Object[0]);
        else
            DialogBuilder.create(this, new ItemSelectHandler(this, action, tagId), 369)
                          .setItems(getSceneManager().getNameList())
                          .show(this);
    }

    protected final boolean isBeginnerMode()
    {
        return Settings.isBeginnerMode(sharedPreferences);
    }

    protected final void startSceneEdit(int sceneID, Scene scene, int requestCode)
    {
        // argIndex holds the scene ID here, not a row index, for use when the result returns.
        argIndex = sceneID;
        
        Intent startIntent = new Intent(this, SceneEdit.class);
        // The scene is passed serialized as a bundle with flags 0xf, and results come back with
        // request code 2.
        startIntent.putExtra("sc", scene.serialize(0).toBundle());
        startIntent.putExtra("flags", 0xf);
        
        startActivityForResult(startIntent, 2);
    }

    public static String helpPath(String type, String page)
    {
        // Only spaces become underscores and only the page is lower-cased: type "action" with page
        // "Run Shell" gives help/action_run_shell.html where the separator is "/".
        return "help" + File.separator + type + "_" + page.replaceAll(" ", "_").toLowerCase() + ".html";
    }
}
