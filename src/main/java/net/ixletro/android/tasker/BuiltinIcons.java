/*
 * Lists the field names of R.drawable by reflection, one name per drawable resource, in
 * alphabetical order.
 */
package net.ixletro.android.tasker;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The names of the icons that come with the app (its drawable resources), for an icon-set
 * argument and the icon chooser.
 */
final class BuiltinIcons
{
    private BuiltinIcons()
    {
    }

    static String[] getNames()
    {
        Field[] fields = R.drawable.class.getFields();
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
            names[i] = fields[i].getName();
        // Sorting gives a stable order, because getFields returns the fields in no particular
        // order.
        Arrays.sort(names);
        return names;
    }
}
