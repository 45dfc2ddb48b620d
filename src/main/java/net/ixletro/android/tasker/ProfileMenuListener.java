/*
 * Acts on a context-menu choice for the profile, view and context type captured at construction.
 * The result index maps straight onto ProfileMenuItem.values(), so the menu must list its entries
 * in that enum's declaration order. For example, index 2 selects the third constant. A cancelled
 * menu does nothing.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ProfileMenuListener implements MenuListener {
    final Main main;
    final View view;
    final Profile profile;
    final int contextType;

    ProfileMenuListener(final Main main, final View view, final Profile profile, final int contextType) {
        this.main = main;
        this.view = view;
        this.profile = profile;
        this.contextType = contextType;
    }

    @Override
    public final void onMenuResult(final MenuResult menuItem) {
        if (menuItem.isCancelled()) {
            return;
        }

        final ProfileMenuItem selectedItem = ProfileMenuItem.values()[menuItem.getIndex()];
        switch (selectedItem) {
            case Add:
                Main.showContextTypes(main, view);
                break;
            case Name:
                // Names the profile's context of the type given at construction.
                Main.nameContext(main, profile, profile.getContext(contextType), view);
                break;
            case Delete:
                // Delete goes ahead only when deleteContext returns true.
                if (Main.deleteContext(main)) {
                    main.refresh(EntityType.Profile);
                }
                break;
            case Clone:
                // The clone's name is cleared and the profile list refreshed, so the clone can
                // then be selected, scrolled to by id, and opened for naming.
                Profile clone = main.data.cloneProfileWithout(profile, main.currentSlot);
                clone.setName((String) null);
                main.refresh(EntityType.Profile);
                main.selectedProfile = clone;
                Main.scrollToProfile(main, main.getProfileList(), main.selectedProfile.getId());
                Main.nameProfile(main, clone, true);
                break;
            case Export:
                // When the profile has no name, the export name falls back to its id as text. For
                // example, id 12 gives "12".
                main.exportStore(main.data.createWithProfile(main, profile), "", profile.hasName() ? profile.getName() : String.valueOf(profile.getId()));
                break;
            case Project:
                main.fileInProject(EntityType.Profile, profile.getId(), null);
                break;
        }
    }
}
