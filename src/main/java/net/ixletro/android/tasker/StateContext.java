/*
 * A profile state condition: a numeric state code plus a list of arguments whose kinds come from
 * the StateInfo that StateRegistry holds for that code. The bundle constructor and serialize
 * mirror each other by writing the code and each argument under indexed "arg" keys, and
 * duplicateContext copies through that round trip. holds checks the live device against the
 * arguments for each code, reading sticky broadcasts, system services, content providers and
 * readings stored by MonitorService, with variables in the arguments expanded first. compareTo
 * orders contexts by code.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A state context (types 4 to 6): a state code from StateRegistry (1000 and up are plugin
 * conditions) with arguments in the kinds its StateInfo gives.
 */
public class StateContext extends ProfileContext implements ArgList
{
	private final int code;
	private final List args = new ArrayList(); // BaseArg

	public StateContext(int type, AttributeBundle b)
	{
		super(type);
		// The bundle must be a "State" bundle of version 1 before any field is read.
		b.verify("State", 1);
		code = b.getInt("code");
		final StateInfo info = StateRegistry.getStateInfo(code);
		// The argument count comes from StateInfo, not from the bundle, so each argument is read
		// with the kind its index has now, and stored arguments beyond that count are not read.
		for (int i = 0; i < info.getArgCount(); i++)
			args.add(BaseArg.fromBundle(info.getArgKind(i), b.getBundle(AttributeBundle.indexedKey("arg", i))));
		// The base ProfileContext fields are restored last, from the same bundle.
		restoreFrom(b);
	}

	@Override
	public final AttributeBundle serialize(int flags)
	{
		final AttributeBundle b = new AttributeBundle("State", 1);
		b.putInt("code", code);
		for (int i = 0; i < args.size(); i++)
			b.putBundle(AttributeBundle.indexedKey("arg", i), ((BaseArg)args.get(i)).toBundle(flags));
		saveTo(b);
		return b;
	}

	public final int getStateId() { return code; }

	@Override
	public final int getArgCount() { return args.size(); }

	@Override
	public final int getArgType(int idx) { return StateRegistry.getStateInfo(code).getArgKind(idx); }

	/**
	 * These casts throw ClassCastException when the argument at idx is of another kind, so callers
	 * must know the kind from getArgType.
	 */
	@Override
	public final TextArg getTextArg(int idx) { return (TextArg)args.get(idx); }

	@Override
	public final Argument getArgument(int idx) { return (Argument)args.get(idx); }

	@Override
	public final Attribute getAttribute(int idx) { return (Attribute)args.get(idx); }

	// Unset falls back to the state's default for the argument
	@Override
	public final Visibility getVisibility(int idx)
	{
		final Visibility v = ((BaseArg)args.get(idx)).getVisibilitySetting();
		// For example, an argument left Unset takes StateRegistry's default visibility for this
		// code and index.
		return v == Visibility.Unset ? StateRegistry.getOptionValue(code, idx) : v;
	}

	@Override
	public final void setArgValue(int idx, String value) { getTextArg(idx).setValue(value); }

	// the state's name, then the arguments that are set
	@Override
	public final String getDescription(Resources res)
	{
		final String name = String.valueOf(StateRegistry.getStateName(code));
		final StringBuilder sb = new StringBuilder(name);
		for (int i = 0; i < args.size(); i++) {
			final Object arg = args.get(i);
			String t = ((BaseArg)arg).getText();
			// a chosen option shows its name, as the editor shows it
			final String[] options = arg instanceof Argument && ((Argument)arg).hasValue() && !((Argument)arg).isVariable()
				? StateRegistry.getOptionNames(res, code, i) : null;
			// A value past the end of the option names keeps the argument's own text.
			if (options != null && ((Argument)arg).getValue() < options.length)
				t = options[((Argument)arg).getValue()];
			// Empty texts are skipped. The length check tells whether anything follows the name
			// yet: a name "X" with texts "a", "" and "b" gives "X a, b".
			if (t.length() > 0)
				sb.append(sb.length() == name.length() ? " " : ", ").append(t);
		}
		return sb.toString();
	}

	// an int option: its value, or the number its variable holds (-1 when none)
	private int intArg(Context c, int idx)
	{
		final Argument a = getArgument(idx);
		// A variable's text that does not parse as a number, such as "abc", gives -1, which then
		// fails most range checks.
		final Integer v = a.isVariable() ? AppUtils.parseInteger(Variables.getVarText(c, a.getVariable())) : Integer.valueOf(a.getValue());
		return v == null ? -1 : v.intValue();
	}

	// a text option with its variables expanded
	private String textArg(Context c, int idx)
	{
		return Variables.getVarText(c, getTextArg(idx).getValue());
	}

	// an empty pattern matches anything
	private boolean textMatches(Context c, int idx, String value)
	{
		final String pattern = textArg(c, idx);
		// A null value is matched as "", so a non-empty pattern against a missing name fails
		// unless the pattern matches empty text.
		return pattern.length() == 0 || Wildcards.matches(pattern, value == null ? "" : value);
	}

	// a phone number against a number pattern, which may name a contact, as events match them
	private boolean numberMatches(Context c, int idx, String number)
	{
		final String pattern = textArg(c, idx);
		return pattern.length() == 0 || PhoneNumbers.phoneNumbersMatch(c.getContentResolver(), pattern, number);
	}

	// a provider's rows where the columns have the values; null when it can't be read
	private static Cursor rows(Context c, Uri uri, String[] columns, String where, String... values)
	{
		try {
			// A denied permission is logged and returns null; query itself may also return null,
			// and every caller checks for it.
			return c.getContentResolver().query(uri, columns, where, values, null);
		}
		catch (SecurityException e) {
			Log.warn("StateContext", uri + ": " + e);
			return null;
		}
	}

	private static Intent sticky(Context c, String action)
	{
		// Registering a null receiver only returns the last sticky broadcast for the action, or
		// null when there has been none; nothing stays registered.
		return c.registerReceiver(null, new IntentFilter(action));
	}

	// a sensor's reading in the range of the int options from and from + 1
	private boolean inRange(Context c, float value, int from)
	{
		// Both ends are inclusive; for example, options 10 and 100 hold for a reading of 100 but
		// not for 100.5.
		return value >= intArg(c, from) && value <= intArg(c, from + 1);
	}

	// a cell in the text that %CELLID gives it (CellLocation's); null for other kinds
	private static String cellText(CellIdentity id)
	{
		if (id instanceof CellIdentityCdma) {
			final CellIdentityCdma cdma = (CellIdentityCdma)id;
			// A CDMA cell is printed through CdmaCellLocation, and every other known kind through
			// the GsmCellLocation format below.
			final CdmaCellLocation l = new CdmaCellLocation();
			l.setCellLocationData(cdma.getBasestationId(), cdma.getLatitude(), cdma.getLongitude(), cdma.getSystemId(), cdma.getNetworkId());
			return l.toString();
		}
		final Bundle b = new Bundle();
		if (id instanceof CellIdentityGsm) {
			b.putInt("lac", ((CellIdentityGsm)id).getLac());
			b.putInt("cid", ((CellIdentityGsm)id).getCid());
		}
		else if (id instanceof CellIdentityWcdma) {
			b.putInt("lac", ((CellIdentityWcdma)id).getLac());
			b.putInt("cid", ((CellIdentityWcdma)id).getCid());
			b.putInt("psc", ((CellIdentityWcdma)id).getPsc());
		}
		else if (id instanceof CellIdentityLte) {
			// LTE's tac and ci go under the lac and cid keys, so they print in the same form as
			// GSM cells.
			b.putInt("lac", ((CellIdentityLte)id).getTac());
			b.putInt("cid", ((CellIdentityLte)id).getCi());
		}
		else
			return null;
		return new GsmCellLocation(b).toString();
	}

	/**
	 * Whether the device is in this state now. States whose judging the code does not give never
	 * hold: the orientation (120, its choices), the media button (105) and plugin conditions (their query).
	 * Options with fixed names count from 0 in the order of their names.
	 */
	final boolean holds(Context c)
	{
		switch (code) {
		case 165: {
			// variable, operator (the If operators without the empty first one), value
			final String name = getTextArg(0).getValue();
			final String value = Variables.isSetIn(c, name, null) ? Variables.getValueOrEmpty(c, name) : null;
			// Adding 1 shifts the option to ConditionOps' numbering, whose first operator is the
			// empty one; for example, option 0 becomes operator 1. An unset variable is tested as
			// "" with false as its set flag.
			return ConditionOps.test(intArg(c, 1) + 1, value == null ? "" : value, textArg(c, 2), value != null);
		}
		case 140: {
			final Intent battery = sticky(c, Intent.ACTION_BATTERY_CHANGED);
			final int level = battery == null ? -1 : AppUtils.getBatteryLevel(battery.getExtras());
			// A level of -1 from a missing broadcast fails whatever the range, and the range is
			// inclusive at both ends.
			return level >= 0 && level >= intArg(c, 0) && level <= intArg(c, 1);
		}
		case 10: {
			// source: any, AC, USB, wireless
			final Intent battery = sticky(c, Intent.ACTION_BATTERY_CHANGED);
			final int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			final int source = intArg(c, 0);
			// Options 1 and 2 equal BatteryManager's AC and USB plug values, but wireless is a
			// different value, so option 3 is mapped to it. Option 0 accepts any source as long as
			// something is plugged in.
			return plugged != 0 && (source <= 0 || plugged == (source == 3 ? BatteryManager.BATTERY_PLUGGED_WIRELESS : source));
		}
		case 100:
			return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		case 2: {
			// on, off
			boolean on = false;
			try {
				final BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
				on = bt != null && bt.isEnabled();
			}
			catch (SecurityException e) {
				Log.warn("StateContext", "bluetooth: " + e);
			}
			// Option 0 means on, so the state holds when on is true for option 0 or false for
			// option 1.
			return on == (intArg(c, 0) == 0);
		}
		case 123:
			// on, off
			return MonitorService.isScreenOn() == (intArg(c, 0) == 0);
		case 122:
			// portrait, landscape
			return c.getResources().getConfiguration().orientation == intArg(c, 0) + 1;
		case 50:
			return c.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
		case 30: {
			// any, with a microphone, without
			final Intent plug = sticky(c, Intent.ACTION_HEADSET_PLUG);
			final int type = intArg(c, 0);
			// The state extra is 1 while a headset is plugged in; type 1 requires the microphone
			// flag and type 2 requires its absence.
			return plug != null && plug.getIntExtra("state", 0) == 1 && (type <= 0 || (plug.getIntExtra("microphone", 0) == 1) == (type == 1));
		}
		case 80: {
			// any, then the dock kinds by Intent's EXTRA_DOCK_STATE
			final Intent dock = sticky(c, Intent.ACTION_DOCK_EVENT);
			final int state = dock == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED : dock.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
			// Option n is compared directly with the dock state value n, and option 0 accepts any
			// dock.
			return state != Intent.EXTRA_DOCK_STATE_UNDOCKED && (intArg(c, 0) <= 0 || intArg(c, 0) == state);
		}
		case 142:
			return MonitorService.isProfileActive(textArg(c, 0));
		case 143: {
			final String running = ExecuteService.getRunningTaskNames();
			// The names are separated by commas, and any one match is enough; a null list never
			// holds.
			if (running != null)
				for (String name : running.split(","))
					if (textMatches(c, 0, name))
						return true;
			return false;
		}
		case 145: {
			// the phone's level (0 to 4) on the option's scale of 0 to 8
			final int level = MonitorService.getCellSignal();
			// The level is doubled to the option's scale; for example, level 3 gives 6, which
			// holds for options 4 and 8.
			return level >= 0 && level * 2 >= intArg(c, 0) && level * 2 <= intArg(c, 1);
		}
		case 160: {
			// SSID, MAC, IP
			final WifiManager wm = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			// A network id of -1 means no network is joined.
			if (info == null || info.getNetworkId() == -1)
				return false;
			final int ip = info.getIpAddress();
			return textMatches(c, 0, info.getSSID().replace("\"", "")) && textMatches(c, 1, info.getBSSID())
				&& textMatches(c, 2, (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24));
		}
		case 40: {
			// ringing, off hook (the phone's call states 1 and 2), any; the call's number
			final TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			int state = TelephonyManager.CALL_STATE_IDLE;
			try {
				if (tm != null)
					state = tm.getCallState();
			}
			catch (SecurityException e) {
				Log.warn("StateContext", "call state: " + e);
			}
			final int kind = intArg(c, 0);
			// Kind 2 accepts any active call, while kinds 0 and 1 add 1 to equal the ringing state
			// 1 and the off-hook state 2. The number comes from MonitorService.
			return state != TelephonyManager.CALL_STATE_IDLE && (kind == 2 || kind + 1 == state) && numberMatches(c, 1, MonitorService.getCallNumber());
		}
		case 107: {
			// a missed call not yet seen, by its number
			final Cursor calls = rows(c, CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER },
				CallLog.Calls.TYPE + "=? AND " + CallLog.Calls.NEW + "=?", String.valueOf(CallLog.Calls.MISSED_TYPE), "1");
			boolean found = false;
			if (calls != null) {
				// The loop stops at the first matching number, and the cursor is closed after it.
				while (!found && calls.moveToNext())
					found = numberMatches(c, 0, calls.getString(0));
				calls.close();
			}
			return found;
		}
		case 147: {
			// an unread message in the inbox by sender and text. The first option's kinds
			// other than any (0, as event 7 reads the same list) are hidden texts that no code
			// reads, so they narrow nothing.
			final Cursor sms = rows(c, Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms.ADDRESS, Telephony.Sms.BODY },
				Telephony.Sms.READ + "=?", "0");
			boolean found = false;
			if (sms != null) {
				while (!found && sms.moveToNext())
					found = numberMatches(c, 1, sms.getString(0)) && textMatches(c, 2, sms.getString(1));
				sms.close();
			}
			return found;
		}
		case 5:
			// an event in progress by title, location, description and calendar; the fourth
			// option's choices are hidden texts that no code reads, so they narrow nothing
			try {
				// getEventsAt is given the time in seconds.
				for (Object o : CalendarHelper.getEventsAt(c, System.currentTimeMillis() / 1000)) {
					final CalendarEvent e = (CalendarEvent)o;
					// Index 3 is passed over here.
					if (textMatches(c, 0, e.title) && textMatches(c, 1, e.location) && textMatches(c, 2, e.description) && textMatches(c, 4, e.calendar))
						return true;
				}
			}
			catch (SecurityException e) {
				Log.warn("StateContext", "calendar: " + e);
			}
			return false;
		case 110: {
			// mobile data connected; its four switches are hidden texts that no code reads
			final ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo mobile = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			return mobile != null && mobile.isConnected();
		}
		case 3:
			// a connected device by name and address
			try {
				for (Object d : MonitorService.getConnectedDevices())
					if (textMatches(c, 0, ((BluetoothDevice)d).getName()) && textMatches(c, 1, ((BluetoothDevice)d).getAddress()))
						return true;
			}
			catch (SecurityException e) {
				Log.warn("StateContext", "bluetooth: " + e);
			}
			return false;
		case 175:
		case 150:
			// heard from their start and end broadcasts
			return MonitorService.isStateEntered(code);
		case 103:
		case 104: {
			// light (lux), pressure (hPa): the monitor's last reading
			final float[] v = MonitorService.getReading(code);
			return v != null && inRange(c, v[0], 0);
		}
		case 106: {
			// the field's strength (µT); the first option has a single choice
			final float[] v = MonitorService.getReading(code);
			// The field strength is the length of the three-axis vector; for example, 30, 40 and 0
			// give 50. It is checked against options 1 and 2.
			return v != null && inRange(c, (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]), 1);
		}
		case 125: {
			// near: closer than the farthest that the sensor reads
			final float[] v = MonitorService.getReading(code);
			final Sensor s = ((SensorManager)c.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// Near means a reading below the sensor's maximum range.
			return v != null && s != null && v[0] < s.getMaximumRange();
		}
		case 170: {
			// a network in the last scan: SSID, MAC, capabilities, least signal (0 to 9, as
			// %WIFII gives it), channel (0 for any)
			final WifiManager wm = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null && wm.getScanResults() != null)
				for (ScanResult r : wm.getScanResults())
					if (textMatches(c, 0, r.SSID) && textMatches(c, 1, r.BSSID) && textMatches(c, 2, r.capabilities)
						&& WifiManager.calculateSignalLevel(r.level, 10) >= intArg(c, 3)
						&& (intArg(c, 4) <= 0 || AppUtils.frequencyToChannel(r.frequency) == intArg(c, 4)))
						return true;
			return false;
		}
		case 7: {
			// a cell that the phone reports against the lines of the first option
			final TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			List cells = null; // CellInfo
			try {
				cells = tm == null ? null : tm.getAllCellInfo();
			}
			catch (SecurityException e) {
				Log.warn("StateContext", "cells: " + e);
			}
			if (cells != null)
				for (Object info : cells) {
					final String cell = cellText(((CellInfo)info).getCellIdentity());
					// Each non-blank line is a wildcard pattern, and any line matching any
					// reported cell is enough.
					for (String line : textArg(c, 0).split("\n"))
						if (cell != null && line.trim().length() > 0 && Wildcards.matches(line.trim(), cell))
							return true;
				}
			return false;
		}
		default:
			// Codes without a case here, plugin codes among them, never hold.
			return false;
		}
	}

	@Override
	public int compareTo(Object o) { return code - ((StateContext)o).code; }

	@Override
	public ProfileContext duplicateContext() { return new StateContext(getType(), serialize(0)); }
}
