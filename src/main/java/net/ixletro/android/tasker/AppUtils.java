/*
 * Gathers stateless helpers that the rest of the app calls: view tweaks, toast messages posted to
 * the main thread, number parsing and list searches, files in the app's folder on external
 * storage, the two preference files, and device checks. Many methods are aliases that forward to
 * one implementation, so changing the implementation changes every alias. Nothing here keeps state
 * between calls beyond the platform objects it asks.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers that every part uses: texts in views, messages, parsing, lists, files and paths,
 * preferences and device facts.
 */
final class AppUtils {
    // The app's folder on external storage, named as the app.
    private static final String SD_DIR_NAME = "Tasker";
    /**
     * Names the preference file for the app's own records, kept apart from the user's settings in
     * PrefsConstants.PREFS_FILE.
     */
    private static final String STATE_PREFS = "net.ixletro.android.tasker.state";

    private AppUtils() {
    }

    // ---- views

    /** The view's text, never null. */
    static String getText(TextView view) {
        CharSequence text = view.getText();
        return text == null ? "" : text.toString();
    }

    static void moveCursorToEnd(EditText text) {
        // Puts the caret after the last character; setTextAndCursor calls this after replacing the
        // text, so typing continues at the end.
        text.setSelection(text.length());
    }

    static void setTextAndCursor(EditText text, String value) {
        text.setText(value);
        moveCursorToEnd(text);
    }

    static void setTextFromRes(Activity activity, int viewId, int textId) {
        ((TextView) activity.findViewById(viewId)).setText(Strings.get(activity, textId));
    }

    /**
     * Walks the whole view tree depth first, so every descendant is switched, not only the direct
     * children.
     */
    static void setEnabledDeep(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setEnabledDeep(group.getChildAt(i), enabled);
        }
    }

    static void setMaxHeight(View view, int px) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that isn't in a layout yet has no params and is left unchanged.
        if (params != null) {
            params.height = px;
            view.setLayoutParams(params);
        }
    }

    static void setSwitchEnabled(CompoundButton button, boolean enabled) {
        button.setEnabled(enabled);
    }

    static int dpToPx(int dp) {
        // Uses the system display density: 16 dp at density 2.75 is 44 px after rounding.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    static int dp(int dp) {
        return dpToPx(dp);
    }

    /** 0-255 to a view alpha of 0-1. */
    static float toAlpha(int value) {
        // Clamps first, so 300 gives 1 and -5 gives 0; 128 gives about 0.5.
        return Math.max(0, Math.min(255, value)) / 255f;
    }

    /** An image border keeps the content this far in; a negative border counts as none. */
    static int toPadding(int borderSize) {
        return Math.max(0, borderSize);
    }

    static boolean hasExtraSpace(Resources res) {
        // The width follows the current orientation, so a phone turned sideways can pass the 600
        // dp test as well.
        return res.getConfiguration().screenWidthDp >= 600;
    }

    static void showKeyboard(Context context, final View view, final boolean show, long delayMs) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The call runs on the view's thread after delayMs; without an input method service
        // nothing is scheduled.
        if (imm != null)
            view.postDelayed(new Runnable() {
                public void run() {
                    if (show)
                        imm.showSoftInput(view, 0);
                    else
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }, delayMs);
    }

    static void showVolumeBar(Context context, int stream) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_SAME leaves the level as it is, and FLAG_SHOW_UI only brings up the volume panel
        // for that stream.
        if (am != null)
            am.adjustStreamVolume(stream, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    // ---- messages: a text number or a text, with format arguments; errors give false, so
    // callers can assign the result to their validity flag.

    private static void toast(final Context context, final String text, final int length) {
        // Toasts need a looper thread, so every message is posted to the main one; that lets
        // services and worker threads call these helpers.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, length).show();
            }
        });
    }

    private static String format(String text, Object[] args) {
        // With no arguments the text is used as it is, so a % in a plain message doesn't make
        // String.format throw.
        return args.length == 0 ? text : String.format(text, args);
    }

    static boolean showErrorText(Context context, String text, Object... args) {
        toast(context, format(text, args), Toast.LENGTH_LONG);
        return false;
    }

    static boolean showError(Context context, int textId, Object... args) {
        // The args go to Strings.get for formatting, so showErrorText gets none and shows the
        // result unchanged.
        return showErrorText(context, Strings.get(context, textId, args));
    }

    static void showInfoText(Context context, String text, Object... args) {
        toast(context, format(text, args), Toast.LENGTH_SHORT);
    }

    static void showInfo(Context context, int textId, Object... args) {
        showInfoText(context, Strings.get(context, textId, args));
    }

    static void showMessage(Context context, int textId, Object... args) {
        showInfo(context, textId, args);
    }

    static void showNotice(Context context, int textId, Object... args) {
        toast(context, Strings.get(context, textId, args), Toast.LENGTH_LONG);
    }

    static void showWarning(Context context, int textId, Object... args) {
        showNotice(context, textId, args);
    }

    // ---- parsing, arrays and lists

    /** null when the text is not a whole number. */
    static Integer parseInteger(String text) {
        // Surrounding spaces are trimmed: " 42 " gives 42, while "4.2", "" and null give null.
        if (text == null)
            return null;
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static int indexOf(String s, String[] values) {
        // Arrays.asList compares with equals, so a null s finds the first null entry.
        return values == null ? -1 : Arrays.asList(values).indexOf(s);
    }

    static int indexOf(Object o, List values) {
        return values == null ? -1 : values.indexOf(o);
    }

    static int indexOf(int value, int[] values) {
        // A linear search that returns the first match: 5 in {3, 5, 5} gives 1, and no match or a
        // null array gives -1.
        if (values != null)
            for (int i = 0; i < values.length; i++)
                if (values[i] == value)
                    return i;
        return -1;
    }

    static int indexOfCode(int code, int[] codes) {
        return indexOf(code, codes);
    }

    static int indexOfInt(int value, List values) {
        // Boxes the value so that List.indexOf's equals finds Integer elements; a list of Long
        // values never matches.
        return indexOf(Integer.valueOf(value), values);
    }

    static boolean isNullOrEmpty(Collection c) {
        return c == null || c.isEmpty();
    }

    static boolean isEmpty(Collection c) {
        return isNullOrEmpty(c);
    }

    static boolean isEmptyCollection(Collection c) {
        return isNullOrEmpty(c);
    }

    static boolean isEmptyArray(Object[] a) {
        return a == null || a.length == 0;
    }

    static String join(String separator, Collection values) {
        // TextUtils.join calls toString on each element; a null collection gives "".
        return values == null ? "" : TextUtils.join(separator, values);
    }

    static String join(Collection values, char separator) {
        return join(String.valueOf(separator), values);
    }

    static String joinWithChar(Collection values, char separator) {
        return join(String.valueOf(separator), values);
    }

    static ArrayList toList(Collection values) {
        return new ArrayList(values);
    }

    static List sortedList(Collection values) {
        List list = toList(values);
        sort(list);
        return list;
    }

    static void sort(List list) {
        // Uses natural ordering, so the elements must be mutually Comparable, or Collections.sort
        // throws ClassCastException.
        Collections.sort(list);
    }

    static String[] toStringArray(Collection values) {
        String[] result = new String[values.size()];
        int i = 0;
        // String.valueOf turns a null element into "null".
        for (Iterator it = values.iterator(); it.hasNext(); )
            result[i++] = String.valueOf(it.next());
        return result;
    }

    /** The names (String) that hold the text, in any case. */
    static List filter(String[] names, String text) {
        List result = new ArrayList();
        if (names != null) {
            // Both sides are lowercased with the root locale, so results don't change with the
            // device language; an empty or null text matches every non-null name.
            String wanted = text == null ? "" : text.toLowerCase(Locale.ROOT);
            for (String name : names)
                if (name != null && name.toLowerCase(Locale.ROOT).contains(wanted))
                    result.add(name);
        }
        return result;
    }

    static List findMatches(String[] names, String text) {
        return filter(names, text);
    }

    static List findMatching(String[] names, String text) {
        return filter(names, text);
    }

    static String combineLabels(String first, String second) {
        // An empty second part leaves the first alone: ("Wifi", "") gives "Wifi", and ("Wifi",
        // "On") gives "Wifi: On".
        return TextUtils.isEmpty(second) ? first : first + ": " + second;
    }

    // ---- files and paths

    /** External storage when it is mounted, else null. */
    static File getExternalStorageDir() {
        // Storage that is unmounted, or mounted read-only, counts as absent.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : null;
    }

    /** The app's folder on external storage, or null without one. */
    static File getSdRoot() {
        File sd = getExternalStorageDir();
        // The folder may not exist yet; getSubDir's mkdirs creates it together with the subfolder.
        return sd == null ? null : new File(sd, SD_DIR_NAME);
    }

    static File getDataDir() {
        return getSdRoot();
    }

    static File getSdCardDir() {
        return getSdRoot();
    }

    /** A folder in the app's folder, made when missing; null when it can't be had. */
    static File getSubDir(String name) {
        File root = getSdRoot();
        if (root == null)
            return null;
        File dir = new File(root, name);
        return mkdirs(dir) ? dir : null;
    }

    /** true when the folder exists afterwards. */
    static boolean mkdirs(File dir) {
        // An existing folder returns at once. mkdirs also makes missing parents, and returns false
        // when a file already sits at the path.
        return dir.isDirectory() || dir.mkdirs();
    }

    static boolean ensureDirectory(File dir, boolean create) {
        // With create false nothing is made, and only existing folders pass.
        return create ? mkdirs(dir) : dir.isDirectory();
    }

    /** The folder with links resolved, or the folder itself when that fails. */
    static File resolveDir(File dir) {
        try {
            return dir.getCanonicalFile();
        } catch (IOException e) {
            return dir;
        }
    }

    /** A path relative to external storage made absolute; null without external storage. */
    static String resolvePath(String path) {
        // A path starting with the separator is already absolute: "/x" stays as it is, while
        // "Tasker/a.txt" becomes that path under external storage.
        if (path.startsWith(File.separator))
            return path;
        File sd = getExternalStorageDir();
        return sd == null ? null : new File(sd, path).toString();
    }

    /** The inverse of resolvePath for paths on external storage. */
    static String shortenPath(String path) {
        File sd = getExternalStorageDir();
        String prefix = sd == null ? null : sd.toString() + File.separator;
        // The separator is part of the prefix, so only paths inside storage are shortened; neither
        // the storage folder itself nor a sibling whose name starts the same is touched.
        return prefix != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    static String normalisePath(String path, boolean trim) {
        if (trim)
            path = path.trim();
        // Runs of slashes collapse to one, and one trailing slash is dropped: "a//b/" gives "a/b",
        // while "/" stays "/".
        path = path.replaceAll("/{2,}", "/");
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The text after the last dot of the name, "" without one. */
    static String getExtension(String name, boolean lowerCase) {
        int dot = name.lastIndexOf('.');
        // A dot before the last separator belongs to a folder, not the name: "dir.d/file" has no
        // extension, and "a/b.TXT" gives "TXT" or "txt".
        String ext = dot == -1 || name.indexOf(File.separatorChar, dot) != -1 ? "" : name.substring(dot + 1);
        return lowerCase ? ext.toLowerCase(Locale.ROOT) : ext;
    }

    static boolean fileExists(Context context, String name) {
        // getFileStreamPath resolves the name in the app's private files folder.
        return context.getFileStreamPath(name).exists();
    }

    /** Writes text to the named file in app-private storage. */
    static boolean verifyRemote(Context context, String text, String name, int mode) {
        OutputStream out = null;
        try {
            // mode is an openFileOutput mode, such as MODE_PRIVATE to replace the file or
            // MODE_APPEND to add to it.
            out = context.openFileOutput(name, mode);
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Log.error("AppUtils", "write " + name, e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    static boolean deleteFile(File file) {
        // listFiles gives null for a plain file, which stops the recursion. A child's failure is
        // ignored, and only the result of the final delete is returned.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteFile(child);
        return file.delete();
    }

    static boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            // Copies in 8 KB blocks until read returns -1 at the end of the file.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            Log.warn("AppUtils", "copyFile " + from + " -> " + to, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** The file's text, or null when it can't be read. */
    static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from file.length() and filled until full or until the file ends.
            // Only the bytes actually read are decoded as UTF-8.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; )
                off += n;
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.warn("AppUtils", "readText " + file, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    static boolean writeText(String text, File file, boolean append) {
        FileWriter writer = null;
        try {
            // append true adds to the end and false replaces the file; FileWriter uses the
            // platform's default charset, which is UTF-8 on Android.
            writer = new FileWriter(file, append);
            writer.write(text);
            return true;
        } catch (IOException e) {
            Log.warn("AppUtils", "writeText " + file, e);
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    static void closeQuietly(Closeable c) {
        if (c != null)
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
    }

    /** One column of the first row the uri gives, or null. */
    static String queryColumn(ContentResolver cr, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, new String[]{column}, null, null, null);
            // A null cursor or an empty result gives null, and the cursor is closed in finally
            // either way.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            // Provider errors, such as a SecurityException for a missing permission, arrive as
            // RuntimeException and give null.
            Log.warn("AppUtils", "queryColumn " + uri, e);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // ---- preferences

    static SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences(PrefsConstants.PREFS_FILE, Context.MODE_PRIVATE);
    }

    static SharedPreferences getPreferences(Context context) {
        return getUserPrefs(context);
    }

    /** What the app records for itself, apart from the user's settings. */
    static SharedPreferences getStatePrefs(Context context) {
        // Kept in a separate file from getUserPrefs, so clearing one leaves the other.
        return context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
    }

    // ---- device

    static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    static boolean hasTelephony(PackageManager pm) {
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    static boolean supportsSms(PackageManager pm) {
        return hasTelephony(pm);
    }

    static boolean hasFeature(PackageManager pm, String name) {
        // "sms" isn't a platform feature name, so it is answered by the telephony check; other
        // names go to hasSystemFeature as they are.
        return "sms".equals(name) ? supportsSms(pm) : pm.hasSystemFeature(name);
    }

    static boolean checkSmsSupport() {
        return SmsManager.getDefault() != null;
    }

    static TelephonyManager getTelephonyService(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    static boolean hasReceiver(PackageManager pm, Intent intent) {
        // true when at least one receiver would get the intent.
        return !isNullOrEmpty(pm.queryBroadcastReceivers(intent, 0));
    }

    static boolean hasSensor(Context context, int type) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // true only when the service exists and has a default sensor of that type.
        return sm != null && sm.getDefaultSensor(type) != null;
    }

    /** The settings widget's GPS toggle; the caller sets the data. */
    static Intent getGpsToggleIntent() {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        return intent;
    }

    /** Asks the media scanner to scan external storage. */
    static Intent getScanCardIntent() {
        File sd = Environment.getExternalStorageDirectory();
        // The intent carries the storage folder as a file: uri; the caller sends it.
        return new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sd));
    }

    static InputMethodInfo getCurrentInputMethod(Context context) {
        // The secure setting holds the id of the current input method, which is matched against
        // the installed list; null means no match or no service.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (id != null && imm != null)
            for (InputMethodInfo info : imm.getInputMethodList())
                if (id.equals(info.getId()))
                    return info;
        return null;
    }

    /**
     * The value of the setting that the action code changes. The system setting codes moved to
     * the global table at API 17.
     */
    static int getSettingValue(ContentResolver cr, int code) {
        String name = ActionSpecs.getSettingName(code);
        // On API 17 and up, a code listed among ActionSpecs' system setting codes reads
        // Settings.Global, and any other code reads Settings.System; a missing setting reads as 0
        // either way.
        if (getSdkVersion() >= 17 && indexOf(code, ActionSpecs.getSystemSettingCodes()) != -1)
            return Settings.Global.getInt(cr, name, 0);
        return getSystemInt(cr, name);
    }

    static int getSystemInt(ContentResolver cr, String name) {
        return Settings.System.getInt(cr, name, 0);
    }

    /** An IPv4 address as WifiInfo gives it (lowest byte first), dotted. */
    static String formatIpAddress(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** The Wi-Fi channel of a frequency in MHz, -1 for none. */
    static int frequencyToChannel(int mhz) {
        // 2484 lies off the 5 MHz grid the formulas below use, so it is handled first.
        if (mhz == 2484)
            return 14;
        // 2.4 GHz: 2437 gives (2437 - 2407) / 5 = 6.
        if (mhz >= 2412 && mhz < 2484)
            return (mhz - 2407) / 5;
        // 6 GHz: 5955 gives (5955 - 5950) / 5 = 1, and 6115 gives 33.
        if (mhz >= 5955 && mhz <= 7115)
            return (mhz - 5950) / 5;
        // 5 GHz: 5180 gives (5180 - 5000) / 5 = 36; frequencies outside every range give -1.
        if (mhz >= 4910 && mhz <= 5895)
            return (mhz - 5000) / 5;
        return -1;
    }

    /** BluetoothManager came with API 18. */
    static boolean skipBluetoothManager() {
        return getSdkVersion() < 18;
    }

    /** Percent charge from a battery-changed intent's extras, -1 when they lack it. */
    static int getBatteryLevel(Bundle extras) {
        int level = extras == null ? -1 : extras.getInt(BatteryManager.EXTRA_LEVEL, -1);
        int scale = extras == null ? -1 : extras.getInt(BatteryManager.EXTRA_SCALE, -1);
        // A level of 45 on a scale of 50 gives 90. Integer division drops fractions, so 1 of 3
        // gives 33, and a missing or non-positive scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }
}
