package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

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
		b.verify("State", 1);
		code = b.getInt("code");
		final StateInfo info = StateRegistry.getStateInfo(code);
		for (int i = 0; i < info.getArgCount(); i++)
			args.add(BaseArg.fromBundle(info.getArgKind(i), b.getBundle(AttributeBundle.indexedKey("arg", i))));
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
			final String t = ((BaseArg)args.get(i)).getText();
			if (t.length() > 0)
				sb.append(sb.length() == name.length() ? " " : ", ").append(t);
		}
		return sb.toString();
	}

	// an int option: its value, or the number its variable holds (-1 when none)
	private int intArg(Context c, int idx)
	{
		final Argument a = getArgument(idx);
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
		return pattern.length() == 0 || ArgTypes.matches(pattern, value == null ? "" : value);
	}

	private static Intent sticky(Context c, String action)
	{
		return c.registerReceiver(null, new IntentFilter(action));
	}

	/**
	 * Whether the device is in this state now. States that this device does not report (sensors,
	 * calendar, cells, messages, calls, nearby networks, plugin conditions) never hold. Options
	 * with fixed names count from 0 in the order of their names.
	 */
	final boolean holds(Context c)
	{
		switch (code) {
		case 165: {
			// variable, operator (the If operators without the empty first one), value
			final String name = getTextArg(0).getValue();
			final String value = Variables.isSetIn(c, name, null) ? Variables.getValueOrEmpty(c, name) : null;
			return ConditionOps.test(intArg(c, 1) + 1, value == null ? "" : value, textArg(c, 2), value != null);
		}
		case 140: {
			final Intent battery = sticky(c, Intent.ACTION_BATTERY_CHANGED);
			final int level = battery == null ? -1 : AppUtils.getBatteryLevel(battery.getExtras());
			return level >= 0 && level >= intArg(c, 0) && level <= intArg(c, 1);
		}
		case 10: {
			// source: any, AC, USB, wireless
			final Intent battery = sticky(c, Intent.ACTION_BATTERY_CHANGED);
			final int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			final int source = intArg(c, 0);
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
			return plug != null && plug.getIntExtra("state", 0) == 1 && (type <= 0 || (plug.getIntExtra("microphone", 0) == 1) == (type == 1));
		}
		case 80: {
			// any, then the dock kinds by Intent's EXTRA_DOCK_STATE
			final Intent dock = sticky(c, Intent.ACTION_DOCK_EVENT);
			final int state = dock == null ? Intent.EXTRA_DOCK_STATE_UNDOCKED : dock.getIntExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED);
			return state != Intent.EXTRA_DOCK_STATE_UNDOCKED && (intArg(c, 0) <= 0 || intArg(c, 0) == state);
		}
		case 142:
			return MonitorService.isProfileActive(textArg(c, 0));
		case 143: {
			final String running = ExecuteService.getRunningTaskNames();
			if (running != null)
				for (String name : running.split(","))
					if (textMatches(c, 0, name))
						return true;
			return false;
		}
		case 145: {
			// the phone's level (0 to 4) on the option's scale of 0 to 8
			final int level = MonitorService.getCellSignal();
			return level >= 0 && level * 2 >= intArg(c, 0) && level * 2 <= intArg(c, 1);
		}
		case 160: {
			// SSID, MAC, IP
			final WifiManager wm = (WifiManager)c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			if (info == null || info.getNetworkId() == -1)
				return false;
			final int ip = info.getIpAddress();
			return textMatches(c, 0, info.getSSID().replace("\"", "")) && textMatches(c, 1, info.getBSSID())
				&& textMatches(c, 2, (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24));
		}
		case 175:
		case 150:
			// heard from their start and end broadcasts
			return MonitorService.isStateEntered(code);
		default:
			return false;
		}
	}

	@Override
	public int compareTo(Object o) { return code - ((StateContext)o).code; }

	@Override
	public ProfileContext duplicateContext() { return new StateContext(getType(), serialize(0)); }
}
