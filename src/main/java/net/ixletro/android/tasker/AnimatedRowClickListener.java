package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Click on a profile row. It either sends action 2 at once or first animates the row, then sends
 * the same action 200 ms later through DelayedRowActionRunnable.
 */
final class AnimatedRowClickListener implements View.OnClickListener {
  final ProfileListAdapter owner;
  final ViewGroup listView;
  final int position;
  final Profile item;
  final Context context;
  final RowViewHolder holder;

  AnimatedRowClickListener(ProfileListAdapter adapter, ViewGroup listView, int position, Profile profile, Context context, RowViewHolder holder) {
    this.owner = adapter;
    this.listView = listView;
    this.position = position;
    this.item = profile;
    this.context = context;
    this.holder = holder;
  }

  @Override
  public final void onClick(View v) {
    // There is no animation while any rows are selected, when animations are off, or when the
    // profile opts out. The action code must stay 2 to match the delayed path.
    if (owner.getSelectedCount() > 0 || !owner.isAnimationEnabled() || item.skipsEditAnimation()) {
      // no animation, run the edit action straight away
      owner.rowActionHandler.onListItemAction((ListView)listView, 2, position);
    } else {
      if (!ProfileListAdapter.isPenEnabled(owner.prefs)) {
        // The switch fades out only when isPenEnabled is false for the prefs.
        Animations.fade(context, holder.enableSwitch, R.anim.fadeout);
      }

      // move data lines left, lines being any visible rows
      for(int i=0; i < holder.leftRows.length; i++)
      {
        // Only visible rows move; GONE or INVISIBLE rows are left as they are.
        View row = holder.leftRows[i];
        if (row.getVisibility() == View.VISIBLE)
        {
          Animations.move(context, row, R.anim.moveleft);
        }
      }

      // move visible right-hand rows right
      for(int i=0; i < holder.rightRows.length; i++)
      {
        View row = holder.rightRows[i];
          if (row.getVisibility() == View.VISIBLE)
          {
          Animations.move(context, row, R.anim.moveright);
        }
      }

      // hide the extra labels
      for(int i=0; i<holder.extraLabels.length; i++)
        holder.extraLabels[i].setVisibility(View.GONE);

      // run the edit action once the animations have had time to play
      listView.postDelayed(new DelayedRowActionRunnable(this), 200);
    }
  }
}
