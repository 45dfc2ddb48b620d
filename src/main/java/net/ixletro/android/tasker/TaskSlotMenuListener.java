/*
 * Acts on the choice made in a profile task row's menu. It maps the result index to a
 * TaskSlotMenuItem and dispatches to Main helpers or edits the slots directly. Name uses the
 * profile, slot and position captured at construction. Every other entry reads
 * main.selectedProfile and main.currentSlot, so those must already point at the row the menu was
 * opened for.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class TaskSlotMenuListener implements MenuListener {
    final Main main;
    final View view;
    final Profile profile;
    final int slot;
    final int profilePos;

    TaskSlotMenuListener(final Main main, final View view, final Profile profile, final int slot, final int profilePos) {
        this.main = main;
        this.view = view;
        this.profile = profile;
        this.slot = slot;
        this.profilePos = profilePos;
    }

    @Override
    public final void onMenuResult(final MenuResult menuItem) {
        // A cancelled menu changes nothing.
        if (menuItem.isCancelled()) return;

        // An index at or beyond the enum's length would throw ArrayIndexOutOfBoundsException at
        // the lookup below.
        int itemCode = menuItem.getIndex();
        // The index is used as a TaskSlotMenuItem ordinal, so the menu entries must match that
        // order.
        TaskSlotMenuItem action = TaskSlotMenuItem.values()[itemCode];

        switch (action) {
            case Name:
                Main.nameTask(main, view, main.data.getTaskOf(this.profile, slot), false, this.profilePos);
                break;
            case Unlink:
                // Unlinking uses the selected profile and current slot, not this listener's
                // profile and slot fields.
                Main.removeSlotTask(main, main.selectedProfile, main.currentSlot);
                break;
            case AddEnter:
                // The last argument selects the enter (0) or exit (1) side.
                Main.pickTask(main, ProfilePopup.ProfileAddOfType, view, main.selectedProfile, 0);
                break;
            case AddExit:
                Main.pickTask(main, ProfilePopup.ProfileAddOfType, view, main.selectedProfile, 1);
                break;
            case MoveToEnter:
            case MoveToExit:
                // Both move cases shift the context to the other of slots 0 and 1: slot 0 goes to
                // 1, and any other slot goes to 0. Example: in slot 1 with id 7, slot 1 becomes -1
                // and slot 0 becomes 7. The result is then saved.
                int otherId = (main.currentSlot == 0) ? 1 : 0;
                int idToMove = main.selectedProfile.getTaskId(main.currentSlot);
                main.selectedProfile.setTaskId(main.currentSlot, -1);
                main.selectedProfile.setTaskId(otherId, idToMove);
                // The profile is marked dirty before the refresh, so the moved task id gets saved
                // and not just shown.
                main.data.markDirty();
                main.refresh(EntityType.Profile);
                break;
            case Reselect:
                // Reselect replaces the task in the current slot itself, not in the opposite slot.
                Main.pickTask(main, ProfilePopup.ProfileReselect, view, main.selectedProfile, main.currentSlot);
                break;
            case Add:
                // Add flips currentSlot to the other side and leaves it there, so later actions
                // use the new slot.
                if (main.currentSlot == 0) {
                    main.currentSlot = 1;
                } else {
                    main.currentSlot = 0;
                }
                // The picker gets the already flipped slot; for example, from slot 0 it adds on
                // slot 1.
                Main.pickTask(main, ProfilePopup.ProfileAddOfType, view, main.selectedProfile, main.currentSlot);
                break;
        }
    }
}
