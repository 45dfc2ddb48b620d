/*
 * Holds a fixed table of event definitions, each with a numeric code, a category and groups of
 * argument values, and builds lookup structures from it once when the class loads: a code-to-spec
 * map, a code list in table order and one code list per category. Static helpers then answer
 * questions about argument types, names and privacy, pick the broadcast actions or accessibility
 * event types to listen for, and write XML describing every event. Localized names live in
 * specNames, which stays null until loadLocalizedNames runs, so the label, name and search helpers
 * need that call first. Availability is tracked in a separate shared set that
 * refreshUnavailableEvents fills from installed packages, telephony, a sensor check and the
 * accessibility service state.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, and the static blocks run once when the class loads, so the table and
 * maps exist before any method here is called.
 */
public final class EventSpecs {

    /**
     * Maps each category code to the value that getCategoryName passes to Strings.getString. Its
     * key set also decides which categories exist, including 999, which has no icon entry.
     */
    public final static Map categoryNames;
    /**
     * Maps a category code to an icon attribute. getCategoryIcon unboxes the lookup, so it only
     * works for the codes listed here, and 999 is not among them.
     */
    private final static Map categoryIcons;

    /**
     * Every spec code in table order; appendEventsXml and appendEventIndex walk this list, so
     * their XML output follows the table.
     */
    private static List<Integer> eventCodes;
    /**
     * Category codes kept as a list so UI code can address them by position. The first order is
     * whatever the HashMap key set yields, until sortEvents reorders it.
     */
    private static List categories;
    /**
     * Maps a code to its EventSpec. Most accessors below read it without a null check, so they
     * need a code that containsEvent accepts.
     */
    private static Map specsByCode;
    /**
     * Maps a category code to the list of event codes in that category. It is seeded with an empty
     * list for each key of categoryNames before the specs are filed.
     */
    private static Map codesByCategory;

    /**
     * The event table; position i here lines up with position i of specNames, which getEventLabel,
     * getEventNames and getCodeByName depend on.
     */
    private final static EventSpec[] specs;
    /**
     * Localized names parallel to specs, null until loadLocalizedNames has run.
     */
    private static String[] specNames;

    // view types
    private static Map viewTypeCodes = new HashMap();

    static {
        viewTypeCodes.put("android.widget.ImageButton", 2);
        viewTypeCodes.put("android.widget.ImageView",   2);
        viewTypeCodes.put("android.widget.ToggleButton",3);
        viewTypeCodes.put("android.widget.CompoundButton",3);
        viewTypeCodes.put("android.widget.CheckBox",    4);
        viewTypeCodes.put("android.widget.Button",      1);
        viewTypeCodes.put("android.widget.TextView",    5);
        viewTypeCodes.put("com.android.launcher2.BubbleTextView",   6);
    }

    /**
     * Returns the mapped number for an exact class name match and 99 for null or any other name.
     * For example, "android.widget.CheckBox" gives 4, while "android.widget.Switch" gives 99.
     */
    public static int getViewType(String className) {
        return className != null && viewTypeCodes.containsKey(className) ?
                ((Integer)viewTypeCodes.get(className)).intValue() : 99;
    }

    /**
     * Codes of events whose requirements are missing on this device. Null means the check has not
     * run yet, and isEventAvailable then reports every code as available.
     */
    private static Set unavailableEvents = null;

    static {
        // args follow the two flags in groups of four values
        specs = new EventSpec[] {

            // battery

            new EventSpec (203,     346, 80,
                    "battery_changed",
                    "android.intent.action.BATTERY_CHANGED", null,
                    true, false),
            new EventSpec (205,     1694, 80,
                    null,
                    "android.intent.action.BATTERY_CHANGED", null,
                    true, false),
            new EventSpec (206,     792, 80,
                    null,
                    "android.intent.action.BATTERY_CHANGED", null,
                    true, false),

            // datetime

            new EventSpec (305,     1533, 10,
                    "alarm",
                    null, null,
                    true, true,
                    1, 957, "t", 0),
            new EventSpec (306,     306, 10,
                    "alarm_done",
                    null, null,
                    true, true),
            new EventSpec (300,     1765, 10,
                    null,
                    "android.intent.action.DATE_CHANGED", null,
                    true, true),
            new EventSpec (302,     1667, 10,
                    "date_set",
                    "android.intent.action.TIME_SET", null,
                    true, false),
            new EventSpec (304,     799, 10,
                    null,
                    "android.intent.action.TIMEZONE_CHANGED", null,
                    true, false),

            // display

            new EventSpec (210,     780, 20,
                    null,
                    "android.intent.action.SCREEN_OFF", null,
                    true, false),
            new EventSpec (208,     859, 20,
                    "screen_on",
                    "android.intent.action.SCREEN_ON", null,
                    true, false),
            new EventSpec (1000,    1733, 20,
                    "user_present",
                    "android.intent.action.USER_PRESENT", null,
                    true, false),

            // files

            new EventSpec (230,     1096, 30,
                    "file",
                    null, null,
                    false, false,
                    1, 737, "f", 0
                    ),
            new EventSpec (224,     1131, 30,
                    "file",
                    null, null,
                    false, false,
                    1, 737, "f", 0
                    ),
            new EventSpec (228,     474, 30,
                    "file",
                    null, null,
                    false, false,
                    1, 737, "f", 0
                    ),
            new EventSpec (222,     1168, 30,
                    "file",
                    null, null,
                    false, false,
                    1, 737, "f", 0
                    ),
            new EventSpec (220,     1472, 30,
                    "file",
                    null, null,
                    false, false,
                    1, 737, "f", 0
                    ),
            new EventSpec (226,     1774, 30,
                    "file",
                    null, null,
                    false, false,
                    1, 737, "f", 0
                    ),

            // sensor

            new EventSpec (3000,    753, 50,
                    "accelerometer_gesture",
                    null, null,
                    false, false,
                    1, 1205, "", 0,
                    1, 944, "acc", 0
                    ),

            new EventSpec (3001,    830, 50,
                    "shake",
                    null, null,
                    false, false,
                    0, 1581, "", 0,
                    0, 1569, "", 0,
                    0, 1076, "", 0
                    ),

            // phone

            new EventSpec (2003,    164, 70,
                    "missed_call",
                    "net.ixletro.android.tasker.MCALLMYUM", null,
                    true, false,
                    1, 428, "p", 1),
            new EventSpec (4,       549, 70,
                    "phone_idle",
                    "android.intent.action.PHONE_STATE", null,
                    true, false),
            new EventSpec (2,       438, 70,
                    "phone_offhook",
                    "android.intent.action.PHONE_STATE", null,
                    true, false),
            new EventSpec (6,        876, 70,
                    "phone_ringing",
                    "android.intent.action.PHONE_STATE", null,
                    true, false,
                    1, 428, "p", 1),
            new EventSpec (7,       656, 70,
                    "received_sms",
                    "net.ixletro.android.tasker.SMSUM", null,
                    false, false,
                    0, 1717, "", 0,
                    1, 20, "sms", 1,
                    1, 59, "t", 0),
            new EventSpec (2010,    1304, 70,
                    "sms_failure",
                    null, null,
                    false, false,
                    1, 1313, "sms", 1),
            new EventSpec (2005,    1612, 70,
                    "sms_success",
                    null, null,
                    false, false,
                    1, 1313, "sms", 1),

            // buttons and media

            new EventSpec (215,   137, 40,
                    "camera_button",
                    "android.intent.action.CAMERA_BUTTON", null,
                    true, true),
            new EventSpec (216,   77, 40,
                    "button_search_long",
                    "android.intent.action.SEARCH_LONG_PRESS", null,
                    true, false),
            new EventSpec (134,   267, 40,
                    "media_mounted",
                    "android.intent.action.MEDIA_MOUNTED", "file",
                    true, false,
                    1, 1668, "t", 0,
                    0, 114, "", 0),
            new EventSpec (136,   1623, 40,
                    "media_removed",
                    "android.intent.action.MEDIA_REMOVED", "file",
                    true, false),
            new EventSpec (135,   244, 40,
                    "media_unmounted",
                    "android.intent.action.MEDIA_UNMOUNTED", "file",
                    true, false),

            // android event

            new EventSpec (599,    520, 90,
                    "intent_received",
                    null, null,
                    true, true,
                    1, 1686, "t:1:?", 0,
                    0, 359, "", 0,
                    0, 359, "", 0,
                    1, 936, "t:1:?", 0,
                    1, 147, "mime:1:?", 0
                    ),
            new EventSpec (411,     1331, 90,
                    "boot_completed",
                    "android.intent.action.BOOT_COMPLETED", null,
                    false, true),
            new EventSpec (413,     555, 90,
                    "shutdown",
                    "android.intent.action.ACTION_SHUTDOWN", null,
                    true, true),
            new EventSpec (422,     1068, 90,
                    null,
                    "android.intent.action.DEVICE_STORAGE_LOW", null,
                    true, true),
            new EventSpec (429,     464, 90,
                    null,
                    "android.intent.action.LOCALE_CHANGED", null,
                    true, false),
            new EventSpec (450,     1727, 90,
                    "new_package",
                    "android.intent.action.PACKAGE_ADDED", "package",
                    true, false,
                    1, 1205, "t", 0),
            new EventSpec (451,     935, 90,
                    "package_removed",
                    "android.intent.action.PACKAGE_REMOVED", "package",
                    true, false,
                    1, 1205, "t", 0),
            new EventSpec (453,     523, 90,
                    "package_updated",
                    "android.intent.action.PACKAGE_ADDED", "package",
                    true, false,
                    1, 1205, "t", 0),

            new EventSpec (307,     1157, 95,
                    null,
                    null, null,
                    false, false),

            new EventSpec (460,     941, 90,
                    null,
                    "android.intent.action.WALLPAPER_CHANGED", null,
                    true, false),

            // variable

            new EventSpec (3060,    1133, 100,
                    "variable_cleared",
                    null, null,
                    false, false,
                    1, 1638, "var", 0),
            new EventSpec (3050,    613, 100,
                    "variable_set",
                    null, null,
                    false, false,
                    1, 1638, "var", 0,
                    1, 824, "t", 0),

            // handy android

            new EventSpec (462,     424, 105,
                    "button_view_clicked",
                    "net.ixletro.android.tasker.ACCESSY", null,
                    true, false,
                    1, 957, "t", 0,
                    0, 376, "", 0,
                    0, 823, "", 0,
                    0, 977, "", 0
                    ),
            new EventSpec (3071,    527, 105,
                    "zoom_click",
                    "net.ixletro.android.zoom.ACTION_CLICK", "widget",
                    true, false,
                    1, 1028, "t", 0,
                    1, 1640, "t", 0
                    ),
            new EventSpec (463,     1244, 105,
                    "new_window",
                    "net.ixletro.android.tasker.NWINNY", null,
                    true, false,
                    1, 957, "t", 0,
                    0, 635, "", 0),

            // notifications

            new EventSpec (461,     1428, 105,
                    "new_notification",
                    "net.ixletro.android.tasker.NNORUM", null,
                    true, false,
                    2, 1591, "", 0,
                    1, 535, "t", 0),
            new EventSpec (2000,    390, 105,
                    "notification_clicked",
                    "net.ixletro.android.tasker.NOTORUM", null,
                    false, false,
                    2, 1591, "", 0,
                    1, 535, "t", 0),

            // email

            new EventSpec (425,     R.string.en_email_received, 110,
                    "received_email",
                    null, "email",
                    true, true,
                    1, 1322, "t", 1,
                    1, 948, "t", 0,
                    1, 1026, "t", 1),

            // third party apps

            new EventSpec (446,     R.string.en_gentlealarm, 110,
                    "gentle_alarm",
                    null, null,
                    true, false,
                    0, 1101, "", 0,
                    1, 1205, "t", 0,
                    1, 917,  "t", 0,
                    1, 1747, "t", 0,
                    0, 1717, "", 0
                    ),

            new EventSpec (428,     R.string.en_kaloer_clock, 110,
                    "kaloer_clock",
                    null, null,
                    true, false,
                    0, 1101, "", 0,
                    1, 1205, "t", 0
                    ),

            new EventSpec (448,     R.string.en_notifymyandroid, 110,
                    "notifymyandroid",
                    "com.usk.app.notifymyandroid.NEW_NOTIFICATION", null,
                    true, false,
                    1, 751, "t", 0,
                    1, 1101, "t", 0,
                    1, 962, "t", 0,
                    1, 1620, "t", 0
                    ),

            new EventSpec (444,     R.string.en_pomodroido, 110,
                    "pomodroido",
                    null, null,
                    true, false,
                    0, 1101, "", 0
                    ),

            new EventSpec (445,     R.string.en_radardroid, 110,
                    "radardroid",
                    null, null,
                    true, false,
                    0, 1101, "", 0
                    ),

            new EventSpec (447,     R.string.en_redditnotify, 110,
                    "redditnotify",
                    null, null,
                    true, false,
                    0, 1101, "", 0,
                    0, 738,  "", 0,
                    1, 917,  "t", 0
                    ),

            new EventSpec (424,     R.string.en_screebl, 110,
                    "screebl",
                    ScreeblPackages.action, null,
                    true, false,
                    0, 920,  "", 0),

            new EventSpec (426,     R.string.en_widgetlocker, 110,
                    "widgetlocker",
                    null, null,
                    true, false,
                    0, 1101,  "", 0),

            new EventSpec (427,     R.string.en_openwatch, 110,
                    "openwatch",
                    null, null,
                    true, false,
                    0, 1101,  "", 0),

            };

        // The categories registered here decide which per-category lists exist. Every spec's
        // category must be among them, or the filing loop below would call add on a null list.
        categoryNames = new HashMap();

        categoryNames.put(10, 268);
        categoryNames.put(20, 0);
        categoryNames.put(30, 1682);
        categoryNames.put(40, 1457);
        categoryNames.put(50, 1050);
        categoryNames.put(70, 259);
        categoryNames.put(80, 266);
        categoryNames.put(90, 1723);
        categoryNames.put(100, 1276);
        categoryNames.put(95, 525);
        categoryNames.put(105, 242);
        categoryNames.put(110, 52);
        // No spec in the table above uses 999, yet it still gets an empty code list and a place in
        // categories.
        categoryNames.put(999, R.string.blank);  // not selectable

        // Icons cover every category above except 999.
        categoryIcons = new HashMap();
        categoryIcons.put(20, R.attr.iconDisplay);
        categoryIcons.put(30, R.attr.iconDir);
        categoryIcons.put(40, R.attr.iconComputer);
        categoryIcons.put(50, R.attr.iconSensor);
        categoryIcons.put(70, R.attr.iconPhone);
        categoryIcons.put(80, R.attr.iconBattery);
        categoryIcons.put(90, R.attr.iconAndroid);
        categoryIcons.put(95, R.attr.iconAction);
        categoryIcons.put(100, R.attr.iconVariable);
        categoryIcons.put(110, R.attr.iconThirdParty);
        categoryIcons.put(10, R.attr.iconContextTime);
        categoryIcons.put(105, R.attr.iconHandy);

        // These are built here so the collections exist before any static method runs; specNames
        // stays null until localization.
        eventCodes = new ArrayList<Integer>();
        categories = new ArrayList();
        specsByCode = new HashMap();
        codesByCategory = new HashMap();
        specNames = null;

        // Seeds one empty list per category so the loop below can append without checking. The
        // categories list takes the HashMap key order at this point.
        for (Object c : categoryNames.keySet()) {
            categories.add(c);
            codesByCategory.put(c, new ArrayList());
        }

        // Files each spec under its code and category. A repeated code would keep only the later
        // spec in specsByCode but would appear twice in eventCodes and in its category list.
        for (int i=0; i<specs.length; i++) {
            EventSpec es = specs[i];
            specsByCode.put(es.code, es);
            eventCodes.add(es.code);
            ((List)codesByCategory.get(es.category)).add(es.code);
        }

    } // static {}


    /**
     * Resolves a display name for each spec in table order, so specNames[i] names specs[i]. It
     * must run before any name, label or search helper, because those read specNames directly.
     * Each call builds a new array.
     */
    public static void loadLocalizedNames(Context c) {
        specNames = new String[specs.length];
        for (int i=0; i<specs.length; i++)
            specNames[i] = Strings.getContextString(c, specs[i].getNameId(), new Object[0]);
    }

    /**
     * Returns the localized names sorted alphabetically and skips specs in category 999. The
     * counter i keeps the name and the spec aligned, because specNames was filled in table order.
     */
    public static List getEventNames() {
        List names = new ArrayList();

        int i=0;
        for (String name : specNames) {
            if (specs[i].category != 999)
                names.add(name);
            i++;
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Hands the localized names and the spec table to FeatureFinder under the key "eh", together
     * with the caller's showAll flag and the list to fill. It requires loadLocalizedNames first,
     * since specNames is passed as it is.
     */
    public static void addFeatureEvents(Context c,
            FeatureHost featureHost, boolean showAll,
            List eventNames) {
        FeatureFinder.addFeatures(c, featureHost, FeatureType.FeatureEvent, specNames,
                "eh", specs, showAll, eventNames);

    }

    /**
     * Shares the class lock with refreshUnavailableEvents, so a check does not run while that
     * method is rebuilding the set.
     */
    public static synchronized boolean isEventAvailable(int code) {
        return unavailableEvents == null || !unavailableEvents.contains(code);
    }

    /**
     * Builds the unavailable set on first use, or again when force is true, by starting from an
     * empty set and adding each code whose requirement fails. The package and telephony checks
     * need a PackageManager; when getPackageManager returns null they are skipped, and only the
     * sensor and accessibility checks run.
     */
    public static synchronized void refreshUnavailableEvents(Context c,
            boolean force) {

        if (unavailableEvents == null || force) {

            // A new set replaces the old one, so codes marked earlier become available again
            // unless a check below adds them back.
            unavailableEvents = new HashSet();

            PackageManager p = c.getPackageManager();
            if (p != null) {

                // The alarm events 305 and 306 stay available if any package in
                // AlarmPackages.packages is installed; the loop stops at the first match.
                boolean found = false;
                for (String pkg : AlarmPackages.packages) {
                    if (PackageChecker.isInstalled(p, pkg)) {
                        found = true;
                        Log.logMessage("EventSpecs", "alarm package:" + pkg);
                        break;
                    }
                }
                if (!found) {
                    Log.logMessage("EventSpecs", "no known alarm package found");
                    unavailableEvents.add(305);
                    unavailableEvents.add(306);
                }

                // This runs after the new set exists, because refreshPackageAvailability writes
                // into unavailableEvents without creating it.
                refreshPackageAvailability(p);

                // Only the received SMS event 7 depends on telephony here; the phone state and SMS
                // result codes are not touched by this check.
                if (!AppUtils.hasTelephony(p))
                    unavailableEvents.add(7);
            }

            // Both sensor events, 3000 and 3001, depend on the same AppUtils.hasSensor check.
            if (!AppUtils.hasSensor(c, 1)) {
                unavailableEvents.add(3000);
                unavailableEvents.add(3001);
            }

            // These three codes are exactly the ones isNotificationEvent accepts. They are marked
            // unavailable while MyAccessibilityService reports that it is disabled.
            if (!MyAccessibilityService.isEnabled(c)) {
                unavailableEvents.add(461);
                unavailableEvents.add(463);
                unavailableEvents.add(462);
            }
        }
    }

    /**
     * Adds or removes third-party event codes according to the installed packages, so unlike the
     * outer method it can turn events back on. It writes unavailableEvents directly, so that set
     * must already exist. It is not synchronized, so callers outside refreshUnavailableEvents do
     * not hold the class lock while it runs.
     */
    public static void refreshPackageAvailability(PackageManager pm) {
        // Event 446 needs at least one of the three package variants to pass hasMinVersion with
        // 75. If all three fail, the event is marked unavailable.
        if (!PackageChecker.hasMinVersion(pm, "com.mobitobi.android.gentlealarm", 75)
            && !PackageChecker.hasMinVersion(pm, "com.mobitobi.android.gentlealarmbeta", 75)
            && !PackageChecker.hasMinVersion(pm, "com.mobitobi.android.gentlealarmtrial", 75))
            unavailableEvents.add(446);
        else
            unavailableEvents.remove(446);

        // Events 425 and 424 each stay available if any one package from EmailPackages.packages or
        // ScreeblPackages.packages, respectively, is installed.
        updateAvailability(pm, EmailPackages.packages, 425);
        updateAvailability(pm, ScreeblPackages.packages, 424);

        // Parallel to the eventCodes array below: the package at position i controls the event
        // code at position i, so both arrays must keep the same order and length.
        String[] pkgs = {
                "net.ixletro.android.zoom",
                "com.teslacoilsw.widgetlocker",
                "net.artifix.pomodroido",
                "com.ventel.android.radardroid2",
                "com.smartmadsoft.openwatch",
                "org.kaloersoftware.kaloerclock",
                "com.gray101.redditnotify",
                "com.usk.app.notifymyandroid",
                };
        // A local array that hides the static eventCodes list for the rest of this method.
        int[] eventCodes = {
                3071,
                426,
                444,
                445,
                427,
                428,
                447,
                448,
            };
        // For example, if the first package is not installed, 3071 is added; once that package is
        // installed, a later call removes 3071 again.
        int i=0;
        for (String pkg : pkgs) {
            if (!PackageChecker.isInstalled(pm, pkg))
                unavailableEvents.add(eventCodes[i]);
            else
                unavailableEvents.remove(eventCodes[i]);
            i++;
        }
    }

    /**
     * A shared add-or-remove step: the code is unavailable unless PackageChecker finds any of pkgs
     * installed.
     */
    private static void updateAvailability(PackageManager pm, String[] pkgs, int code) {
        if (!PackageChecker.anyPackageInstalled(pm, pkgs))
            unavailableEvents.add(code);
        else
            unavailableEvents.remove(code);
    }

    /******* generic event ****************************************************************/

    public static Set getShownEventCodes() {
        // Collects the codes of specs that are not hidden by scanning specsByCode. The result is
        // an unordered HashSet, unlike the table order kept by eventCodes.
        Set codes = new HashSet();
        for (Object o : specsByCode.entrySet()) {
            Map.Entry entry = (Map.Entry)o;
            if (!((EventSpec)entry.getValue()).isHidden())
                codes.add(entry.getKey());
        }
        return codes;
    }

    /**
     * This accessor and the next few delegate to getSpec, which returns null for an unknown code,
     * so they throw NullPointerException unless containsEvent(code) holds.
     */
    public static boolean isEventHidden(int code) {
        return getSpec(code).isHidden();
    }

    public static boolean isPriorityEvent(int code) {
        return getSpec(code).isPriority();
    }

    /**
     * Argument numbers start at 0, as the loop in appendEventsXml shows, and run below
     * getArgCount(code).
     */
    public static int getArgType(int code, int number) {
        return getSpec(code).getArgKind(number);
    }

    /**
     * Returns the argument's data type name from the spec, which isFileArg compares with "f".
     */
    public static String getArgDataTypeName(int code, int number) {
        return getSpec(code).getArgSpec(number);
    }

    public static int getArgCount(int code) {
        return getSpec(code).getArgCount();
    }

    /**
     * Reads the spec map directly rather than through getSpec, and resolves the id from
     * getArgNameId with Strings.getString and no format arguments.
     */
    public static String getArgName(Resources r, int code, int argNumber) {
        return Strings.getString(r, ((EventSpec)specsByCode.get(code)).getArgNameId(argNumber), new Object[0]);
    }

    /**
     * Unboxes the categoryNames lookup, so category must be a key of categoryNames.
     */
    public static String getCategoryName(Resources r, int category) {
        return Strings.getString(r, ((Integer)categoryNames.get(category)).intValue(), new Object[0]);
    }

    public static boolean containsEvent(int code) {
        return specsByCode.containsKey(code);
    }

    public static EventSpec getSpec(int code) {
        return (EventSpec)specsByCode.get(code);
    }

    /**
     * Returns the action declared in the spec table, which is null for specs declared without one,
     * such as the alarm and file events.
     */
    public static String getActionName(int code) {
        return ((EventSpec)specsByCode.get(code)).getAction();
    }

    /**
     * Privacy of one argument; appendArgXml writes its lower-cased toString as the privacy
     * attribute.
     */
    public static Visibility getArgPrivacy(int code, int argNumber) {
        return getSpec(code).getVisibility(argNumber);
    }

    /**
     * Writes one event element per code in table order. The element is self-closed when the event
     * has no arguments and otherwise holds one arg element per argument. It needs
     * loadLocalizedNames first, because getEventLabel reads specNames.
     */
    public static void appendEventsXml(Resources r, StringBuilder sb) {
        for (int c : eventCodes) {
            int argCount = getArgCount(c);

            int catc = getCategory(c);
            appendEventOpenTag(sb, "event", c, getEventLabel(c),
                    argCount, getCategoryName(r, catc));

            // appendEventOpenTag left the start tag open. This branch closes it with ">" and later
            // adds an end tag, while the else branch closes it with "/>".
            if (argCount > 0) {

                sb.append(">");

                for (int a=0; a<argCount; a++) {
                    // An argument is optional when its type is 1, except file arguments, which are
                    // reported as required. Every argument of event 3000 counts as a file argument
                    // through isFileArg.
                    boolean optional = getArgType(c, a) == 1 && !isFileArg(c, a);
                    int type = getArgType(c, a);
                    String dataTypeName = ArgTable.getTypeName(type);
                    String contentType = dataTypeName;
                    String[] options = null;
                    // Only type 0 arguments get a content type other than the data type name:
                    // "option" with a string array when getOptionsResId returns something other
                    // than -1, and "valueOrVariable" otherwise. For example, event 462 argument 1
                    // gives 51, so if its type is 0 it is written with options loaded from that
                    // value.
                    if (type == 0) {
                        int optsId = getOptionsResId(c, a);
                        if (optsId != -1) {
                            contentType = "option";
                            options = Strings.getStringArray(r, optsId);
                        } else
                            contentType = "valueOrVariable";
                    }

                    appendArgXml(sb, a,
                            getArgName(r, c, a),
                            dataTypeName,
                            contentType,
                            options,
                            optional,
                            getArgPrivacy(c, a));
                }

                sb.append("\n</event>\n");
            } else
                sb.append("/>\n");
        }

    }

    /**
     * Writes a bare event tag with only a code per code, in table order. Unlike appendEventsXml,
     * it needs no localized names.
     */
    public static void appendEventIndex(StringBuilder sb) {
        for (int c : eventCodes) {
            appendTagStart(sb, "event", c, null);
            sb.append("/>\n");
        }
    }

    /**
     * Writes one arg element. With options it becomes a container holding one option child per
     * entry, numbered from 0 in array order; without options it is self-closed. For example,
     * options {"A","B"} yield option children with num 0 and num 1.
     */
    public static void appendArgXml(StringBuilder sb, int num,
            String nameLocal, String dataType, String contentType,
            String options[], boolean optional, Visibility vis) {
        // vis must not be null, since its toString fills the privacy attribute.
        sb.append("\n\t<").append("arg ").
            append("num").append("=\"").append(num).append("\" ").
            append("nameLocal").append("=\"").append(nameLocal).append("\" ").
            append("dataType").append("=\"").append(dataType).append("\" ").
            append("optional").append("=\"").append(optional).append("\" ").
            append("privacy").append("=\"").append(vis.toString().toLowerCase()).append("\"");

        if (contentType != null)
            sb.append(" " ).append("contentType").append("=\"").append(contentType).append("\"");

        if (options == null)
            sb.append("/>");
        else {
            sb.append(">\n");

            int optNum = 0;
            for (String opt : options) {
                sb.append("\t\t<option").
                    append(" num").append("=\"").append(optNum).append("\" ").
                    append("labelLocal").append("=\"").append(opt).append("\"/>\n");
                optNum++;
            }
            sb.append("\t</arg").append(">");
        }

    }

    /**
     * Opens a tag with a code attribute, plus a nameLocal attribute when nameLocal is not null,
     * and leaves the tag for the caller to close.
     */
    public static void appendTagStart(StringBuilder sb, String elName, int code, String nameLocal) {
        sb.append("<").append(elName).append(" ").append("code").append("=\"").append(code).append("\"");
        if (nameLocal != null)
            sb.append(' ').append("nameLocal=\"").append(nameLocal).append("\"");
    }

    /**
     * Opens an event tag with code, nameLocal, an optional catNameLocal and argCount, and leaves
     * it unclosed for appendEventsXml to finish. A null nameLocal is still written, and
     * StringBuilder appends it as the text "null".
     */
    public static void appendEventOpenTag(StringBuilder sb, String elName, int code,
            String nameLocal, int argCount, String catNameLocal) {
        sb.append("<").append(elName).append(" ").append("code").append("=\"").append(code).append("\"");

        sb.append(" ").append("nameLocal").append("=\"").append(nameLocal).append("\" ");

        if (catNameLocal != null)
            sb.append("catNameLocal").append("=\"").append(catNameLocal).append("\" ");

        sb.append("argCount").append("=\"").append(argCount).append("\"");
    }

    /**
     * Parses comma-separated numbers as consecutive x, y, z triples and returns true only if every
     * item parses and the count is a multiple of three. For example, "1,2,3,4,5,6" puts 1 and 4 in
     * x, 2 and 5 in y, and 3 and 6 in z. Values parsed before a failure stay in the lists: with
     * "1,2,3,4", x gets 1 and 4, y and z get one value each, and the method returns false.
     */
    public static boolean parseGestureData(String data, List x, List y, List z) {
        boolean ok = false;

        // data must not be null. An empty string still gives one empty item, which then fails in
        // Float parsing. The no-items branch below is reached for input such as ",", because split
        // drops trailing empty strings.
        String[] items = data.split(",");
        if (items.length > 0) {
            try {
                for (int i=0; i<items.length;) {
                    x.add(new Float(items[i++].trim()));
                    y.add(new Float(items[i++].trim()));
                    z.add(new Float(items[i++].trim()));
                }
                ok = true;

            } catch (ArrayIndexOutOfBoundsException e) {
                Log.logException("EventSpecs", "parseGestureData", e);

            } catch (NumberFormatException e) {
                Log.logException("EventSpecs", "parseGestureData", e);
            }

        } else
            Log.logMessage("EventSpecs", "parseGestureData: no items");

        return ok;
    }

    /**
     * Several third-party events pick their action from a package table indexed by the value of
     * int argument 0 (see pickAction). The default uses the spec's own action,
     * which is null for specs declared without one.
     */
    public static String[] getEventActions(TaskEvent e) {

        // Every branch assigns this array. The alarm case returns the AlarmPackages arrays
        // themselves, while the other cases build new arrays.
        String[] actions;

        switch (e.getCode()) {
        case 425:
            {
                // One action per email package, built from the package name plus
                // ".intent.action.EMAIL_RECEIVED"; getEmailPackage reverses this mapping.
                actions = new String[EmailPackages.packages.length];
                int i=0;
                for (String pkg : EmailPackages.packages) {
                    actions[i] = pkg + ".intent.action.EMAIL_RECEIVED";
                    i++;
                }
                break;
            }

        case 444:
            actions = pickAction(e, PomodroidoPackages.actions);
            break;

        case 445:
            actions = new String[] { "com.ventel.android.radardroid.action.STATUS_CHANGED" };
            break;

        case 446:
            actions = pickAction(e, GentleAlarmPackages.actions);
            break;

        case 447:
            actions = pickAction(e, RedditPackages.actions);
            break;

        case 448:
            actions = new String[] { "com.usk.app.notifymyandroid.NEW_NOTIFICATION" };
            break;

        // Code 306 takes the done actions and code 305 the alert actions.
        case 305:
        case 306:
            actions = e.getCode() == 306 ? AlarmPackages.alarmDoneActions : AlarmPackages.alarmAlertActions;
            break;

        case 426:
            actions = pickAction(e, WidgetLockerPackages.actions);
            break;

        case 427:
            actions = pickAction(e, OpenWatchPackages.actions);
            break;

        case 428:
            actions = pickAction(e, KaloerPackages.actions);
            break;

        default:
            // An unknown code throws here because the spec lookup is not checked. A spec without
            // an action yields a one-element array holding null.
            actions = new String[] { ((EventSpec)specsByCode.get(e.getCode())).getAction() };
            break;

        }
        return actions;

    }

    /**
     * The broadcast a package table holds for the value of int argument 0. A value the table does
     * not hold gives the spec's own action, as the default case of getEventActions does.
     */
    private static String[] pickAction(TaskEvent e, String[] table) {
        // For a table of three entries, the value 2 picks table[2], while 3 or -1 take the
        // fallback.
        int i = e.getIntArg(0).getValue();
        return new String[] { i >= 0 && i < table.length ? table[i] : getActionName(e.getCode()) };
    }

    // accessibility event types to listen for with the given event
    public static int getAccessibilityEventTypes(TaskEvent e) {
        // Starts at 1, which case 2000 keeps unchanged, and codes without a case get 0. For 462,
        // the click type in argument 2 maps 1 to 1, 2 to 2 and any other value to 3.
        int types = 1;
        switch (e.getCode()) {
        case 461:
            types = 64;
            break;

        case 462:
            {
                int clickType = e.getIntArg(2).getValue();
                if (clickType != 1)
                    types = clickType == 2 ? 2 : 3;
                break;
            }

        case 463:
            types = 32;
            break;

        case 2000:
            break;

        default:
            types = 0;
            break;
        }
        return types;
    }

    /**
     * An unknown code throws NullPointerException here, as it does in getCategory and
     * getActionName.
     */
    public static String getSpecName(int code) {
        return ((EventSpec)specsByCode.get(code)).getName();
    }

    /**
     * The same three codes that refreshUnavailableEvents marks unavailable when the accessibility
     * service is disabled.
     */
    public static boolean isNotificationEvent(int code) {
        return code == 461 || code == 463 || code == 462;
    }

    /**
     * Finds the localized name by a linear search over specs and relies on specNames being
     * parallel to specs, so loadLocalizedNames must have run. Events in category 999 get a
     * "[REMOVED] " prefix.
     */
    public static String getEventLabel(int code) {
        String label = null;

        for (int i=0; i<specs.length; i++)
            if (specs[i].code == code) {
                label = specNames[i];
                break;
            }

        if (getCategory(code) == 999)
            label = "[REMOVED] " + label;
        return label;
    }


    /**
     * The helpers from here on address categories by position. Positions follow the current list
     * order, which sortEvents can change, so indexes stored earlier may point at different
     * categories after sorting.
     */
    public static int getLastCategoryIndex() {
        return categories.size()-1;
    }

    public static int getCategoryCode(int categoryIndex) {
        return ((Integer)categories.get(categoryIndex)).intValue();
    }

    /**
     * Returns -1 for a category code that is not in the list, since indexOf compares against the
     * boxed code.
     */
    public static int getCategoryIndex(int categoryCode) {
        return categories.indexOf(categoryCode);
    }

    /**
     * pos counts from 0 within the category's code list, which follows table order until
     * sortEvents sorts it by name.
     */
    public static int getCodeInCategory(int categoryIndex, int pos) {
        return ((Integer)((List)codesByCategory.get(categories.get(categoryIndex))).get(pos)).intValue();
    }

    public static int getCategoryEventCount(int categoryIndex) {
        return ((List)codesByCategory.get(categories.get(categoryIndex))).size();
    }

    /**
     * Only categories with an icon entry are accepted; 999 has none.
     */
    public static int getCategoryIcon(int category) {
        return ((Integer)categoryIcons.get(category)).intValue();
    }

    /**
     * Reorders the shared categories list through CategoryRegistry, passing 110 and 999 along with
     * the name map, then sorts each category's code list with EventNameComparator. The
     * position-based lookups above give different results after this call.
     */
    public static void sortEvents(Context c) {
        CategoryRegistry.sortCategories(c, 110, 999, categories, categoryNames);

        for (Object l : codesByCategory.values()) {
            List list = (List)l;
            Collections.sort(list, new EventNameComparator());
        }
    }

    public static int getCategory(int code) {
        return ((EventSpec)specsByCode.get(code)).category;
    }

    /**
     * Event 3000 counts as having only file arguments, whatever argNumber is. Every other event
     * checks whether the argument's data type name equals "f".
     */
    public static boolean isFileArg(int code, int argNumber) {
        return code == 3000 ?
            true :
            getArgDataTypeName(code, argNumber).equals("f");
    }

    /**
     * Returns a receiver class name only for 2000 and for the phone state codes 2, 4 and 6; every
     * other code returns null. Codes without a case are logged as a warning unless they belong to
     * category 30, and getCategory there requires the code to be in the table.
     */
    public static String getReceiverClassName(int code) {
        String name = null;
        switch (code) {
            case 3000:
            case 3001:
                // sensor events
                break;

            case 3060:
            case 3050:
                // variable events
                break;

            case 2000:
                // run static notification receiver
                name = ReceiverStaticNotification.class.getName();
                break;

            case 2:
            case 4:
            case 6:
                // run static phone state receiver
                name = ReceiverStaticPhoneState.class.getName();
                break;

            case 2010:
            case 2005:
                // sms sent/not sent
                break;

            case 7:
                // sms received
                break;

            default:
                if (getCategory(code) != 30)
                    // file events need no receiver class
                    Log.logWarning("EventSpecs", "eventCodeToReceiverClass: unhandled event code: " + code);
                break;
        }

        return name;
    }

    /**
     * action must not be null. Returns the first email package whose received action equals it
     * exactly, or null.
     */
    public static String getEmailPackage(String action) {
        String pkg = null;
        for (String p : EmailPackages.packages) {
            if (action.equals(p + ".intent.action.EMAIL_RECEIVED")) {
                pkg = p;
                break;
            }
        }
        return pkg;
    }

    /**
     * Relies on AlarmPackages.packages and alarmDoneActions being parallel: the index that
     * indexOfInstalled finds picks the matching done action. Returns null when that index is -1.
     */
    public static Intent getAlarmIntent(PackageManager pm) {
        int i = PackageChecker.indexOfInstalled(pm, AlarmPackages.packages);
        return i != -1 ? new Intent(AlarmPackages.alarmDoneActions[i]) : null;
    }

    public static boolean isEmailAction(String action) {
        return getEmailPackage(action) != null;
    }

    /**
     * appendEventsXml passes the returned value to Strings.getStringArray, and -1 means the
     * argument has no option list. The checks run in order, so code 447 with any argument other
     * than 0 falls through to the final else and gets -1.
     */
    public static int getOptionsResId(int code, int argNumber) {

        int viewType;

        // For 462, argument 1 gives 51, argument 2 gives 31, and any other argument, including 0,
        // gives 61.
        if (code == 462) {
            switch (argNumber) {
                case 1:
                    viewType = 51;
                    break;

                case 2:
                    viewType = 31;
                    break;

                default:
                    viewType = 61;
                    break;
            }

        } else if (code == 599) {
            // For 599, only arguments 1 and 2 have an option list.
            switch (argNumber) {
                case 1:
                case 2:
                    viewType = 55;
                    break;

                default:
                    viewType = -1;
                    break;
            }
        } else if (code == 463) {
            viewType = 23;

        } else if (code == 424) {
            viewType = 53;

        } else if (code == 426) {
            viewType = 2;

        } else if (code == 446) {
            viewType = argNumber == 0 ? 89 : 91;

        } else if (code == 447 && argNumber == 0) {
            viewType = 20;

        } else if (code == 444) {
            viewType = 4;

        } else if (code == 445) {
            viewType = 4;

        } else if (code == 427) {
            viewType = 83;

        } else if (code == 428) {
            viewType = 69;

        } else if (code == 7) {
            viewType = 37;

        } else if (code == 3001) {
            // For 3001, argument 0 gives 52, argument 2 gives 45, and every other number gives 81.
            switch (argNumber) {
                case 2:
                    viewType = 45;
                    break;
                case 0:
                    viewType = 52;
                    break;
                default:
                    viewType = 81;
                    break;
            }
        } else
            viewType = -1;

        return viewType;
    }

    /**
     * Returns the code of the spec whose localized name AppUtils.indexOf finds in specNames, or -1
     * for a null or unmatched name. The found index is reused in specs because the two arrays are
     * parallel.
     */
    public static int getCodeByName(String name) {
        int code = -1;
        if (name != null) {
            int index = AppUtils.indexOf(name, specNames);
            if (index != -1)
                code = specs[index].code;
        }
        return code;
    }

    /**
     * Searches the localized names with the given prefix through AppUtils.findMatching; it
     * requires loadLocalizedNames first.
     */
    public static List findEventNames(String prefix) {
        return AppUtils.findMatching(specNames, prefix);
    }

}
