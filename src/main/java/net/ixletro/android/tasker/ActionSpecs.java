/*
 * Holds the static table of built-in action definitions and the lookup, availability and
 * scene-filling helpers built on it. A static initializer indexes the table by action code and by
 * group code when the class loads; loadActionNames must then resolve display names before any
 * title, name or XML lookup, and initActionLists sorts the groups and each group's members for the
 * editor. scanAvailableActions builds a shared set of codes this device cannot run, which
 * updateAvailability, checkPackageActions, isAvailableCode and writeUnavailableActions later read
 * or extend. For the seven actions backed by a built-in scene, getGroupNameFor, getSettingType,
 * getSceneInfo, createSceneFor and applyToScene agree on one scene argument index per action and
 * fill the named scene from the action's arguments. Codes of 1000 and above belong to plugins and
 * are answered by PluginHelper and one shared default spec.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActionSpecs {
    /**
     * Six filter keys, public and not final; getArgOptions gives action 185's argument 0 six
     * labels, the same count.
     */
    public static String[] filterNames = new String[]{"bw", "eblue", "egreen", "ered", "grey", "alpha"};
    /**
     * Read only through getSlotIndex, so valid indices are 0 to 3; for example getSlotIndex(2)
     * returns 0.
     */
    private static final int[] slotIndices = {1, 2, 0, 8};
    public static final String[] rebootModes = {"normal", "recovery", "bootloader", "shutdown"};
    public static final String[] componentTypes = {"receiver", "activity", "service"};
    public static final String[] mediaButtons = {"next", "pause", "previous", "toggle", "stop", "play"};
    public static final String[] audioStreams = {"call", "system", "ringer", "media", "alarm", "notification"};
    public static final String[] keyNames = {"back", "call", "camera", "endcall", "menu", "volup", "voldown", "search"};
    public static final String[] dpadDirections = {"up", "down", "left", "right", "press"};
    /**
     * Returned as is by getArgOptions for action 191 argument 1, so a caller that edits the
     * returned array edits this one.
     */
    public static final String[] rotationAngles = {"45", "90", "135", "180"};
    /**
     * Parallel to whiteBalanceStringIds: both have eight entries and position i of one labels
     * position i of the other, so an entry added to one needs its partner at the same index.
     */
    public static String[] whiteBalanceModes = {"auto", "cloudy-daylight", "daylight", "fluorescent", "incandescent", "shade", "twilight", "warm-fluorescent"};
    /**
     * Label ids for action 101 argument 7 in getArgOptions, resolved in this order.
     */
    public static int[] whiteBalanceStringIds = {705, 1252, 1374, 1424, 672, 46, 1639, 744};
    /**
     * Parallel to flashModeStringIds, five entries each; getArgOptions uses the ids for action 101
     * argument 8.
     */
    public static String[] flashModes = {"auto", "off", "on", "red-eye", "torch"};
    public static int[] flashModeStringIds = {705, 1023, 281, 1118, 882};
    /**
     * Parallel to sceneModeStringIds, sixteen entries each; getArgOptions uses the ids for action
     * 101 argument 6.
     */
    public static String[] sceneModes = {"auto", "action", "barcode", "beach", "candlelight", "fireworks", "landscape", "night", "night-portrait", "party", "portrait", "snow", "sports", "steadyphoto", "sunset", "theatre"};
    public static int[] sceneModeStringIds = {705, 1141, 1664, 1559, 1098, 1599, 1145, 752, 628, 542, 1557, 1210, 368, 1653, 867, 1126};

    /**
     * Thirty-one function keys in a fixed order; the array is public and can be replaced or edited
     * by any caller.
     */
    public static String[] conversionFunctions = {
        "byteToKbyte",
        "byteToMbyte",
        "byteToGbyte",
        "datetimeToSec",
        "secToDatetime",
        "secToDatetimeM",
        "secToDatetimeL",
        "htmlToText",
        "celsToFahr",
        "fahrToCels",
        "centToInch",
        "inchToCent",
        "metreToFeet",
        "feetToMetre",
        "kgToPound",
        "poundToKg",
        "kmToMile",
        "mileToKm",
        "urlDecode",
        "urlEncode",
        "binToDec",
        "decToBin",
        "hexToDec",
        "decToHex",
        "base64encode",
        "base64decode",
        "toMd5",
        "toSha1",
        "toLowerCase",
        "toUpperCase",
        "toUpperCaseFirst"
    };

    /**
     * Nine fully opaque ARGB colours read through getColour, so valid indices are 0 to 8 and any
     * other throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] colours = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff,
            0xffffa500, 0xffff69b4, 0xffffffff};

    /**
     * The codes isAvailable looks up; it answers only membership in this array.
     */
    private static final int[] settingCodes = {30, 35, 134};
    /**
     * Null until scanAvailableActions first runs; while null, isAvailableCode reports every code
     * as available and updateAvailability returns at once.
     */
    private static Set unavailableActions = null;

    /**
     * The spec getSpec returns for every code of 1000 or more, so all plugin actions share this
     * one argument layout; its category 100 is the plugin group that getActionCode and
     * getActionCount hand to PluginHelper.
     */
    private static final ActionSpec defaultSpec = new ActionSpec(1000, -1, 100, 4, "plugin", 5, 1358, "", 0, 1, 1, 461, "", 0, 0, 1, 1205, "", 0,
            0);

    /**
     * The built-in action table. Its order fixes allActionCodes and the indices of actionNames.
     * Each code must be unique and below 1000, since getSpec sends larger codes to defaultSpec and
     * a repeated code would leave specIndexByCode pointing at the later entry. Each entry's
     * category must be a key of actionLabelIds, or the static initializer's get(category).add
     * throws NullPointerException and the class fails to load. Entries of category 140 count as
     * deprecated.
     */
    private static final ActionSpec[] actionSpecs = {new ActionSpec(411, 1017, 140, 0, "deprecated", 1, 1017, "s:4", 0, 0),
            new ActionSpec(151, 1017, 140, 0, "deprecated", 3, 1017, "", 0, 0, 3, 1017, "", 0, 0, 3, 1017, "", 0, 0),
            new ActionSpec(594, 1017, 140, 0, "deprecated"), new ActionSpec(876, 1017, 140, 0, "deprecated"),
            new ActionSpec(500, 1017, 140, 0, "deprecated"), new ActionSpec(510, 1017, 140, 0, "deprecated"),
            new ActionSpec(520, 1017, 140, 0, "deprecated"), new ActionSpec(777, 1017, 140, 0, "deprecated"),
            new ActionSpec(540, 1017, 140, 0, "deprecated"), new ActionSpec(530, 1017, 140, 0, "deprecated"),
            new ActionSpec(696, 1017, 140, 0, "deprecated"), new ActionSpec(557, 1017, 140, 0, "deprecated"),
            new ActionSpec(548, 1107, 10, 0, "flash", 1, 1760, "s:4", 0, 1, 3, 433, "", 0, 0),
            new ActionSpec(523, 979, 10, 0, "notification", 1, 535, "w:1", 0, 1, 1, 1760, "s:3:?", 0, 0, 4, 355, "", 0, 0, 0,
            738, "0:99", 0, 0, 3, 877, "", 0, 0, 0, 382, "1:5:3", 0, 0),
            new ActionSpec(525, 797, 10, 0, "notification_led", 1, 535, "w:1", 0, 1, 1, 1760, "s:3:?", 0, 0, 4, 355, "", 0, 0,
            0, 738, "0:99", 0, 0, 0, 1416, "", 0, 0, 0, 1779, "1:1000:500", 0, 0, 0, 382, "1:5:3", 0, 0),
            new ActionSpec(538, 1586, 10, 0, "notification_sound", 1, 535, "w:1", 0, 1, 1, 1760, "s:3:?", 0, 0, 4, 355, "", 0,
            0, 0, 738, "0:99", 0, 0, 1, 1315, "f:2:?", 0, 0, 0, 382, "1:5:3", 0, 0),
            new ActionSpec(536, 384, 10, 0, "notification_vibrate", 1, 535, "w:1", 0, 1, 1, 1760, "s:3:?", 0, 0, 4, 355, "", 0,
            0, 0, 738, "0:99", 0, 0, 1, 944, "v:4:?", 0, 0, 0, 382, "1:5:3", 0, 0),
            new ActionSpec(551, 561, 10, 0, "menu", 1, 535, "w:1:?", 0, 1, 1, 1329, "b:2:?", 0, 0, 1, 992, "sname", 0, 0, 0,
            789, "1:600:30", 0, 0, 3, 1766, "true", 0, 0),
            new ActionSpec(779, 86, 10, 0, "cancel_notification", 1, 535, "w:1:?", 0, 1, 3, 24, "", 0, 0),
            new ActionSpec(550, 1299, 10, 0, "popup", 1, 535, "w:1:?", 0, 1, 1, 1760, "s:5", 0, 1, 1, 1329, "b:2:?", 0, 0, 1,
            992, "sname", 0, 0, 0, 789, "1:600:5", 0, 0, 3, 1766, "true", 0, 0),
            new ActionSpec(941, 1486, 10, 0, "html_popup", 1, 1534, "s:12", 0, 1, 1, 992, "sname", 0, 0, 0, 789, "1:600:5", 0,
            0, 3, 1766, "true", 0, 0),
            new ActionSpec(552, 5, 10, 0, "popup_task_icons", 1, 1760, "w:5:?", 0, 1, 0, 1160, "", 0, 0, 1, 1719, "m:1:?", 0, 1,
            1, 1719, "m:1:?", 0, 1, 1, 1719, "m:1:?", 0, 1, 1, 1329, "b:2:?", 0, 0, 1, 992, "sname", 0, 0, 0, 789,
            "1:600:10", 0, 0, 3, 1766, "true", 0, 0),
            new ActionSpec(999, 1546, 10, 0, "set_light", 1, 68, "light:1", 0, 1, 0, 559, "0:255", 0, 1),
            new ActionSpec(511, 882, 10, 1, "torch", 3, 68, "", 0, 1),
            new ActionSpec(61, 1018, 10, 0, "vibrate", 0, 1063, "1:1000:200", 0, 1),
            new ActionSpec(62, 334, 10, 0, "vibrate_pattern", 1, 944, "v:2", 0, 0),
            new ActionSpec(566, 245, 15, 0, "set_alarm", 0, 814, "0:23", 0, 1, 0, 1497, "0:59", 0, 1, 1, 917, "t:1:?", 0, 0, 3,
            344, "", 0, 0),
            new ActionSpec(567, 372, 15, 4, "calendar_insert", 1, 576, "t:1:?", 0, 0, 1, 1801, "ccal:1", 1, 0, 1, 535, "ctit:1",
            1, 0, 1, 962, "t:3:?", 0, 0, 1, 700, "cloc:1:?", 1, 0, 3, 423, "", 0, 0, 3, 1608, "", 0, 0),
            new ActionSpec(25, 187, 15, 0, "go_home", 0, 959, "0:20", 0, 0),
            new ActionSpec(18, 7, 15, 4, "kill_app", 2, 751, "", 0, 1, 3, 1037, "", 0, 1),
            new ActionSpec(20, 1605, 15, 4, "load_app", 2, 751, "", 0, 1, 1, 1075, "t:5:?", 0, 1, 3, 193, "", 0, 0),
            new ActionSpec(22, 1280, 15, 0, "load_last_app"),
            new ActionSpec(119, 1311, 15, 4, "open_map", 0, 1160, "", 0, 1, 1, 1550, "t:2:?", 0, 1, 1, 963, "latlong:2:?", 0, 0,
            0, 540, "1:23", 0, 0, 1, 957, "w:1:?", 0, 0),
            new ActionSpec(303, 930, 20, 1, "alarm_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(311, 442, 20, 1, "bt_voice_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(309, 781, 20, 1, "dtmf_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(177, 899, 20, 2, "haptic_feedback", 3, 68, "", 0, 1),
            new ActionSpec(306, 1460, 20, 1, "call_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(307, 1333, 20, 1, "music_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(301, 570, 20, 1, "mic_mute", 3, 68, "", 0, 1),
            new ActionSpec(259, 78, 20, 2, "notification_pulse", 3, 68, "", 0, 1),
            new ActionSpec(305, 316, 20, 1, "notification_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(258, 1630, 20, 1, "system_notification_vibrate", 3, 68, "", 0, 1),
            new ActionSpec(304, 571, 20, 1, "ringer_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(256, 115, 20, 1, "ringer_vibrate", 3, 68, "", 0, 1),
            new ActionSpec(308, 521, 20, 1, "system_volume", 0, 1251, "0:255", 0, 1, 3, 607, "", 0, 0, 3, 98, "", 0, 0),
            new ActionSpec(310, 1005, 20, 1, "silent_mode", 0, 1160, "", 0, 1),
            new ActionSpec(136, 712, 20, 2, "sound_effects", 3, 68, "", 0, 1),
            new ActionSpec(254, 1328, 20, 1, "speakerphone", 3, 68, "", 0, 1), new ActionSpec(200, 1373, 30, 0, null),
            new ActionSpec(236, 33, 30, 0, null), new ActionSpec(199, 1291, 30, 0, null), new ActionSpec(201, 401, 30, 0, null),
            new ActionSpec(202, 810, 30, 0, null), new ActionSpec(216, 1691, 30, 0, null), new ActionSpec(251, 1201, 30, 0, null),
            new ActionSpec(226, 455, 30, 0, null), new ActionSpec(218, 537, 30, 0, null), new ActionSpec(203, 759, 30, 0, null),
            new ActionSpec(198, 1327, 30, 0, null), new ActionSpec(234, 1678, 30, 0, null), new ActionSpec(222, 1021, 30, 0, null),
            new ActionSpec(210, 104, 30, 0, null), new ActionSpec(204, 597, 30, 0, null), new ActionSpec(224, 291, 30, 0, null),
            new ActionSpec(208, 1306, 30, 0, null), new ActionSpec(227, 769, 30, 0, null), new ActionSpec(228, 748, 30, 0, null),
            new ActionSpec(257, 365, 30, 0, null), new ActionSpec(238, 1722, 30, 0, null), new ActionSpec(229, 1618, 30, 0, null),
            new ActionSpec(230, 296, 30, 0, null), new ActionSpec(220, 450, 30, 0, null), new ActionSpec(231, 1180, 30, 0, null),
            new ActionSpec(232, 1000, 30, 0, null), new ActionSpec(211, 1782, 30, 0, null), new ActionSpec(206, 103, 30, 0, null),
            new ActionSpec(212, 1027, 30, 0, null), new ActionSpec(214, 1758, 30, 0, null),
            new ActionSpec(808, 1198, 40, 2, "screen_brightness_auto", 3, 68, "", 0, 1),
            new ActionSpec(150, 1020, 40, 1, "keyguard", 3, 68, "", 0, 1),
            new ActionSpec(15, 1452, 40, 0, "lock", 1, 535, "w:1:?", 0, 1, 1, 1534, "c:1", 0, 0, 3, 573, "", 0, 0, 3, 410, "",
            0, 0, 3, 1663, "", 0, 0, 1, 1329, "b:2:?", 0, 0, 1, 992, "sname", 0, 0),
            new ActionSpec(16, 1240, 40, 0, "system_lock"),
            new ActionSpec(810, 1060, 40, 2, "screen_brightness", 0, 1251, "0:255:128", 0, 1, 3, 775, "", 0, 0, 3, 1573, "", 0,
            0, 3, 430, "true", 0, 0),
            new ActionSpec(812, 105, 40, 2, "screen_timeout", 0, 1243, "0:59", 0, 1, 0, 84, "0:59", 0, 1, 0, 814, "0:23", 0, 1),
            new ActionSpec(822, 530, 40, 2, "accelerometer", 3, 68, "", 0, 1),
            new ActionSpec(109, 873, 40, 1, "set_wallpaper", 1, 840, "b:2:?", 0, 1),
            new ActionSpec(512, 1257, 40, 0, "status_bar", 0, 68, "", 0, 1),
            new ActionSpec(820, 120, 40, 2, "stay_on", 0, 1160, "", 0, 1), new ActionSpec(806, 784, 40, 0, "poke_display"),
            new ActionSpec(988, 251, 40, 1, "car_mode", 3, 68, "", 0, 1, 3, 187, "", 0, 0),
            new ActionSpec(989, 1154, 40, 1, "night_mode", 0, 1160, "", 0, 1),
            new ActionSpec(900, 131, 50, 0, "browse_files", 1, 374, "d:2:?", 0, 1, 1, 852, "t:1:?", 0, 1, 3, 323, "", 0, 1),
            new ActionSpec(412, 271, 50, 4, "list_files", 1, 374, "d:2", 0, 1, 1, 852, "t:1:?", 0, 0, 3, 323, "", 0, 0, 1, 1638,
            "uvar:1", 0, 1),
            new ActionSpec(409, 1363, 50, 4, "make_dir", 1, 374, "d:2", 0, 1, 3, 95, "", 0, 0, 3, 1037, "", 0, 0),
            new ActionSpec(408, 894, 50, 4, "delete_dir", 1, 374, "d:2", 0, 1, 3, 9, "", 0, 0, 3, 1037, "", 0, 0),
            new ActionSpec(405, 1524, 50, 4, "copy_dir", 1, 1322, "f:2", 0, 1, 1, 559, "d:2", 0, 1, 3, 1037, "", 0, 0),
            new ActionSpec(404, 1332, 50, 4, "copy_file", 1, 1322, "f:2", 0, 1, 1, 559, "d:2", 0, 1, 3, 1037, "", 0, 0),
            new ActionSpec(406, 219, 50, 4, "delete_file", 1, 737, "f:2", 0, 1, 0, 804, "0:10:0", 0, 0, 3, 1037, "", 0, 0),
            new ActionSpec(400, 1349, 50, 4, "move_file", 1, 1322, "f:2", 0, 1, 1, 559, "d:2", 0, 1, 3, 1037, "", 0, 0),
            new ActionSpec(102, 742, 50, 4, "view_file", 1, 737, "f:2", 0, 1, 1, 147, "mime:1:?", 0, 1),
            new ActionSpec(417, 394, 50, 4, "read_file", 1, 737, "f:2", 0, 1, 1, 1109, "uvar:1", 0, 1),
            new ActionSpec(415, 82, 50, 4, "read_file_part", 1, 737, "f:2", 0, 1, 1, 524, "var:1:?", 0, 1, 1, 1109, "uvar:1", 0,
            1),
            new ActionSpec(416, 322, 50, 4, "read_file_part", 1, 737, "f:2", 0, 1, 1, 673, "var:1:?", 0, 1, 1, 1109, "uvar:1",
            0, 1),
            new ActionSpec(410, 1410, 50, 4, "write_file", 1, 737, "f:2", 0, 1, 1, 1760, "t:5", 0, 0, 3, 1697, "", 0, 1, 3,
            1289, "true", 0, 0), new ActionSpec(422, 637, 50, 4, "unzip_file", 1, 737, "f:2", 0, 1, 3, 204, "", 0, 1),
            new ActionSpec(420, 392, 50, 4, "zip_file", 1, 737, "f:2", 0, 1, 3, 1464, "", 0, 1, 0, 1251, "1:9:8", 0, 1),
            new ActionSpec(434, 1134, 45, 4, "encrypt_file", 1, 737, "f:2", 1, 1, 1, 223, "k:1:?", 1, 1, 3, 1788, "", 0, 0, 3,
            841, "", 0, 0),
            new ActionSpec(435, 1572, 45, 4, "decrypt_file", 1, 737, "f:2", 1, 1, 1, 223, "k:1:?", 1, 1, 3, 1111, "", 0, 1),
            new ActionSpec(428, 1013, 45, 4, "encrypt_file", 1, 374, "d:2", 1, 1, 1, 223, "k:1:?", 1, 1, 3, 1788, "", 0, 0, 3,
            841, "", 0, 0),
            new ActionSpec(429, 519, 45, 4, "decrypt_file", 1, 374, "d:2", 1, 1, 1, 223, "k:1:?", 1, 1, 3, 1111, "", 0, 1),
            new ActionSpec(436, 832, 45, 4, "enter_passphrase", 1, 535, "t:3:?", 0, 0, 1, 223, "k:1:?", 1, 1, 3, 344, "", 0, 1,
            1, 1329, "b:2:?", 0, 0, 1, 992, "sname", 0, 0, 0, 789, "1:600:120", 0, 0, 3, 1766, "true", 0, 0),
            new ActionSpec(423, 947, 45, 0, "set_passphrase", 1, 1205, "k:1:?", 1, 1, 1, 223, "pp:1", 1, 0),
            new ActionSpec(437, 169, 45, 0, "clear_passphrase", 1, 1205, "k:1:?", 1, 1),
            new ActionSpec(513, 1792, 55, 0, "close_system_dialogs"), new ActionSpec(703, 989, 55, 4, "button", 0, 862, "", 0, 1),
            new ActionSpec(701, 1055, 55, 4, "dpad", 0, 862, "", 0, 1, 0, 762, "1:10", 0, 1),
            new ActionSpec(702, 1644, 55, 4, "type", 1, 1760, "t:2", 0, 1, 0, 762, "1:10", 0, 1),
            new ActionSpec(903, 1670, 55, 0, "get_voice", 1, 535, "w:1:?", 0, 1, 0, 1397, "", 0, 0, 0, 1674, "1:50", 0, 0, 0,
            789, "3:40:30", 0, 1), new ActionSpec(804, 1203, 55, 0, "input_method_select"), new ActionSpec(987, 640, 55, 0, null),
            new ActionSpec(904, 275, 55, 0, "voice_command"),
            new ActionSpec(443, 1496, 65, 0, "android_media_control", 0, 290, "", 0, 1, 3, 3, "true", 0, 1),
            new ActionSpec(189, 846, 52, 0, "crop_image", 0, 1247, "0:100:0", 0, 0, 0, 1433, "0:100:0", 0, 0, 0, 1404,
            "0:100:0", 0, 0, 0, 471, "0:100:0", 0, 0), new ActionSpec(190, 593, 52, 0, "flip_image", 0, 1511, "", 0, 1),
            new ActionSpec(193, 787, 52, 0, "resize_image", 0, 25, "", 0, 1, 0, 209, "", 0, 1),
            new ActionSpec(188, 891, 52, 0, "load_image", 4, 1626, "", 0, 1),
            new ActionSpec(185, 1793, 52, 0, "filter_image", 0, 1160, "", 0, 1, 0, 824, "1:255:200", 0, 1),
            new ActionSpec(187, 34, 52, 0, "save_image", 1, 737, "f:2", 0, 1, 0, 1371, "1:100:85", 0, 0, 3, 627, "true", 0, 0),
            new ActionSpec(191, 1535, 52, 0, "rotate_image", 0, 1511, "", 0, 1, 0, 606, "", 0, 1),
            new ActionSpec(490, 163, 65, 0, "grab_media_button", 0, 1686, "", 0, 1),
            new ActionSpec(445, 41, 65, 4, "music_play", 1, 737, "f:2", 0, 1, 0, 112, "0:300", 0, 1, 3, 1415, "", 0, 1, 0, 711,
            "0:0:3", 0, 0),
            new ActionSpec(447, 1543, 65, 4, "music_play_dir", 1, 374, "d:2", 0, 1, 3, 1273, "", 0, 1, 3, 338, "", 0, 1, 3,
            1108, "", 0, 1, 3, 404, "", 0, 0, 0, 1346, "0:60", 0, 1),
            new ActionSpec(451, 927, 65, 4, "music_forward", 0, 1777, "0:300:5", 0, 1),
            new ActionSpec(453, 237, 65, 4, "music_back", 0, 1777, "0:300:5", 0, 1),
            new ActionSpec(449, 801, 65, 4, "music_stop", 3, 486, "", 0, 1),
            new ActionSpec(192, 937, 65, 0, "play_ringtone", 0, 1717, "", 0, 1, 1, 98, "rtn:1:?", 0, 1, 0, 711, "0:0:4", 0, 0),
            new ActionSpec(101, 224, 65, 4, "take_photo", 0, 133, "", 0, 1, 1, 1420, "t:1", 0, 1, 0, 566, "", 0, 0, 3, 341,
            "true", 0, 0, 3, 1237, "", 0, 0, 1, 685, "psize:1:?", 0, 1, 0, 1483, "", 0, 1, 0, 1215, "", 0, 1, 0, 643,
            "", 0, 1),
            new ActionSpec(455, 332, 65, 4, "sound_record", 1, 737, "f:2", 0, 1, 0, 1626, "", 0, 1, 0, 1227, "0:500", 0, 0, 0,
            452, "", 0, 0, 0, 1434, "", 0, 0), new ActionSpec(657, 1395, 65, 4, "sound_record_stop"),
            new ActionSpec(457, 1643, 20, 1, "ringtone", 0, 1717, "", 0, 1, 1, 98, "rtn:1", 0, 1),
            new ActionSpec(459, 1074, 65, 0, "scan_card", 1, 737, "f:2:?", 0, 0),
            new ActionSpec(115, 408, 70, 4, "test", 0, 1717, "", 0, 1, 1, 1075, "", 0, 1, 1, 1604, "uvar:1", 0, 0),
            new ActionSpec(877, 558, 70, 4, "send_intent", 1, 1686, "t:1:?", 0, 1, 0, 359, "", 0, 0, 1, 147, "mime:1:?", 0, 0,
            1, 1075, "t:4:?", 0, 0, 1, 128, "t:1:?", 0, 0, 1, 128, "t:1:?", 0, 0, 1, 461, "t:1:?", 0, 1, 1, 435,
            "t:1:?", 0, 1, 0, 64, "", 0, 0), new ActionSpec(901, 610, 70, 0, "stop_fix", 0, 1626, "", 0, 1),
            new ActionSpec(902, 624, 70, 4, "get_fix", 0, 1626, "", 0, 1, 0, 789, "10:240:100", 0, 1, 3, 10, "", 0, 0, 3, 1121,
            "", 0, 0),
            new ActionSpec(915, 375, 70, 5, "setcpu", 0, 1437, "", 0, 1, 1, 662, "cpug:1", 0, 1, 0, 252, "", 0, 1, 0, 1528, "",
            0, 1), new ActionSpec(332, 634, 70, 5, "gps_status", 3, 68, "", 0, 1),
            new ActionSpec(59, 1616, 70, 4, "reboot", 0, 1717, "", 0, 1),
            new ActionSpec(112, 983, 103, 4, "run_script", 1, 1205, "r:1", 0, 1, 3, 1615, "", 0, 0, 1, 21, "t:2:?", 0, 0),
            new ActionSpec(123, 1703, 103, 4, "run_shell", 1, 505, "t:3", 0, 1, 0, 789, "0:120", 0, 0, 3, 1037, "", 0, 0, 1,
            1799, "uvar:1:?", 0, 0, 1, 1602, "uvar:1:?", 0, 0, 1, 1604, "uvar:1:?", 0, 0),
            new ActionSpec(124, 1155, 50, 0, "remount", 0, 1659, "", 0, 1, 3, 608, "", 0, 1),
            new ActionSpec(559, 165, 70, 4, "say", 1, 1760, "s:4", 0, 1, 1, 785, "l:1", 0, 1, 0, 711, "0:0:3", 0, 0, 0, 684,
            "1:10:5", 0, 0, 0, 1217, "1:10:5", 0, 0, 3, 10, "", 0, 0),
            new ActionSpec(699, 976, 70, 4, "say", 1, 1760, "s:4", 0, 1, 1, 785, "l:1", 0, 0, 1, 737, "d:2", 0, 1, 0, 684,
            "1:10:5", 0, 0, 0, 1217, "1:10:5", 0, 0, 3, 10, "", 0, 0), new ActionSpec(697, 546, 70, 0, "shut_up"),
            new ActionSpec(100, 985, 70, 0, "search", 1, 492, "t:1", 0, 1),
            new ActionSpec(105, 50, 70, 0, "set_clipboard", 1, 1760, "t:5", 0, 1, 3, 1589, "", 0, 0),
            new ActionSpec(440, 958, 70, 0, null, 1, 939, "tz:1", 0, 1),
            new ActionSpec(333, 144, 80, 2, "airplane_mode", 3, 68, "", 0, 1),
            new ActionSpec(323, 222, 80, 1, "airplane_radios", 3, 1236, "", 0, 1, 3, 980, "", 0, 1, 3, 798, "", 0, 1, 3, 732,
            "", 0, 1, 3, 1079, "", 0, 1), new ActionSpec(331, 366, 80, 1, "auto_sync", 3, 68, "", 0, 1),
            new ActionSpec(294, 1236, 80, 5, "bluetooth_status", 3, 68, "", 0, 1),
            new ActionSpec(296, 1473, 90, 1, "bluetooth_sco", 3, 68, "", 0, 1),
            new ActionSpec(295, 1705, 80, 1, "bluetooth_name", 1, 1205, "t:1", 0, 1),
            new ActionSpec(104, 8, 80, 0, "view_url", 1, 1620, "t:2", 0, 1),
            new ActionSpec(125, 1010, 80, 0, "email_compose", 1, 900, "t:2:?", 0, 1, 1, 948, "w:2:?", 0, 1, 1, 917, "s:5:?", 0,
            0),
            new ActionSpec(118, 1611, 80, 4, "http_get", 1, 819, "t:1", 0, 1, 1, 1659, "t:2:?", 0, 0, 1, 1526, "t:3:?", 0, 0, 1,
            425, "t:2:?", 0, 0, 0, 129, "1:120:10", 0, 0, 1, 147, "mime:1:?", 0, 0, 1, 1466, "f:2:?", 0, 0),
            new ActionSpec(116, 239, 80, 4, "http_post", 1, 819, "t:1", 0, 1, 1, 1659, "t:2:?", 0, 0, 1, 23, "f:3:?", 0, 0, 1,
            425, "t:2:?", 0, 0, 0, 129, "1:120:10", 0, 0, 1, 1447, "mime:1:?", 0, 0, 1, 1466, "f:2:?", 0, 0),
            new ActionSpec(433, 1772, 80, 1, "mobile_data_direct", 3, 68, "", 0, 1),
            new ActionSpec(450, R.string.an_mobile_data_status, 130, 0, "mobile_data_apn", 3, 1652,
            "", 0, 1, 3, 562, "", 0, 0, 3, 396, "", 0, 0),
            new ActionSpec(735, 1278, 80, 1, "mobile_network_mode", 0, 1160, "", 0, 1),
            new ActionSpec(114, 1356, 80, 1, "tether_usb", 3, 68, "", 0, 1),
            new ActionSpec(425, 517, 80, 1, "wifi_status", 3, 68, "", 0, 1),
            new ActionSpec(426, 1757, 80, 0, "wifi_control", 0, 1686, "", 0, 1, 3, 79, "", 0, 0, 3, 1116, "", 0, 0),
            new ActionSpec(427, 67, 80, 2, "wifi_sleep_policy", 0, 1065, "", 0, 1),
            new ActionSpec(113, 1729, 80, 1, "tether_wifi", 3, 68, "", 0, 1),
            new ActionSpec(439, 1455, 80, 1, "wimax_status", 3, 68, "", 0, 1),
            new ActionSpec(90, 729, 90, 0, "make_phonecall", 1, 738, "pv:1:?", 1, 1, 3, 972, "", 0, 0),
            new ActionSpec(910, 915, 90, 0, "call_log", 0, 1686, "", 0, 1),
            new ActionSpec(95, 349, 90, 1, "block_phonecalls", 1, 195, "pv:2:?", 1, 1, 3, 1491, "", 0, 0),
            new ActionSpec(97, 727, 90, 1, "divert_phonecalls", 1, 1471, "pv:2:?", 1, 1, 1, 1748, "pv:2", 1, 1, 3, 1491, "", 0,
            0), new ActionSpec(99, 101, 90, 0, "revert_phonecalls", 1, 738, "pv:1:?", 1, 1, 3, 1491, "", 0, 0),
            new ActionSpec(111, 828, 90, 0, "mms_compose", 1, 738, "pv:1:?", 1, 1, 1, 948, "t:1:?", 0, 1, 1, 917, "s:5:?", 0, 0,
            1, 652, "f:2", 0, 0), new ActionSpec(250, 651, 90, 0, "sms_compose", 1, 738, "pv:1:?", 1, 1, 1, 917, "s:5:?", 0, 0),
            new ActionSpec(909, 1274, 90, 0, "contacts", 0, 1717, "", 0, 1), new ActionSpec(733, 400, 90, 0, null),
            new ActionSpec(732, 1566, 90, 1, "radio_status", 3, 68, "", 0, 1),
            new ActionSpec(41, 847, 90, 4, "send_sms", 1, 738, "pv:3", 1, 1, 1, 917, "s:5", 0, 0, 3, 140, "", 0, 0),
            new ActionSpec(42, 282, 90, 4, "data_sms", 1, 738, "pv:3", 1, 1, 0, 1708, "0:65566:60000", 0, 0, 1, 1075, "t:5", 0,
            0), new ActionSpec(734, 623, 90, 0, "silence_ringer"), new ActionSpec(731, 460, 90, 0, "take_call"),
            new ActionSpec(46, 912, 102, 4, "create_scene", 1, 1205, "sname:1", 0, 1),
            new ActionSpec(47, 1038, 102, 0, "show_scene", 1, 1205, "sname:1", 0, 1, 0, 1423, "", 0, 1, 0, 1675, "0:200:100", 0,
            0, 0, 70, "0:200:100", 0, 0, 3, 326, "true", 0, 0, 3, 10, "true", 0, 0),
            new ActionSpec(48, 1710, 102, 4, "hide_scene", 1, 1205, "sname:1", 0, 1),
            new ActionSpec(49, 370, 102, 4, "destroy_scene", 1, 1205, "sname:1", 0, 1),
            new ActionSpec(194, 1402, 102, 4, "test_scene", 1, 1205, "sname:1", 0, 1, 0, 1364, "", 0, 0, 1, 1604, "uvar:1", 0,
            0),
            new ActionSpec(195, 534, 102, 4, "scene_element_test", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0, 1364,
            "", 0, 0, 1, 1604, "uvar:1", 0, 0),
            new ActionSpec(60, 192, 102, 4, "scene_element_add_geomarker", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 1,
            963, "latlong:1", 0, 0, 1, 957, "t:1:?", 0, 0, 1, 1367, "col:1:?", 0, 0, 0, 299, "6:100:14", 0, 0, 0, 1234,
            "", 0, 0, 1, 116, "col:1:?", 0, 0, 4, 355, "", 0, 0),
            new ActionSpec(63, 1326, 102, 4, "scene_element_delete_geomarker", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0,
            1, 1, 963, "latlong:1:?", 0, 0, 1, 957, "t:1:?", 0, 0),
            new ActionSpec(57, 363, 102, 0, "scene_element_position", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0,
            1025, "", 0, 0, 0, 1513, "", 0, 1, 0, 1084, "", 0, 1, 0, 964, "0:3000:400", 0, 0),
            new ActionSpec(58, 993, 102, 0, "scene_element_size", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0, 1025,
            "", 0, 0, 0, 25, "", 0, 1, 0, 209, "", 0, 1, 0, 964, "0:3000:400", 0, 0),
            new ActionSpec(53, 217, 102, 4, "scene_element_web_control", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0,
            1160, "", 0, 1, 1, 824, "", 0, 1),
            new ActionSpec(64, 439, 102, 4, "scene_element_map_control", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0,
            1160, "", 0, 1, 1, 824, "latlong:1", 0, 0),
            new ActionSpec(66, 1645, 102, 0, "scene_element_image", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 4, 840,
            "", 0, 1),
            new ActionSpec(54, 76, 102, 0, "scene_element_text_colour", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 1,
            1416, "col:1", 0, 1),
            new ActionSpec(71, 432, 102, 0, "scene_element_text_size", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0,
            299, "6:160:16", 0, 1),
            new ActionSpec(51, 14, 102, 0, "scene_element_text", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0, 1106, "",
            0, 1, 1, 1760, "t:3", 0, 1),
            new ActionSpec(50, 1270, 102, 0, "scene_element_value", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0, 824,
            "", 0, 1),
            new ActionSpec(55, 457, 102, 0, "scene_element_background_colour", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0,
            1, 1, 1416, "col:1", 0, 1, 1, 1316, "col:1", 0, 1),
            new ActionSpec(56, 247, 102, 0, "scene_element_border", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 0, 25,
            "0:100:1", 0, 1, 1, 1416, "col:1", 0, 1),
            new ActionSpec(65, 760, 102, 0, "scene_element_visibility", 1, 351, "sname:1", 0, 1, 1, 388, "sename:1", 0, 1, 3,
            68, "", 0, 1, 0, 964, "0:3000:400", 0, 0), new ActionSpec(300, 1401, 105, 8, "anchor"),
            new ActionSpec(140, 1174, 110, 0, "change_icon_set", 1, 1182, "i:1:?", 0, 1, 1, 208, "i:1", 0, 1),
            new ActionSpec(135, 943, 105, 0, "goto", 0, 1717, "", 0, 1, 0, 738, "1:60", 0, 1, 1, 957, "w:1", 0, 1),
            new ActionSpec(37, 269, 105, 0, "if"), new ActionSpec(43, 329, 105, 0, "else"), new ActionSpec(38, 1124, 105, 8, "if"),
            new ActionSpec(39, 1446, 105, 0, "for", 1, 1638, "uvar:1", 0, 1, 1, 971, "t:1", 0, 1),
            new ActionSpec(40, 1187, 105, 8, "for"),
            new ActionSpec(126, 1269, 105, 0, "return", 1, 824, "t:1", 0, 1, 3, 203, "true", 0, 1),
            new ActionSpec(131, 1309, 103, 0, "javascript", 1, 1659, "f:1", 0, 1, 1, 1088, "jsl:3:?", 0, 0, 3, 1171, "true", 0,
            0, 0, 789, "1:50:45", 0, 0),
            new ActionSpec(129, 1246, 103, 0, "javascriptlet", 1, 1534, "js:999", 0, 1, 1, 1088, "jsl:3:?", 0, 0, 3, 1171,
            "true", 0, 0, 0, 789, "1:50:45", 0, 0),
            new ActionSpec(130, 1637, 105, 0, "run_task", 1, 1205, "m:1", 0, 1, 3, 203, "", 0, 0, 0, 382, "0:10", 0, 0, 1, 61,
            "t:1:?", 0, 1, 1, 1414, "t:1:?", 0, 1, 1, 386, "uvar:1:?", 0, 0),
            new ActionSpec(159, 721, 110, 0, "toggle_profile", 1, 1205, "prof:1", 0, 1, 0, 68, "", 0, 1),
            new ActionSpec(134, 168, 110, 4, "run_action", 1, 1686, "act:2:?", 0, 1),
            new ActionSpec(152, 1636, 110, 0, "change_widget_icon", 1, 1205, "a:1", 0, 1, 4, 355, "", 0, 0),
            new ActionSpec(155, 620, 110, 0, "change_widget_text", 1, 1205, "a:1", 0, 1, 1, 957, "t:1:?", 0, 1),
            new ActionSpec(139, 889, 110, 0, "disable_tasker"), new ActionSpec(138, 1235, 110, 0, "set_tasker_icon", 4, 355, "", 0, 0),
            new ActionSpec(133, 1312, 110, 4, "set_tasker_pref", 0, 68, "", 0, 1, 0, 824, "", 0, 0, 3, 824, "", 0, 0),
            new ActionSpec(137, 783, 105, 0, "stop", 3, 1344, "", 0, 0, 1, 1719, "m:1:?", 0, 1),
            new ActionSpec(30, 350, 105, 0, "wait", 0, 1498, "0:999", 0, 1, 0, 385, "0:59", 0, 1, 0, 1497, "0:59", 0, 1, 0, 814,
            "0:23", 0, 1, 0, 22, "0:60", 0, 1),
            new ActionSpec(35, 845, 105, 0, "wait_until", 0, 1498, "0:999", 0, 1, 0, 385, "0:59", 0, 1, 0, 1497, "0:59", 0, 1,
            0, 814, "0:23", 0, 1, 0, 22, "0:60", 0, 1),
            new ActionSpec(355, 73, 120, 0, "array_push", 1, 1205, "uvar:1", 0, 1, 0, 1106, "1:999999", 0, 1, 1, 824, "t:1", 0,
            1, 3, 629, "", 0, 0),
            new ActionSpec(356, 1500, 120, 0, "array_pop", 1, 1638, "uvar:1", 0, 1, 0, 1106, "1:999999", 0, 1, 1, 1109, "t:1:?",
            0, 1), new ActionSpec(357, 156, 120, 0, "array_clear", 1, 1205, "uvar:1", 0, 1),
            new ActionSpec(549, 75, 120, 0, "clear_variable", 1, 1205, "uvar:1:?", 0, 1, 3, 1176, "", 0, 0),
            new ActionSpec(596, 591, 120, 0, "convert_variable", 1, 1205, "uvar:1", 0, 1, 0, 1540, "", 0, 1, 1, 1604,
            "uvar:1:?", 0, 0), new ActionSpec(890, 1087, 120, 0, "dec_variable", 1, 1205, "uvar:1", 0, 1, 0, 824, "1:60", 0, 1),
            new ActionSpec(888, 1702, 120, 0, "inc_variable", 1, 1205, "uvar:1", 0, 1, 0, 824, "1:60", 0, 1, 0, 136, "", 0, 0),
            new ActionSpec(592, 1202, 120, 0, "join_variable", 1, 1205, "uvar:1", 0, 1, 1, 1144, "t:1", 0, 1, 3, 212, "", 0, 0),
            new ActionSpec(597, 911, 120, 0, "section_variable", 1, 1205, "uvar:1", 0, 1, 0, 1322, "1:100:1", 0, 1, 0, 1662,
            "1:100:1", 0, 1, 3, 538, "", 0, 0, 1, 1604, "uvar:1:?", 0, 0),
            new ActionSpec(595, 516, 120, 0, "query_variable", 1, 535, "t:3:?", 0, 0, 1, 1638, "uvar:1", 0, 1, 0, 641, "", 0, 0,
            1, 1090, "t:1:?", 0, 0, 1, 1329, "b:2:?", 0, 0, 1, 992, "sname", 0, 0, 0, 789, "1:600:40", 0, 0, 3, 1766,
            "true", 0, 0),
            new ActionSpec(598, 668, 120, 0, "search_replace_variable", 1, 1638, "uvar:1", 0, 1, 1, 985, "t:1", 0, 1, 3, 583,
            "", 0, 0, 3, 1783, "", 0, 0, 3, 402, "", 0, 0, 1, 1770, "uvar:1:?", 0, 0, 3, 761, "", 0, 0, 1, 1595,
            "t:1:?", 0, 1),
            new ActionSpec(547, 736, 120, 0, "set_variable", 1, 1205, "uvar:1", 0, 1, 1, 559, "t:3", 0, 1, 3, 230, "", 0, 0, 3,
            1697, "", 0, 0),
            new ActionSpec(590, 1734, 120, 0, "split_variable", 1, 1205, "var:1", 0, 1, 1, 2, "t:1:?", 0, 1, 3, 1580, "", 0, 0),
            new ActionSpec(545, 758, 120, 0, "set_variable_random", 1, 1205, "uvar:1", 0, 1, 0, 331, "", 0, 1, 0, 946, "", 0, 1),
            new ActionSpec(558, R.string.an_android_notifier, 130, 0, "android_notifier", 1, 535,
            "t:1", 0, 1, 1, 917, "t:4", 0, 0),
            new ActionSpec(371, R.string.an_astrid, 130, 0, "astrid", 0, 290, "", 0, 1),
            new ActionSpec(555, R.string.an_beyondpod, 130, 0, "beyondpod", 0, 290, "", 0, 1),
            new ActionSpec(568, R.string.an_dailyroads, 130, 0, "dailyroads", 0, 290, "", 0, 1),
            new ActionSpec(599, R.string.an_duetoday, 130, 0, "duetoday", 0, 290, "", 0, 1),
            new ActionSpec(911, R.string.an_gentlealarm, 130, 0, "gentlealarm", 1, 1205, "w:1:?",
            0, 1, 3, 68, "", 0, 1),
            new ActionSpec(456, R.string.an_jd_data, 130, 0, "jd_data", 0, 68, "", 0, 1),
            new ActionSpec(395, R.string.an_jd_status, 130, 0, "jd_status", 3, 68, "", 0, 1),
            new ActionSpec(556, R.string.an_newsrob, 130, 0, "newsrob", 0, 290, "", 0, 1),
            new ActionSpec(643, R.string.an_officetalk, 130, 0, null, 0, 290, "", 0, 1, 0, 1220,
            "", 0, 1),
            new ActionSpec(442, R.string.an_sleepbot, 130, 0, "sleepbot", 0, 243, "", 0, 1, 1, 488,
            "t:4:?", 0, 0), new ActionSpec(553, R.string.an_smsbackup, 130, 0, "smsbackup"),
            new ActionSpec(444, R.string.an_teslaled, 130, 0, "teslaled", 0, 68, "", 0, 1, 0, 903,
            "0:100:0", 0, 0),
            new ActionSpec(458, R.string.an_widgetlocker, 130, 0, "widgetlocker", 0, 290, "", 0, 1),
            new ActionSpec(794, 739, 125, 0, "zoom_element_position", 1, 388, "zelem:1", 0, 1, 0, 1025, "", 0, 0, 0, 1513, "",
            0, 1, 0, 1084, "", 0, 1),
            new ActionSpec(795, 277, 125, 0, "zoom_element_size", 1, 388, "zelem:1", 0, 1, 0, 1025, "", 0, 0, 0, 25, "", 0, 1,
            0, 209, "", 0, 1),
            new ActionSpec(793, 469, 125, 0, "zoom_element_state", 1, 388, "zelem:1", 0, 1, 0, 1297, "1:20", 0, 1),
            new ActionSpec(761, 1479, 125, 0, "zoom_element_image", 1, 388, "zelem:1", 0, 1, 1, 451, "iuri:3:?", 0, 1),
            new ActionSpec(760, 1508, 125, 0, "zoom_element_alpha", 1, 388, "zelem:1", 0, 1, 0, 68, "0:255:255", 0, 1),
            new ActionSpec(740, 175, 125, 0, "zoom_element_text", 1, 388, "zelem:1", 0, 1, 1, 1760, "w:3", 0, 1),
            new ActionSpec(741, 106, 125, 0, "zoom_element_text_size", 1, 388, "zelem:1", 0, 1, 0, 299, "6:160:20", 0, 1),
            new ActionSpec(742, 966, 125, 0, "zoom_element_text_colour", 1, 388, "zelem:1", 0, 1, 1, 1416, "col:1", 0, 1),
            new ActionSpec(762, 188, 125, 0, "zoom_element_colour", 1, 388, "zelem:1", 0, 1, 1, 1416, "col:1", 0, 1, 1, 1316,
            "col:1", 0, 1),
            new ActionSpec(721, 969, 125, 0, "zoom_element_visibility", 1, 388, "zelem:1", 0, 1, 3, 68, "", 0, 1)};

    /**
     * Maps a group code to the string id of its name. Its key set also becomes groupCodes and
     * seeds the per-group lists, so a new group must be added here before any spec uses it. Group
     * 100 has no table entries and stands for plugins.
     */
    public static final Map actionLabelIds = new HashMap();
    static {
        actionLabelIds.put(10, 818);
        actionLabelIds.put(15, 647);
        actionLabelIds.put(20, 715);
        actionLabelIds.put(30, 1146);
        actionLabelIds.put(40, 0);
        actionLabelIds.put(45, 1105);
        actionLabelIds.put(50, 1682);
        actionLabelIds.put(52, 1590);
        actionLabelIds.put(55, 938);
        actionLabelIds.put(65, 638);
        actionLabelIds.put(70, 285);
        actionLabelIds.put(80, 1136);
        actionLabelIds.put(90, 259);
        actionLabelIds.put(100, 54);
        actionLabelIds.put(102, 933);
        actionLabelIds.put(103, 1166);
        actionLabelIds.put(105, 1049);
        actionLabelIds.put(110, 525);
        actionLabelIds.put(120, 1276);
        actionLabelIds.put(125, 92);
        actionLabelIds.put(130, 52);
        // Group 140 holds the deprecated entries; getActionTitle prefixes their names instead of
        // using this label.
        actionLabelIds.put(140, R.string.blank);
    }

    /**
     * Theme attribute per group code, read by getIconAttr; groups 100 and 130 have entries here,
     * 140 does not.
     */
    private static final Map actionIconIds = new HashMap();
    static {
        actionIconIds.put(10, R.attr.iconAlert);
        actionIconIds.put(15, R.attr.iconContextApp);
        actionIconIds.put(20, R.attr.iconAudio);
        actionIconIds.put(30, R.attr.iconProperties);
        actionIconIds.put(40, R.attr.iconDisplay);
        actionIconIds.put(45, R.attr.iconLocked);
        actionIconIds.put(50, R.attr.iconDir);
        actionIconIds.put(52, R.attr.iconCrop);
        actionIconIds.put(55, R.attr.iconMouse);
        actionIconIds.put(65, R.attr.iconCamera);
        actionIconIds.put(70, R.attr.iconHelp);
        actionIconIds.put(80, R.attr.iconNetwork);
        actionIconIds.put(90, R.attr.iconPhone);
        actionIconIds.put(100, R.attr.iconPlugin);
        actionIconIds.put(102, R.attr.iconPicture);
        actionIconIds.put(103, R.attr.iconScript);
        actionIconIds.put(105, R.attr.iconTask);
        actionIconIds.put(110, R.attr.iconAction);
        actionIconIds.put(120, R.attr.iconVariable);
        actionIconIds.put(125, R.attr.iconAppZoom);
        actionIconIds.put(130, R.attr.iconThirdParty);
    }

    /**
     * Maps an action code to the system settings key it writes; getSettingName returns null for
     * codes not listed. Its size is compared in the static initializer with the count of
     * configurable actions without the config flag.
     */
    private static final Map settingNames = new HashMap();
    static {
        settingNames.put(808, "screen_brightness_mode");
        settingNames.put(810, "screen_brightness");
        settingNames.put(333, "airplane_mode_on");
        settingNames.put(822, "accelerometer_rotation");
        settingNames.put(136, "sound_effects_enabled");
        settingNames.put(177, "haptic_feedback_enabled");
        settingNames.put(812, "screen_off_timeout");
        settingNames.put(820, "stay_on_while_plugged_in");
        settingNames.put(427, "wifi_sleep_policy");
        settingNames.put(259, "notification_light_pulse");
    }

    /**
     * Maps a settings-screen action code to what opens it: an intent action for most, but for 251
     * and 257 a class name inside com.android.settings, which scanAvailableActions wraps with
     * componentIntent. 205 has an entry here but no row in actionSpecs.
     */
    private static final Map settingsIntents = new HashMap();
    static {
        settingsIntents.put(200, "android.settings.SETTINGS");
        settingsIntents.put(236, "android.settings.ACCESSIBILITY_SETTINGS");
        settingsIntents.put(199, "android.settings.ADD_ACCOUNT_SETTINGS");
        settingsIntents.put(201, "android.settings.AIRPLANE_MODE_SETTINGS");
        settingsIntents.put(202, "android.settings.APN_SETTINGS");
        settingsIntents.put(216, "android.settings.APPLICATION_SETTINGS");
        settingsIntents.put(251, "com.android.settings.BatteryInfo");
        settingsIntents.put(205, "android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        settingsIntents.put(198, "android.settings.DEVICE_INFO_SETTINGS");
        settingsIntents.put(218, "android.settings.BLUETOOTH_SETTINGS");
        settingsIntents.put(220, "android.settings.DATA_ROAMING_SETTINGS");
        settingsIntents.put(203, "android.settings.DATE_SETTINGS");
        settingsIntents.put(222, "android.settings.DISPLAY_SETTINGS");
        settingsIntents.put(210, "android.settings.INPUT_METHOD_SETTINGS");
        settingsIntents.put(204, "android.settings.INTERNAL_STORAGE_SETTINGS");
        settingsIntents.put(224, "android.settings.LOCALE_SETTINGS");
        settingsIntents.put(208, "android.settings.LOCATION_SOURCE_SETTINGS");
        settingsIntents.put(226, "android.settings.MANAGE_APPLICATIONS_SETTINGS");
        settingsIntents.put(227, "android.settings.MEMORY_CARD_SETTINGS");
        settingsIntents.put(228, "android.settings.NETWORK_OPERATOR_SETTINGS");
        settingsIntents.put(257, "com.android.settings.fuelgauge.PowerUsageSummary");
        settingsIntents.put(238, "android.settings.PRIVACY_SETTINGS");
        settingsIntents.put(229, "android.settings.QUICK_LAUNCH_SETTINGS");
        settingsIntents.put(231, "android.search.action.SEARCH_SETTINGS");
        settingsIntents.put(230, "android.settings.SECURITY_SETTINGS");
        settingsIntents.put(232, "android.settings.SOUND_SETTINGS");
        settingsIntents.put(211, "android.settings.SYNC_SETTINGS");
        settingsIntents.put(234, "android.settings.USER_DICTIONARY_SETTINGS");
        settingsIntents.put(212, "android.settings.WIFI_IP_SETTINGS");
        settingsIntents.put(206, "android.settings.WIFI_SETTINGS");
        settingsIntents.put(214, "android.settings.WIRELESS_SETTINGS");
    }

    /**
     * Volume action code to AudioManager stream; scanAvailableActions probes each stream and
     * getStreamType answers -1 for codes absent here.
     */
    private static final Map streamTypes = new HashMap();
    static {
        streamTypes.put(307, AudioManager.STREAM_MUSIC);
        streamTypes.put(304, AudioManager.STREAM_RING);
        streamTypes.put(308, AudioManager.STREAM_SYSTEM);
        streamTypes.put(306, AudioManager.STREAM_VOICE_CALL);
        streamTypes.put(309, AudioManager.STREAM_DTMF);
        streamTypes.put(305, AudioManager.STREAM_NOTIFICATION);
        streamTypes.put(303, AudioManager.STREAM_ALARM);
        streamTypes.put(311, 6); // bluetooth SCO stream
    }

    /**
     * Every built-in code in table order; writeActionsXml and writeUnavailableActions walk it, and
     * initActionLists does not sort it.
     */
    private static List allActionCodes = new ArrayList();
    /**
     * Group codes in HashMap key order until initActionLists sorts them; getActionCode,
     * getActionCount, getGroupCode and indexOfGroup all work with positions in this list.
     */
    private static List groupCodes = new ArrayList();
    /**
     * Action code to its index in actionSpecs; getSpecIndex unboxes the result, so a code without
     * a row throws NullPointerException.
     */
    private static Map specIndexByCode = new HashMap();
    /**
     * Group code to the list of its codes; getZoomActionCodes hands out the live list for group
     * 125.
     */
    private static Map actionsByGroup = new HashMap();
    /**
     * Together with otherActionsByGroup, splits each group's codes by spec.isConfigurable(); every
     * code lands in exactly one of the two.
     */
    private static Map configurableActionsByGroup = new HashMap();
    private static Map otherActionsByGroup = new HashMap();
    /**
     * Parallel to actionSpecs once loadActionNames runs; null before that.
     */
    private static String[] actionNames = null;

    static {
        // fill maps

        for (Integer g : (Set<Integer>) actionLabelIds.keySet()) {
            // Every group key gets its three empty lists before any spec is placed, so the gets
            // below find a list for each valid category.
            groupCodes.add(g);
            actionsByGroup.put(g, new ArrayList());
            configurableActionsByGroup.put(g, new ArrayList());
            otherActionsByGroup.put(g, new ArrayList());
        }

        // Counts configurable specs without the config flag; the check after the loop expects this
        // to equal the number of settingNames entries.
        int nConfigurableActions = 0;

        for (int i = 0; i < actionSpecs.length; i++) {
            ActionSpec spec = actionSpecs[i];

            // Put before the group lists are filled, so even a code whose category lookup then
            // fails would already be indexed.
            specIndexByCode.put(spec.code, i);
            allActionCodes.add(Integer.valueOf(spec.code));

            ((List) actionsByGroup.get(spec.category)).add(Integer.valueOf(spec.code));
            // Configurable specs go to configurableActionsByGroup, all others to
            // otherActionsByGroup, always in table order.
            if (spec.isConfigurable()) {
                if (!spec.hasConfigFlag())
                    nConfigurableActions++;

                ((List) configurableActionsByGroup.get(spec.category)).add(Integer.valueOf(spec.code));
            } else {
                ((List) otherActionsByGroup.get(spec.category)).add(Integer.valueOf(spec.code));
            }
        }
        // Only logs a warning on a mismatch; class loading continues and the lists stay as built.
        if (nConfigurableActions != settingNames.size())
            Log.warn("ActionSpecs",
                  "fewer android setting strings defined than settings action codes");
    }

    /**
     * Parallel to audioFormatNames and audioEncoderKeys, three entries each.
     */
    public static final int[] audioEncoders = new int[]{1, 2, 3};
    /**
     * Returned directly by getArgOptions for action 455 argument 3.
     */
    private static final String[] audioFormatNames = new String[]{"AMR Narrowband", "AMR Wideband", "AAC"};
    public static final String[] audioEncoderKeys = new String[]{"amrn", "amrw", "aac"};
    /**
     * Parallel to recordFormatLabels and outputFormatExtensions, five entries each;
     * outputFormatKeys holds four.
     */
    public static final int[] outputFormats = new int[]{2, 1, 3, 4, 3};
    public static final String[] recordFormatLabels = new String[]{"MP4", "3GPP", "AMR Narrowband", "AMR Wideband", "AMR Narrowband"};
    public static final String[] outputFormatKeys = new String[]{"mp4", "3gpp", "amrn", "amrw"};
    public static final String[] outputFormatExtensions = new String[]{"mp4", "3gp", "amr", "awb", "amr"};
    public static final String[] audioSourceKeys = new String[]{"def", "mic", "callout", "callin", "call"};

    /**
     * Index 0 is null, meaning no category; getIntentCategory(0) returns null and
     * getCategoryIndex(null) finds it at 0 only if AppUtils.indexOf treats null as a match.
     */
    private static String[] intentCategories = {
        null,
        Intent.CATEGORY_DEFAULT,
        Intent.CATEGORY_ALTERNATIVE,
        Intent.CATEGORY_BROWSABLE,
        Intent.CATEGORY_CAR_DOCK,
        Intent.CATEGORY_DESK_DOCK,
        Intent.CATEGORY_HOME,
        Intent.CATEGORY_INFO,
        Intent.CATEGORY_LAUNCHER,
        Intent.CATEGORY_PREFERENCE,
        Intent.CATEGORY_SELECTED_ALTERNATIVE,
        Intent.CATEGORY_TAB,
        Intent.CATEGORY_TEST,
    };

    /**
     * Each flag makes updateAvailability run its device probe at most once per process, because
     * those probes are slow or toggle hardware.
     */
    private static boolean gpsChecked = false;
    private static boolean cameraChecked = false;
    private static boolean torchChecked = false;

    /**
     * Codes 37 and 39, whose table names are "if" and "for"; their matching closers are codes 38
     * and 40.
     */
    public static boolean isBlockOpener(final int code) {
        return code == 39 || code == 37;
    }

    /**
     * True exactly for the seven actions getSettingType knows: 15, 436, 550, 551, 552, 595 and
     * 941.
     */
    public static boolean hasSettingType(int code) {
        return getSettingType(code) != -1;
    }

    /**
     * Codes 46 to 49 and 194, named create, show, hide and destroy scene and test scene in the
     * table.
     */
    public static boolean isSceneAction(int code) {
        return code == 48 || code == 47
                    || code == 49 || code == 46
                    || code == 194;
    }

    /**
     * Any other code in group 102, for example 51 or 57, counts as an element action; 47 does not.
     */
    public static boolean isSceneElementAction(int code) {
        return getCategory(code) == 102 && !isSceneAction(code);
    }

    /**
     * Returns the index of the action's built-in scene argument, the same code and index pairs
     * getGroupNameFor uses, or -1 for any other code. The initial 6 is what codes 15 and 552 keep
     * by breaking without assignment; for example code 550 gives 3, matching its "Popup" scene at
     * argument 3.
     */
    public static int getSettingType(int code) {
        int result = 6;

        switch (code) {
        case 15:
        case 552:
            break;
        case 436:
            result = 4;
            break;
        case 550:
            result = 3;
            break;
        case 551:
            result = 2;
            break;
        case 595:
            result = 5;
            break;
        case 941:
            result = 1;
            break;
        default:
            result = -1;
            break;
        }

        return result;
    }

    /**
     * Codes 355, 356 and 357, the push, pop and clear entries of group 120.
     */
    public static boolean isArrayAction(int code) {
        return code == 355 || code == 356 || code == 357;
    }

    /**
     * The four notification variants 523, 525, 536 and 538, which share their first four argument
     * slots in the table.
     */
    public static boolean isNotificationAction(final int code) {
        boolean result = false;

        switch (code) {
        case 523:
        case 525:
        case 536:
        case 538:
            result = true;
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    /**
     * Unboxing a missing map entry throws NullPointerException, so callers must pass a code below
     * 1000 that has a table row.
     */
    private static int getSpecIndex(final int code) {
        return (Integer) specIndexByCode.get(code);
    }

    /**
     * Delegates to the spec, so codes of 1000 or more answer from defaultSpec.
     */
    public static int getArgFlag(int code, int argi) {
        return getSpec(code).getArgFlag(argi);
    }

    /**
     * group is a position in groupCodes, not a group code, and groupPos a position in that group's
     * list as sorted by initActionLists. Example: if groupCodes holds 20 at position 3 and group
     * 20's list starts with 303, getActionCode(3, 0, x) returns 303. The plugin group 100 asks
     * PluginHelper for the plugin at groupPos instead.
     */
    public static int getActionCode(final int group, final int groupPos, final int unused) {
        int groupCode = (Integer) groupCodes.get(group);
        return (groupCode == 100) ?
                    PluginHelper.getCode(PluginType.Action, groupPos) :
                        ((Integer) ((List) actionsByGroup.get(Integer.valueOf(groupCode))).get(groupPos)).intValue();
    }

    /**
     * Returns a fixed int per InputType. The default 524289 covers plain text. PassCode sets 2 and
     * then takes the CapWords step: 2 | 0x2000 = 8194, while CapWords alone gives 524289 | 0x2000
     * = 532481.
     */
    public static int getInputType(InputType type) {
        int result = 524289;
        switch (type) {
            case PassCode:
                result = 2;
                // falls through to CapWords
            case CapWords:
                result |= 0x2000;
                break;
            case CapLetters:
                result = 528385;
                break;
            case NumericDecimal:
                result = 12290;
                break;
            case NumericInteger:
                result = 4098;
                break;
            case Password:
                result = 524417;
                break;
            case PhoneNumber:
                result = 3;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Also built with (0, 0, null, false) by scanAvailableActions only to ask whether any activity
     * handles the alarm action.
     */
    public static Intent buildAlarmIntent(final int hour,
                                        final int minutes,
                                        final String label,
                                        final boolean showUi) {
       final Intent alarmIntent = new Intent(android.provider.AlarmClock.ACTION_SET_ALARM);
        alarmIntent.putExtra(android.provider.AlarmClock.EXTRA_HOUR, hour);
        alarmIntent.putExtra(android.provider.AlarmClock.EXTRA_MINUTES, minutes);
        // An empty or null label adds no message extra at all rather than an empty one.
        if (!TextUtils.isEmpty(label)) {
            alarmIntent.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, label);
        }

        // EXTRA_SKIP_UI is the inverse of showUi, so the default probe call asks to skip the UI.
        alarmIntent.putExtra(android.provider.AlarmClock.EXTRA_SKIP_UI, !showUi);
        return alarmIntent;
    }

    /**
     * Returns the group label under which this action instance runs, or null when it needs none.
     * Scene-backed actions get their "Scene Group" names, actions 101, 134 and 810 and scripts
     * with dialogs get "Proxy Group", and shell and script actions get a label made unique by
     * actionNumber.
     */
    public static String getActionLabel(final Context context, final Param param, final Bundle vars, final int actionNumber) {
        String label;

        switch (param.getCode()) {
        case 15:
            label = getLockGroupName();
            break;
        case 47:
            // Arg 0 is resolved through the variable bundle first, so a scene named by a variable
            // groups under its current value; arg 5 true marks it as an applet, which makes the
            // label null.
            label = getSceneGroupName(Variables.getVarValue(context,
                                      param.getTextArg(0).getValue(),
                                      vars),
                                      param.getBoolArg(5).getValue());
            break;
        case 101:
        case 134:
        case 810:
            label = "Proxy Group";
            break;
        case 123:
            label = getShellLabel(actionNumber);
            break;
        case 129:
        case 131:
            // Only scripts whose text contains dialogs need the proxy; others get a per-action
            // label such as "JSI4".
            if (ScriptUtils.scriptHasDialogs(ScriptUtils.getScriptFromAction(context, param))) {
                label = "Proxy Group";
                break;
            }
            Log.debug("ActionSpecs", "non-proxy");
            label = getJsLabel(actionNumber);
            break;
        case 436:
            label = getEnterKeyGroupName();
            break;
        case 550:
            label = getPopupGroupName();
            break;
        case 551:
            label = getMenuGroupName();
            break;
        case 552:
            label = getPopupTaskButtonsGroupName();
            break;
        case 559:
        case 699:
            label = "Speech Group";
            break;
        case 595:
            label = getVariableQueryGroupName();
            break;
        case 902:
            label = "Fix Group";
            break;
        case 903:
            label = "Voice Group";
            break;
        case 941:
            label = getHtmlPopupGroupName();
            break;
        default:
            label = null;
            break;
        }

        return label;
    }

    /**
     * code here is a group code from actionLabelIds; an unknown one fails unboxing with
     * NullPointerException, and group 40 maps to id 0.
     */
    public static String getCategoryName(final Resources res, int code) {
        return Strings.get(res, ((Integer) actionLabelIds.get(Integer.valueOf(code))).intValue());
    }

    /**
     * The name id comes from the spec, so every plugin code reads argument names from defaultSpec.
     */
    public static String getArgName(final Resources res, final int code, final int a) {
       return Strings.get(res, getSpec(code).getArgNameId(a));
    }

    /**
     * Example: ("Popup", false) gives "Scene Group Popup", matching getPopupGroupName; any applet
     * gives null.
     */
    public static String getSceneGroupName(final String menuSceneName,
            final boolean isApplet) {
        String name = "Scene Group " + menuSceneName;
        if (isApplet)
            name = null;

        return name;
    }

    /**
     * Hands out the map field itself, so changes a caller makes also change what
     * scanAvailableActions checks.
     */
    public static final Map getSettingsIntents() { return settingsIntents; }

    /**
     * Returns scene info only for the built-in scene argument of the seven scene-backed actions,
     * the same pairs as getGroupNameFor, and null for any other code or index. The label found is
     * then prefixed with the action's title, so actionNames must already be loaded.
     */
    public static SceneInfo getSceneInfo(Resources res, int code, int argIndex, Scene scene) {
        SceneInfo result = null;
        SceneInfo info;

        switch (code) {
        case 15:
            if (argIndex == 6) {
                info = SceneFactory.getLockSceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        case 436:
            if (argIndex == 4) {
                info = SceneFactory.getTextEntrySceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        case 550:
            if (argIndex == 3) {
                info = SceneFactory.getPopupSceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        case 551:
            if (argIndex == 2) {
                info = SceneFactory.getMenuSceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        case 552:
            if (argIndex == 6) {
                info = SceneFactory.getPopupTaskButtonsSceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        case 595:
            if (argIndex == 5) {
                info = SceneFactory.getTextEntrySceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        case 941:
            if (argIndex == 1) {
                info = SceneFactory.getHtmlPopupSceneInfo(res, scene);
                break;
            }
            info = null;
            break;
        default:
            info = null;
            break;
        }

        if (info != null) {
            // combineLabels joins the action title with the factory's own label, so scenes of
            // different actions stay distinguishable in the label.
            info.label = AppUtils.combineLabels(getActionTitle(code), info.label);
            result = info;
        }

        return result;
    }

    /**
     * Builds a fresh built-in scene for the same code and argument pairs as getGroupNameFor; any
     * other pair returns null.
     */
    public static Scene createSceneFor(Context context, int code, int argIndex) {
        Scene scene = null;

        switch (code) {
        case 15:
            if (argIndex == 6)
                scene = SceneFactory.createLockScene(context);
            break;
        case 436:
            if (argIndex == 4)
                scene = SceneFactory.createEnterKeyScene(context);
            break;
        case 550:
            if (argIndex == 3)
                scene = SceneFactory.createPopupScene(context);
            break;
        case 551:
            // Action 551 always gets the standard list menu here; the grid form is only reachable
            // through the group-name overload.
            if (argIndex == 2)
                scene = SceneFactory.createMenuScene(context, GridStyle.Standard, -1);
            break;
        case 552:
            if (argIndex == 6)
                scene = SceneFactory.createPopupTaskButtonsScene(context);
            break;
        case 595:
            if (argIndex == 5)
                scene = SceneFactory.createVariableQueryScene(context);
            break;
        case 941:
            if (argIndex == 1)
                scene = SceneFactory.createHtmlPopupScene();
            break;
        default:
            break;
        }

        return scene;
    }

    /**
     * Maps a scene group name to a factory call; the two menu names pick IconGrid with 3 or
     * Standard with -1, and any unknown name, including "Menu" itself, returns null. groupName
     * must not be null.
     */
    public static Scene createSceneFor(Context context, String groupName) {
        if (groupName.equals(SceneFactory.getGridMenuName()))
            return SceneFactory.createMenuScene(context, GridStyle.IconGrid, 3);
        else if (groupName.equals(SceneFactory.getListMenuName()))
            return SceneFactory.createMenuScene(context, GridStyle.Standard, -1);
        else if (groupName.equals("Lock"))
            return SceneFactory.createLockScene(context);
        else if (groupName.equals("Popup"))
            return SceneFactory.createPopupScene(context);
        else if (groupName.equals("HTML Popup"))
            return SceneFactory.createHtmlPopupScene();
        else if (groupName.equals("Popup Task Buttons"))
            return SceneFactory.createPopupTaskButtonsScene(context);
        else if (groupName.equals("Variable Query"))
            return SceneFactory.createVariableQueryScene(context);
        else if (groupName.equals("Enter Key"))
            return SceneFactory.createEnterKeyScene(context);
        else
            return null;
    }

    /**
     * Each call builds a new array parallel to actionSpecs; getActionTitle, getCodeByName,
     * findMatchingNames, getVisibleActionNames and addFeatureActions all need it.
     */
    public static void loadActionNames(Context context) {
        actionNames = new String[actionSpecs.length];
        for (int i = 0; i < actionSpecs.length; i++)
            actionNames[i] = Strings.get(context, actionSpecs[i].getNameId());
    }

    /**
     * Runs one slower device probe for a single code after scanAvailableActions has built the set.
     * It only ever adds codes, and a code already marked unavailable is skipped; tethering, WiMAX,
     * mobile data and status bar probes run again on each call while their code stays available,
     * whereas torch, GPS and camera run once per process via their flags. Synchronized with
     * scanAvailableActions so a rescan cannot replace the set mid-update.
     */
    public static synchronized void updateAvailability(final Context context, final int code) {
        if (unavailableActions == null || unavailableActions.contains(code))
            return;

        if (code == 114) {

            if (!DeviceCapabilities.canTetherUsb(context))
                unavailableActions.add(114);

        } else if (code == 113) {

            if (!DeviceCapabilities.canTetherWifi(context))
                unavailableActions.add(113);

        } else if (code == 439) {

            if (!RadioChecker.hasWimax(context))
                unavailableActions.add(439);

        } else if (code == 433) {

            if (!DeviceCapabilities.canControlMobileData())
                unavailableActions.add(433);

        } else if (code == 512) {

            if (!StatusBarChecker.canControlStatusBar(context))
                unavailableActions.add(512);

        } else if (code == 511) {

            // The flag is set whether or not the torch exists, so a later call never repeats the
            // probe.
            if (!torchChecked) {
                if (!(CameraChecker.hasTorch(context)))
                    unavailableActions.add(511);

                torchChecked = true;
            }

        } else if (code == 332) {

            // canToggleGps toggles GPS twice and sleeps a second, which is why its result is kept
            // through gpsChecked.
            if (!gpsChecked) {
                if (!canToggleGps(context))
                    unavailableActions.add(332);

                gpsChecked = true;
            }

        } else if (code == 101) {

            if (!cameraChecked) {
                if (!CameraChecker.hasCamera())
                    unavailableActions.add(101);

                cameraChecked = true;
            }
        }
    }

    /**
     * Fills a scene with the values of one action's arguments just before it is shown, choosing
     * what to fill by the group name. Argument values go through ExecuteService.getArgValue, so
     * variables in them are already replaced. Each branch touches only elements found by fixed
     * names such as Title, Header, Footer, Text1, Web1, TextEdit1 and Button1 to Button3, and
     * checkSceneArg guards the two that are used without a null check.
     */
    public static void applyToScene(final Context context,
                                    final SceneContext sceneContext,
                                    final Scene scene,
                                    final Param param,
                                    final int actionNumber,
                                    final Bundle vars) {
        final String groupName = getGroupNameFor(param.getCode(), actionNumber);
        // The scene counts as an applet when it is the built-in one whose name equals the group
        // name, not a user scene chosen in its place; updateTitleLayout only reflows applets.
        final boolean isApplet = scene.getName().equals(groupName);

        if (groupName.equals("Menu")) {

            String title = ExecuteService.getArgValue(context, 0, param, vars);
            String background = ExecuteService.getArgValue(context, 1, param, vars);
            List menuItems = param.getItems();
            ListElement menu = (ListElement) scene.getElementByName("Menu");
            boolean setList = false;
            boolean setGrid = false;

            // The built-in list menu is a list and the built-in grid menu a grid; a user scene is
            // treated as a list when its item layout has both an Index and a Label element, and as
            // a grid otherwise.
            if (scene.getName().equals(SceneFactory.getListMenuName())) {
                setList = true;
            } else if (!scene.getName().equals(SceneFactory.getGridMenuName())) {
                Scene menuPrefs = menu.getLayoutPrefs();
                if (menuPrefs.hasElement("Index") && menuPrefs.hasElement("Label"))
                    setList = true;
                else
                    setGrid = true;
            } else {
                setGrid = true;
            }

            // sets title and text alignment
            updateTitleLayout(scene, true, title, menu);

            // When the action has no stored items yet, the scene's own items become the action's,
            // so later runs and edits reuse them; otherwise the action's items replace the
            // scene's.
            if (menuItems == null) {
                menuItems = menu.getItems();
                param.setItems(menuItems);
            } else {
                menu.setItems(menuItems);
            }

            // Sizing follows the final item count, so this must run after the items are settled
            // above.
            if (setGrid)
                SceneFactory.resizeGridMenu(scene, menuItems.size());
            else if (setList)
                SceneFactory.resizeListMenu(scene, menuItems.size());

            scene.addBackgroundFromFile(background);
            // Both orientations are relaid after resizing and adding the background so each holds
            // the new sizes.
            scene.updateLayout(Orientation.Land);
            scene.updateLayout(Orientation.Port);

        } else if (groupName.equals("Popup")) {

            String title = ExecuteService.getArgValue(context, 0, param, vars);
            String text = ExecuteService.getArgValue(context, 1, param, vars);
            String background = ExecuteService.getArgValue(context, 2, param, vars);

            // sets title and text alignment
            updateTitleLayout(scene, isApplet, title, scene.getElementByName("Text1"));

            scene.setElementText("Text1", text);
            scene.addBackgroundFromFile(background);

        } else if (groupName.equals("HTML Popup")) {

            String html = ExecuteService.getArgValue(context, 0, param, vars);

            WebElement web = (WebElement) scene.getElementByName("Web1");
            BaseElement title = scene.getElementByName("Title");
            BaseElement footer = scene.getElementByName("Footer");

            // For each of the first two orientations the web view starts at the title's bottom and
            // ends at the footer's top. Example: title bottom 80 and footer Y 500 give web Y 80
            // and height 420. Without a title or footer the web keeps its scene geometry.
            if (footer != null && title != null) {
                // fit web element between title and footer
                for (int i = 0; i < 2; i++) {
                    Orientation o = Orientation.values()[i];

                    web.setYFor(o, title.getBottomFor(o));
                    web.setHeightFor(o, footer.getYFor(o) - web.getYFor(o));
                }
            }

            // Direct mode with HTML on makes the element render the argument text as markup rather
            // than load it as an address.
            web.setMode(LoadMode.Direct);
            web.setText(html);
            web.setHtmlMode(true);

        } else if (groupName.equals("Lock")) {

            // Arguments used here: 0 title, 1 code to compare, 2 allow cancel, 4 hide the title
            // element, 5 background file.
            String title = ExecuteService.getArgValue(context, 0, param, vars);
            boolean allowCancel = param.getBoolArg(2).getValue();
            boolean noIcon = param.getBoolArg(4).getValue();

            // the code that handleCodeEntryEvent compares the entry with
            scene.setVariable("%bpar", ExecuteService.getArgValue(context, 1, param, vars));
            scene.addBackgroundFromFile(ExecuteService.getArgValue(context, 5, param, vars));

            BaseElement e = scene.getElementByName("CancelButton");
            if (e != null)
                e.setVisible(allowCancel);

            // Hiding happens first; the title check below can still set text on it but never makes
            // it visible again.
            if (noIcon) {
                e = scene.getElementByName("Title");
                if (e != null)
                    e.setVisible(false);
            }

            boolean haveTitle;
            TextElement titleBar = (TextElement) scene.getElementByName("Title");
            if (titleBar != null) {
                // An empty title hides the title bar, and the Header element then follows
                // haveTitle below.
                if (TextUtils.isEmpty(title)) {
                    titleBar.setVisible(false);
                    haveTitle = false;
                } else {
                    titleBar.setTextValue(title);
                    haveTitle = true;
                }
            } else
               haveTitle = false;

            e = scene.getElementByName("Header");
            if (e != null)
                e.setVisible(haveTitle);

        } else if (groupName.equals("Variable Query")) {

            String title = ExecuteService.getArgValue(context, 0, param, vars);
            // Arg 2 is an ordinal into InputType.values(), so a stored value outside that range
            // throws ArrayIndexOutOfBoundsException.
            InputType type = InputType.values()[param.getIntArg(2).getValue()];
            String initialValue = ExecuteService.getArgValue(context, 3, param, vars);
            String background = ExecuteService.getArgValue(context, 4, param, vars);

            EditTextElement edit = (EditTextElement) scene.getElementByName("TextEdit1");

            if (edit != null) {
                updateTitleLayout(scene, isApplet, title, edit);

                edit.setInputType(type);

                edit.setTextValue(initialValue);
                // Selecting the preset value when it is shown lets the first keystroke replace it.
                if (initialValue.length() > 0)
                    edit.requestFocus();
            }

            scene.addBackgroundFromFile(background);

        } else if (groupName.equals("Enter Key")) {

            String title = ExecuteService.getArgValue(context, 0, param, vars);
            ExecuteService.getArgValue(context, 1, param, vars);
            boolean numbersOnly = param.getBoolArg(2).getValue();
            String background = ExecuteService.getArgValue(context, 3, param, vars);

            // The cast assumes TextEdit1 is an EditTextElement whenever present; a null body only
            // skips the reflow in updateTitleLayout.
            updateTitleLayout(scene, isApplet, title, (EditTextElement) scene.getElementByName("TextEdit1"));

            // The flag is set only when true, so the scene variable stays as the scene had it when
            // the option is off.
            if (numbersOnly)
                scene.setVariable("%bpar", "1");

            scene.addBackgroundFromFile(background);

        } else if (groupName.equals("Popup Task Buttons")) {

            String text = ExecuteService.getArgValue(context, 0, param, vars);
            // Mode 0 shows icons only, 1 text only, 2 both; the hasIcon and hasText tests below
            // derive that from this value.
            int buttonMode = param.getIntArg(1).getValue();
            String task1 = ExecuteService.getArgValue(context, 2, param, vars);
            String task2 = ExecuteService.getArgValue(context, 3, param, vars);
            String task3 = ExecuteService.getArgValue(context, 4, param, vars);
            String background = ExecuteService.getArgValue(context, 5, param, vars);

            scene.setElementText("Text1", text);

            // Empty task names are dropped, so the filled buttons follow the order of the
            // non-empty ones; tasks 1 and 3 set with 2 empty fill two buttons.
            List visible = new ArrayList();
            if (task1.length() > 0) visible.add(task1);
            if (task2.length() > 0) visible.add(task2);
            if (task3.length() > 0) visible.add(task3);

            // reposition buttons depending on number and content

            ButtonElement[] buttons = {(ButtonElement) scene.getElementByName("Button1"),
                    (ButtonElement) scene.getElementByName("Button2"), (ButtonElement) scene.getElementByName("Button3")};

            // Any missing button stops the whole fill before the background is added; the other
            // branches leave such elements alone instead.
            for (ButtonElement b : buttons)
                if (b == null) return;

            boolean[] shown = new boolean[3];
            // One task stretches Button1 to Button3's right edge. Two tasks split the row at
            // Button2's centre, keeping Button1's left margin d as the gap. Three show all buttons
            // unchanged, and zero tasks hide all three.
            switch (visible.size()) {
                case 1:
                    shown[0] = true;
                    buttons[0].setWidth(buttons[2].getRight() - buttons[0].getX());
                    break;
                case 2:
                    {
                        // move middle into centre

                        final int d = buttons[0].getX();
                        // Example: d = 10 and Button2 at X 100 with width 80 give x = 140; Button1
                        // becomes 120 wide, Button3 moves to 150 and spans to 10 short of the
                        // scene width.
                        int x = buttons[1].getX() + buttons[1].getWidth() / 2;

                        shown[0] = true;
                        buttons[0].setWidth(x - d * 2);
                        shown[2] = true;
                        buttons[2].setX(x + d);
                        buttons[2].setWidth(scene.getWidth() - buttons[2].getX() - d);
                        break;
                    }
                case 3:
                    Arrays.fill(shown, true);
                    break;
                default:
                   break;
            }

            // k walks the visible tasks while i walks the button slots, so with two tasks the
            // first goes to Button1 and the second to Button3, skipping the hidden middle slot.
            int k = 0;
            for (int i = 0; i < shown.length; i++) {
                if (shown[i]) {
                    final String content = (String) visible.get(k++);
                    // Only names of existing tasks get their icon and text; otherwise the button
                    // keeps the scene's own content but is still shown.
                    if (sceneContext.isTaskNameUsed(content)) {
                        final boolean hasIcon = (buttonMode == 0 || buttonMode == 2);
                        final boolean hasText = (buttonMode > 0);
                        if (hasIcon) {
                            Attribute icon = sceneContext.getTaskIcon(content);
                            if (icon != null)
                                buttons[i].setArg(6, icon);
                        }
                        buttons[i].setTextValue(content);
                        if (!hasText)
                            buttons[i].hideLabel();
                        // With both icon and text the content is left aligned and vertically
                        // centred so the icon sits before the label.
                        if (hasIcon && hasText)
                            buttons[i].setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                }
                buttons[i].setVisible(shown[i]);
            }

            scene.addBackgroundFromFile(background);
        }
    }

    /**
     * Hands the built-in names and specs to FeatureFinder under the "ah" key; loadActionNames must
     * have run so the names are not null.
     */
    public static void addFeatureActions(final Context context,
                                         final FeatureHost host,
                                         final boolean isFullVersion,
                                         final List uninstalledPluginPackages) {
        FeatureFinder.addFeatures(context, host, FeatureType.FeatureAction,
                         actionNames,
                         "ah",
                         actionSpecs, isFullVersion, uninstalledPluginPackages);
    }

    /**
     * Builds the set of codes this device cannot run: missing activities, receivers, packages and
     * services, SDK levels, hardware and root. Unless force is set it runs once; with force it
     * starts from an empty set, discarding codes added by updateAvailability and
     * checkPackageActions too. Plugins are rescanned on every full run.
     */
    public static synchronized void scanAvailableActions(final Context context, final boolean force) {
        if (unavailableActions != null && !force) return;

        unavailableActions = new HashSet();
        PluginHelper.scan(context, PluginType.Action);

        final int sdk = AppUtils.getSdkVersion();
        final PackageManager packageManager = context.getPackageManager();

        if (packageManager != null) {
            // Each settings screen with no activity to open it marks its code unavailable; 251 and
            // 257 are checked as explicit components because their values are class names, not
            // actions.
            for (Map.Entry entry : (Set<Map.Entry>) settingsIntents.entrySet()) {
                int which = (Integer) entry.getKey();
                if (AppUtils.isNullOrEmpty(packageManager.queryIntentActivities((which != 251 && which != 257) ?
                                                                     new Intent((String) entry.getValue(), null) :
                                                                     componentIntent((String) entry.getValue()),
                                                                     0)))
                    unavailableActions.add(entry.getKey());
            }

            // Action 735 needs a receiver for the network-mode broadcast, not an activity.
            if (AppUtils.isNullOrEmpty(packageManager.queryBroadcastReceivers
                                (new Intent("com.android.internal.telephony.MODIFY_NETWORK_MODE"), 0)))
                unavailableActions.add(735);

            if (AppUtils.isNullOrEmpty(packageManager.queryBroadcastReceivers(AppUtils.getScanCardIntent(), 0)))
                unavailableActions.add(459);

            if (AppUtils.isNullOrEmpty(packageManager.queryIntentActivities(buildAlarmIntent(0, 0, null, false), 0)))
                unavailableActions.add(566);

            if (AppUtils.isNullOrEmpty(packageManager.queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0)))
                unavailableActions.add(903);

            if (AppUtils.isNullOrEmpty(packageManager.queryIntentActivities(new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST"), 0)))
                unavailableActions.add(450);

            // Without the Zoom package every code of group 125 is marked at once, using the group
            // list built at class load.
            if (!(PackageChecker.isInstalled(packageManager, "net.ixletro.android.zoom")))
                for (Integer code : (List<Integer>) actionsByGroup.get(125))
                    unavailableActions.add(code);

            // Runs inside the package manager check because the helper needs a PackageManager;
            // with none, those plugin-backed codes stay available.
            checkPackageActions(packageManager);
        }

        // versions
        if (sdk >= 17)
            for (int code : getSystemSettingCodes())
                unavailableActions.add(code);

        // From SDK 16 on, 258 is always marked; from 17 on, so are the codes of
        // getSystemSettingCodes.
        if (sdk >= 16)
            unavailableActions.add(258);

        // Zero cameras marks both the photo action and the torch.
        if (Camera.getNumberOfCameras() <= 0) {
            unavailableActions.add(101);
            unavailableActions.add(511);
        }

        // Codes 22 and 511 are marked on every device, whatever the camera check found.
        unavailableActions.add(22);
        unavailableActions.add(511);

        // No location service marks both the fix and GPS status actions.
        if (null == context.getSystemService(Context.LOCATION_SERVICE)) {
            unavailableActions.add(902);
            unavailableActions.add(332);
        }

        // does the device have the ability to set these audio streams?
        AudioManager audioManager = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
        // A stream AudioManager rejects with IllegalArgumentException marks its volume action;
        // with no AudioManager every stream action in streamTypes is marked.
        for (Integer code : (Set<Integer>) streamTypes.keySet()) {
            if (audioManager == null)
                unavailableActions.add(code);
            else {
                try {
                    audioManager.getStreamVolume((Integer) streamTypes.get(code));
                } catch (IllegalArgumentException e) {
                    unavailableActions.add(code);
                }
            }
        }

        // 151 is marked on every device.
        unavailableActions.add(151);

        // does the device have a vibrator?
        if (context.getSystemService(Context.VIBRATOR_SERVICE) == null) {
            unavailableActions.add(61);
            unavailableActions.add(62);
        }

        // Without root the input injection, CPU, reboot and remount actions are marked; 915 and 59
        // can also be marked by the checks below, which the set absorbs.
        if (!RootChecker.hasRoot(context)) {
            Log.debug("ActionSpecs", "no root");
            unavailableActions.add(701);
            unavailableActions.add(703);
            unavailableActions.add(702);
            unavailableActions.add(915);
            unavailableActions.add(59);
            unavailableActions.add(124);
        }

        if (!LightChecker.canSetLights(context))
            unavailableActions.add(999);

        if (!DeviceInfo.hasCpuControl())
            unavailableActions.add(915);

        if (!CommandChecker.hasCommand("reboot"))
            unavailableActions.add(59);

        // Called for its effect before the SmsManager test; its result is not read here.
        AppUtils.checkSmsSupport();

        if (SmsManager.getDefault() == null) {
            unavailableActions.add(42);
            unavailableActions.add(41);
        }

        // Without a telephony service the three telephony actions are marked; without phone access
        // the two that need it are marked again, which the set absorbs.
        if (null == AppUtils.getTelephonyService(context)) {
            unavailableActions.add(733);
            unavailableActions.add(732);
            unavailableActions.add(734);
        }

        if (!RootChecker.hasPhoneAccess(context)) {
            unavailableActions.add(732);
            unavailableActions.add(734);
        }

        // 806 is marked on every device.
        unavailableActions.add(806);
    }

    /**
     * Unlike the scan, this both adds and removes codes, so it can be called again after packages
     * change to refresh only these entries. scanAvailableActions must have created the set first,
     * or the first add throws NullPointerException.
     */
    public static void checkPackageActions(PackageManager packageManager) {

        // Either the free or the donate package keeps 444 available.
        if (!PackageChecker.isInstalled(packageManager, "com.teslacoilsw.flashlight") &&
                        !PackageChecker.isInstalled(packageManager, "com.teslacoilsw.flashlightDonate"))
            unavailableActions.add(444);
        else
            unavailableActions.remove(444);

        // Both 456 and 395 need one of the two package variants and are added or removed together.
        if (!PackageChecker.isInstalled(packageManager, "com.latedroid.juicedefender") &&
                        !PackageChecker.isInstalled(packageManager, "com.latedroid.juicedefender.beta")) {
            unavailableActions.add(456);
            unavailableActions.add(395);
        } else {
            unavailableActions.remove(395);
            unavailableActions.remove(456);
        }

        // 911 stays available when any of the three variants is installed at version 75 or later.
        if (!PackageChecker.hasMinVersion(packageManager, "com.mobitobi.android.gentlealarm", 75) &&
                        !PackageChecker.hasMinVersion(packageManager, "com.mobitobi.android.gentlealarmbeta", 75) &&
                        !PackageChecker.hasMinVersion(packageManager, "com.mobitobi.android.gentlealarmtrial", 75))
            unavailableActions.add(911);
        else
            unavailableActions.remove(911);

        final String[] packages = new String[] {
            "com.teslacoilsw.widgetlocker",  // WidgetLocker
            "com.lslk.sleepbot",             // SleepBot
            "org.damazio.notifier",          // Android Notifier
            "mobi.beyondpod",                // BeyondPod
            "ocs.android.pro",               // OfficeTalk
            "com.timsu.astrid",              // Astrid
            "com.newsrob",                   // NewsRob
            "com.zegoggles.smssync",         // SMS Backup
            "com.lakeridge.DueToday",        // Due Today
            "com.dailyroads.v",              // DailyRoads
        };

        // Parallel to packages: codes[i] is the action code gated by packages[i]. Both arrays have ten
        // entries and must keep the same order.
        final int[] codes = new int[] {458, 442, 558, 555, 643, 371, 556, 553, 599, 568};

        // i moves in step with pname so each package decides only its own code.
        int i = 0;
        for (String pname : packages) {
            if (!PackageChecker.isInstalled(packageManager, pname))
                unavailableActions.add(codes[i]);
            else
                unavailableActions.remove(codes[i]);

            i++;
        }
    }

    /**
     * Writes one action element per built-in code in table order, with one argument entry each for
     * actions that have arguments. A kind 0 argument with an option list is typed "option" and one
     * without as "valueOrVariable"; every other kind uses its ArgTable type name.
     */
    public static void writeActionsXml(Resources res, boolean showAll, StringBuilder xml) {
        for (final Integer code : (List<Integer>) allActionCodes) {

            // Spec and category come from the table, so actionNames must be loaded for
            // getActionTitle below.
            final int numArgs = getSpec(code.intValue()).getArgCount();

            int category = getCategory(code.intValue());

            EventSpecs.appendEventOpenTag(xml, "action", code.intValue(), getActionTitle(code.intValue()),
                            numArgs, getCategoryName(res, category));
            if (numArgs > 0) {
                xml.append(">");
                for (int a = 0; a < numArgs; a++) {
                    int argKind = getArgKind(code.intValue(), a);
                    String kindStr = ArgTable.getTypeName(argKind);
                    String[] l = null;
                    String typeStr;

                    if (argKind == 0) {
                        l = getArgOptions(res, code.intValue(), a);
                        typeStr = (l != null) ? "option" : "valueOrVariable";
                    } else {
                        typeStr = kindStr;
                    }
                    String argName = getArgName(res, code.intValue(), a);
                    int c = code;
                    // The flag passed here is true only for kind 1 arguments whose spec text marks
                    // them optional.
                    EventSpecs.appendArgXml(xml, a, argName,
                                    kindStr, typeStr, l,
                                    getArgKind(c, a) == 1 && !isArgEnabled(c, a),
                                    getArgVisibility(code.intValue(), a)
                                    );
                }
                // Actions with arguments get a separate closing tag; continue skips the
                // self-closing form used for argument-free ones.
                xml.append("\n</action>\n");
                continue;
            }
            xml.append("/>\n");
        }
    }

    /**
     * Writes a tag for each built-in and plugin code that is not in the unavailable set; plugin
     * tags carry their title, built-in tags a null one. scanAvailableActions must have run, since
     * a null set throws here.
     */
    public static void writeUnavailableActions(StringBuilder xml) {
       List l = new ArrayList();
       l.addAll(allActionCodes);

       for (int i = 0; i < PluginHelper.getCount(PluginType.Action); i++)
           l.add(Integer.valueOf(PluginHelper.getCode(PluginType.Action, i)));

       for (final Integer code : (List<Integer>) l) {
           if (!unavailableActions.contains(code)) {
               EventSpecs.appendTagStart(xml, "action", code.intValue(),
                        isPluginAction(code.intValue()) ? getActionTitle(code.intValue()) : null);
               xml.append("/>\n");
           }
       }
    }

    /**
     * Appends five disabled test actions for the file, one per test type 0 to 4, each storing its
     * result in the variable at the same position, so test 2 writes %FNAME. Argument 0 is the test
     * type, 1 the file and 2 the variable.
     */
    public static void addFileTestActions(List actions, String file) {
        int[] testTypes = {0, 1, 2, 3, 4};
        String[] varNames = {"%FDIR", "%FMODS", "%FNAME", "%FSIZE", "%FTYPE"};
        for (int i = 0; i < testTypes.length; i++) {
            Param param = new Param(115);
            param.setArg(1, file);
            param.setArg(0, testTypes[i]);
            param.setArg(2, varNames[i]);
            param.setEnabled(false);
            actions.add(param);
        }
    }

    /**
     * Shows the header only for a non-empty title and sets the title text whenever title is
     * non-null. For an applet with an empty title it shrinks the title space and moves the body up
     * into it, in one of two ways chosen by the footer height; user scenes keep their layout.
     */
    private static void updateTitleLayout(Scene scene, boolean isApplet, String title, BaseElement body) {
        int i = 0;
        BaseElement titleElement = scene.getElementByName("Title");
        BaseElement header = scene.getElementByName("Header");
        boolean empty = TextUtils.isEmpty(title);
        if (header != null) {
            header.setVisible(!empty);
        }
        if (titleElement != null) {
            if (title != null) {
                scene.setElementText("Title", title);
            }
            if (isApplet && body != null && empty && titleElement != null) {
                BaseElement footer = scene.getElementByName("Footer");
                // A footer taller than 4 dp selects the legacy layout; a thinner or missing footer
                // uses the holo shift.
                if (footer != null && footer.getHeight() > DisplayUtils.dpToPx(4)) {
                    Log.debug("ActionSpecs", "sthac: legacy version");
                    for (; i < 2; i++) {
                        Orientation o = Orientation.values()[i];
                        int titleHeight = titleElement.getHeightFor(o);
                        int footerHeight = footer.getHeightFor(o);
                        // When the title is no taller than the footer the footer's half is kept
                        // instead, so the shift stays positive. Example: title 60 and footer 20
                        // give shift 40, title height 20, body raised and grown by 40; title 30
                        // and footer 40 use 20 and shift 10.
                        if (titleHeight <= footerHeight) {
                            footerHeight /= 2;
                        }
                        int shift = titleHeight - footerHeight;
                        titleElement.setHeightFor(o, footerHeight);
                        body.setYFor(o, body.getYFor(o) - shift);
                        body.setHeightFor(o, body.getHeightFor(o) + shift);
                    }
                } else {
                    Log.debug("ActionSpecs", "sthac: holo version");
                    for (; i < 2; i++) {
                        Orientation o = Orientation.values()[i];
                        // The body rises by half the title height, for example 25 for a title of
                        // 50, in each of the first two orientations.
                        int shift = titleElement.getHeightFor(o) / 2;
                        body.setYFor(o, body.getYFor(o) - shift);
                        // Text edits move up but keep their height; other bodies grow by the shift
                        // so their bottom edge stays put.
                        if (body.getKind() != WidgetType.TEXTEDIT) {
                            body.setHeightFor(o, shift + body.getHeightFor(o));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only table codes count; plugin codes of 1000 or more always give false here.
     */
    public static boolean hasSpec(int code) {
        return specIndexByCode.containsKey(code);
    }

    /**
     * Matches arg exactly against getMenuArgValues: the two menu scene names for 551, otherwise
     * the one group name, which may be null and is then skipped.
     */
    public static boolean containsOption(final String arg, final int code, final int argi) {
        boolean result = false;
        for (String o : getMenuArgValues(code, argi)) {
            if (o != null && o.equals(arg)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True only when arguments 0 and 1 both hold 59 and argument 2 holds 23, each with a value
     * set.
     */
    public static boolean isEndOfDay(final Param param) {

        return param.getIntArg(0).hasValue() &&
               param.getIntArg(1).hasValue() &&
               param.getIntArg(2).hasValue() &&
               param.getIntArg(0).getValue() == 59 &&
               param.getIntArg(1).getValue() == 59 &&
               param.getIntArg(2).getValue() == 23;
    }

    /**
     * Checks only whether the first argument's integer value is 2; the index passed in is not
     * read.
     */
    public static boolean hasSceneArg(final Param param, final int i) {
        return param.getArgCount() > 0 && param.getIntArg(0).getValue() == 2;
    }

    // comma separated durations, only the first may be zero
    public static long[] parseVibratePattern(String spec) {
        // Spaces are removed, the text split on commas and each part parsed as an int. Any part
        // that does not parse, including an empty input, returns null, as does a zero or negative
        // value after the first. Example: "0, 200,100" gives {0, 200, 100}; "100,0" and "a" give
        // null.
        long[] result = null;
        String[] parts = spec.replaceAll(" ", "").split(",");
        long[] pattern = new long[parts.length];
        int i = 0;
        try {
            for (; i < parts.length; i++) {
                pattern[i] = new Integer(parts[i]).intValue();
                if (pattern[i] <= 0L && i > 0) {
                    return result;
                }
            }
            return pattern;
        } catch (Exception e) {}
        return result;
    }

    /**
     * Positions run from 0 to this value, one per key of actionLabelIds, the plugin group 100
     * included.
     */
    public static int getMaxGroupIndex() {
        return groupCodes.size() - 1;
    }

    /**
     * Category is the group code of the spec; any plugin code returns defaultSpec's 100.
     */
    public static int getCategory(int code) {
        return getSpec(code).category;
    }

    /**
     * Like the other ArgTable helpers here, this reads the argument's spec text from the table or
     * from defaultSpec for plugins.
     */
    public static int getArgDefault(int code, int argi) {
        return ArgTable.getDefault(getArgSpecText(code, argi));
    }

    /**
     * Looks the name up in actionNames, which is parallel to actionSpecs, then among plugin names;
     * -1 for null or an unknown name. loadActionNames must have run first.
     */
    public static int getCodeByName(String name) {
        int code = -1;
        if (name != null) {
            int index = AppUtils.indexOf(name, actionNames);
            if (index != -1) {
                code = actionSpecs[index].code;
            } else if (PluginHelper.hasName(PluginType.Action, name)) {
                code = PluginHelper.getCodeForName(PluginType.Action, name);
            }
        }
        return code;
    }

    /**
     * Sorts groupCodes through CategoryRegistry and each group's code list with ActionComparator;
     * positions used by getActionCode and getActionCount change, so this runs before the editor
     * indexes them. allActionCodes keeps table order.
     */
    public static void initActionLists(final Context context) {
        CategoryRegistry.sortCategories(context, 130, 140, groupCodes, actionLabelIds);

        // sort actions by name
        for (List l : (Collection<List>) actionsByGroup.values())
           Collections.sort(l, new ActionComparator());
    }

    /**
     * True when the first argument's value is 1 and argument 0 of this action has the description
     * "m"; the passed index is not read.
     */
    public static boolean isMapArg(final Param param, final int argIndex) {
        return param.getArgCount() > 0 && param.getIntArg(0).getValue() == 1 &&
                getArgDescription(param.getCode(), 0).equals("m");
    }

    /**
     * Returns display labels for an argument that is chosen from a list, or null for one typed
     * freely. Some pairs return a fixed array or labels built in code at once; the rest set
     * optionsId to a string-array id, and -1 means no list. Several branches match every argument
     * of their action, such as 820 or 989, so each argument of those shares one list.
     */
    public static String[] getArgOptions(final Resources res,
                                       final int code, final int argIndex) {
        // Starts at 1 and only changes when a branch assigns it; for 559 argument 2, 445 argument
        // 3 and 192 argument 2 no branch does, so they read string array 1.
        int optionsId = 1;
        String[] l = null;

        // Fixed label lists like this return without reaching the array lookup at the end.
        if (code == 185 && argIndex == 0) {
            l = Strings.getAll(res, new int[]{1148, 387, 18, 1082, 1749, 102});
        } else if (code == 51 && argIndex == 2) {
            l = TextElement.getOptionNames(res);
        } else {
            // Action 455 serves its format arguments from the arrays above; argument 1 reads a
            // resource list and every other argument gets none.
            if (code == 455) {
                if (argIndex == 3)
                    return audioFormatNames;
                if (argIndex == 4)
                    return recordFormatLabels;
                if (argIndex == 1)
                    optionsId = 62;
                else
                    optionsId = -1;
            } else if (code == 190) {
                if (argIndex == 0)
                    return Strings.getAll(res, new int[]{961, 1324});
                optionsId = -1;
            } else if (code == 191) {
                if (argIndex == 0)
                    return Strings.getAll(res, new int[]{1775, 1057});
                if (argIndex == 1)
                    return rotationAngles;
                optionsId = -1;
            } else {
                if (code == 910 && argIndex == 0)
                    return Strings.getAll(res, new int[]{1277, 1380, 1582, 501, 362, 1642, 333});
                // Argument 0 of the photo action reads a resource list; arguments 2, 6, 7 and 8
                // resolve id arrays directly, and the others have no list.
                if (code == 101) {
                    if (argIndex == 0) {
                        optionsId = 16;
                    } else {
                        if (argIndex == 2)
                            return Strings.getAll(res, new int[]{1603, 480, 1607});
                        if (argIndex == 6)
                            return Strings.getAll(res, sceneModeStringIds);
                        if (argIndex == 8)
                            return Strings.getAll(res, flashModeStringIds);
                        if (argIndex == 7)
                            return Strings.getAll(res, whiteBalanceStringIds);
                        optionsId = -1;
                    }
                } else {
                    if (code == 552 && argIndex == 1)
                        return Strings.getAll(res, new int[]{355, 1760, 1489});
                    if (code == 133 && argIndex == 0)
                        return Strings.getAll(res,
                                new int[]{1692, 211, 472, 313, 1715, 1647, 1726, 1216, 1002, 547, 1232, 1545});
                    if (code == 135 && argIndex == 0) {
                        optionsId = 24;
                    } else if (code == 820) {
                        optionsId = 17;
                    } else if (code == 53 && argIndex == 2) {
                        l = WebElement.getModeNames(res);
                        optionsId = -1;
                    } else if (code == 64 && argIndex == 2) {
                        l = SceneElement.getModeNames(res);
                        optionsId = -1;
                    } else if (code == 989) {
                        optionsId = 22;
                    } else if (code == 443) {
                        optionsId = 92;
                    } else if (code == 735) {
                        optionsId = 82;
                    } else if (code == 310) {
                        optionsId = 70;
                    } else if (code == 877) {
                        if (argIndex == 8)
                            optionsId = 64;
                        else
                            optionsId = 55;
                    } else if (code == 525 && argIndex == 4) {
                        optionsId = 28;
                    } else if (code == 159) {
                        optionsId = 73;
                    } else if (code == 444 && argIndex == 0) {
                        optionsId = 73;
                    } else if (code == 902 && argIndex == 0 || code == 901 && argIndex == 0) {
                        optionsId = 5;
                    } else if (code == 555) {
                        optionsId = 9;
                    } else if (code == 555) {
                        optionsId = 9;
                    } else if (code == 568) {
                        optionsId = 36;
                    } else if (code == 701 && argIndex == 0) {
                        optionsId = 79;
                    } else if (code == 703) {
                        optionsId = 42;
                    } else if ((code == 794 || code == 795) && argIndex == 1) {
                        optionsId = 32;
                    } else if ((code == 57 || code == 58) && argIndex == 2) {
                        optionsId = 32;
                    } else if (code == 643 && argIndex == 0) {
                        optionsId = 38;
                    } else if (code == 643 && argIndex == 1) {
                        optionsId = 19;
                    } else if (code == 371) {
                        optionsId = 39;
                    } else if (code == 490) {
                        optionsId = 10;
                    } else if (code == 442 && argIndex == 0) {
                        optionsId = 41;
                    } else if (code == 124) {
                        l = new String[]{"/system"};
                        optionsId = -1;
                    } else if (code == 915) {
                        // Argument 0 lists one entry per CPU, for example "0" to "3" on four
                        // cores; a count of zero gives an empty array rather than null.
                        if (argIndex == 0) {
                            int cpuCount = DeviceInfo.getCpuCount();
                            l = new String[cpuCount];
                            for (int i = 0; i < cpuCount; i++) {
                                l[i] = String.valueOf(i);
                            }
                            optionsId = -1;
                        } else {
                            optionsId = -1;
                        }
                    } else if (code == 458) {
                        optionsId = 75;
                    } else if (code == 903 && argIndex == 1) {
                        optionsId = 49;
                    } else if (code == 59) {
                        optionsId = 85;
                    } else if (code == 456) {
                        optionsId = 80;
                    } else if (code == 556) {
                        optionsId = 35;
                    } else if (code == 599) {
                        optionsId = 67;
                    } else if ((code != 559 || argIndex != 2) && (code != 445 || argIndex != 3)) {
                        if (code == 47 && argIndex == 1) {
                            l = Scene.getWindowModeTitles(res);
                            optionsId = -1;
                        } else if (code != 192 || argIndex != 2) {
                            if (code == 192 && argIndex == 0) {
                                optionsId = 18;
                            } else if (code == 195 && argIndex == 2) {
                                l = BaseElement.getDirectionLabels(res);
                                optionsId = -1;
                            } else if (code == 194 && argIndex == 1) {
                                l = Scene.getElementNames(res);
                                optionsId = -1;
                            } else if (code == 457) {
                                optionsId = 18;
                            } else if (code == 115) {
                                optionsId = 59;
                            } else if (code == 595 && argIndex == 2) {
                                optionsId = 27;
                            } else if (code == 426) {
                                optionsId = 50;
                            } else if (code == 427) {
                                optionsId = 47;
                            } else if (code == 909) {
                                optionsId = 57;
                            } else if (code == 512) {
                                optionsId = 25;
                            } else if (code == 596) {
                                optionsId = 88;
                            } else if (code == 119 && argIndex == 0) {
                                optionsId = 15;
                            } else {
                                optionsId = -1;
                            }
                        }
                    }
                }
            }
            // Only reached when no branch returned; a list built in a branch wins over optionsId,
            // and -1 with no list gives null.
            if (l == null) {
                if (optionsId != -1) {
                    if (optionsId != 92) {
                        l = Strings.getArray(res, optionsId);
                    } else {
                        l = Strings.getArray(res, optionsId);
                    }
                } else {
                    l = null;
                }
            }
        }
        return l;
    }

    /**
     * Example: 307 gives AudioManager.STREAM_MUSIC, 311 gives 6 and any code not in streamTypes
     * gives -1.
     */
    public static int getStreamType(int code) {
        return streamTypes.containsKey(Integer.valueOf(code)) ? ((Integer) streamTypes.get(Integer.valueOf(code))).intValue() : -1;
    }

    /**
     * Position in intentCategories; getIntentCategory turns it back into the category string.
     */
    public static int getCategoryIndex(final String name) {
        return AppUtils.indexOf(name, intentCategories);
    }

    /**
     * An argument counts as enabled when its spec text is not marked optional by ArgTable.
     */
    public static boolean isArgEnabled(int code, int argi) {
        return !ArgTable.isOptional(getArgSpecText(code, argi));
    }

    // may block for a second
    private static boolean canToggleGps(final Context context) {
        // Sends the toggle broadcast, waits a second and compares the GPS provider state before
        // and after; a change means toggling works. The second broadcast runs in either case to
        // undo the first. With no location service it answers false without broadcasting.
        LocationManager locationManager = (LocationManager)
                    context.getSystemService(Context.LOCATION_SERVICE);
        boolean canToggle;

        final Intent intent = AppUtils.getGpsToggleIntent();
        intent.setData(Uri.parse("3"));

        // query current, toggle it, see if it's toggled, then toggle it back again

        if (null != locationManager) {
            boolean before = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            try {
                context.sendBroadcast(intent);
            } catch (Exception e) {
                Log.debug("ActionSpecs", "testGPS", e);
            }

            try {
                // One second is the time allowed for the provider state to change; an interruption
                // only shortens the wait.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.debug("ActionSpecs", "testGPS", e);
            }

            if (before != locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.debug("ActionSpecs", "value changed, we can toggle GPS");
                canToggle = true;
            } else {
                canToggle = false;
            }

            context.sendBroadcast(intent);
        } else {
            canToggle = false;
        }

        return canToggle;
    }

    /**
     * A new array on each call; scanAvailableActions marks all four unavailable from SDK 17 on.
     */
    public static int[] getSystemSettingCodes() {
        return new int[] {820, 427, 333, 323};
    }

    /**
     * Used for settings entries whose value is a class name inside com.android.settings, so
     * queryIntentActivities resolves that exact component.
     */
    public static Intent componentIntent(String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", className));
        return intent;
    }

    /**
     * Same string as getSceneGroupName("Menu", false); the other group-name getters follow this
     * pattern.
     */
    public static String getMenuGroupName() {
        return "Scene Group " + "Menu";
    }

    /**
     * Reads the argument's name part of its spec text through ArgTable; isMapArg compares it with
     * "m".
     */
    public static String getArgDescription(int code, int argi) {
        return ArgTable.getName(getArgSpecText(code, argi));
    }

    /**
     * A configurable action without this flag is one the static initializer counts against
     * settingNames.
     */
    public static boolean hasConfigFlag(final int code) {
        return getSpec(code).hasConfigFlag();
    }

    /**
     * Reads the spec's maximum exactly as getArgMax does, and isHiddenArg compares it with 1000.
     */
    public static int getArgType(int code, int argi) {
        return ArgTable.getMax(getArgSpecText(code, argi));
    }

    public static String getPopupGroupName() {
        return "Scene Group " + "Popup";
    }

    public static boolean isNamedSetting(final int code) {
        return getSpec(code).isNamedSetting();
    }

    /**
     * Returns true for six of the group names getGroupNameFor can produce; name must not be null.
     */
    public static boolean isSceneGroupName(final String name) {
        return name.equals("Menu")
                   || name.equals("Popup")
                   || name.equals("HTML Popup")
                   || name.equals("Variable Query")
                   || name.equals("Enter Key")
                   || name.equals("Popup Task Buttons");
    }

    /**
     * getArgMin, getArgStep and getArgLines read the other parts of the same spec text.
     */
    public static int getArgMax(int code, int argi) {
        return ArgTable.getMax(getArgSpecText(code, argi));
    }

    public static int getArgMin(int code, int argi) {
        return ArgTable.getMin(getArgSpecText(code, argi));
    }

    /**
     * A number with a range up to 1000 is set with a slider; larger ones are typed.
     */
    public static boolean isSeekArg(int code, int argi) {
        return getArgKind(code, argi) == 0 && getArgMax(code, argi) <= 1000;
    }

    public static int getArgLines(int code, int argi) {
        return ArgTable.getLines(getArgSpecText(code, argi));
    }

    /**
     * A user scene picked for a scene argument is stored under its own name, and its row redrawn.
     */
    public static PluginOperation createActionView(Resources res, final int code, final int argi, final String sceneName) {
        // The operation stores the scene name into the edited action's argument and then refreshes
        // only that argument's row in the editor.
        return new PluginOperation() {
            @Override
            public void execute(ActionEdit editor) {
                editor.action.setArgValue(argi, sceneName);
                editor.setUIFromAction(argi);
            }
        };
    }

    /**
     * A user scene given for a scene argument must hold the element that applyToScene fills
     * without a check: the list named Menu of a menu, the web element Web1 of an HTML popup.
     */
    public static ValidationError checkSceneArg(Resources res, int code, int argi, Scene scene) {
        // Only the menu and HTML popup groups need a check; for any other code and argument the
        // group maps to no needed element and null is returned. Example: code 551 argument 2 gives
        // "Menu", so the scene must hold a ListElement named Menu, or an error with string id 1347
        // names the scene and the element.
        String group = getGroupNameFor(code, argi);
        String needed = "Menu".equals(group) ? "Menu" : "HTML Popup".equals(group) ? "Web1" : null;
        if (needed == null)
            return null;
        BaseElement element = scene.getElementByName(needed);
        boolean fits = needed.equals("Menu") ? element instanceof ListElement : element instanceof WebElement;
        return fits ? null : new ValidationError(1347, scene.getName(), needed);
    }

    /**
     * A stored action can hold more arguments than its spec; an action of one argument shows
     * only that one.
     */
    public static boolean hasSingleArg(int code) {
        // Plugin codes answer from defaultSpec's argument count.
        return getSpec(code).getArgCount() == 1;
    }

    public static String getHtmlPopupGroupName() {
        return "Scene Group " + "HTML Popup";
    }

    /**
     * Matches against the loaded names in table order, deprecated ones included.
     */
    public static List findMatchingNames(final String pattern) {
        return AppUtils.findMatches(actionNames, pattern);
    }

    /**
     * The static initializer used the same test to split codes between the configurable and other
     * group lists.
     */
    public static boolean isConfigurable(final int code) {
        return getSpec(code).isConfigurable();
    }

    public static String getPopupTaskButtonsGroupName() {
        return "Scene Group " + "Popup Task Buttons";
    }

    /**
     * Codes of 1000 or more never touch the table and get defaultSpec; a code below 1000 without a
     * row throws NullPointerException in getSpecIndex.
     */
    public static ActionSpec getSpec(int code) {
        return code < 1000 ? actionSpecs[getSpecIndex(code)] : defaultSpec;
    }

    /**
     * Compares the whole spec text with "true", so a spec text like "t:1" gives false.
     */
    public static boolean isArgTrue(int code, int argi) {
        return getArgSpecText(code, argi).equals("true");
    }

    public static int getArgStep(int code, int argi) {
        return ArgTable.getStep(getArgSpecText(code, argi));
    }

    public static String getEnterKeyGroupName() {
        return "Scene Group " + "Enter Key";
    }

    /**
     * Null for any code without an entry in settingNames.
     */
    public static String getSettingName(final int code) {
        return (String) settingNames.get(code);
    }

    public static int getArgKind(int code, int argIndex) {
        return getSpec(code).getArgKind(argIndex);
    }

    public static String getVariableQueryGroupName() {
        return "Scene Group " + "Variable Query";
    }

    /**
     * Category 140 marks a removed action; getActionTitle prefixes its name and
     * getVisibleActionNames leaves it out.
     */
    public static boolean isDeprecated(final int code) {
        return getCategory(code) == 140;
    }

    /**
     * groupNumber is a position in groupCodes, so results depend on whether initActionLists has
     * sorted it.
     */
    public static int getGroupCode(int groupNumber) {
        return (Integer) groupCodes.get(groupNumber);
    }

    /**
     * Counts plugins for group 100 and built-in codes for other groups, always selecting by the
     * group's position in groupCodes.
     */
    public static int getActionCount(final int group, final int unused) {
        int groupCode = (Integer) groupCodes.get(group);
        return groupCode == 100
                   ? PluginHelper.getCount(PluginType.Action)
                   : ((List) actionsByGroup.get(Integer.valueOf(groupCode))).size();
    }

    public static String getLockGroupName() {
        return "Scene Group " + "Lock";
    }

    /**
     * Inverse of getGroupCode; -1 for a code that is not a group.
     */
    public static int indexOfGroup(int code) {
        return groupCodes.indexOf(code);
    }

    /**
     * Skips category 140 by walking actionNames and actionSpecs together, then sorts the names in
     * String order, so capitals come before lowercase.
     */
    public static List getVisibleActionNames() {
        List l = new ArrayList();
        int nn = 0;
        for (String n : actionNames) {
            if (actionSpecs[nn].category != 140)
                l.add(n);
            nn++;
        }
        Collections.sort(l);
        return l;
    }

    /**
     * Hides the built-in scene argument of the seven scene actions, where getSettingType equals
     * the index, plus arguments 3 of 65 and 5 of 57 and 58, and every argument whose spec maximum
     * is 1000 or less.
     */
    public static boolean isHiddenArg(int code, int argi) {
        return
               (code == 65 && argi == 3)
            || hasSettingTypeFor(code, argi)
            || (code == 58 && argi == 5)
            || (code == 57 && argi == 5)
            || (getArgType(code, argi) <= 1000);
    }

    /**
     * Returns the group's live list, so its order follows initActionLists and a caller's change
     * alters group 125 itself.
     */
    public static List getZoomActionCodes() {
        return (List) actionsByGroup.get(125);
    }

    /**
     * Reads bit 4 of the spec's flags; plugins answer from defaultSpec.
     */
    public static boolean canFail(int code) {
        return (getSpec(code).flags & 4) != 0;
    }

    /**
     * Despite the names, code is compared with the index: index 1 needs 0, index 2 needs 1 and any
     * other index gives true.
     */
    public static boolean isValidArgValue(int code, int argi) {
        return (argi == 1)
                    ? code == 0
                    : ((argi == 2)
                        ? code == 1
                        : true);
    }

    /**
     * Reads bit 8 of the spec's flags; true when that bit is clear.
     */
    public static boolean isNotBlockEnd(int code) {
        return (getSpec(code).flags & 8) == 0;
    }

    /**
     * Argument 0 of any configurable action except 323 counts, plus the listed scene element
     * arguments. The editor shows such a yes/no argument as a choice from getArgHelpId's list.
     */
    public static boolean isSceneSetArg(int code, int argIndex) {
        return code != 323 && getSpec(code).isConfigurable() && argIndex == 0
            || (code == 65 && argIndex == 2)
            || (code == 58 && argIndex == 5)
            || (code == 57 && argIndex == 5);
    }

    /**
     * 63 for argument 2 of action 65, else 73, the same id getArgOptions gives 159 and argument 0
     * of 444.
     */
    public static int getArgHelpId(final int code, final int argi) {
        return (code == 65 && argi == 2) ? 63 : 73;
    }

    /**
     * Plugin codes get defaultSpec's name, not their plugin name; getActionTitle returns that
     * instead.
     */
    public static String getActionName(int code) {
        return getSpec(code).getName();
    }

    public static boolean isPluginAction(int code) {
        return (code >= 1000);
    }

    public static boolean hasSettingTypeFor(int action, int type) {
        return getSettingType(action) == type;
    }

    /**
     * Built-in codes read actionNames, so loadActionNames must run first; deprecated ones get
     * "[REMOVED] " in front. Codes of 1000 and above ask PluginHelper.
     */
    public static String getActionTitle(int code) {
        String title;
        if (code < 1000) {
            title = actionNames[getSpecIndex(code)];
            if (isDeprecated(code)) {
                title = "[REMOVED] " + title;
            }
        } else {
            title = PluginHelper.getName(PluginType.Action, code);
        }
        return title;
    }

    /**
     * Action 551 offers the grid and list menu names as choices; any other action offers its
     * single group name, which is null outside the scene arguments.
     */
    public static String[] getMenuArgValues(int code, int arg) {
        if (code == 551)
            return new String[]{SceneFactory.getGridMenuName(),  // grid
                        SceneFactory.getListMenuName()};  // list
        else
            return new String[]{getGroupNameFor(code, arg)};
    }

    /**
     * code is a group code; one absent from actionIconIds fails unboxing with
     * NullPointerException.
     */
    public static int getIconAttr(int code) {
        return (Integer) actionIconIds.get(code);
    }

    /**
     * The one place that ties each scene action to its scene argument index and group name;
     * getSettingType, getSceneInfo and createSceneFor use the same pairs and must change with it.
     */
    public static String getGroupNameFor(final int code, final int argi) {
        switch (code) {
        case 15:
            if (argi == 6)
                return "Lock";
            break;
        case 436:
            if (argi == 4)
                return "Enter Key";
            break;
        case 550:
            if (argi == 3)
                return "Popup";
            break;
        case 551:
            if (argi == 2)
                return "Menu";
            break;
        case 552:
            if (argi == 6)
                return "Popup Task Buttons";
            break;
        case 595:
            if (argi == 5)
                return "Variable Query";
            break;
        case 941:
            if (argi == 1)
                return "HTML Popup";
            break;
        default:
            break;
        }

        return null;
    }

    /**
     * Index 0 returns null; indices past the last category throw ArrayIndexOutOfBoundsException.
     */
    public static String getIntentCategory(int index) {
        return intentCategories[index];
    }

    /**
     * Visibility is read per argument from the spec, so plugins share defaultSpec's.
     */
    public static Visibility getArgVisibility(final int code, final int argIndex) {
        return getSpec(code).getVisibility(argIndex);
    }

    /**
     * Valid indices are 0 to 8.
     */
    public static int getColour(int index) {
        return colours[index];
    }

    /**
     * All ArgTable helpers go through here, so unknown built-in codes throw here as in getSpec.
     */
    private static String getArgSpecText(int code, int argi) {
        return getSpec(code).getArgSpec(argi);
    }

    /**
     * Index 0 gives 4, 1 gives 2 and 2 gives 1; other indices throw.
     */
    public static int getModeBit(int index) {
        return (new int[]{4, 2, 1})[index];
    }

    /**
     * True only for codes 30, 35 and 134; unrelated to the unavailable set.
     */
    public static boolean isAvailable(int code) {
        return AppUtils.indexOf(code, settingCodes) != -1;
    }

    /**
     * Before the first scan every code counts as available.
     */
    public static synchronized boolean isAvailableCode(int code) {
        return (unavailableActions == null || !unavailableActions.contains(code));
    }

    /**
     * Example: action number 3 gives "Shell3"; getJsLabel gives "JSI3" the same way.
     */
    public static String getShellLabel(int actionNumber) {
        return "Shell" + actionNumber;
    }

    public static String getJsLabel(int actionNumber) {
        return "JSI" + actionNumber;
    }

    public static final int getSlotIndex(int n) {
        return slotIndices[n];
    }

    /**
     * False for the listed codes and true for every other code, plugins included.
     */
    public static boolean isCompletable(final int code) {
        boolean ok;

        switch (code) {
        case 15:
        case 16:
        case 18:
        case 41:
        case 42:
        case 53:
        case 59:
        case 90:
        case 95:
        case 97:
        case 112:
        case 116:
        case 118:
        case 123:
        case 124:
        case 129:
        case 131:
        case 150:
        case 151:
        case 333:
        case 400:
        case 404:
        case 405:
        case 406:
        case 408:
        case 409:
        case 701:
        case 702:
        case 703:
        case 731:
        case 732:
        case 733:
        case 734:
        case 877:
        case 915:
        case 941:
            ok = false;
            break;
        default:
            ok = true;
            break;
        }

        return ok;
    }
}
