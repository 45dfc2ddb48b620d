package net.ixletro.android.tasker;

/**
 * The places HasArgsEdit.showDirectoryPicker offers to pick a folder from.
 */
final class PickerChoices
{
    static final String[] items = items();

    private PickerChoices()
    {
    }

    private static String[] items()
    {
        throw new UnsupportedOperationException("gap: PickerChoices.items");
    }
}
