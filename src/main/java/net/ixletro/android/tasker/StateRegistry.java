/*
 * Holds the fixed table of built-in states and the indexes built from it: a code-to-descriptor
 * map, per-category code lists, a category order, and a display-name array kept parallel to the
 * table. Codes of 1000 and above bypass these indexes; they go to PluginHelper or share one
 * descriptor. The static blocks build every index except the names, so loadNames must run before
 * any built-in name lookup, sorting or XML export. refreshUnavailable probes the device for the
 * features a state needs, and isAvailable reads the result. writeStates and writeStateTags render
 * the registry as XML through EventSpecs.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static registry of built-in states, grouped by category code. Codes of 1000 and above are plugin
 * conditions handled through PluginHelper.
 */
public final class StateRegistry {
	/**
	 * Codes of states the device cannot offer. Null means no probe has run yet, and isAvailable
	 * then reports every code as available.
	 */
	private static Set unavailableStates = null;

	/**
	 * Display names indexed in parallel with stateDefs, so stateNames[x] names stateDefs[x]. Null
	 * until loadNames fills it.
	 */
	private static String[] stateNames;

	/**
	 * Built-in state codes in stateDefs order until sortStates reorders them by display name.
	 * writeStates walks this list.
	 */
	private static List stateIds = new ArrayList();
	/**
	 * Category codes taken from the keys of labelIds. Their first order is whatever HashMap
	 * iteration gives, until sortStates hands them to CategoryRegistry.
	 */
	private static List groupIds = new ArrayList();
	/**
	 * Maps each category code to the built-in state codes filed under it. Group 50 gets a list but
	 * no built-in state, and its size and members are read from PluginHelper instead.
	 */
	private static Map groupStates = new HashMap();
	/**
	 * Category code to the string id that getLabel resolves. Its key set also defines which
	 * categories exist, both for groupIds and for groupStates.
	 */
	public static final Map labelIds = new HashMap();
	static {
		labelIds.put(Integer.valueOf(10), Integer.valueOf(647));
		labelIds.put(Integer.valueOf(15), Integer.valueOf(0));
		labelIds.put(Integer.valueOf(20), Integer.valueOf(1457));
		labelIds.put(Integer.valueOf(30), Integer.valueOf(1136));
		labelIds.put(Integer.valueOf(40), Integer.valueOf(259));
		labelIds.put(Integer.valueOf(50), Integer.valueOf(54));
		labelIds.put(Integer.valueOf(60), Integer.valueOf(266));
		labelIds.put(Integer.valueOf(70), Integer.valueOf(1050));
		labelIds.put(Integer.valueOf(75), Integer.valueOf(525));
		labelIds.put(Integer.valueOf(80), Integer.valueOf(1276));
	}
	/**
	 * Category code to the theme attribute of the icon for that category. getIconAttr throws for a
	 * category missing here.
	 */
	private static final Map iconAttrs;
	static {
		iconAttrs = new HashMap();
		iconAttrs.put(Integer.valueOf(10), Integer
				.valueOf(R.attr.iconContextApp));
		iconAttrs.put(Integer.valueOf(15), Integer
				.valueOf(R.attr.iconDisplay));
		iconAttrs.put(Integer.valueOf(20), Integer
				.valueOf(R.attr.iconComputer));
		iconAttrs.put(Integer.valueOf(70), Integer
				.valueOf(R.attr.iconSensor));
		iconAttrs.put(Integer.valueOf(40), Integer
				.valueOf(R.attr.iconPhone));
		iconAttrs.put(Integer.valueOf(60), Integer
				.valueOf(R.attr.iconBattery));
		iconAttrs.put(Integer.valueOf(80), Integer
				.valueOf(R.attr.iconVariable));
		iconAttrs.put(Integer.valueOf(30), Integer
				.valueOf(R.attr.iconNetwork));
		iconAttrs.put(Integer.valueOf(50), Integer
				.valueOf(R.attr.iconPlugin));
		iconAttrs.put(Integer.valueOf(75), Integer
				.valueOf(R.attr.iconAction));
	}

	public static final int[] stateFlagIds = { 5, 147, 3, 160, 170, 7, 40,
			107, 142, 143, 165 };

	private static final StateInfo unknownState;
	private static final StateInfo[] stateDefs;
	private static Map stateById;
	static {

		// Single descriptor that getStateInfo returns for every code of 1000 and above. It is not
		// in stateDefs, so it never enters stateById, stateIds or a group list.
		unknownState = new StateInfo(1000, -1,
				50, null, null,
				"plugin", 5, 1358, "", 0, 1, 1, 461, "", 0,
				0, 1, 1205,
				"", 0, 0);

		// Each entry's position here is its index into stateNames, because loadNames walks this
		// array in the same order. Every category given must be a labelIds key, or the filing loop
		// below fails.
		stateDefs = new StateInfo[] { new StateInfo(100, 688,
				30, "android.intent.action.AIRPLANE_MODE",
				"android.intent.action.AIRPLANE_MODE", null),

				new StateInfo(140, 1561, 60,
						"android.intent.action.BATTERY_CHANGED",
						"android.intent.action.BATTERY_CHANGED",
						"battery_level", 0, 1322, "0:100", 0, 1, 0,
						559, "0:100", 0, 1),

				new StateInfo(3, 1753, 30, null, null, "bt_connect",
						1, 1205, "btn:1:?", 1, 1, 1, 1550, "bta:1:?",
						1, 0),

				new StateInfo(2, 1265, 30,
						"android.bluetooth.adapter.action.STATE_CHANGED",
						"android.bluetooth.adapter.action.STATE_CHANGED",
						"bt_status", 0, 1220, "", 0, 1),

				new StateInfo(5, 1477, 10, null, null,
						"calendar_entry", 1, 535, "ctit:1:?", 0, 0, 1,
						700, "cloc:1:?", 1, 0, 1, 962, "t:1:?", 1, 0, 0,
						423, "", 0, 0, 1, 1801, "ccal:2:?", 1, 0),

				new StateInfo(7, 303, 40, null, null, "cells_near", 1,
						1113, "t:8", 1, 0, 1, 1241, "t:4:?", 1, 0),

				new StateInfo(80, 1178, 20,
						"android.intent.action.DOCK_EVENT",
						"android.intent.action.DOCK_EVENT", "docked", 0,
						1717, "", 0, 1),

				new StateInfo(30, 1601, 20,
						"android.intent.action.HEADSET_PLUG",
						"android.intent.action.HEADSET_PLUG", "headset",
						0, 1717, "", 0, 1),

				new StateInfo(40, 1159, 40,
						"android.intent.action.PHONE_STATE",
						"android.intent.action.PHONE_STATE", "call", 0,
						617, "", 0, 1, 1, 738, "p:3:?", 1, 1),

				new StateInfo(50, 1153, 20,
						"android.intent.action.CONFIGURATION_CHANGED",
						"android.intent.action.CONFIGURATION_CHANGED",
						"keyboard_out"),

				new StateInfo(103, 1099, 70, null, null,
						"light_level", 0, 1322, "0:100", 0, 1, 0, 559,
						"0:100", 0, 1),

				new StateInfo(106, 226, 70, null, null,
						"magnetic_field", 0, 1581, "", 0, 1, 0, 1322,
						"0:1000", 0, 1, 0, 559, "0:1000", 0, 1),

				new StateInfo(104, 381, 70, null, null, "pressure", 0,
						1322, "0:2000", 0, 1, 0, 559, "0:2000", 0, 1),

				new StateInfo(105, 466, 20,
						"android.intent.action.MEDIA_BUTTON",
						"android.intent.action.MEDIA_BUTTON",
						"media_button", 0, 862, "", 0, 1, 3, 1736, "", 0,
						1, 3, 298, "", 0, 1, 3, 1539, "", 0, 1),

				new StateInfo(107, 550, 40, null, null, "missed_call",
						1, 428, "p:3:?", 1, 1),

				new StateInfo(110, 357, 30,
						"android.net.conn.CONNECTIVITY_CHANGE",
						"android.net.conn.CONNECTIVITY_CHANGE",
						"mobile_connect", 3, 445, "", 0, 0, 3, 1419,
						"", 0, 0, 3, 1596, "", 0, 0, 3, 861, "", 0, 0),

				new StateInfo(122, 1181, 15, null, null,
						"display_orientation", 0, 883, "", 0, 1),

				new StateInfo(123, 90, 15, null, null, "display_state",
						0, 883, "", 0, 1),

				new StateInfo(175, 1743, 15,
						"android.intent.action.DREAMING_STARTED",
						"android.intent.action.DREAMING_STOPPED",
						"dreaming"),

				new StateInfo(142, 1226, 75, null, null,
						"profile_active", 1, 1205, "prof:1", 0, 1),

				new StateInfo(143, 440, 75, null, null, "task_running",
						1, 1205, "m:1", 0, 1),

				new StateInfo(120, 564, 70, null, null, "orientation", 0,
						883, "", 0, 1),

				new StateInfo(125, 292, 70, null, null, "proximity"),

				new StateInfo(10, 1538, 60,
						"android.intent.action.ACTION_POWER_CONNECTED",
						"android.intent.action.ACTION_POWER_DISCONNECTED",
						"power", 0, 1626, "", 0, 1),

				new StateInfo(145, 1375, 40, null, null,
						"signal_strength", 0, 1322, "0:8", 0, 1, 0, 559,
						"0:8", 0, 1),

				new StateInfo(147, 422, 10, null, null,
						"unread_ms", 0, 1717, "", 0, 1, 1, 20,
						"sms:2:?", 1, 1, 1, 59, "t:2:?", 0, 0),

				new StateInfo(150, 1137, 20,
						"android.intent.action.UMS_CONNECTED",
						"android.intent.action.UMS_DISCONNECTED",
						"usb_connect", 0, 435, "", 0, 1),

				new StateInfo(165, 1798, 80, null, null,
						"variable_value", 1, 1205, "var:1", 0, 1, 0,
						1488, "", 0, 1, 1, 824, "t:3", 0, 1),

				new StateInfo(160, 1140, 30,
						"android.net.conn.CONNECTIVITY_CHANGE",
						"android.net.conn.CONNECTIVITY_CHANGE",
						"wifi_connect", 1, 305, "ssid:1:?", 1, 0, 1,
						1463, "mac:1:?", 1, 0, 1, 293, "t:1:?", 1, 0),

				new StateInfo(170, 1056, 30, null, null, "wifi_near", 1,
						305, "ssid:1:?", 1, 0, 1, 1463, "mac:1:?", 1, 0,
						1, 1449, "let:1:?", 0, 0, 0, 1031, "0:9", 0, 0,
						0, 585, "0:14:?", 0, 0, 3, 1314, "", 0, 0) };

		StateRegistry.stateById = new HashMap();

		// Registers every category with an empty list before any state is filed, so the lookup in
		// the next loop finds a list for each known category.
		Set<Integer> labelCodes = labelIds.keySet();
		for (Integer categoryCode : labelCodes) {
			groupIds.add(categoryCode);
			groupStates.put(categoryCode, new ArrayList());
		}

		// Files each state under its code and appends its code to its category's list. A category
		// absent from labelIds would make that get return null, and class initialisation would
		// throw.
		for (int x = 0; x < stateDefs.length; x++) {
			final StateInfo s = stateDefs[x];
			stateIds.add(Integer.valueOf(s.code));
			StateRegistry.stateById.put(Integer.valueOf(s.code), s);
			((List) groupStates.get(s.category)).add(Integer.valueOf(s.code));
		}

		// Names are resolved through a Context, which loadNames receives and static initialisation
		// does not have, so they stay unset here.
		StateRegistry.stateNames = null;
	}

	/**
	 * True only for codes in stateDefs; plugin codes of 1000 and above return false.
	 */
	public static boolean isKnown(int visCode) {
		return StateRegistry.stateById.containsKey(Integer
				.valueOf(visCode));
	}

	/**
	 * Codes below 1000 resolve through stateById and give null when unregistered. Every code of
	 * 1000 and above gets unknownState, so 1005 and 2000 share one descriptor.
	 */
	public static StateInfo getStateInfo(int visCode) {
		return (visCode < 1000) ? (StateInfo) stateById.get(Integer
				.valueOf(visCode)) : unknownState;
	}

	/**
	 * Plugin codes ask PluginHelper. Built-in codes are found by a linear scan of stateDefs and
	 * read from the parallel stateNames array. An unregistered code gives null, while a registered
	 * one throws if loadNames has not run.
	 */
	public static String getStateName(int visCode) {
		if (visCode >= 1000) {
			return PluginHelper.getName(PluginType.Condition, visCode);
		}

		String result = null;
		for (int x = 0; x < stateDefs.length; x++) {
			if (stateDefs[x].code == visCode) {
				result = stateNames[x];
				break;
			}
		}

		return result;
	}

	/**
	 * Unboxes the labelIds entry directly, so a category code without a label throws
	 * NullPointerException.
	 */
	public static String getLabel(Resources res, int categoryCode) {
		return Strings.getString(res, ((Integer) labelIds.get(Integer
				.valueOf(categoryCode))).intValue(), new Object[0]);
	}

	/**
	 * Looks the code up in stateById only, so plugin codes and unregistered codes throw rather
	 * than falling back to unknownState.
	 */
	public static String getDescription(int visCode) {
		return ((StateInfo) stateById.get(Integer.valueOf(visCode)))
				.getExitAction();
	}

	/**
	 * Same lookup rule as getDescription: built-in codes only.
	 */
	public static String getTitle(int visCode) {
		return ((StateInfo) stateById.get(Integer.valueOf(visCode)))
				.getEnterAction();
	}

	/**
	 * Requires a built-in code; a plugin code finds no stateById entry and throws.
	 */
	public static int getOptionLimit(int visCode, int opIndex) {
		return ArgTable.getMax(((StateInfo) stateById.get(Integer
				.valueOf(visCode))).getArgSpec(opIndex));
	}

	/**
	 * Computed exactly as getOptionLimit. isOptionSupported and getValueText compare against this
	 * value.
	 */
	public static int getOptionKind(int visCode, int opIndex) {
		return ArgTable.getMax(((StateInfo) stateById.get(Integer
				.valueOf(visCode))).getArgSpec(opIndex));
	}

	/**
	 * Goes through getStateInfo, so plugin codes read the argument name ids of unknownState.
	 */
	public static String getOptionLabel(Resources res, int visCode,
			int opIndex) {
		return Strings.getString(res,
				getStateInfo(visCode).getArgNameId(opIndex), new Object[0]);
	}

	public static String getOptionText(int visCode, int opIndex) {
		return ArgTable.getName(getStateInfo(visCode).getArgSpec(opIndex));
	}

	/**
	 * True when the value from getOptionKind is at most 1000, for every option of state 104, and
	 * for options 1 and 2 of state 106. Option 0 of state 106 with a value of 1001 is therefore
	 * unsupported.
	 */
	public static boolean isOptionSupported(int visCode, int opIndex) {
		return getOptionKind(visCode, opIndex) <= 1000
				|| (visCode == 104)
				|| ((visCode == 106) && ((opIndex == 1) || (opIndex == 2)));
	}

	/**
	 * True when the argument spec is not optional. isOptionHidden computes the same test, and
	 * writeStates uses both.
	 */
	public static boolean isOptionSet(int visCode, int opIndex) {
		return !ArgTable.isOptional(getStateInfo(visCode).getArgSpec(
				opIndex));
	}

	public static Visibility getOptionValue(int visCode, int opIndex) {
		return getStateInfo(visCode).getVisibility(opIndex);
	}

	public static boolean isOptionHidden(int visCode, int opIndex) {
		return !ArgTable.isOptional(getStateInfo(visCode).getArgSpec(
				opIndex));
	}

	/**
	 * The argument kind decides the XML type in writeStates. Kind 0 leads to a name-table lookup,
	 * and kinds 0 and 1 feed the hidden-name test.
	 */
	public static int getOptionFlags(int visCode, int opIndex) {
		return getStateInfo(visCode).getArgKind(opIndex);
	}

	public static int getOptionCode(int visCode, int opIndex) {
		return ArgTable.getDefault(getStateInfo(visCode).getArgSpec(opIndex));
	}

	public static String getKeyword(int visCode) {
		return getStateInfo(visCode).getName();
	}

	/**
	 * Every code of 1000 and above counts as a plugin condition.
	 */
	public static boolean isCondition(int visCode) {
		return visCode >= 1000;
	}

	/**
	 * Plugin codes report the argument count of unknownState.
	 */
	public static int getOptionCount(int visCode) {
		return getStateInfo(visCode).getArgCount();
	}

	/**
	 * Defaults to the decimal text of value, so 7 gives "7". Only option 2 of state 106 swaps in
	 * string 1392, and only when value equals that option's getOptionKind result.
	 */
	public static String getValueText(Resources res, int visCode,
			int opIndex, int value) {
		String vName = Integer.toString(value);
		final int vKind = getOptionKind(visCode, opIndex);
		if (visCode == 106 && opIndex == 2 && value == vKind) {
			vName = Strings.getString(res, 1392, new Object[0]);
		}
		return vName;
	}

	/**
	 * Returns a fixed list of strings, a string-array resource, or null when the option has no
	 * named values. writeStates reads null as a value-or-variable argument. States 150 and 106
	 * supply names for option 0 only, while the other listed states ignore opIndex.
	 */
	public static String[] getOptionNames(Resources res, final int visCode, final int opIndex) {
		String[] result = null;

		// -1 marks no array resource. 0 is a real id here and is used for state 5.
		int nameId = -1;
		if (visCode == 150 && opIndex == 0) {
			result = USBOptions.getOptionNames(res);
		} else if (visCode == 40) {
			result = Strings.getStrings(res, new int[] { 982,
					1631, 1392 });
		} else if (visCode == 80) {
			nameId = 48;
		} else if (visCode == 122) {
			nameId = 11;
		} else if ((visCode == 123) || (visCode == 2)) {
			result = Strings.getStrings(res,
					new int[] { 1023, 281 });
		} else if (visCode == 106) {
			if (opIndex == 0) {
				result = Strings.getStrings(res, new int[] { 449 });
			}
		} else if (visCode == 10) {
			nameId = 21;
		} else if (visCode == 120) {
			nameId = 87;
		} else if (visCode == 30) {
			nameId = 30;
		} else if ((visCode == 5)) {
			nameId = 0;
		} else if (visCode == 165) {
			nameId = 76;
		} else if (visCode == 105) {
			nameId = 72;
		} else if (visCode == 147) {
			nameId = 37;
		}

		// An array resource is loaded only when no fixed list was picked above.
		if (result == null) {
			if (nameId != -1) {
				result = Strings.getStringArray(res, nameId);

			}
		}

		return result;
	}

	/**
	 * Counts category groups, not states: one entry per labelIds key.
	 */
	public static int getStateCount() {
		return groupIds.size();
	}

	/**
	 * categoryIndex is a position in groupIds, not a category code, so the same index can name a
	 * different category after sortStates.
	 */
	public static int getGroupId(int categoryIndex) {
		return ((Integer) groupIds.get(categoryIndex)).intValue();
	}

	/**
	 * The int is boxed for the lookup, and an unknown category throws when its null result is
	 * unboxed.
	 */
	public static int getIconAttr(int categoryCode) {
		return ((Integer) iconAttrs.get(categoryCode))
				.intValue();
	}

	/**
	 * groupIndex is a position in groupIds. Together with getStateIndex, a caller can iterate from
	 * 0 up to this size for each group.
	 */
	public static int getGroupSize(int groupIndex) {
		// plugin conditions are counted separately
		final int cat = getGroupId(groupIndex);
		return (cat == 50) ? PluginHelper.getCount(PluginType.Condition)
				: ((List) groupStates.get(Integer.valueOf(cat)))
						.size();
	}

	/**
	 * Returns a state code, not an index. The plugin group 50 takes it from PluginHelper instead of
	 * groupStates.
	 */
	public static int getStateIndex(int categoryIndex, int index) {
		final int category = getGroupId(categoryIndex);
		return (category == 50) ? PluginHelper.getCode(PluginType.Condition, index)
				: ((Integer) ((List) groupStates.get(Integer
						.valueOf(category))).get(index)).intValue();
	}

	/**
	 * Resolves every stateDefs name id through the Context into stateNames at the same index. It
	 * must run before getStateName, getSortedNames, filterNames, getIdByName, sortStates and
	 * writeStates, all of which read stateNames.
	 */
	public static void loadNames(Context c) {
		stateNames = new String[stateDefs.length];
		for (int x = 0; x < stateDefs.length; x++) {
			stateNames[x] = Strings.getString(c,
					stateDefs[x].getNameId(), new Object[0]);
		}
	}

	/**
	 * Passes stateNames as currently loaded, which is null before loadNames, alongside the
	 * parallel stateDefs array.
	 */
	public static void addFeatureStates(Context c, FeatureHost host, boolean showAll, List features) {
		FeatureFinder.addFeatures(c, host, FeatureType.FeatureState, stateNames, "sh",
				stateDefs, showAll, features);
	}

	/**
	 * x walks stateDefs in step with stateNames, so each name is checked against its own entry's
	 * category, and names in category 90 are dropped. Sorting uses natural String order, so unlike
	 * StateNameComparator it is case-sensitive: "Zebra" sorts before "apple".
	 */
	public static List getSortedNames() {
		List textList = new ArrayList();

		int x = 0;
		for (String name : stateNames) {
			if (stateDefs[x++].category != 90) {
				textList.add(name);
			}
		}

		Collections.sort(textList);

		return textList;
	}

	public static List filterNames(String filter) {
		return AppUtils.filter(stateNames, filter);
	}

	/**
	 * Maps a display name back to a code through the parallel arrays. Returns -1 for null or for a
	 * name that AppUtils.indexOf does not find.
	 */
	public static int getIdByName(final String s) {
		int id = -1;

		if (s != null) {
			final int index = AppUtils.indexOf(s, stateNames);
			if (index != -1) {
				id = stateDefs[index].code;
			}
		}

		return id;
	}

	/**
	 * Reorders groupIds via CategoryRegistry and stateIds by name. The comparator reads
	 * stateNames, so loadNames must come first. Group indexes and writeStates output order change
	 * afterwards.
	 */
	public static void sortStates(Context c) {
		CategoryRegistry.sortCategories(c, 85, 90, groupIds,
				labelIds);

		Collections.sort(stateIds, new StateNameComparator());
	}

	/**
	 * Rebuilds the set, and rescans plugin conditions, only on the first call or when force is
	 * set. Both this and isAvailable are synchronized, so a reader waits until the new set is
	 * filled.
	 */
	public static synchronized void refreshUnavailable(Context mContext,
			boolean force) {
		// collects states not available on the current device
		if ((unavailableStates == null) || force) {
			unavailableStates = new HashSet();
			PluginHelper.scan(mContext, PluginType.Condition);

			final PackageManager pm = mContext.getPackageManager();

			boolean calendarInstalled = false;
			// Without a PackageManager, the calendar, SMS and dream-service checks are skipped.
			// calendarInstalled then stays false, so state 5 is still marked unavailable.
			if (pm != null) {
				// Any one installed package from CalendarHelper's list makes state 5 available.
				for (int x = 0; x < CalendarHelper.getPackageCount(); x++) {
					if (CalendarHelper.isInstalled(pm, x)) {
						calendarInstalled = true;
					}
				}

				if (!AppUtils.supportsSms(pm)) {
					unavailableStates.add(Integer.valueOf(147));
				}

				// State 175 needs at least one service answering this dream-service intent; no
				// match marks it unavailable.
				final Intent i = new Intent("android.service.dreams.DreamService");
				i.addCategory("android.intent.category.DEFAULT");
				final List iServices = pm.queryIntentServices(i, 0);
				if (AppUtils.isEmpty(iServices)) {
					unavailableStates.add(Integer.valueOf(175));
				}
			}

			// State 175 can be added twice, by the empty service query and by an SDK below 17; the
			// set keeps one entry.
			if (AppUtils.getSdkVersion() < 17) {
				unavailableStates.add(Integer.valueOf(175));
			}

			if (!calendarInstalled) {
				unavailableStates.add(Integer.valueOf(5));
			}

			if (!AppUtils.hasSensor(mContext,
					Sensor.TYPE_ACCELEROMETER)) {
				unavailableStates.add(Integer.valueOf(120));
			}
			if (!AppUtils.hasSensor(mContext, Sensor.TYPE_PROXIMITY)) {
				unavailableStates.add(Integer.valueOf(125));
			}
			if (!AppUtils.hasSensor(mContext, Sensor.TYPE_LIGHT)) {
				unavailableStates.add(Integer.valueOf(103));
			}
			if (!AppUtils.hasSensor(mContext, Sensor.TYPE_PRESSURE)) {
				unavailableStates.add(Integer.valueOf(104));
			}
			if (!AppUtils.hasSensor(mContext,
					Sensor.TYPE_MAGNETIC_FIELD)) {
				unavailableStates.add(Integer.valueOf(106));
			}

			// With no telephony service, states 40, 7 and 145 are marked unavailable. A missing
			// Wi-Fi service marks only state 170.
			if (mContext.getSystemService(Context.TELEPHONY_SERVICE) == null) {
				unavailableStates.add(Integer.valueOf(40));
				unavailableStates.add(Integer.valueOf(7));
				unavailableStates.add(Integer.valueOf(145));
			}

			if (mContext
					.getSystemService(android.content.Context.WIFI_SERVICE) == null) {
				unavailableStates.add(Integer.valueOf(170));
			}
		}
	}

	/**
	 * Before the first refresh, every code reads as available.
	 */
	public static synchronized boolean isAvailable(int visibilityCode) {
		return (unavailableStates == null)
				|| !unavailableStates.contains(Integer
						.valueOf(visibilityCode));
	}

	// XML

	public static void writeStates(Resources res,
			@SuppressWarnings("unused") boolean dashCase,
			StringBuilder sO) {
		// Walks only built-in codes in stateIds order, so plugin states are left out, and the
		// order follows sortStates once it has run.
		for (Integer stateCode : (List<Integer>) stateIds) {
			final StateInfo state = StateRegistry
					.getStateInfo(stateCode.intValue());

			final int opCount = state.getArgCount();

			// The state name comes from getStateName, which needs loadNames to have run.
			EventSpecs.appendEventOpenTag(sO, "state",
					stateCode.intValue(), StateRegistry
							.getStateName(stateCode.intValue()),
					opCount, null);

			if (opCount > 0) {
				sO.append(">");

				for (int opIndex = 0; opIndex < opCount; opIndex++) {

					int opFlags = getOptionFlags(stateCode
							.intValue(), opIndex);
					final String typeName = ArgTable.getTypeName(opFlags);
					String opType = typeName;

					String[] nameTable = null;
					// Kind 0 arguments become named options when getOptionNames has a list for
					// them, and value-or-variable fields otherwise. Other kinds keep the type name
					// from ArgTable.
					if (opFlags == 0) {
						nameTable = getOptionNames(res, stateCode
								.intValue(), opIndex);
						if (nameTable != null) {
							opType = "option";
						} else {
							nameTable = null;
							opType = "valueOrVariable";
						}
					}

					final String opName = getOptionLabel(res,
							stateCode.intValue(), opIndex);
					// && binds tighter than ||, so the name is hidden for kind 0 or kind 1 when
					// the spec is optional. A kind 2 argument is never hidden.
					final boolean hideOpName = (getOptionFlags(stateCode
							.intValue(), opIndex) == 0)
							&& !StateRegistry.isOptionHidden(
									stateCode.intValue(), opIndex) || (getOptionFlags(stateCode
							.intValue(), opIndex) == 1)
							&& !StateRegistry.isOptionSet(stateCode
									.intValue(), opIndex);

					Visibility v = StateRegistry.getOptionValue(stateCode.intValue(), opIndex);

					EventSpecs.appendArgXml(sO, opIndex, opName,
							typeName, opType, nameTable, hideOpName, v);
				}

				// States with arguments get a separate closing tag after their argument elements.
				sO.append("\n</state>\n");
			} else {
				// close without arg tags
				sO.append("/>\n");
			}
		}
	}

	public static void writeStateTags(StringBuilder outputBuffer) {
		// tags only, without args
		List stateCodes = new ArrayList();
		// Copies stateIds, so appending plugin codes leaves the registry's list unchanged. Plugin
		// codes follow all built-in ones, in PluginHelper index order.
		stateCodes.addAll(stateIds);
		for (int extraStateCode = 0; extraStateCode < PluginHelper
				.getCount(PluginType.Condition); extraStateCode++) {
			stateCodes.add(Integer.valueOf(PluginHelper.getCode(
					PluginType.Condition, extraStateCode)));
		}

		// Only plugin codes carry a name; built-in tags get null. stateNames is never read here,
		// so this works before loadNames has run.
		for (Integer stateCode : (List<Integer>) stateCodes) {
			final String name = StateRegistry
					.isCondition(stateCode.intValue()) ? StateRegistry
					.getStateName(stateCode.intValue()) : null;
			EventSpecs.appendTagStart(outputBuffer, "state",
					stateCode.intValue(), name);
			outputBuffer.append("/>\n");
		}
	}
}
