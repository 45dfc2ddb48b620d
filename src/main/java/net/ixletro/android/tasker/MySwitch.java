/*
 * A Switch that remembers its change listener so that setCheckedNoSignal can detach it, change the
 * state and attach it again. This lets code load a stored state without firing the listener.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * A switch whose state can be set from the data without reporting it as a user change.
 */
public final class MySwitch extends Switch {
    private OnCheckedChangeListener listener;

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedNoSignal(boolean checked) {
        // Calls super directly so that the saved listener field is not overwritten with null.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }
}
