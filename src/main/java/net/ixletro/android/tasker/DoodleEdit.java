package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Draws a doodle element's image. Takes the element under "doodle" and returns it there.
 */
public class DoodleEdit extends Activity
{
    static Intent createIntent(DoodleElement element)
    {
        Intent intent = new Intent();
        intent.setClassName(DoodleEdit.class.getPackage().getName(), DoodleEdit.class.getName());
        intent.putExtra("doodle", element.serialize(0).toBundle());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("gap: DoodleEdit.onCreate");
    }
}
