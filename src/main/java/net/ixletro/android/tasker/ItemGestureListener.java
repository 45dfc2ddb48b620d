package net.ixletro.android.tasker;

/**
 * Callbacks of a list with a selection mode. A count or action of -1 stands for the whole mode.
 */
interface ItemGestureListener {
    void onModeChange(int count);

    void onRelease(int action);

    boolean onLongSelect(int position);

    void onSelect(int position);
}
