/*
 * Finds the Bluetooth adapter; useAdapterLookup tells which of the two getters applies on the
 * running API level.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

/**
 * The Bluetooth adapter: through BluetoothManager from API 18, else the default adapter.
 */
final class Bluetooth
{
    private Bluetooth()
    {
    }

    static boolean useAdapterLookup()
    {
        return Build.VERSION.SDK_INT >= 18;
    }

    static BluetoothAdapter getAdapterViaManager(Context context)
    {
        final BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager service gives null instead of throwing.
        return bm == null ? null : bm.getAdapter();
    }

    static BluetoothAdapter getDefaultAdapter()
    {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
