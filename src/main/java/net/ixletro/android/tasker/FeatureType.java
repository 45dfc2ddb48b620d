/*
 * Each constant carries wordId, a text id, or -1 when the kind has no word;
 * FeatureHost.isTypeMatched reads it.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of feature search results. A kind with a word (a text id) is listed in full when the
 * query names that word.
 */
public enum FeatureType {
    FeatureVar(-1),
    FeatureEvent(-1),
    FeatureAction(-1),
    FeatureState(-1),
    UserProject(-1),
    UserProfile(1047),
    UserTask(-1),
    UserScene(R.string.word_scene),
    UserSceneElement(-1),
    UserSceneElementParam(-1),
    UserListItem(-1);

    /**
     * Only UserProfile and UserScene have a word, so only they can match a query on it.
     */
    final int wordId;

    FeatureType(int wordId) {
        this.wordId = wordId;
    }
}
