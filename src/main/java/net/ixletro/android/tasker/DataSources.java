/*
 * A static-only holder whose private constructor blocks instances; getNames is its one entry
 * point.
 */
package net.ixletro.android.tasker;

/**
 * The sources of test data that Test (115) offers.
 */
final class DataSources
{
    private DataSources()
    {
    }

    static String[] getNames()
    {
        throw new UnsupportedOperationException("gap: DataSources.getNames");
    }
}
