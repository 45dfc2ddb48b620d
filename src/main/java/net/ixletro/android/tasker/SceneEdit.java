package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;

/**
 * Edits a whole scene: takes it under "sc" with "flags" and returns it under "sc". Each element is
 * edited in SceneEditElement.
 */
public class SceneEdit extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("gap: SceneEdit.onCreate");
    }
}
