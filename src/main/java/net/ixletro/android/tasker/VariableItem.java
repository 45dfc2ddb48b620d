/*
 * The name is fixed and the value may be changed in place. Because toString returns only the name,
 * the filter never looks at values.
 */
package net.ixletro.android.tasker;

/**
 * One row of the variables tab. toString gives the name, which the list's text filter matches.
 */
final class VariableItem {
    final String name;
    String value;

    VariableItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name;
    }
}
