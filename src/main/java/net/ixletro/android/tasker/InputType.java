package net.ixletro.android.tasker;

/**
 * Keyboard kind of a TEXTEDIT element (arg 6) and of the Variable Query scene, stored by ordinal.
 * ActionSpecs.getInputType maps each to android input flags.
 */
public enum InputType
{
    Normal, CapWords, CapLetters, NumericDecimal, NumericInteger, Password, PhoneNumber, PassCode
}
