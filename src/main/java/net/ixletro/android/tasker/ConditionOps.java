package net.ixletro.android.tasker;

/**
 * The operators of an action's If condition, by their position in text array 84 (0 = none).
 */
final class ConditionOps
{
    private ConditionOps()
    {
    }

    /** Whether the operator takes no right side. */
    static boolean isUnary(int op)
    {
        throw new UnsupportedOperationException("gap: ConditionOps.isUnary");
    }
}
