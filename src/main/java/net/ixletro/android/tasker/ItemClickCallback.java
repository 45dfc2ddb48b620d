package net.ixletro.android.tasker;

public interface ItemClickCallback
{
    void onItemClick(int position, ItemView view);
}
