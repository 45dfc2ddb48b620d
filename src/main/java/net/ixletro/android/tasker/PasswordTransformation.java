/*
 * Masks an edit box with the platform password transformation, holding the owning element.
 */
package net.ixletro.android.tasker;

import android.text.method.PasswordTransformationMethod;

final class PasswordTransformation extends PasswordTransformationMethod
{
    final EditTextElement element;

    PasswordTransformation(EditTextElement element)
    {
        this.element = element;
    }
}
