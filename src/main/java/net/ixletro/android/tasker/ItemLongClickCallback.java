package net.ixletro.android.tasker;

public interface ItemLongClickCallback
{
    void onItemLongClick(int position);
}
