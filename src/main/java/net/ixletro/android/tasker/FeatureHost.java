/*
 * Holds one normalized query and tests texts against it by case-insensitive substring;
 * isTypeMatched applies the same test to a kind's word from resources.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Locale;

/**
 * A feature search: the text looked for, found case-insensitively inside names, labels and
 * values. An empty text finds nothing.
 */
public final class FeatureHost {
    private final String text;

    public FeatureHost(String text) {
        // Trimmed and lower-cased once with Locale.ROOT, e.g. "  Flash " becomes "flash", which
        // then matches "Camera Flash".
        this.text = text.trim().toLowerCase(Locale.ROOT);
    }

    public String getText() {
        return text;
    }

    public boolean matches(String s) {
        return s != null && text.length() > 0 && s.toLowerCase(Locale.ROOT).contains(text);
    }

    /**
     * True when the text names the word of the kind itself, so that every item of it is listed.
     */
    public boolean isTypeMatched(Resources res, FeatureType type) {
        // Kinds with wordId -1 never match, and Strings.get is not called for them.
        return type.wordId != -1 && matches(Strings.get(res, type.wordId));
    }
}
