/*
 * Loads an animation resource and starts it on the view. fade and move take the same path and
 * differ only in the resource the caller passes.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Plays a view animation resource; the view keeps the end state until the list rebinds it.
 */
final class Animations {
    private Animations() {
    }

    static void fade(Context context, View view, int animId) {
        play(context, view, animId);
    }

    static void move(Context context, View view, int animId) {
        play(context, view, animId);
    }

    private static void play(Context context, View view, int animId) {
        Animation animation = AnimationUtils.loadAnimation(context, animId);
        // Fill-after keeps the last frame's transform on screen after the animation ends, so a
        // faded view stays faded.
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }
}
