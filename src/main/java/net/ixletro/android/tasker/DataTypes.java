/*
 * A static-only holder whose private constructor blocks instances; getNames is its one other
 * member.
 */
package net.ixletro.android.tasker;

/**
 * The kinds of test data item that Test (115) offers.
 */
final class DataTypes
{
    private DataTypes()
    {
    }

    static String[] getNames()
    {
        throw new UnsupportedOperationException("gap: DataTypes.getNames");
    }
}
