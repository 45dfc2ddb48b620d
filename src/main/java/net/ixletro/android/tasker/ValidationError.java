/*
 * Pairs an error text id with its format arguments. show passes both unchanged to
 * AppUtils.showError with the context given at that time.
 */
package net.ixletro.android.tasker;

import android.content.Context;

/**
 * A failed check of an argument value: the error text's number and its format arguments.
 */
final class ValidationError
{
    final int textId;
    final Object[] args;

    ValidationError(int textId, Object... args)
    {
        this.textId = textId;
        this.args = args;
    }

    void show(Context context)
    {
        AppUtils.showError(context, textId, args);
    }
}
