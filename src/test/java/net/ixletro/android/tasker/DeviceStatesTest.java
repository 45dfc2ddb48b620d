package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// States the monitor reads from the device's sensors, scans and cells; started as MonitorTest
// starts: profiles made in Main, the monitor started by Main's save, the device changed.
@RunWith(RobolectricTestRunner.class)
public class DeviceStatesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> controller;
    private Main main;
    private ServiceController<MonitorService> monitor;
    private ServiceController<ExecuteService> executor;

    @Before
    public void openMain() {
        for (InstanceType type : InstanceType.values())
            SceneManager.removeStatic(type, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UiHelper.getStorageDir().mkdirs();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void stopServices() {
        if (executor != null)
            executor.destroy();
        if (monitor != null)
            monitor.destroy();
        ShadowWifiManager.setSignalLevelInPercent(1f);
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    // a profile of one state from Main's add path, whose new enter task sets var to "yes"
    private void profile(String var, int code, Object... args) {
        AttributeBundle b = new AttributeBundle("State", 1);
        b.putInt("code", code);
        StateContext s = new StateContext(4, b);
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof String)
                s.setArgValue(i, (String) args[i]);
            else
                s.getArgument(i).setValue((Integer) args[i]);
        main.addContext(null, s);
        AlertDialog tasks = dialog();
        shadowOf(tasks).clickOnItem(tasks.getListView().getCount() - 1);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(var.substring(1));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog().dismiss();
        Param set = new Param(547);
        set.setArg(0, var);
        set.setArg(1, "yes");
        main.data.getTaskById(main.selectedProfile.getTaskId(0)).getParams().add(set);
    }

    private void save() throws InterruptedException {
        controller.pause();
        Intent intent;
        do
            intent = shadowOf(app).getNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(MonitorService.class.getName()));
        assertNotNull(intent);
        monitor = Robolectric.buildService(MonitorService.class, intent).create().startCommand(0, 1);
        assertEquals(null, ran());
    }

    // the variable that the started enter task set, null when none started
    private String ran() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null)
            return null;
        assertEquals(null, shadowOf(app).getNextStartedService());
        if (executor != null)
            executor.destroy();
        executor = Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            for (String var : new String[] {"%Light", "%Near", "%Field", "%Wifi", "%Cell"})
                if ("yes".equals(Variables.getValueOrEmpty(app, var))) {
                    Variables.clearVar(app, var);
                    shadowOf(Looper.getMainLooper()).idle();
                    return var;
                }
            Thread.sleep(10);
        }
        return "none set";
    }

    private static Sensor sensor(SensorManager sm, int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(s).setMaximumRange(5);
        shadowOf(sm).addSensor(s);
        return s;
    }

    private String read(SensorManager sm, Sensor s, float... values) throws InterruptedException {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build());
        return ran();
    }

    // light in lux and the field's strength against their ranges; proximity near below the
    // sensor's farthest reading; the listener goes with the monitor
    @Test
    public void sensorStatesFollowTheReadings() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensor(sm, Sensor.TYPE_LIGHT);
        Sensor near = sensor(sm, Sensor.TYPE_PROXIMITY);
        Sensor field = sensor(sm, Sensor.TYPE_MAGNETIC_FIELD);
        profile("%Light", 103, 10, 100);
        profile("%Near", 125);
        profile("%Field", 106, 0, 40, 60);
        save();
        assertEquals(null, read(sm, light, 500));
        assertEquals("%Light", read(sm, light, 50));
        assertEquals(null, read(sm, near, 5));
        assertEquals("%Near", read(sm, near, 0));
        assertEquals(null, read(sm, field, 3, 4, 0));
        assertEquals("%Field", read(sm, field, 30, 40, 0));
        monitor.destroy();
        monitor = null;
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    private String scan(ScanResult... networks) throws InterruptedException {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(networks));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return ran();
    }

    private static ScanResult network(String ssid) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "00:11:22:33:44:55";
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.frequency = 2437;
        return r;
    }

    private static CellInfo cell(int lac, int cid) {
        return CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(lac).setCid(cid).build()).build();
    }

    // a network of the scan by SSID, capabilities, least signal and channel; a cell of the
    // phone's by the %CELLID text of one of the lines
    @Test
    public void nearbyNetworksAndCellsFollowScansAndThePhone() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        profile("%Wifi", 170, "Home*", "", "*WPA*", 5, 6);
        profile("%Cell", 7, "[7,1,*\n[12,34,*");
        save();
        assertEquals(null, scan(network("Work")));
        // the host gives every network one signal level: 2 of 0 to 9
        ShadowWifiManager.setSignalLevelInPercent(0.3f);
        assertEquals(null, scan(network("Work"), network("Home")));
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals("%Wifi", scan(network("Home")));

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setAllCellInfo(Arrays.asList(cell(12, 99), cell(13, 34)));
        assertEquals(null, ran());
        shadowOf(tm).setAllCellInfo(Arrays.asList(cell(12, 99), cell(12, 34)));
        assertEquals("%Cell", ran());
    }
}
