/*
 * Holds a list row's child views so the adapter can reach them directly; the fields stay null
 * until the adapter fills them. AnimatedRowClickListener reads leftRows, rightRows, extraLabels
 * and enableSwitch.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RowViewHolder {
    ImageView[] rowIcons;
    LinearLayout[] leftRows;
    TextView[] labels;
    ImageView leftIcon;
    LinearLayout headerLayout;
    TextView titleLabel;
    TextView[][] cellLabels;

    LinearLayout[] rightRows;
    ImageView[] icons;
    ImageView[] leftArrows;
    ImageView[] rightArrows;

    MySwitch enableSwitch;
    ImageView[] checkIcons;

    ImageView rightIcon;

    View divider;
    LinearLayout bottomLayout;
    TextView[] extraLabels;

    final ProfileListAdapter owner;

    RowViewHolder(ProfileListAdapter adapter) {
      this.owner = adapter;
    }
}
