/*
 * Shows an existing scene window's layout inside this activity. onCreate finds the SceneWindow
 * named by the "scene" extra, sets the title and fullscreen window options from the scene's window
 * mode, moves the layout into this activity and registers the activity with the window. Back
 * passes the key to the scene, then closes the window.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows a scene in the activity display modes: the window of the scene named under "scene" lends
 * its layout. Back ends it as the other modes' back key does.
 */
public class SceneActivity extends Activity
{
    private SceneWindow window;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        window = SceneWindow.get(getIntent().getStringExtra("scene"));
        // If no window has that name, the activity ends before any window feature is requested.
        if (window == null)
        {
            finish();
            return;
        }
        OverlayMode mode = window.getScene().getWindowMode();
        // requestWindowFeature only works before setContentView, so the mode is read first; every
        // mode but ActivityFullWindow also gets fullscreen.
        if (mode == OverlayMode.ActivityFullDisplayNoTitle)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mode != OverlayMode.ActivityFullWindow)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup layout = window.getLayout();
        // A view can have only one parent, so the layout is taken out of any earlier container
        // before setContentView adopts it.
        if (layout.getParent() != null)
            ((ViewGroup) layout.getParent()).removeView(layout);
        setContentView(layout);
        window.setActivity(this);
    }

    @Override
    public void onBackPressed()
    {
        window.getScene().handleKey(android.view.KeyEvent.KEYCODE_BACK);
        window.close(false);
    }
}
