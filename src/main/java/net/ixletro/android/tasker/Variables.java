/*
 * Maps variable names that start with % to values and stores them: global user variables live in a
 * private SharedPreferences file, local ones (names with no upper-case letter) live in a task's
 * Bundle, and the built-in names in VAR_NAMES are worked out on demand by resolveVar from system
 * services and helper classes. expandVariables scans text for references and replaces each one
 * through getValueIn, or through expandArrayVar for bracketed forms. A list is stored as a base
 * name followed by numeric suffixes, and findBound, insertListItem, deleteListItem and
 * expandArrayVar all work on that layout. Writes to globals commit the editor and then broadcast a
 * set or cleared intent through broadcastChange. Calls share static state: usedVars, the last
 * location fixes, timeOffset and taskerTitle, and many entry points are synchronized on the class.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Variables
{
    /**
     * The % that starts every variable name; storeVarIn rejects any name whose first character is
     * something else.
     */
    public static final char PERCENT_CHAR = "%".charAt (0);

    /**
     * Fills VOLUME_STREAMS so resolveVar can answer the %VOL* names by asking AudioManager for
     * that stream's volume, and getNameForIndex can look up a name from its stream.
     */
    static
    {
        VOLUME_STREAMS = new HashMap ();

        Variables.VOLUME_STREAMS.put ("%VOLA", AudioManager.STREAM_ALARM);
        Variables.VOLUME_STREAMS.put ("%VOLC", AudioManager.STREAM_VOICE_CALL);
        Variables.VOLUME_STREAMS.put ("%VOLM", AudioManager.STREAM_MUSIC);
        Variables.VOLUME_STREAMS.put ("%VOLN", AudioManager.STREAM_NOTIFICATION);
        Variables.VOLUME_STREAMS.put ("%VOLR", AudioManager.STREAM_RING);
        Variables.VOLUME_STREAMS.put ("%VOLS", AudioManager.STREAM_SYSTEM);
        Variables.VOLUME_STREAMS.put ("%VOLD", AudioManager.STREAM_DTMF);
    }

    // rangeExtreme: -5 gives the lowest index, -6 the highest, anything else the count of indexed entries
    public static synchronized int findBound (Context context, String prefix, int rangeExtreme, Bundle taskData)
    {
        // Locals are counted in the bundle and globals in the prefs file, so the prefix alone
        // decides which source is scanned.
        final boolean local = isLocalName (prefix);

        // The lowest-index search starts at Integer.MAX_VALUE so the first index found replaces
        // it; the highest-index search and the count both start at 0.
        int bound = rangeExtreme == -5 ? Integer.MAX_VALUE : 0;

        // A local prefix with no bundle has nothing to scan and gives 0 in every mode.
        if (!local || taskData != null)
        {
            final int prefixLength = prefix.length ();

            // A key counts as an item when the text after the prefix parses as an integer.
            // Example: keys %arr1, %arr3 and %arr10 give 1 for -5, 10 for -6 and 3 for a count.
            for (String key: local ? taskData.keySet () : getPrefs (context).getAll ().keySet ())
                if (key.startsWith (prefix) && (key.length () > prefixLength))
                {
                    final Integer value = AppUtils.parseInteger (key.substring (prefixLength));
                    if (value != null)
                    {
                        if (rangeExtreme == -5)
                        {
                            if (value < bound)
                                bound = value;
                        }
                        else if (rangeExtreme == -6)
                        {
                            if (value > bound)
                                bound = value;
                        }
                        else
                            bound++;
                    }
                }
            // If no indexed entry was found during the lowest-index search, the MAX_VALUE start
            // would be returned, so it becomes 0, the same result the other modes give for an
            // empty list.
            if (rangeExtreme == -5 && bound == Integer.MAX_VALUE)
                bound = 0;
        }

        return bound;
    }

    public static SharedPreferences getPrefs (Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE. Every global read and write in this class uses this one
        // file, and its keys are full names including the leading %.
        return context.getSharedPreferences (PrefsConstants.VARIABLES_PREFS_NAME, 0);
    }

    /**
     * Maps a built-in index to its short name in VAR_NAMES. An index below 0 or past the end is
     * logged and gives %UNKNOWNVAR instead of throwing.
     */
    public static String getVarName (int index)
    {
        String result;

        if (index >= VAR_NAMES.length)
        {
            Log.error ("Variables", "variable index " + index + " too large");
            result = "%UNKNOWNVAR";
        }
        else if (index < 0)
        {
            Log.error ("Variables", "variable index " + index + " < 0");
            result = "%UNKNOWNVAR";
        }
        else
            result = VAR_NAMES [index];

        return result;
    }

    /**
     * Expands the whole text, not just a single name, and leaves unset references as written
     * because zeroIfEmpty is off.
     */
    public static synchronized String getVarValue (Context context, String varOrExpression, Bundle taskData)
    {
        return expandText (context, varOrExpression, false, taskData);
    }

    /**
     * Looks up one name without expanding text. A local that is set comes back exactly as stored,
     * even when empty. A global goes through resolveVar, so a built-in name is computed and a user
     * name is read from prefs.
     */
    public static synchronized String getVarValueOr (Context context, String name, String defaultValue, Bundle taskData)
    {
        String result = defaultValue;

        // A local name needs a non-null bundle; unset locals and unset globals both give defaultValue.
        if (isLocalName (name))
        {
            if (taskData.containsKey (name))
                result = taskData.getString (name);
        }
        else
            // defaultValue for not found
            result = resolveVar (context, name, defaultValue);

        return result;
    }

    /**
     * forReportVar is passed on as zeroIfEmpty, so callers that set it see 0 in place of unset or
     * empty references; getIntVar depends on this.
     */
    public static synchronized String expandText (Context context, String text, boolean forReportVar, Bundle taskData)
    {
        return expandVariables (context, text, forReportVar, false, taskData);
    }

    // replaces variable references in text with their values
    // zeroIfEmpty: unset or empty values become "0"
    // localsOnly: only local variables are expanded
    public static synchronized String expandVariables (Context context, String text, boolean zeroIfEmpty, boolean localsOnly, Bundle taskData)
    {
        // scanPos marks the end of the previous match, so the text between matches is copied
        // unchanged.
        int scanPos = 0;

        // Null or empty text is returned as given, without scanning.
        if (!TextUtils.isEmpty (text))
        {
            final Matcher scanner = REF_PATTERN.matcher (text);

            final StringBuilder result = new StringBuilder ();

            while (scanner.find ())
            {
                final int matchStart = scanner.start ();
                final int matchEnd = scanner.end ();

                result.append (text.substring (scanPos, matchStart));

                String escaped = null;
                // Each match is a name, optionally followed by a bracketed index, with up to two
                // leading backslashes as allowed by REF_PATTERN. With one backslash, as in \%abc,
                // the reference is escaped and %abc is output literally.
                String varRef = scanner.group ();

                // two leading backslashes give a literal backslash, one escapes the reference
                if (varRef.charAt (0) == '\\')
                {
                    if (varRef.charAt (1) == '\\')
                    {
                        result.append ("\\");
                        // After the pair is dropped, varRef is the bare name and is expanded
                        // below. For two backslashes followed by %abc, with %abc set to 5, the
                        // output is one backslash followed by 5.
                        varRef = varRef.substring (2);
                    }
                    else
                        escaped = varRef.substring (1);
                }

                String replacement;

                if (escaped == null)
                {
                    // With localsOnly, global and built-in references are copied back unchanged so
                    // a later pass can expand them.
                    if (localsOnly && !isLocalName (varRef))
                        replacement = varRef;
                    else if (varRef.contains ("("))
                        replacement = AppUtils.join (",", expandArrayVar (context, varRef, taskData));
                    else
                    {
                        // A plain name goes through getValueIn: a local comes from the bundle
                        // (null when there is no bundle), anything else comes from resolveVar with
                        // an empty default. A reference containing ( is expanded by expandArrayVar
                        // instead, and its items are joined with commas, so %arr(1:2) with items a
                        // and b becomes a,b.
                        replacement = getValueIn (context, varRef, taskData);
                        // Null and empty are treated the same way: either one becomes 0 when
                        // zeroIfEmpty is set, and null otherwise, so the reference is kept as
                        // written below.
                        if (TextUtils.isEmpty (replacement) || replacement.equals (""))
                        {
                            if (zeroIfEmpty)
                                replacement = "0";
                            else
                                replacement = null;
                        }
                    }
                }
                else
                    replacement = escaped;

                // references without a value stay as written
                if (replacement != null)
                    varRef = replacement;

                result.append (varRef);

                // Moving scanPos past the match stops the reference text from being copied a
                // second time.
                scanPos = matchEnd;
            }
            // Appends whatever follows the last match; if nothing matched, the result equals the
            // input.
            text = result.append (text.substring (scanPos, text.length ())).toString ();
        }
        return text;
    }

    private static String onOff (boolean on)
    {
        return on ? "on" : "off";
    }

    /**
     * Puts fixedNames first in their given order, then each stored global that is not built-in and
     * does not end in a digit, skipping names already present. The stored names come in HashSet
     * order.
     */
    public static synchronized ArrayList getVarNames (Context context, List fixedNames)
    {
        final ArrayList result = new ArrayList ();

        if (fixedNames != null)
            result.addAll (fixedNames);

        for (String name: (Set<String>) getVarKeys (context, false, false))
            if (!result.contains (name))
                result.add (name);

        return result;
    }

    private static synchronized ArrayList buildVarList (Context context, SceneContext sc, int varType, ProfileTask setTask, Collection<String> extraNames)
    {
        context.getPackageManager ();

        // The set returned here is the same set the task and the extra names are added to, so all
        // three sources are merged and duplicates collapse before sorting.
        final Set<String> allNames = sc.collectVariables (-2, false);

        if (setTask != null)
            setTask.collectVars (false, allNames, true, false);

        if (extraNames != null)
            for (String name: extraNames)
                allNames.add (name);

        // The set is turned into a list so it can be sorted by VarNameComparator.
        final ArrayList<String> uniqNames = AppUtils.toList (allNames);

        Collections.sort (uniqNames, new VarNameComparator ());

        return uniqNames;
    }

    /**
     * Returns stored global keys only. Built-in names, and names ending in a digit (list items
     * such as %arr3), are dropped unless their flag is set. Example: with %BATT, %my1 and %note
     * stored, (false, false) gives only %note.
     */
    public static synchronized Set getVarKeys (Context context, boolean includeBuiltin, boolean includeIndexed)
    {
        final Set result = new HashSet ();

        for (Map.Entry<String, ?> e: getPrefs (context).getAll ().entrySet ())
        {
            final String key = e.getKey ();
            if ((includeBuiltin || !isBuiltInVar (key)) 
             && (includeIndexed || !endsWithDigit (key)))
                result.add (key);
        }
        
        return result;
    }

    /**
     * Forgets every recorded index, so isUsed and the has*Vars checks report false until
     * addUsedVars or scanArgsForVars records indices again.
     */
    public static synchronized void clearUsed ()
    {
        usedVars.clear ();
    }

    // only slot 39 is cached
    public static synchronized void setCachedValue (int index, String value)
    {
        cachedValues [39] = value;
    }

    /**
     * Offset added to a gps fix time when %LOCTMS is read. Until this is called, the
     * Long.MAX_VALUE starting value makes resolveVar leave that variable at its default.
     */
    public static void setTimeOffset (long timeOffset)
    {
        Variables.timeOffset = timeOffset;
    }

    /**
     * Clears the stored value of a built-in, looked up by index. includeBuiltin is set so the
     * built-in guard in clearVars does not block it, and the clear is broadcast.
     */
    public static synchronized void clearVarByIndex (Context context, int varIndex)
    {
        clearVars (context, getVarName (varIndex), false, true, true, null);
    }

    /**
     * Stores under the built-in's short name. storeVar passes a null bundle, so this works only
     * for global names, which every entry in VAR_NAMES is, since all are upper case.
     */
    public static synchronized void setVarByIndex (Context context, int varIndex, String newValue)
    {
        storeVar (context, getVarName (varIndex), newValue);
    }

    /**
     * Clears one global by its exact name, built-ins included, and broadcasts the clear. A local
     * name here has no bundle, so only a stored key with that name is removed.
     */
    public static synchronized void clearVar (Context context, String name)
    {
        clearVars (context, name, false, true, true, null);
    }

    /**
     * Removes item listIndex from the list baseName and moves every later item down one slot. The
     * removed value goes to dstVar, or dstVar is cleared when there was no value, unless dstVar is
     * empty. dstVar must not be null, and a local baseName needs taskData.
     */
    public static synchronized void deleteListItem (Context context, String baseName, int listIndex, String dstVar, Bundle taskData)
    {
        final int max = findBound (context, baseName, -6, taskData); // get max list index

        // An index past the end is clamped to the last item, so the last item is the one removed.
        if (listIndex > max)
            listIndex = max;

        final String keyName = baseName + String.valueOf (listIndex);
        String targetVar = null;
        String itemData = null;

        if (isLocalName (baseName))
        {
            itemData = taskData.getString (keyName);

            taskData.remove (keyName); // drop item

            // Example: with items 1 to 4, deleting 2 moves item 3 into slot 2 and item 4 into slot
            // 3, then slot 4 is removed below, leaving 1 to 3. When listIndex is already the last
            // index the loop never runs and targetVar stays null.
            for (int i = listIndex; i < max; i++)
            {
                targetVar = baseName + String.valueOf (i + 1); // above
                final String sourceVar = baseName + String.valueOf (i);

                final String value = taskData.getString (targetVar);

                // sourceVar (eg name5) should be removed if there is no targetVar (eg name6)
                if (value == null)
                    taskData.remove (sourceVar);
                else
                    taskData.putString (sourceVar, value);
            }
            // remove last one
            if (targetVar != null)
                taskData.remove (targetVar);
        }
        else
        {
            final SharedPreferences prefs = getPrefs (context);

            final SharedPreferences.Editor editor = prefs.edit ();

            // Reads from prefs return committed values while removals and writes wait in the
            // editor, so each slot read here still holds the value it had before the delete.
            itemData = prefs.getString (keyName, null);

            editor.remove (keyName);

            String sourceVar = null;
            boolean indicesChanged = false;

            int i;

            // This is the same shift as for locals; a gap further up becomes a removed slot and
            // does not stop the loop.
            for (i = listIndex; i < max; i++)
            {
                targetVar = baseName + String.valueOf (i + 1); // above
                sourceVar = baseName + String.valueOf (i);

                final String value = prefs.getString (targetVar, null);

                // sourceVar (eg name5) should be removed if there is no targetVar (eg name6)
                if (value == null)
                    editor.remove (sourceVar);
                else
                {
                    editor.putString (sourceVar, value);
                    // indicesChanged records only whether a later item moved into the deleted
                    // slot, and it decides which of the two broadcasts is sent after the commit.
                    if (i == listIndex)
                        indicesChanged = true;
                }
            }

            // remove last one
            if (targetVar != null)
                editor.remove (targetVar);

            // The notification below is sent only after this commit, so a receiver that reads the
            // variable sees the shifted values.
            editor.commit ();

            // Only one broadcast is sent, for the deleted slot's name: stored when a later item
            // moved into it, cleared otherwise.
            if (indicesChanged)
                notifyStored (context, keyName);
            else
                notifyCleared (context, keyName);
        }

        // An empty dstVar means the removed value is discarded.
        if (dstVar.length () > 0)
        {
            // When the deleted slot held no value, dstVar is cleared rather than stored, so it
            // does not keep an older value.
            if (itemData == null)
                clearVars (context, dstVar, false, false, true, taskData);
            else
                storeVarIn (context, dstVar, itemData, true, taskData);
        }
    }

    /**
     * Inserts data at position in the list named by prefix and moves later items up; a position
     * past the end becomes max + 1, which appends. With push, moving stops at the first empty
     * slot. Without push, every slot up to max + 1 is rewritten, so gaps move up as well.
     */
    public static synchronized void insertListItem (Context context, String prefix, int position, String data, boolean push, Bundle taskData)
    {
        // get this before list grows
        final int max = findBound (context, prefix, -6, taskData);

        // Example: with items 1 to 3, position 7 becomes 4, an append.
        if (position > max)
            position = max + 1;

        final boolean local = isLocalName (prefix);

        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;

        if (!local)
        {
            prefs = getPrefs (context);

            editor = prefs.edit ();
        }

        // data always holds the value that belongs in the slot at index. Each pass writes it, then
        // takes the slot's old value forward to the next pass.
        int index = position;

        // push: shift values up until an empty slot is reached
        // otherwise: shift every slot up to max + 1
        String tmp;

        // Example without push: items a, b, c at 1 to 3, insert x at 2. Slot 2 gets x and carries
        // b, slot 3 gets b and carries c, slot 4 gets c, and the loop ends after max + 1 = 4,
        // giving a, x, b, c. With push and a gap at 3, the shift stops after b is written into 3,
        // and an item at 4 stays where it is.
        while ((push && data != null) || (!push && index <= max + 1))
        {
            final String name = prefix + String.valueOf (index);

            if (local)
            {
                // get current index string and replace it with saved last value
                tmp = taskData.getString (name);
                // A null carried value removes the slot. This happens only without push, when the
                // value carried up from a gap is written.
                if (data == null)
                    taskData.remove (name);
                else
                    taskData.putString (name, data);
            }
            else
            {
                // get current index string and replace it with saved last value
                tmp = prefs.getString (name, null);
                if (data == null)
                    editor.remove (name);
                else
                    editor.putString (name, data);
            }
            data = tmp;
            index++;
        }

        if (!local)
        {
            editor.commit ();

            // Only globals are broadcast, once, naming the inserted slot. Local bundles are
            // changed in place with no notification.
            notifyStored (context, prefix + position);
        }
    }

    /**
     * Stores a global and broadcasts the change. A local name is rejected in storeVarIn because
     * the bundle here is null.
     */
    public static synchronized void storeVar (Context context, String name, String value)
    {
        storeVarIn (context, name, value, true, null);
    }

    /**
     * Checks run in this order: null name, empty name, null value, first character other than %.
     * Each failure is logged and nothing is stored. For a global, local decides only whether the
     * stored broadcast is sent; the value is committed either way.
     */
    public static synchronized void storeVarIn (Context context, String name, String value, boolean local, Bundle taskData)
    {
        if (name == null)
            Log.warn ("Variables", "store: ignoring null key, value " + value);
        else if (name.length () == 0)
            Log.error ("Variables", "store: ignoring zero-length key, value " + value);
        else if (value == null)
            Log.warn ("Variables", "store: ignoring key " + name + " with null value");
        else if (name.charAt (0) != PERCENT_CHAR)
            Log.error ("Variables", "store: ignoring bad key name " + name + ", value "  + value);
        else if (isLocalName (name))
        {
            if (taskData == null)
                Log.error ("Variables", "store: attempt to store local name (" + name + ") with null bundle");
            else
                ProfileTask.putLocalVar (taskData, name, value);
        }
        else
        {
            final SharedPreferences prefs = getPrefs (context);
            final SharedPreferences.Editor ed = prefs.edit ();
            // commit writes synchronously, so a receiver of the broadcast below reads the new
            // value.
            ed.putString (name, value).commit ();
            if (local)
                notifyStored (context, name);
        }
    }

    // updates the title variable, optionally remembering it as the one Tasker is playing
    public static synchronized void setReportTitle (Context context, String title, boolean placeIntoOverrideTitleVar)
    {
        // Writes title into %MTRACK (index 57). With the flag set, it also remembers the title in
        // taskerTitle so updateTaskerPlaying can later tell whether %MTRACK still holds it.
        Log.debug ("Variables", "rpt: got title " + title);
        setVarByIndex (context, 57, title);
        if (placeIntoOverrideTitleVar)
            taskerTitle = title;
    }

    // clears a variable, or all variables matching a pattern when nameIsWildcard is set
    // an empty name clears all local variables and all global user variables
    public static synchronized void clearVars (Context context, String name, boolean nameIsWildcard,
        boolean includeBuiltin, boolean local, Bundle taskData)
    {
        // name must not be null; an empty name means all locals and every stored global.
        final int length = name.length ();
        final boolean isLV = isLocalName (name);

        if (isLV || (length == 0))
        {
            // local
            if (length == 0)
            {
                // An empty name with a bundle empties the whole bundle; with no bundle there are
                // no locals to clear.
                if (taskData != null)
                    taskData.clear ();
            }
            else if (taskData == null)
            {
                // With no bundle, a stored key that happens to carry the local name is removed
                // instead, and no broadcast is sent.
                Log.error ("Variables", "attempt to clear local variable " + name + " with null bundle");
                if (getPrefs (context).contains (name))
                    getPrefs (context).edit ().remove (name).commit ();
            }
            else if (nameIsWildcard)
            {
                // Keys are copied to an array first, so removing from the bundle does not change
                // the set being walked.
                final Object [] keys = taskData.keySet ().toArray ();
                for (Object kNoType: keys)
                {
                    final String key = (String) kNoType;
                    if (Wildcards.matches (name, key))
                        taskData.remove (key);
                }
            }
            else
                taskData.remove (name);
        }

        // The empty-name case runs both blocks: locals are cleared above and globals here.
        if ((!isLV) || (length == 0))
        {                                                              
            final SharedPreferences prefs = getPrefs (context);

            SharedPreferences.Editor ed = null;

            if (length == 0)
            {
                // empty name - clear all global user vars
                name = "*";
                nameIsWildcard = true;
            }

            if (nameIsWildcard)
            {
                // Wildcard clears walk the stored keys, indexed ones included, and include
                // built-ins only when includeBuiltin is set. The editor is created at the first
                // match, so nothing is committed when no key matches.
                for (String key: (Set<String>) getVarKeys (context, includeBuiltin, true))
                {
                    // The * set for an empty name is treated as match-all without calling
                    // Wildcards.matches.
                    if (name.equals ("*") || Wildcards.matches (name, key))
                    {
                        if (ed == null)
                            ed = prefs.edit ();

                        ed.remove (key);

                        // local here controls only the clear broadcast, which is sent once per
                        // removed key.
                        if (local)
                            notifyCleared (context, key);
                    }
                }
            }
            else if (!includeBuiltin && isBuiltInVar (name))
            {
                // A plain, non-wildcard clear of a built-in name is refused unless includeBuiltin
                // is set.
                Log.warn ("Variables", "ignoring attempted clear of built-in variable " + name);
            }
            else 
            {
                // Names that are not stored are skipped, so no clear is broadcast for a variable
                // that was never set.
                if (prefs.contains (name))
                {
                    ed = prefs.edit ();

                    ed.remove (name);

                    if (local)
                        notifyCleared (context, name);
                }
            }

            // ed stays null when nothing matched, and then nothing is committed.
            if (ed != null)
                ed.commit ();
        }
    }

    // adds built-in variable descriptions to names in sorted order, with their indices at the same positions
    public static void addBuiltInNames (Context context, List names, List indices, boolean filter)
    {
        String varName;

        if (names == null)
            names = new ArrayList ();

        // longNames is read by VAR_NAMES index, so this string array must hold one long name per
        // built-in, in the same order. indices must be non-null and kept in step with names: both
        // lists get the same insert position, so indices[k] is the index behind names[k].
        final String [] longNames = Strings.getStringArray (context, 74);

        if (filter)
        {
            // With filter, only the indices in SHOWN_INDICES are added; without it, every long
            // name is.
            for (int i = 0; i < SHOWN_INDICES.size (); i++)
            {
                final int ourIndex = (Integer) SHOWN_INDICES.get (i);

                varName = longNames [ourIndex];

                int insertPosition;

                // Linear insertion: the new name goes after every existing entry that sorts at or
                // before it, so equal names keep their insertion order. Example: names [Alpha,
                // Gamma] plus Beta gives insert position 1.
                for (insertPosition = 0; (insertPosition < names.size ()) && (((String) names.get (insertPosition)).compareTo (varName) <= 0); insertPosition++)
                    ;

                names.add (insertPosition, varName);
                indices.add (insertPosition, ourIndex);
            }
        }
        else
        {
            for (int j = 0; j < longNames.length; j++)
            {
                varName = longNames [j];

                int insertPosition;

                for (insertPosition = 0; (insertPosition < names.size ()) && (((String) names.get (insertPosition)).compareTo (varName) <= 0); insertPosition++)
                    ;
                
                names.add (insertPosition, varName);
                indices.add (insertPosition, j);
            }
        }
    }

    /**
     * Puts the merged, sorted name list into the intent as the dvn string-list extra.
     */
    public static synchronized void putVarListExtra (Context context, SceneContext sc, ProfileTask setTask, Intent intent, Collection<String> extras)
    {
        intent.putStringArrayListExtra ("dvn", buildVarList (context, sc, -2, setTask, extras));
    }

    /**
     * Adds a FeatureEntry for each built-in whose short name, name without %, or long name passes
     * host.matches. The entry text is the long name followed by the short name in brackets, so
     * long name L and %BATT give "L [%BATT]".
     */
    public static void addFeatureVars (Context context, FeatureHost host, List vars)
    {
        final String [] longNames = Strings.getStringArrayFromResources (context.getResources (), 74);

        for (int i = 0; i < VAR_NAMES.length; i++)
        {
            final String name = VAR_NAMES [i];
            final String nameTail = name.substring (1);
            final String longName = longNames [i];

            if (host.matches (name) || host.matches (longName) || host.matches (nameTail))
                vars.add (new FeatureEntry (
                      FeatureType.FeatureVar,
                      longName + " [" + name + "]",
                      true,
                      null));
        }
    }

    /**
     * When isTask is true, %MTRACK is cleared only if it is stored and still equals the remembered
     * taskerTitle, and the remembered title is dropped either way. Otherwise a remembered title is
     * written back and kept, and %MTRACK is cleared when nothing is remembered.
     */
    public static synchronized void updateTaskerPlaying (Context context, boolean isTask)
    {
        Log.debug ("Variables", "cpt: Tasker ? " + isTask + ", taskerPlaying: " + taskerTitle);
        if (isTask)
        {
            if (isTaskerPlaying (context, 57) && (taskerTitle != null) && taskerTitle.equals (getTaskerTitle (context, 57)))
            {
                Log.debug ("Variables", "playing t currently, clear");
                clearVarByIndex (context, 57);
            }

            taskerTitle = null;
        }
        else		
        {
            if (taskerTitle != null)
            {
                Log.debug ("Variables", "not tasker, have TT, record it");
                setReportTitle (context, taskerTitle, true);
            }
            else
                clearVarByIndex (context, 57);
        }
    }

    /**
     * Adds each name reference in text to vars, skipping built-ins unless builtin is set and
     * locals unless local is set. A bracketed index is not part of the match, so %arr(2) adds
     * %arr.
     */
    public static void collectVars (String text, Set vars, boolean local, boolean builtin)
    {
        final Matcher matcher = VAR_PATTERN.matcher (text);
        while (matcher.find ())
        {
            final String varRef = matcher.group ();
            if ((builtin || !isBuiltInVar (varRef))
             && (local || !isLocalName (varRef)))
                vars.add (varRef);
        }
    }

    /**
     * isTest switches from collecting names into vars to recording used built-in indices; in that
     * mode vars is not touched.
     */
    public static synchronized void collectVarsFrom (String text, boolean isTest, Set vars, boolean local, boolean builtin)
    {
        if (isTest)
            addUsedVars (text, false);
        else
            collectVars (text, vars, local, builtin);
    }

    /**
     * Only string arguments (type 1), and integer arguments (type 0) that hold a variable, are
     * scanned; arguments of any other type are skipped.
     */
    public static synchronized void collectArgVars (ArgList args, Set vars, boolean local, boolean builtin)
    {
        for (int i = 0; i < args.getArgCount (); i++)
            if (args.getArgType (i) == 1)
                collectVars (args.getStringArg (i).getValue (), vars, local, builtin);
            else if (args.getArgType (i) == 0)
            {
                final Argument arg = args.getIntArg (i);

                if (arg.isVariable ())
                    collectVars (arg.getVariable (), vars, local, builtin);
            }                  
    }

    /**
     * Same switch as collectVarsFrom, applied to every argument: isTest records used built-ins,
     * otherwise names go into vars.
     */
    public static synchronized void collectArgVarsFrom (ArgList args, boolean isTest, Set vars, boolean local, boolean builtin)
    {
        if (isTest)
            scanArgsForVars (args, false);
        else
            collectArgVars (args, vars, local, builtin);
    }

    /**
     * A name is built-in exactly when it is a key of VAR_INDEX, that is one of VAR_NAMES, compared
     * case-sensitively.
     */
    public static boolean isBuiltInVar (String name)
    {
        return getVarIndex (name) != -1;
    }

    /**
     * Without allowPrefix, references are matched with any index, so %arr equals only a bare %arr
     * and not %arr(2). With allowPrefix, bare names are compared with startsWith, so %arr matches
     * %arr, %arr(2) and %arr2.
     */
    public static boolean containsVar (String text, String varName, boolean allowPrefix)
    {
        final Matcher scanner = allowPrefix ? VAR_PATTERN.matcher (text)
                                            : ARRAY_VAR_PATTERN.matcher (text);

        while (scanner.find ())
        {
            final String varRef = scanner.group ();

            if (varRef.equals (varName) 
             || (allowPrefix && varRef.startsWith (varName)))
                         return true;
        }

        return false;
    }

    // records the indices of tracked built-in variables referenced in text
    public static boolean addUsedVars (String text, boolean justTest)
    {
        // Returns true once any reference qualifies, whether or not it was recorded.
        boolean result = false;

        final Matcher matcher = VAR_PATTERN.matcher (text);
        while (matcher.find ())
        {
            final String varRef = matcher.group ();
            // Only built-ins not yet recorded are considered, and of those only indices listed in
            // ALLOWED_INDICES count. Example: in "%CELLID %BATT", %CELLID (17) is recorded and
            // %BATT (2) is ignored.
            if (isBuiltInVar (varRef) && !usedVars.contains (getVarIndex (varRef)))
            {
                final int index = getVarIndex (varRef);

                if (AppUtils.indexOf (index, ALLOWED_INDICES) != -1)
                {
                    result = true;
                    // justTest stops at the first qualifying reference without recording it, so
                    // the answer is only whether text would add something.
                    if (justTest)
                        break;
                    usedVars.add (index);
                }
            }
        }
        return result;
    } 

    /**
     * Returns whether any string argument holds a tracked built-in that is not yet recorded. Null
     * strings are logged and skipped, and with justTest the first hit ends the scan.
     */
    public static synchronized boolean scanArgsForVars (ArgList args, boolean justTest)
    {
        boolean result = false;

        for (int i = 0; i < args.getArgCount (); i++)
            if (args.getArgType (i) == 1)
            {
                final String text = args.getStringArg (i).getValue ();

                if (text == null)
                    Log.warn ("Variables", "scanForVars: ignoring null string arg");
                else if (addUsedVars (text, justTest))
                {
                    result = true;
                    if (justTest)
                        break;
                }
            }
        return result;
    }

    /**
     * Resolves a built-in by index with an empty default, so a failed read gives an empty string.
     * %UNKNOWNVAR is not a key of VAR_INDEX, so it falls through to a prefs lookup.
     */
    public static synchronized String getVarText (Context context, int varIndex)
    {
        return getValueOrEmpty (context, getVarName (varIndex));
    }

    /**
     * Expands text with no bundle, so local references come back as written, as do unset globals.
     */
    public static synchronized String getVarText (Context context, String name)
    {
        return expandVariables (context, name, false, false, null);
    }

    // expands an array reference such as %arr(1:3), %arr(#) or %arr(#?value)
    public static synchronized List expandArrayVar (Context context, String name, Bundle taskData)
    {
        // first and last stay -1 until the spec sets them; -1 in last means an open end, filled in
        // from findBound below.
        int first = -1;
        int last = -1;

        // Precondition: name contains ( and ends with ). The spec is the trimmed text between the
        // last ( and the final character, and varPrefix is the base name in front of it.
        final int parenIndex = name.lastIndexOf ("(");
        final String contentsSpec = name.substring (parenIndex + 1, name.length () - 1).trim ();
        final String varPrefix = name.substring (0, parenIndex);

        final List results = new ArrayList ();

        // An empty spec or a lone colon means the whole list: start at 1 with an open end.
        if ((contentsSpec.length () == 0) || contentsSpec.equals (":"))
        {
            first = 1;
        }
        else if (contentsSpec.equals ("#"))
        {
            first = last = -7; // -7 means count
        }
        else if (contentsSpec.equals ("#<"))
        {
            first = last = -6; // -6 means index of last
        }
        else if (contentsSpec.equals ("#>"))
        {
            first = last = -5; // -5 means index of first
        }
        else if (contentsSpec.equals ("<"))
        {
            // < and > pick the item at the highest or the lowest index. Both ends are set to the
            // same value, so exactly one value comes back.
            first = last = findBound (context, varPrefix, -6, taskData);
        }
        else if (contentsSpec.equals (">"))
        {
            first = last = findBound (context, varPrefix, -5, taskData);
        }
        else if (contentsSpec.startsWith ("#?"))
        {
            if (contentsSpec.length () == 2)
            {
                Log.warn ("Variables", "empty content specifier");
                return results;
            }
            else
            {
                final String valueExpr = contentsSpec.substring (2);

                // The text after "#?" is expanded first and each item is matched against it with
                // Wildcards.matches. The result is the matching indices in ascending order, or a
                // single "0" when none match.
                final String value = getVarValue (context, valueExpr, taskData);

                final List indices = findIndicesWithValue (context, varPrefix, value, taskData);
                
                if (indices.isEmpty ())
                    results.add ("0");
                else
                    for (Object i: indices)
                        results.add (String.valueOf ((Integer) i));

                return results;
            }
        }
        else if (contentsSpec.startsWith (":"))
        {
            final String endString = contentsSpec.substring (1);
            // Each bound is either a literal number or a variable reference that is expanded and
            // parsed, with unset or non-numeric text giving 0. Example: :3 gives 1 to 3, and :%n
            // with %n set to 2 gives 1 to 2.
            if (TextUtils.isDigitsOnly (endString))
                last = Integer.parseInt (endString);
            else
                last = getIntVar (context, endString, taskData);

            first = 1;
        }
        else if (contentsSpec.endsWith (":"))
        {
            // n: runs from n to the last index; last stays -1 here and is filled in below.
            final String startString = contentsSpec.substring (0, contentsSpec.length () - 1);
            if (TextUtils.isDigitsOnly (startString))
                first = Integer.parseInt (startString);
            else
                first = getIntVar (context, startString, taskData);
        }
        else // either start:end, or a single index
        {
            // a:b reads both ends. Example: 2:4 reads %arr2, %arr3, %arr4, and 4:2 reads the same
            // items in the order 4, 3, 2.
            final int middleIndex = contentsSpec.indexOf (":");
            if (middleIndex != -1)
            {
                final String startString = contentsSpec.substring (0, middleIndex);
                final String endString = contentsSpec.substring (middleIndex + 1);

                if (TextUtils.isDigitsOnly (startString))
                    first = Integer.parseInt (startString);
                else
                    first = getIntVar (context, startString, taskData);

                if (TextUtils.isDigitsOnly (endString))
                    last = Integer.parseInt (endString);
                else
                    last = getIntVar (context, endString, taskData);
            }
            else
            {
                // A single index, literal or taken from a variable, sets both ends to the same
                // value.
                if (TextUtils.isDigitsOnly (contentsSpec))
                {
                    first = Integer.parseInt (contentsSpec);
                    last = first;
                }
                else
                {
                    first = last = getIntVar (context, contentsSpec, taskData);
                }
            }
        }

        // Only a range with both ends given runs downwards; an open end that lies below the start
        // gives nothing.
        final boolean openEnd = last == -1;
        // Example for an open end: %arr(3:) with items up to 5 gives 3 to 5. With the last index
        // at 2 the step stays 1 and the loop yields nothing.
        if (openEnd)
            last = findBound (context, varPrefix, -6, taskData);
        final int step = (first > last && !openEnd) ? -1 : 1;

        // Only the # forms set first below -1. The value -7, -6 or -5 is passed straight to
        // findBound, so # counts the items and #< and #> give the highest and lowest index as one
        // string.
        if (first < -1)
            // special case, return just one value (#, #<, #>)
            results.add (String.valueOf (findBound (context, varPrefix, first, taskData)));
        else
            for (int i = first; (step > 0) ? i <= last : i >= last; i += step)
            {
                final String indexedName = varPrefix + String.valueOf (i);
                String value = getValueIn (context, indexedName, taskData);

                // A missing or empty item is returned as its own indexed name, such as %arr3, in
                // the same way expandVariables leaves unset references as written.
                if (TextUtils.isEmpty (value) || value.equals (""))
                    value = indexedName;

                results.add (value);
            }

        return results;
    }

    /**
     * Computes a built-in's value from the device, or returns a stored user value. value starts as
     * defaultValue, and branches that find a service or reading missing leave it unchanged. Any
     * exception is logged and swallowed here.
     */
    public static synchronized String resolveVar (Context context, String name, String defaultValue)
    {
        ActivityInfo ai = null;

        final int index = getVarIndex (name);

        String value = defaultValue;

        try
        {
            // %LOCPRV is not in VAR_NAMES, so it is matched by name before the index tests and
            // always reads gps.
            if (name.equals ("%LOCPRV"))
            {
                value = "gps";
            }
            else if (index == 38)
            {
                final ActivityManager am = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);

                if (am == null)
                    Log.error ("Variables", Strings.getString (context, 1704, new Object[0]));
                else
                {
                    final ActivityManager.MemoryInfo minf = new ActivityManager.MemoryInfo ();
                    am.getMemoryInfo (minf);
                    // Free memory in whole megabytes, rounded down: 1572864000 bytes / 1048576
                    // gives 1500MB.
                    value = Long.toString (minf.availMem / (1024 * 1024)) + "MB";
                }
            }
            else if (index == 46)
            {
                final String photoName = findLatestPhoto ();
                if (photoName != null)
                    value = photoName;
            }
            else if (VOLUME_STREAMS.containsKey (name))
            {
                // The %VOL* names are matched through VOLUME_STREAMS. A stream the device lacks
                // throws IllegalArgumentException, which is caught here so the value stays at the
                // default.
                final AudioManager am = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);

                if (am == null)
                    Log.warn ("Variables", Strings.getString (context, 414, new Object[0]));
                else
                {
                    try
                    {
                        value = Integer.toString (am.getStreamVolume (((Integer) VOLUME_STREAMS.get (name)).intValue ()));
                    }
                    catch (IllegalArgumentException iae)
                    {
                        Log.warn ("Variables", "audio stream not present on device: " + name);
                    }
                }
            }
            else if (index == 43)
            {
                // Builds label,subtype name,mode,locale for the current input method, with each
                // empty part replaced by ?, for example L,S,keyboard,en_US.
                final InputMethodInfo imi = AppUtils.getCurrentInputMethod (context);

                if (imi != null)
                {
                    final PackageManager pm = context.getPackageManager ();
                    final String pkgName = imi.getPackageName ();

                    final InputMethodManager imm = (InputMethodManager) context.getSystemService (Context.INPUT_METHOD_SERVICE);
                    final InputMethodSubtype imsi = imm.getCurrentInputMethodSubtype ();

                    final CharSequence l = imi.loadLabel (pm);
                    final String label = (l == null) ? imi.getPackageName () : l.toString ();

                    String subStyle = imsi.getMode ();
                    if (TextUtils.isEmpty (subStyle))
                        subStyle = "?";

                    String subLang = imsi.getLocale ();
                    if (TextUtils.isEmpty (subLang))
                        subLang = "?";

                    final CharSequence ll = imsi.getDisplayName (context, pkgName, pm.getApplicationInfo (pkgName, 0));
                    String subLabel = (ll == null) ? "?" : ll.toString ();
                    if (TextUtils.isEmpty (subLabel))
                        subLabel = "?";

                    value = label + "," + subLabel + "," + subStyle + "," + subLang;
                }
            }            
            else if (index == 23)
            {
                value = CalendarHelper.formatDate (context, CalendarHelper.now ());
            }
            else if (index == 25)
            {
                // Full weekday name in the default locale, from the EEEE pattern.
                final SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance ();
                sdf.applyPattern ("EEEE");

                final String dayName = sdf.format (new Date (System.currentTimeMillis ()));

                if (dayName != null)
                    value = dayName.toString ();
            }
            else if (index == 24)
            {
                value = String.valueOf (CalendarHelper.now ().get (Calendar.DATE));
            }
            else if (index == 1)
            {
                final ContentResolver cr = context.getContentResolver ();
                if (cr != null)
                {
                    // SettingsCompat.useGlobal chooses between the Settings.Global and the
                    // Settings.System copy of the airplane-mode radios setting.
                    if (SettingsCompat.useGlobal ())                     
                        value = SettingsCompat.getGlobalString (cr, Settings.Global.AIRPLANE_MODE_RADIOS);
                    else
                        value = Settings.System.getString (cr, Settings.System.AIRPLANE_MODE_RADIOS);
                }
            }
            else if (index == 0)
            {
                final ContentResolver cr = context.getContentResolver ();
                // Any non-zero setting reads as on.
                if (cr != null)
                    value = onOff (AppUtils.getSettingValue (cr, 333) != 0);
            }
            else if (index == 31)
            {
                final ContentResolver cr = context.getContentResolver ();
                if (cr != null)
                    value = String.valueOf (AppUtils.getSystemInt (cr, "screen_brightness"));
            }
            else if (index == 32)
            {
                final ContentResolver cr = context.getContentResolver ();
                // The timeout is stored in milliseconds and reported in seconds: 30000 gives 30.
                if (cr != null)
                    value = String.valueOf (AppUtils.getSystemInt (cr, "screen_off_timeout") / 1000);
            }
            else if (index == 39)
            {
                final LocationManager locMan = (LocationManager) context.getSystemService (Context.LOCATION_SERVICE);

                if (locMan == null)
                    Log.error ("Variables", Strings.getString (context, 1301, new Object[0]));
                else
                    value = onOff (locMan.isProviderEnabled (LocationManager.GPS_PROVIDER));
            }
            else if (index == 67)
            {
                value = onOff (MonitorService.isScreenOn ());
            }
            else if (index == 69)
            {
                final AudioManager am = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);

                if (am == null)
                    Log.warn ("Variables", Strings.getString (context, 414, new Object[0]));
                else
                    switch (am.getRingerMode ())
                    {
                        // A silent ringer reads on, vibrate reads vibrate, and any other mode
                        // reads off.
                        case AudioManager.RINGER_MODE_SILENT:
                            value = "on";
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            value = "vibrate";
                            break;
                        default:
                            value = "off";
                            break;
                    }
            }
            else if (index == 68)
            {
                value = String.valueOf (AppUtils.getSdkVersion ());
            }
            else if (index == 26)
            {
                value = Build.ID;
            }
            else if (index == 30)
            {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                if (tm != null)
                    value = tm.getDeviceId ();
            }
            else if (index == 27)
            {
                value = Build.MANUFACTURER;
            }
            else if (index == 28)
            {
                value = Build.MODEL;
            }
            else if (index == 29)
            {
                value = Build.PRODUCT;
            }
            else if (index == 66)
                value = RootChecker.hasRoot (context) ? "yes" : "no";
            else if (index == 87)
                value = Long.toString (SystemClock.elapsedRealtime () / 1000);
            else if (index == 85)
                value = Long.toString (System.currentTimeMillis () / 1000);
            else if (index == 84)
                value = Long.toString (System.currentTimeMillis ());
            else if (index == 45)
            {
                // Turns the last app seen by MonitorService into a display name: launcher classes
                // read Launcher and the contacts package reads Contacts. Otherwise the activity
                // label is looked up, and a failed lookup leaves the default.
                final PackageManager pm = context.getPackageManager ();
                if (pm != null)
                {
                    final ComponentName cn = MonitorService.getLastApp ();
                    if (cn == null)
                        Log.debug ("Variables", "no last app");
                    else
                    {
                        final String pkgName = cn.getPackageName ();
                        final String className = cn.getClassName ();

                        if (className.startsWith ("com.android.launcher"))
                            value = "Launcher";
                        else if (pkgName.equals ("com.android.contacts"))
                            value = "Contacts";
                        else
                        {
                            String pkg = pkgName;

                            // strip any process suffix
                            final int i = pkgName.indexOf (":");
                            // Example: a.b:svc becomes a.b before the component is built.
                            if (i != -1)
                                pkg = pkgName.substring (0, i);

                            final ComponentName component = new ComponentName (pkg, className);

                            try
                            {
                                ai = pm.getActivityInfo (component, 0);
                            }
                            catch (Exception e)
                            {
                                Log.warn ("Variables", e.toString ());
                            }

                            if (ai == null)
                            {
                                Log.debug ("Variables", "no activity info for " + component.toShortString ());
                            }
                            else
                            {
                                final String appName = ai.loadLabel (pm).toString ();
                                if (appName != null)
                                    value = appName;
                            }
                        }
                    }
                }
            }
            else if (index == 18)
            {
                value = String.valueOf (MonitorService.getCellSignal ());
            }
            else if (index == 19)
            {
                // The service code is shifted by one to index the string array, so a code of -1
                // reads entry 0.
                value = Strings.getStringArray (context, 54) [MonitorService.getCellService () + 1];
            }
            else if (index == 17)
            {
                final String cellId = MonitorService.getCellId ();
                if (cellId != null)
                    value = cellId;
            }
            else if (index == 97)
            {
                final WifiManager wm = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);

                if (wm == null)
                    Log.error ("Variables", Strings.getString (context, 916, new Object[0]));
                else
                    value = onOff (wm.getWifiState () == WifiManager.WIFI_STATE_ENABLED);
            }

            else if (index == 98)
            {
                // Reads on only for state 3; without the radio the default stays.
                if (RadioChecker.hasWimax (context))
                    value = onOff (RadioChecker.getWimaxState (context) == 3);
            }
            // connection info, or scan results when not connected
            else if (index == 96)
            {
                final WifiManager wm = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);

                if (wm == null)
                {
                    // When WifiManager is missing, the error text itself becomes the value instead
                    // of only being logged.
                    value = Strings.getString (context, 916, new Object[0]);
                }
                else
                {
                    final ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

                    boolean connected = false;
                    if (cm != null)
                    {
                        final NetworkInfo ni = cm.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
                        if (ni != null)
                            connected = ni.isConnected ();
                    }

                    // When connected, the value lists SSID, BSSID, IP address, a signal level from
                    // 0 to 9 and link speed. When not connected, it has one block per scan result,
                    // separated by blank lines.
                    if (connected)
                    {
                        final WifiInfo wi = wm.getConnectionInfo ();
                        if (wi == null)
                            Log.warn ("Variables", "CM reports Wifi connection, but no info");
                        else
                            value = ">>> CONNECTION <<<\n\n" + wi.getSSID () + "\n\n" +
                                "Mac: " + wi.getBSSID () + "\n" + 
                                "IP : " + AppUtils.formatIpAddress (wi.getIpAddress ()) + "\n" +
                                "Sig: " + WifiManager.calculateSignalLevel (wi.getRssi (), 10) + "\n" +
                                "Spd: " + wi.getLinkSpeed () + "Mbps";
                    }
                    else
                    {
                        final List<ScanResult> scl = wm.getScanResults ();
                        if (scl != null)
                        {
                            boolean first = true;
                            value = ">>> SCAN <<<\n\n";

                            for (ScanResult sr: scl)
                            {
                                if (!first)
                                    value += "\n\n";

                                // Each block lists SSID, BSSID, capabilities, the signal level out
                                // of 10 steps, and the channel from AppUtils.frequencyToChannel.
                                value += sr.SSID + "\n" +
                                       "Mac: " + sr.BSSID   + "\n" +                      
                                       "Cap: " + sr.capabilities + "\n" +
                                       "Sig: " + WifiManager.calculateSignalLevel (sr.level, 10) + "\n" +
                                       "Chl: " + Integer.toString (AppUtils.frequencyToChannel (sr.frequency));

                                first = false;
                            }
                        }
                    }
                }
            }
            else if (index == 3)
            {
                BluetoothAdapter bta;

                // The adapter is first fetched through Bluetooth's manager path when that is
                // allowed. If that gives null, a looper is prepared on this thread when none
                // exists, and the default adapter is tried.
                if (Bluetooth.useAdapterLookup () && !AppUtils.skipBluetoothManager ())
                {
                    bta = Bluetooth.getAdapterViaManager (context);

                    Log.debug ("Variables", "have adapter: " + (bta != null));

                    // the adapter may need a looper on this thread
                    if (bta == null)
                    {
                        Log.debug ("Variables", "bt: prepare looper, Android bug workaround");
                        if (Looper.myLooper () == null)
                            Looper.prepare ();
                        bta = Bluetooth.getDefaultAdapter ();
                    }
                }
                else                 
                    bta = Bluetooth.getDefaultAdapter ();
                // A null adapter is only logged. An adapter in STATE_TURNING_OFF reads off
                // whatever isEnabled says.
                if (bta == null)
                    Log.error ("Variables", Strings.getString (context, 139, new Object[0]));
                else
                    value = onOff (bta.isEnabled () && (bta.getState () != BluetoothAdapter.STATE_TURNING_OFF));
            }
            else if (index == 44)
            {
                if (Keyguard.isAvailable (context))
                    value = onOff (Keyguard.isEnabled ());
                else
                    Log.error ("Variables", Strings.getString (context, 1803, new Object[0]));
            }
            else if (index == 75)
            {
                final String runningNames = ExecuteService.getRunningTaskNames ();
                if (runningNames != null)
                    value = runningNames;
            }
            else if (index == 83)
            {
                value = CalendarHelper.formatTime (CalendarHelper.now ());   
            }
            else if (index == 20)
            {
                value = Clipboard.getClipboardText (context);
            }
            else if (index == 48 || index == 53)
            {
                // Indices 48 and 49 read the gps fix and 53 and 54 the network fix; 50, 51 and 52
                // use gps only.
                final Location location = LocationHelper.getLastFix (context, (index == 48)
                                                     ? "gps" : "network");
                if (location != null)
                    value = LocationHelper.formatLatLong (location);
            }
            else if (index == 49 || index == 54)
            {
                final Location location = LocationHelper.getLastFix (context, (index == 49)
                                                     ? "gps" : "network");
                // Accuracy is truncated to whole metres: 12.7 gives 12.
                if (location != null)
                    value = Integer.toString ((int) location.getAccuracy ());
            }
            else if (index == 50)
            {
                final Location location = LocationHelper.getLastFix (context, "gps");
                if (location != null)
                    value = String.valueOf (location.getAltitude ());
            }
            else if (index == 51)
            {
                final Location location = LocationHelper.getLastFix (context, "gps");
                if (location != null)
                    value = String.valueOf (location.getSpeed ());
            }
            else if (index == 65)
            {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                value = onOff (tm != null && tm.isNetworkRoaming ());
            }
            else if (index == 72)
            {
                final AudioManager am = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
                value = onOff (am != null && am.isSpeakerphoneOn ());
            }
            else if (index == 58)
            {
                final AudioManager am = (AudioManager) context.getSystemService (Context.AUDIO_SERVICE);
                value = onOff (am != null && am.isMicrophoneMute ());
            }
            else if (index == 61)
            {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                if (tm != null)
                    value = tm.getLine1Number ();
            }
            else if (index == 22)
            {
                final String governor = DeviceInfo.getCurrentGovernor (0);
                if (!TextUtils.isEmpty (governor))
                    value = governor;
            }
            else if (index == 71)
            {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                if (tm != null)
                {
                    final int simStateIndex = tm.getSimState ();

                    // getSimState is used as an index into SIM_STATES; codes outside 0 to 5 are
                    // logged and leave the default.
                    if ((simStateIndex >= 0) && (simStateIndex < SIM_STATES.length))
                        value = SIM_STATES [simStateIndex];
                    else
                        Log.warn ("Variables", "bad sim state: " + simStateIndex);
                }
            }
            else if (index == 70)
            {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService (Context.TELEPHONY_SERVICE);
                if (tm != null)
                {
                    final String simSerialNumber = tm.getSimSerialNumber ();
                    if (simSerialNumber != null)
                        value = simSerialNumber;
                }
            }
            else if (index == 59)
            {
                final UiModeManager manager = (UiModeManager) context.getSystemService (Context.UI_MODE_SERVICE);
                // Any night mode other than yes or no reads auto.
                final int mode = manager.getNightMode ();
                if (mode == UiModeManager.MODE_NIGHT_YES)
                    value = onOff (true);
                else if (mode == UiModeManager.MODE_NIGHT_NO)
                    value = onOff (false);
                else                 
                    value = "auto";
            }
            else if (index == 86)
            {
                final UiModeManager manager = (UiModeManager) context.getSystemService (Context.UI_MODE_SERVICE);
                final int modeType = manager.getCurrentModeType ();
                // Only the car and desk types are named; every other type reads normal.
                value = modeType == Configuration.UI_MODE_TYPE_CAR ? 
                           "car" : 
                           ((modeType == Configuration.UI_MODE_TYPE_DESK) ? "desk" : "normal");
            }
            else if (index == 21)
            {
                value = String.valueOf (DeviceInfo.getCpuFrequency (0));
            }
            else if (index == 52)
            {
                final Location location = LocationHelper.getLastFix (context, "gps");
                if (location != null)
                {
                    final long offset = timeOffset;
                    // Long.MAX_VALUE means setTimeOffset has not run. Adding it to the fix time
                    // would overflow, so the value is left at its default.
                    if (offset == Long.MAX_VALUE)
                        Log.debug ("Variables", "not setting %LOCTMS, offset not yet known");
                    else
                    {
                        final long locTime = location.getTime ();
                        // Example: fix time 1000000 ms plus offset 2500 gives 1002500, reported as
                        // 1002 seconds.
                        final long targetTime = locTime + offset;
                        Log.debug ("Variables", "curtime: " + System.currentTimeMillis () + " loctime " + locTime + " offset " + offset + " adjusted " + targetTime);
                        value = String.valueOf (targetTime / 1000); // java time is millis
                    }
                }
            }
            else if (index == 55)
            {
                // The network fix time is reported without adjustment, in whole seconds.
                final Location location = LocationHelper.getLastFix (context, "network");
                if (location != null)
                    value = String.valueOf (location.getTime () / 1000); // java time is millis
            }
            else if (index == 4)
            {
                // Calendar names from CalendarHelper, one per line.
                final Map calendars = CalendarHelper.getCalendars (context.getContentResolver (), -1, true, true);
                if (calendars != null)
                {
                    final ArrayList names = AppUtils.toList (calendars.keySet ());
                    value = AppUtils.joinWithChar (names, '\n');
                }
            }
            else if (index == 5 || index == 6 || index == 7)
            {
                // Title, description or location of the first event found at the current time in
                // seconds. A null field becomes an empty string, so the variable reads as set.
                final List holidays = CalendarHelper.getEventsAt (context, System.currentTimeMillis () / 1000);
                if (!AppUtils.isEmpty ((Collection) holidays))
                {
                    final CalendarEvent holiday = (CalendarEvent) holidays.get (0);
                    if (index == 5)
                        value = holiday.title;
                    else if (index == 6)
                        value = holiday.description;
                    else                                 
                        value = holiday.location;
                    if (value == null)
                        value = "";
                }
            } 
            else if ((index == 2))
            {
                final IntentFilter batteryFilter = new IntentFilter ();
                batteryFilter.addAction (Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
                // battery intent without leaving a receiver registered.
                final Intent repeat = context.registerReceiver (null, batteryFilter, null, null);
                if (repeat == null)
                    Log.error ("Variables", "null intent from register battery changed receiver");
                else
                    value = Integer.toString (AppUtils.getBatteryLevel (repeat.getExtras ()));
            }

            else
            {
                // user variable
                final String prefValue = getPrefString (context, name, value);
                // Any name not handled above, including a built-in with no branch, reads the
                // stored string; value, still equal to defaultValue here, is the fallback.
                value = prefValue;
            }
        }
        catch (Exception e)
        {
            // value keeps whatever it held when the exception was thrown.
            Log.exception ("Variables", "getValue: variable: " + name, e);
        }
        return value;
    }

    private static synchronized List findIndicesWithValue (Context context, String findName, String findValue, Bundle taskData)
    {
        // findValue is the pattern for Wildcards.matches and each item's value the subject. Indices
        // come back in ascending order, and a local findName needs taskData.
        final List indices = new ArrayList ();

        final SharedPreferences sp = getPrefs (context);

        final int findNameLength = findName.length ();

        final boolean findingLocals = isLocalName (findName);

        // A key is an item when the text after findName parses as an integer. Values are read from
        // the same source the keys came from, the bundle or prefs.
        for (String key: findingLocals ? taskData.keySet () : sp.getAll ().keySet ())
                if (key.startsWith (findName) && (key.length () > findNameLength))
                {
                    final Integer index = AppUtils.parseInteger (key.substring (findNameLength));
                    if (index != null)
                    {
                        String value;
                        if (findingLocals)
                            value = taskData.getString (key);
                        else
                            value = sp.getString (key, null);
                        if (Wildcards.matches (findValue, value))
                            indices.add (index);
                    }
                }

        // Sorting makes the order independent of key iteration order: items at 10, 2 and 5 come
        // back as 2, 5, 10.
        Collections.sort (indices);

        return indices;
    }

    public static Set getUsedVars ()
    {
        // Returns the live set rather than a copy, so changes made by the caller affect isUsed.
        return usedVars;
    }

    public static boolean isUsed (int index)
    {
        return usedVars.contains (index);    
    }

    /**
     * The result is worked out once and cached in signatureOk. It starts true and becomes false
     * only when the package has exactly one signature whose hashCode differs from the fixed
     * constant. When Kid.isKid is true the check is skipped, and any exception leaves it true.
     */
    public static boolean isSignatureValid (Context context)
    {
        if (signatureOk == null)
        {
            signatureOk = new Boolean (true);

            if (!Kid.isKid (context))		
            {
                final PackageManager pm = context.getPackageManager ();

                PackageInfo packageInfo = null;
                try
                {
                    packageInfo = pm.getPackageInfo (context.getPackageName (), PackageManager.GET_SIGNATURES);

                    if ((packageInfo != null) && (packageInfo.signatures != null) && (packageInfo.signatures.length == 1))
                        if (packageInfo.signatures [0].hashCode () != 362962616)
                            signatureOk = new Boolean (false);
                }
                catch (Exception e)
                {
                }
            }
        }

        return signatureOk == true;
    }

    public static boolean isVarName (String name)
    {                               
        // Whole-string match, so an indexed form such as %arr(2), or a name inside other text,
        // fails.
        return VAR_PATTERN.matcher (name).matches (); 
    }

    // variable name for an audio stream
    public static String getNameForIndex (int index)
    {
        // Reverse lookup by stream constant; null when no %VOL* name maps to it.
        for (Iterator keys = VOLUME_STREAMS.keySet ().iterator (); keys.hasNext (); )
        {
            final String key = (String) keys.next ();
            if (((Integer) VOLUME_STREAMS.get (key)).intValue () == index)
                return key;
        }
        return null;
    }

    public static synchronized String getValueAny (Context context, String name, Bundle taskData)
    {
        // Unlike getValueIn, a global here is read straight from prefs with an empty default, so
        // built-ins are not computed. A local name needs a non-null bundle.
        return isLocalName (name) ? taskData.getString (name) : getPrefValue (context, name);
    }

    private static synchronized String getPrefString (Context context, String name, String defaultValue)
    {
        return getPrefs (context).getString (name, defaultValue);
    }

    public static synchronized void updateGpsFix (Context context)
    {
        // Compares the newest gps fix with the one kept from the previous call and broadcasts a
        // change for each location variable that differs.
        final Location newGF = LocationHelper.getLastFix (context, "gps");

        if (newGF == null)
            Log.debug ("Variables", "got null fix from location manager for GPS");
        else if (lastGpsFix == null)
        {
            // first fix: all location details change
            notifyChangedIndex (context, 48);
            notifyChangedIndex (context, 49);
            // Altitude and speed count only when the fix carries them.
            if (newGF.hasAltitude ())
                notifyChangedIndex (context, 50);
            if (newGF.hasSpeed ())
                notifyChangedIndex (context, 51);
        }
        else if (newGF.getTime () != lastGpsFix.getTime ())
        {
            // A later fix counts only when its time differs. %LOCTMS (52) is then always flagged,
            // while accuracy, position, altitude and speed (49, 48, 50, 51) are each flagged only
            // when their values differ.
            notifyChangedIndex (context, 52);

            if (lastGpsFix.getAccuracy () != newGF.getAccuracy ())
                notifyChangedIndex (context, 49);
            
            if ((lastGpsFix.getLatitude () != newGF.getLatitude ()) 
             || (lastGpsFix.getLongitude () != newGF.getLongitude ()))
                notifyChangedIndex (context, 48);

            if (newGF.getAltitude () != lastGpsFix.getAltitude ())
                notifyChangedIndex (context, 50);

            if (newGF.getSpeed () != lastGpsFix.getSpeed ())
                notifyChangedIndex (context, 51);
        }
        // Stored even when nothing changed, so the next call compares against this fix. A null fix
        // is stored too, so the next real fix is handled as a first fix.
        lastGpsFix = newGF;
    }

    public static boolean hasFlagVar ()
    {
        // True once %CLIP (index 20) has been recorded by the used-variable scan.
        return isUsed (20);
    }

    public static boolean isVarAvailable (Context context, int index)
    {
        // Index 45 is reported unavailable, 88 depends on ActionSpecs, and 47, 62 and 56 depend on
        // AppUtils.hasSensor; every other index is available.
        boolean result = true;

        if (index == 45)
            result = false;
        else if (index == 88)
            result = ActionSpecs.isAvailableCode (903);
        else if (index == 47)
            result = AppUtils.hasSensor (context, 5);
        else if (index == 62)
            result = AppUtils.hasSensor (context, 6);
        else if (index == 56)
            result = AppUtils.hasSensor (context, 2);
        
        return result;
    }

    public static synchronized boolean hasPref (Context context, String name)
    {
        return getPrefs (context).contains (name);
    }

    public static boolean isArrayVarName (String name)
    {                               
        return ARRAY_VAR_PATTERN.matcher (name).matches (); 
    } 

    public static synchronized void updateNetFix (Context context)
    {
        // Works like updateGpsFix but for the network fix. A first fix flags only %LOCN (53); a
        // later fix with a new time flags %LOCNTMS (55), then accuracy (54) and position (53) when
        // they differ. A null fix is stored as well.
        final Location newNF = LocationHelper.getLastFix (context, LocationManager.NETWORK_PROVIDER);

        if (newNF == null)
            Log.debug ("Variables", "got null fix from location manager for net");
        else if (lastNetFix != null)
        {
            if (newNF.getTime () != lastNetFix.getTime ())
            {
                notifyChangedIndex (context, 55);

                if (lastNetFix.getAccuracy () != newNF.getAccuracy ())
                    notifyChangedIndex (context, 54);

                if ((lastNetFix.getLatitude () != newNF.getLatitude ()) 
                || (lastNetFix.getLongitude () != newNF.getLongitude ()))
                    notifyChangedIndex (context, 53);
            }
        }
        else
        {
            notifyChangedIndex (context, 53);
        }
        lastNetFix = newNF;
    }

    public static synchronized String getPrefValue (Context context, String name)
    {
        return getPrefString (context, name, "");
    }

    public static synchronized boolean isSetIn (Context context,  String name, Bundle taskData) 
    {
        // A local counts as set only if the bundle exists and has the key, a global only if it is
        // stored, so built-ins that are computed on demand report false here.
        if (isLocalName (name))
            return (taskData != null) && taskData.containsKey (name);
        else 
            return hasPref (context, name);                  
    }

    private static void broadcastChange (Context context, String action, String name)
    {
        // Changes to %QTIME (VAR_NAMES[74]) are not broadcast. Every other name goes to
        // MonitorService.dispatchIntent, with the name in the vname extra.
        if (!name.equals (VAR_NAMES [74]))
        {
            Intent intent = new Intent (action);
            intent.putExtra ("vname", name);
            MonitorService.dispatchIntent (context, intent, -1);

            // user variables are also broadcast within the app
            if (!isBuiltInVar (name))
            {
                intent = new Intent (action);
                // setPackage limits this second broadcast to receivers in the same package.
                intent.setPackage (context.getPackageName ());
                intent.putExtra ("vname", name);
                context.sendBroadcast (intent);
            }
        }
    }

    public static void notifyChangedIndex (Context context, int varIndex)
    {
        // Uses the same set action as notifyStored, with the built-in's short name.
        broadcastChange (context, "net.ixletro.android.tasker.VSETUM", getVarName (varIndex));
    }

    public static boolean isWifiIndex (int index)
    {
        // True exactly for indices 8 to 11.
        return ((index == 10) || (index == 8) || (index == 11)) || (index == 9); 
    }

    public static boolean hasWifiVars ()
    {
        // True when any of indices 77 to 82 is recorded in usedVars.
        return (isUsed (77) || isUsed (78) || isUsed (79) || isUsed (80) || isUsed (81) || isUsed (82));
    }

    public static boolean hasCellVars ()
    {
        // True when any of indices 12 to 16 is recorded in usedVars.
        return isUsed (12) || isUsed (13) || isUsed (14) || isUsed (15) || isUsed (16);
    }

    public static boolean isArrayRef (String name)
    {
        // Needs both a full match of ARRAY_VAR_PATTERN and a (, so a bare name such as %arr is not
        // an array reference.
        return isArrayVarName (name) && name.contains ("(");
    }

    public static synchronized String getCachedValue (int index)
    {
        return cachedValues [39];
    }

    public static synchronized String getValueOrEmpty (Context context, String name)
    {
        return resolveVar (context, name, "");
    }
    
    public static synchronized String getValueIn (Context context, String name, Bundle taskData)
    {
        // A local gives the bundle's string, or null when there is no bundle. A global goes
        // through resolveVar with an empty default, so an unset global gives an empty string and a
        // built-in is computed.
        return isLocalName (name) ? (taskData == null) ? null : taskData.getString (name) : getValueOrEmpty (context, name);
    }

    public static void clearCachedIndex (Context context, int varIndex)
    {
        notifyCleared (context, getVarName (17));
    }

    public static boolean isValidArrayRef (String name)
    {
        // Accepts a bare name, or a spec that is #, #<, #>, <, >, starts with #?, is all digits,
        // or is a single variable name. %arr(2) and %arr(%i) pass, while %arr(1:3) and %arr()
        // fail.
        boolean result = isArrayVarName (name);
        if (result)
        {
            final int parenIndex = name.lastIndexOf ("(");
            if (parenIndex != -1)
            {
                final String contentsSpec = name.substring (parenIndex + 1, name.length () - 1);
                if (TextUtils.isEmpty (contentsSpec)
                 || (!contentsSpec.equals ("#") 
                 && !contentsSpec.equals ("#<")
                 && !contentsSpec.equals ("#>") 
                 && !contentsSpec.equals ("<") 
                 && !contentsSpec.equals (">")
                 && !contentsSpec.startsWith ("#?")
                 && !TextUtils.isDigitsOnly (contentsSpec)
                 && !isVarName (contentsSpec)))
                    result = false;
            }
        }
        return result;
    }

    public static synchronized int removeMatchingVars (Context context, String prefix, Bundle local)
    {
        // Removes every indexed item of prefix (the prefix followed by an integer) from the bundle
        // or prefs and returns how many there were; the bare prefix key stays. Keys are gathered
        // first, so nothing is removed during iteration, and no broadcast is sent.
        final int namePrefixLength = prefix.length ();

        final ArrayList keysToRemove = new ArrayList ();

        final boolean prefixIsLocal = isLocalName (prefix);

        for (String key: prefixIsLocal ? local.keySet () : getPrefs (context).getAll ().keySet ())
            if (key.startsWith (prefix) && (key.length () > namePrefixLength) && (AppUtils.parseInteger (key.substring (namePrefixLength)) != null))
                keysToRemove.add (key);

        if (keysToRemove.size () > 0)
        {
            if (prefixIsLocal)
            {
                for (Object name: keysToRemove)
                    local.remove ((String) name);
            }
            else
            {
                final SharedPreferences.Editor ed = getPrefs (context).edit ();

                for (Object name: keysToRemove)
                {
                    ed.remove ((String) name);
                }
                ed.commit ();
            }
        }

        return keysToRemove.size ();
    }

    // newest .jpg in the non-hidden subdirectories of DCIM
    private static String findLatestPhoto ()
    {
        // result stays null when there is no storage directory, no DCIM folder, or no matching
        // file.
        String result = null;

        final File sdDir = AppUtils.getExternalStorageDir ();
        if (sdDir != null)
        {
            final File dcim = new File (sdDir, "DCIM");

            if (dcim.exists ())
            {
                final File [] subDirs = dcim.listFiles ();
                if (subDirs != null)
                {
                    long newestTS = 0;

                    for (int j = 0; j < subDirs.length; j++)
                    {
                        if (subDirs [j].isDirectory ())
                        {
                            final String name = subDirs [j].getName ();
                            // Hidden folders, whose names start with a dot, are skipped, and only
                            // one level below DCIM is searched.
                            if (name.charAt (0) != '.')
                            {
                                File files[] = new File (dcim, name).listFiles ();

                                if (files != null)
                                {
                                    for (int i = 0; i < files.length; i++)
                                    {
                                        final File file = files [i];

                                        final String fileName = file.getName ();

                                        // Only names ending in lower-case .jpg count, and the time
                                        // must be strictly newer, so among files with equal times
                                        // the first one found wins.
                                        if (file.isFile () &&  fileName.endsWith (".jpg")
                                         && (file.lastModified () > newestTS))
                                        {
                                             newestTS = file.lastModified ();
                                             // The path is built from the folder as resolved by
                                             // AppUtils.resolveDir plus the file name.
                                             result = new File (AppUtils.resolveDir (subDirs [j]), fileName).toString ();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void checkAccessibility (Context context, int calcIndex)
    {
        // Shows a warning when index 99 (%WIN) or 60 (%NTITLE) is asked for while
        // MyAccessibilityService is not running; other indices do nothing.
        if (((calcIndex == 99) || (calcIndex == 60)) && !MyAccessibilityService.isRunning ())
            AppUtils.showWarning (context, 849, new Object[0]);
    }

    public static void notifyStored (Context context, String name)
    {
        broadcastChange (context, "net.ixletro.android.tasker.VSETUM", name);
    }

    public static boolean isLocalVarMatch (String format)
    {
        // Only the first reference in format is checked.
        final Matcher matcher = VAR_PATTERN.matcher (format);
        return matcher.find () && isLocalName (matcher.group ());
    }

    public static void notifyCleared (Context context, String name)
    {
        broadcastChange (context, "net.ixletro.android.tasker.VCLEARUM", name);
    }

    private static synchronized boolean isTaskerPlaying (Context context, int varIndex)
    {
        return hasPref (context, getVarName (57));
    }

    public static synchronized boolean isVarDefined (Context context, String rawVar, Bundle taskData)
    {
        // A simple array reference is first resolved to an indexed name; a complex one resolves to
        // null and gives false. A set local or a stored global is defined. Otherwise a built-in
        // counts as defined when resolveVar with a null default returns non-null, so an
        // unavailable reading makes it undefined.
        boolean result = false;

        final String name = resolveArrayRef (context, rawVar, taskData);

        if (name != null)
        {
            // Without a bundle only stored globals are checked, since no local can be set.
            if ((taskData == null) ? !hasPref (context, name) : !isSetIn (context, name, taskData))
            {
                if (isBuiltInVar (name))
                    result = resolveVar (context, name, null) != null;
            }
            else
                result = true;
        }

        return result;
    }

    public static boolean hasVarRef (String text)
    {
        return VAR_PATTERN.matcher (text).find ();
    }

    public static int getVarIndex (String varName)
    {
        // -1 for any name that is not exactly one of VAR_NAMES.
        final Integer index = (Integer) VAR_INDEX.get (varName);
        return (index == null) ? -1 : index.intValue ();
    }

    private static synchronized String getTaskerTitle (Context context, int varIndex)
    {
        // Returns the stored %MTRACK value, or an empty string when unset.
        return getPrefValue (context, getVarName (57));
    }

    // turns a simple array reference such as %arr(3) or %arr(%i) into the indexed name
    // returns null for references that can't be resolved to a single name
    public static String resolveArrayRef (Context context, String varRef, Bundle taskData)
    {
        if (isArrayRef (varRef))
        {
            final int parenIndex = varRef.lastIndexOf ("(");
            if (parenIndex != -1)
            {
                final String contentsSpec = varRef.substring (parenIndex + 1, varRef.length () - 1);
                final String varBase = varRef.substring (0, parenIndex);

                Integer index = null;

                // Example: %arr(3) gives %arr3, and %arr(%i) with %i set to 5 gives %arr5. An
                // unset %i gives %arr0, because getIntVar turns it into 0.
                if (TextUtils.isDigitsOnly (contentsSpec))
                    index = AppUtils.parseInteger (contentsSpec);
                else if (isVarName (contentsSpec))
                    index = getIntVar (context, contentsSpec, taskData);

                if ((index != null) && (index >= 0))
                    varRef = varBase + index;
            }
        }

        // Anything still in array form, such as %arr(1:2), a negative index or a # form, ends as
        // null.
        if (isArrayRef (varRef))
        {
            Log.warn ("Variables", "rsir: complex array reference: " + varRef);
            varRef = null;
        }

        return varRef;
    }

    private static int getIntVar (Context context, String varName, Bundle taskData)
    {
        // expandText with forReportVar true turns unset or empty references into 0, and text that
        // still does not parse also gives 0.
        final Integer value = AppUtils.parseInteger (expandText (context, varName, true, taskData));
        return (value == null) ? 0 : value;
    }

    public static boolean isNumberVar (String name)
    {
        // True for built-ins whose index is in SHOWN_INDICES; user names map to -1 and give false.
        return SHOWN_INDICES.contains (getVarIndex (name));
    }

    public static String trimIndex (String name)
    {
        // Drops one trailing run of digits: %arr12 gives %arr and %a1b2 gives %a1b. A name without
        // trailing digits is unchanged.
        return name.replaceFirst ("[0-9]+$", "");
    }

    public static boolean endsWithDigit (String name)
    {
        // The name must not be empty, because the last character is read directly.
        final char c = name.charAt (name.length () - 1);
        return (c >= '0') && (c <= '9');
    }

    public static String trimIndexSuffix (String name)
    {
        return name.replaceFirst ("[0-9]+$", "");
    }

    // local names have no upper case letters, and more than the leading % which is not a digit
    public static boolean isLocalName (String name)
    {
        boolean result = false;

        if (name != null)
        {
            int count = 0;

            final int length = name.length ();

            for (int i = 0; i < length; i++)
            {
                final char c = name.charAt (i);
                if (Character.isUpperCase (c))
                    return false;
                else if (Character.isDigit (c))
                    count++;
            }

            // Comparing the digit count with length - 1 treats the first character as the %: %abc
            // and %ab1 give true, while %123 and a bare % give false.
            result = count != (name.length () - 1);
        }
        else
            Log.warn ("Variables", "ilvn: null name");

        return result;
    }

    public static String toCamelCase (String text)
    {
        // Upper-cases the first lower-case letter of each local reference and copies globals
        // unchanged: %abc becomes %Abc and %arr(%i) becomes %Arr(%i). The changed names no longer
        // count as local, since they now contain an upper-case letter.
        if (!TextUtils.isEmpty (text))
        {
            final Matcher scanner = ARRAY_VAR_PATTERN.matcher (text);

            final StringBuilder result = new StringBuilder ();

            int scanPos = 0;
            while (scanner.find ())
            {
                final int matchStart = scanner.start ();
                final int matchEnd = scanner.end ();

                result.append (text.substring (scanPos, matchStart));

                final String varRef = scanner.group ();
                if (isLocalName (varRef))
                {
                    final StringBuilder namePart = new StringBuilder ();

                    boolean haveUCH = false;

                    for (int i =0; i < varRef.length (); i++)
                    {
                        char ch = varRef.charAt (i);
                        if (!haveUCH && Character.isLowerCase (ch))
                        {
                            ch = Character.toUpperCase (ch);
                            haveUCH = true;
                        }
                        namePart.append (ch);
                    }
                    result.append (namePart.toString ());
                }
                else
                    result.append (varRef);

                scanPos = matchEnd; 
            }
            text = result.append (text.substring (scanPos, text.length ())).toString ();
        }
        return text;
    }

    public static String stripPercent (String name)
    {
        // Drops the first character whatever it is; the name must not be empty.
        return name.substring (1);
    }

    /**
     * The position of each entry is the built-in's number used throughout (getVarName,
     * getVarIndex, resolveVar and the index lists), so inserting or reordering entries shifts
     * every number after it.
     */
    static final String [] VAR_NAMES =
    {
         "%AIR", // 0
         "%AIRR",
         "%BATT",
         "%BLUE",
         "%CALS",
         "%CALTITLE", // 5
         "%CALDESCR",
         "%CALLOC",
         "%CDATE",    // 8
         "%CNAME",    // 9
         "%CNUM",     // 10
         "%CTIME",    // 11
         "%CODATE",   // 12
         "%CODUR",    // 13
         "%CONAME",   // 14
         "%CONUM",    // 15
         "%COTIME",   // 16
         "%CELLID", 	 
         "%CELLSIG", 	 
         "%CELLSRV", // 19 
         "%CLIP", // 20
         "%CPUFREQ", // 21
         "%CPUGOV", // 22

         "%DATE", // 23
         "%DAYM",
         "%DAYW",
         "%DEVID",    
         "%DEVMAN",
         "%DEVMOD", // 28
         "%DEVPROD", // 29
         "%DEVTID",
         "%BRIGHT",
         "%DTOUT",
         "%EFROM",
         "%ECC", // 34
         "%ESUBJ",
         "%EDATE",
         "%ETIME", // 37
         "%MEMF", // 38
         "%GPS", // 39
         "%HTTPR",
         "%HTTPD",
         "%HTTPL",
         "%IMETHOD", // 43
         "%KEYG", // 44
         "%LAPP", // 45
         "%FOTO", // 46
         "%LIGHT", // 47
         "%LOC", // 48
         "%LOCACC", // 49
         "%LOCALT", // 50
         "%LOCSPD", // 51
         "%LOCTMS", // 52
         "%LOCN", // 53
         "%LOCNACC", // 54
         "%LOCNTMS", // 55
         "%MFIELD",  // 56
         "%MTRACK", // 57
         "%MUTED", // 58
         "%NIGHT", // 59
         "%NTITLE", // 60    
         "%PNUM", // 61
         "%PRESSURE", // 62
         "%PACTIVE", // 63
         "%PENABLED", // 64
         "%ROAM", // 65
         "%ROOT", // 66     
         "%SCREEN", // 67
         "%SDK", // 68
         "%SILENT", // 69
         "%SIMNUM", // 70
         "%SIMSTATE", // 71
         "%SPHONE", // 72
         "%SPEECH", // 73
         "%QTIME", // 74
         "%TRUN", // 75
         "%TNET", // 76
         "%SMSRF", // 77
         "%SMSRN", // 78
         "%SMSRB",
         "%SMSRD",
         "%MMSRS",
         "%SMSRT", // 82
         "%TIME", // 83
         "%TIMEMS", // 84
         "%TIMES", // 85
         "%UIMODE", // 86
         "%UPS", // 87
         "%VOICE", // 88
         "%VOLA",
         "%VOLC", // 90
         "%VOLD",
         "%VOLM",
         "%VOLN", // 93
         "%VOLR", // 94
         "%VOLS", // 95
         "%WIFII",
         "%WIFI",
         "%WIMAX", // 98
         "%WIN"    // 99
    };

    /**
     * Maps each built-in %VOL* name to an AudioManager stream constant; filled by the first static
     * block.
     */
    private static final Map VOLUME_STREAMS;

    /**
     * Previous fixes that updateGpsFix and updateNetFix compare against to decide which location
     * variables changed; null before the first call.
     */
    private static volatile Location lastGpsFix = null;
    private static volatile Location lastNetFix = null;
    /**
     * Offset added to gps fix times for %LOCTMS; Long.MAX_VALUE means setTimeOffset has not been
     * called yet.
     */
    private static volatile long timeOffset = Long.MAX_VALUE;

    /**
     * A name is %, then a letter or digit (not _), at least one more word character, and a final
     * letter or digit. That is at least three characters after the %, so %ab does not match and
     * %abc_ matches as %abc.
     */
    private static Pattern VAR_PATTERN =
        Pattern.compile ("%[\\w&&[^_]][\\w\\d]+[\\w\\d&&[^_]]", 0);
    /**
     * The same name with an optional bracketed suffix. The .*? is reluctant, so the suffix ends at
     * the first ), and %arr(%idx(1)) matches only up to %arr(%idx(1).
     */
    private static Pattern ARRAY_VAR_PATTERN =
        Pattern.compile ("%[\\w&&[^_]][\\w\\d]+[\\w\\d&&[^_]](\\(.*?\\))?", 0);
    /**
     * Adds zero to two leading backslashes, used by the escape handling in expandVariables.
     */
    private static Pattern REF_PATTERN =
        Pattern.compile ("\\\\{0,2}%[\\w&&[^_]][\\w\\d]+[\\w\\d&&[^_]](\\(.*?\\))?", 0);


    private static String [] cachedValues = new String [VAR_NAMES.length];

    /**
     * Name-to-index map for VAR_NAMES, used by getVarIndex and isBuiltInVar.
     */
    public static Map VAR_INDEX = new HashMap ();

    /**
     * Static initialisers run in source order, so this block must stay after VAR_NAMES; placed
     * earlier, it would read a null array.
     */
    static
    {
        for (int i = 0; i < VAR_NAMES.length; i++)
            VAR_INDEX.put (VAR_NAMES [i], i);
    }

    /**
     * Built-in indices that addUsedVars will record; any other built-in reference is ignored by
     * the used-variable scan.
     */
    private static int [] ALLOWED_INDICES =
    {
        8, 
        9, 
        10, 
        11,
        12,
        13,
        14,
        15,        
        16,
        17,
        18,
        19,
        20,
        39,
        56,
        60,
        57,
        77,
        78,
        79,
        80,
        81,
        82,
        45,
        47,
        62,
        76,
        86,
        99
    };

    /**
     * Indices shown when addBuiltInNames filters, and tested by isNumberVar. addBuiltInNames
     * places each name by sorting, so the order here does not decide the display order.
     */
    private static List SHOWN_INDICES =
    new ArrayList ()
    {
        {
            add (0);
            add (3);
            add (8);
            add (9);
            add (10);
            add (11);
            add (12);
            add (13);
            add (14);
            add (15);
            add (16);
            add (17);
            add (18);
            add (19);
            add (20);
            add (39);
            add (33);
            add (34);
            add (35);
            add (36);
            add (37);
            add (40);
            add (41);
            add (42);
            add (47);
            add (48);
            add (49);
            add (50);
            add (51);
            add (52);
            add (53);
            add (54);
            add (55);
            add (56);
            add (57);
            add (60);
            add (62);
            add (63);
            add (64);
            add (67);
            add (69);
            add (73);
            add (75);
            add (74);
            add (76);
            add (77);
            add (78);
            add (79);
            add (80);
            add (81);
            add (82);
            add (86);
            add (97);
            add (88);
            add (89);
            add (90);
            add (91);
            add (92);
            add (93);
            add (94);
            add (95);
            add (99);
        }
    };

    // indices of tracked built-in variables found by scanning
    private static Set usedVars = new HashSet ();

	/**
	 * Indexed by the code from TelephonyManager.getSimState; resolveVar checks the range before
	 * reading.
	 */
	private static final String [] SIM_STATES =
	{
		"unknown", // SIM_STATE_UNKNOWN
		"absent", // SIM_STATE_ABSENT
		"pinrequired", // SIM_STATE_PIN_REQUIRED
		"pukrequired", // SIM_STATE_PUK_REQUIRED
		"netlocked", // SIM_STATE_NETWORK_LOCKED
		"ready" // SIM_STATE_READY
	};

    /**
     * Null until isSignatureValid first runs; after that it holds the cached answer.
     */
    private static Boolean signatureOk = null;

	/**
	 * Title remembered by setReportTitle when asked to, read and reset by updateTaskerPlaying;
	 * volatile so other threads see the latest value.
	 */
	private static volatile String taskerTitle = null;
}
