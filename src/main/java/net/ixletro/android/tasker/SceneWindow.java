/*
 * Keeps at most one SceneWindow per scene name in a static map guarded by its own lock. runAction
 * dispatches scene actions by code. Create Scene only registers a window. Show Scene posts show to
 * the main thread, which drops any old window and builds fresh views in open, and Hide and Destroy
 * post close. Element actions change the stored scene and refresh a shown window's views. Element
 * taps reach onSceneEvent through the listener that open sets, and close records %hide_reason and
 * ends the waits keyed by scene and group.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The window that shows a scene (Show Scene, Hide Scene, Destroy Scene) and runs its element
 * events: a built-in scene's own handler gives the commands to run, any other element runs its
 * task with the event variables as local variables. Overlay modes go through the WindowManager,
 * dialog modes in a dialog window over everything, activity modes in SceneActivity.
 */
final class SceneWindow implements SceneListener
{
    /**
     * runAction may be called off the main thread while show and close run on it, so every read
     * and write of the map synchronizes on the map itself.
     */
    private static final Map shown = new HashMap(); // scene name -> SceneWindow

    private final Context context;
    private final Scene scene;
    private ViewGroup layout;
    private Dialog dialog;
    private Activity activity;
    /**
     * Both stay -1 until show stores them; Test Scene treats a negative hPos as a window never
     * shown and fails.
     */
    private int hPos = -1, vPos = -1;

    private SceneWindow(Context context, Scene scene)
    {
        this.context = context;
        this.scene = scene;
    }

    static SceneWindow get(String name)
    {
        synchronized (shown)
        {
            return (SceneWindow) shown.get(name);
        }
    }

    final Scene getScene()
    {
        return scene;
    }

    final ViewGroup getLayout()
    {
        return layout;
    }

    /**
     * In activity mode, removeWindow finishes the activity set here and resets it to null.
     */
    final void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs Create (46), Show (47), Hide (48), Destroy (49) and Test (194) Scene; false when the
     * scene can't be had.
     */
    static boolean runAction(Context context, Param action, Bundle vars)
    {
        // Argument 0 names the scene for every code here, element actions included.
        final String name = ExecuteService.getArgValue(context, 0, action, vars);
        switch (action.getCode())
        {
            case 46:
                Scene made = SceneManager.getActiveInstance(context).getSceneByName(name);
                if (made == null)
                    return false;
                create(context, made);
                return true;
            case 194:
                // 1 and 2 are the positions Show Scene took (the labels of its arguments 2 and 3);
                // what option 0 gives is only a hidden text
                final SceneWindow at = get(name);
                final int which = action.getIntArg(1).getValue();
                // This fails when there is no window, when the window was only created and never
                // shown (hPos still -1), or when arg 1 is neither 1 nor 2.
                if (at == null || at.hPos < 0 || which < 1 || which > 2)
                    return false;
                // 1 stores hPos and 2 stores vPos, as text, for example "100" for a scene shown
                // centred.
                return store(context, action, 2, String.valueOf(which == 1 ? at.hPos : at.vPos), vars);
            case 47:
                Scene scene = SceneManager.getActiveInstance(context).getSceneByName(name);
                if (scene == null)
                    return false;
                // Arg 1 is the mode's ordinal, so stored actions depend on OverlayMode's
                // declaration order, and a number outside it throws
                // ArrayIndexOutOfBoundsException.
                final OverlayMode mode = OverlayMode.values()[action.getIntArg(1).getValue()];
                final int h = action.getIntArg(2).getValue(), v = action.getIntArg(3).getValue();
                // The lookup above only fails early; show looks the scene up again by name on the
                // main thread, and true is returned before show has run.
                onMain(new Runnable() { public void run() { show(context, name, mode, h, v); } });
                return true;
            case 48:
            case 49:
                // 49 is Destroy Scene, which releases the window; 48 hides the window and keeps
                // it.
                final boolean destroy = action.getCode() == 49;
                final SceneWindow window = get(name);
                if (window == null)
                    return false;
                onMain(new Runnable() { public void run() { window.close(destroy); } });
                return true;
            default:
                return runElementAction(context, name, action, vars);
        }
    }

    /**
     * The element actions (arg 0 the scene, 1 the element) change the stored element; a shown
     * scene's views follow on the main thread.
     */
    private static boolean runElementAction(Context context, String sceneName, Param action, Bundle vars)
    {
        Scene scene = SceneManager.getActiveInstance(context).getSceneByName(sceneName);
        final BaseElement e = scene == null ? null : scene.getElementByName(ExecuteService.getArgValue(context, 1, action, vars));
        // An unknown scene or element name fails before anything changes.
        if (e == null)
            return false;
        // Arg 2 is read as text only when it is a text argument; otherwise text is null, and only
        // codes 54 and 55 use it.
        String text = action.getArg(2) instanceof TextArg ? ExecuteService.getArgValue(context, 2, action, vars) : null;
        switch (action.getCode())
        {
            case 50:
                // arg 2 is an int argument, or the variable that holds the number
                int number = ExecuteService.intArg(context, action, 2, vars, 0);
                // A slider keeps its value in arg 1, a textual element shows the digits, and
                // anything else fails.
                if (e.isKind(WidgetType.SLIDER))
                    e.setArgInt(1, number);
                else if (e instanceof TextualElement)
                    ((TextualElement) e).setTextValue(String.valueOf(number));
                else
                    return false;
                break;
            case 51:
                if (!(e instanceof TextualElement))
                    return false;
                String value = ExecuteService.getArgValue(context, 3, action, vars);
                // A TEXT element applies arg 2's change mode by ordinal; other textual elements
                // take the value as it is and ignore arg 2.
                if (e.isKind(WidgetType.TEXT))
                    ((TextElement) e).updateText(value, TextChangeMode.values()[action.getIntArg(2).getValue()]);
                else
                    ((TextualElement) e).setTextValue(value);
                break;
            case 54:
                // Arg 4 is the slot titleBar fills with the Title's colour string.
                e.setArgText(4, text);
                break;
            case 71:
                e.setArgInt(2, action.getIntArg(2).getValue());
                break;
            case 55:
                e.getBackgroundImage().setFillColour(text);
                // The stroke changes only when arg 3 is set; the fill always takes arg 2.
                if (action.isArgSet(3))
                    e.getBackgroundImage().setStrokeColour(ExecuteService.getArgValue(context, 3, action, vars));
                break;
            case 56:
                // Unlike 55, the border size and stroke colour are both always set.
                e.getBackgroundImage().setBorderSize(action.getIntArg(2).getValue());
                e.getBackgroundImage().setStrokeColour(ExecuteService.getArgValue(context, 3, action, vars));
                break;
            case 57:
                // arg 2 is the orientation whose layout changes
                Orientation o = Orientation.values()[action.getIntArg(2).getValue()];
                // Only the chosen orientation moves; the other keeps its own bounds, unlike
                // SceneFactory.add, which sets both alike.
                e.setXFor(o, action.getIntArg(3).getValue());
                e.setYFor(o, action.getIntArg(4).getValue());
                break;
            case 58:
                Orientation so = Orientation.values()[action.getIntArg(2).getValue()];
                e.setWidthFor(so, action.getIntArg(3).getValue());
                e.setHeightFor(so, action.getIntArg(4).getValue());
                break;
            case 65:
                e.setVisible(action.getBoolArg(2).getValue());
                break;
            case 66:
                if (!e.isKind(WidgetType.IMAGE))
                    return false;
                ((ImageElement) e).setImageSource(action.getAttribute(2));
                break;
            case 195:
                // as BaseElement.getDirectionLabels lists them: position, size, value, visibility
                String result;
                // Arg 2 picks what to read and arg 3 names the variable; an unknown choice, a null
                // result or a missing variable name fails.
                switch (action.getIntArg(2).getValue())
                {
                    case 0:
                        result = e.getPositionString();
                        break;
                    case 1:
                        result = e.getSizeString();
                        break;
                    case 2:
                        // a slider not shown has no bar to read: arg 1 holds its value
                        result = e.isKind(WidgetType.SLIDER) ? String.valueOf(e.getArgInt(1)) : e.getText(context);
                        break;
                    case 3:
                        result = String.valueOf(e.isVisible());
                        break;
                    default:
                        return false;
                }
                return result != null && store(context, action, 3, result, vars);
            case 53:
                if (!e.isKind(WidgetType.WEB))
                    return false;
                ((WebElement) e).setMode(LoadMode.values()[action.getIntArg(2).getValue()]);
                ((WebElement) e).setText(((ExecuteService) context).textArg(action, 3, vars));
                break;
            case 60:
            case 63:
            case 64:
                // the map stand-in keeps what these set: args 2 and 3 a point and a marker's text
                // (Map Control's mode in 2, its point, marker or zoom in 3)
                if (!e.isKind(WidgetType.MAP))
                    return false;
                SceneElement map = (SceneElement) e;
                String arg3 = ((ExecuteService) context).textArg(action, 3, vars);
                // Map Control returns at once with control's result, so unlike the other codes it
                // skips the view refresh at the end.
                if (action.getCode() == 64)
                    return map.control(MapControlMode.values()[action.getIntArg(2).getValue()], arg3);
                // 60 adds a marker and 63 deletes markers, both from the arg 2 and arg 3 texts.
                if (action.getCode() == 60)
                    map.addMarker(((ExecuteService) context).textArg(action, 2, vars), arg3);
                else
                    map.deleteMarkers(((ExecuteService) context).textArg(action, 2, vars), arg3);
                break;
            default:
                Log.warn("SceneWindow", "element action " + action.getCode() + " not run");
                return false;
        }
        // a scene made by Create Scene gets its views when shown
        final SceneWindow window = get(sceneName);
        // layout is null before open and after release, so only a window with views is refreshed;
        // the refresh is posted because views may only be touched on the main thread.
        if (window != null && window.layout != null)
            onMain(new Runnable() { public void run() { e.refreshDisplay(context, null, "", "", 0); e.applyPadding(); } });
        return true;
    }

    // into the variable that argument argIndex names
    private static boolean store(Context context, Param action, int argIndex, String value, Bundle vars)
    {
        final String var = ((ExecuteService) context).getVarNameArg(action, argIndex, vars);
        // With no variable name, nothing is stored and the action fails.
        if (var == null)
            return false;
        Variables.storeVarIn(context, var, value, true, vars);
        return true;
    }

    private static void onMain(Runnable r)
    {
        // On the main thread the runnable runs before onMain returns; from any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Positions run 0-200, 100 centring the scene on that axis. An already shown scene comes to
     * the front again, its views built anew from the active store's scene of that name, so that
     * each show shows what its action set.
     */
    static SceneWindow show(Context context, String name, OverlayMode mode, int hPos, int vPos)
    {
        SceneWindow window = get(name);
        // An existing window is removed and released, which also drops it from shown, so create
        // below makes a new SceneWindow and open builds fresh views.
        if (window != null)
        {
            window.removeWindow();
            window.release();
        }
        window = create(context, SceneManager.getActiveInstance(context).getSceneByName(name));
        window.hPos = hPos;
        window.vPos = vPos;
        window.open(mode, hPos, vPos);
        return window;
    }

    /**
     * The scene's window, made without being shown: element actions work on the scene until
     * Show Scene builds and shows its views.
     */
    private static SceneWindow create(Context context, Scene scene)
    {
        synchronized (shown)
        {
            // The registered window is returned when there is one, so Create Scene on a scene
            // already shown leaves that window as it is.
            SceneWindow window = (SceneWindow) shown.get(scene.getName());
            if (window == null)
                shown.put(scene.getName(), window = new SceneWindow(context, scene));
            return window;
        }
    }

    private void open(OverlayMode mode, int hPos, int vPos)
    {
        // close keeps an existing %hide_reason, so clearing it here lets each showing record its
        // own reason.
        scene.clearVariable("%hide_reason");
        scene.setWindowMode(mode);
        layout = scene.createLayout(context);
        scene.createDisplays(context, 0);
        scene.attachToParent();
        scene.refreshElements();
        scene.runElements(context, null, scene.getName(), 0);
        scene.setListener(this);
        // The layout must be able to take focus to get key events; requestFocus at the end gives
        // it focus once shown.
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the release of Back is handled; its press and all other keys pass on.
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP)
                    return false;
                scene.handleKey(keyCode);
                close(false);
                return true;
            }
        });
        // Activity modes that are not overlays hand the scene's name to SceneActivity. Position
        // and window params don't apply to them, and the scene is marked shown without waiting for
        // the activity.
        if (Scene.isActivityWindow(mode) && !Scene.isOverlay(mode))
        {
            context.startActivity(new Intent(context, SceneActivity.class)
                    .putExtra("scene", scene.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            scene.setVisible(true);
            scene.markShown();
            return;
        }
        // Full display matches the screen both ways; other modes take the scene's own size.
        boolean full = mode == OverlayMode.OverlayBlockingFullDisplay;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                full ? ViewGroup.LayoutParams.MATCH_PARENT : scene.getWidth(),
                full ? ViewGroup.LayoutParams.MATCH_PARENT : scene.getHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                0, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Positions spread the free space over 0 to 200. A 1080-wide screen and a 400-wide scene
        // at hPos 100 give (1080 - 400) * 100 / 200 = 340, which centres it; 0 is flush left and
        // 200 flush right.
        lp.x = (dm.widthPixels - scene.getWidth()) * hPos / 200;
        lp.y = (dm.heightPixels - scene.getHeight()) * vPos / 200;
        if (mode == OverlayMode.Overlay)
            lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (Scene.isOverlay(mode))
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(layout, lp);
        else
        {
            // DialogBlurBehind gets the same dim flag as DialogDim; no separate blur flag is set.
            if (mode == OverlayMode.DialogDim || mode == OverlayMode.DialogBlurBehind)
                lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog = new Dialog(context);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            // the theme's background would inset the scene: it shows its own back colour
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            dialog.getWindow().setAttributes(lp);
            // The dialog is not cancelable, so it never dismisses itself; only close removes it.
            dialog.setCancelable(false);
            dialog.show();
        }
        scene.setVisible(true);
        scene.markShown();
        layout.requestFocus();
    }

    private void removeWindow()
    {
        if (activity != null)
        {
            activity.finish();
            if (layout.getParent() != null)
                ((ViewGroup) layout.getParent()).removeView(layout);
            activity = null;
        }
        else if (dialog != null)
        {
            // Swapping in an empty view detaches the scene layout from the dialog before it is
            // dismissed.
            dialog.setContentView(new View(context));
            dialog.dismiss();
            dialog = null;
        }
        else if (layout != null && layout.getParent() != null)
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(layout);
    }

    // the views go, and the window with them; the scene keeps its values
    private void release()
    {
        // After this, shown has no entry for the name, so Hide and Destroy Scene fail on it until
        // it is created or shown again.
        scene.clearParent();
        scene.releaseElements();
        layout = null;
        synchronized (shown)
        {
            shown.remove(scene.getName());
        }
    }

    /**
     * A hidden scene keeps its window until it is shown again; a destroyed one lets it go.
     */
    final void close(boolean destroy)
    {
        removeWindow();
        scene.setVisible(false);
        if (destroy)
        {
            // A reason set since open is kept; otherwise destroy or hide is recorded.
            if (!scene.hasVariable("%hide_reason"))
                scene.setVariable("%hide_reason", "destroy");
            release();
        }
        else if (!scene.hasVariable("%hide_reason"))
            scene.setVariable("%hide_reason", "hide");
        ExecuteService.endWait("Scene Group " + scene.getName());
        // a user's scene shown for an action's group ends that group's wait too
        ExecuteService.endWait("Scene Group " + ExecuteService.getGroupFor(scene.getName()));
    }

    /**
     * Built-in scenes are known by name, as is a user's scene by the group it was shown for; their
     * handlers say what runs, else the element's task.
     */
    @Override
    public final void onSceneEvent(Scene scene, EventType type, int taskId, Param[] actions, List<ReplacementVariable> vars)
    {
        // Handlers get their own copy of the event variables; the local variables below come from
        // the original list.
        ArrayList params = new ArrayList(vars);
        // The group name, not the scene's own, picks the handler, so a user's scene shown for a
        // built-in group gets that group's handling.
        String name = ExecuteService.getGroupFor(scene.getName());
        Param[] cmds =
            name.equals("Lock") ? scene.handleCodeEntryEvent(type, params) :
            name.equals(SceneFactory.getListMenuName()) || name.equals(SceneFactory.getGridMenuName()) ?
                (actions == null ? null : scene.handleMenuEvent(type, params, actions)) :
            name.equals("Variable Query") ? scene.handleInputEvent(type, params) :
            name.equals("Enter Key") ? scene.handlePasswordEvent(type, params) :
            name.equals("Popup") ? scene.handleTextEvent(type, params) :
            name.equals("Popup Task Buttons") ? scene.handleButtonEvent(type, params) :
            actions;
        Bundle local = new Bundle();
        // The local variables are %scene_name plus each event variable; a repeated name keeps its
        // last value.
        local.putString("%scene_name", scene.getName());
        for (ReplacementVariable rv : vars)
            local.putString(rv.name, rv.value);
        if (cmds != null && cmds.length > 0)
        {
            // The commands run as a new temporary task at the default priority.
            ProfileTask run = SceneManager.newTempTask();
            run.getParams().addAll(Arrays.asList(cmds));
            run.setPriority(TaskEvent.getDefaultPriority());
            ExecuteService.startTask(context, run, 0, -1, null, null, local);
        }

        // A negative id means no task, and an id the store doesn't know runs nothing; the commands
        // and the task can both start for one event.
        ProfileTask task = taskId < 0 ? null : SceneManager.getActiveInstance(context).getTaskById(taskId);
        if (task != null)
            ExecuteService.startTask(context, task.copy(), 0, taskId, null, null, local);
    }
}
