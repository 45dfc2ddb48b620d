package net.ixletro.android.tasker;

/**
 * The names of the icons that come with the app, for an icon-set argument.
 */
final class BuiltinIcons
{
    private BuiltinIcons()
    {
    }

    static String[] getNames()
    {
        throw new UnsupportedOperationException("gap: BuiltinIcons.getNames");
    }
}
