/*
 * List content sources, stored by ordinal in argument 1, so their order must stay the same.
 */
package net.ixletro.android.tasker;

public enum ListMode {
    Manual,
    VarArray,
    Var,
}
