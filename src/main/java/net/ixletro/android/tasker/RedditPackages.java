/*
 * Holds one static String array under a private constructor, so the class is never instantiated
 * and the array is read directly as a field.
 */
package net.ixletro.android.tasker;

/**
 * The broadcasts reddit notify (event 447) sends, one per entry of its event's option list (text
 * array 20), picked by the event's first argument. Their names are not known here, so none is
 * listed.
 */
final class RedditPackages {
    static final String[] actions = {};

    private RedditPackages() {
    }
}
