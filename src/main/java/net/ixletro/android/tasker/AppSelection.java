/*
 * Reads the package, class and label back from the bundle AppSelect fills, through the key
 * constants that both sides use.
 */
package net.ixletro.android.tasker;

/**
 * An app picked with AppSelect: the bundle that it returns as "ssc".
 */
final class AppSelection
{
    static final String PACKAGE = "pkg", CLASS = "cls", LABEL = "label";

    private final AttributeBundle bundle;

    AppSelection(AttributeBundle bundle)
    {
        this.bundle = bundle;
    }

    String getPackage()
    {
        return bundle.getString(PACKAGE);
    }

    String getClassName()
    {
        return bundle.getString(CLASS);
    }

    String getLabel()
    {
        return bundle.getString(LABEL);
    }
}
