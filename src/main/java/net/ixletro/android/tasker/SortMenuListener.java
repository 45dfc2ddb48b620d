/*
 * Applies the sort picked from the menu to Main's current tab. The picked index becomes a constant
 * of that tab's sort enum, is saved into the project's data and is then handed to that tab's
 * adapter.
 */
package net.ixletro.android.tasker;

// Sort menu listener class
final class SortMenuListener implements MenuListener {
    // Fields
    final Main main;

    // Constructor
    SortMenuListener(final Main main) {
        this.main = main;
    }

    @Override
    public final void onMenuResult(final MenuResult menuItem) {
        // A cancelled menu leaves both the saved sort and the display as they were.
        if (menuItem.isCancelled()) return;

        // The index is used as an ordinal of the current tab's enum, so each tab's menu must list
        // entries in that enum's order.
        final int itemType = menuItem.getIndex();
        // The project index is read once, so saving and display use the same project.
        final int projectIndex = main.getProjectIndex();

        switch (main.currentTab) {
            case Task:
                // An index past the enum's length throws ArrayIndexOutOfBoundsException; for
                // example, index 2 against two constants.
                TaskSortOrder taskType = TaskSortOrder.values()[itemType];
                // The sort is stored before the adapter applies it, so saved data and display
                // agree. Any other tab does nothing.
                main.data.setProjectTaskSort(projectIndex, taskType);
                main.taskAdapter.applySort(main.data, projectIndex, taskType);
                break;
            case Profile:
                ProfileType profileType = ProfileType.values()[itemType];
                main.data.setProjectProfileSort(projectIndex, profileType);
                // The profile tab refreshes through updateProfiles with true as the third
                // argument, not through an applySort call.
                main.profileAdapter.updateProfiles(projectIndex, profileType, true);
                break;
            case Scene:
                SortOrder sortOrder = SortOrder.values()[itemType];
                main.data.setProjectSceneSort(projectIndex, sortOrder);
                main.sceneAdapter.applySort(main.data, projectIndex, sortOrder);
                break;
        }
    }
}
