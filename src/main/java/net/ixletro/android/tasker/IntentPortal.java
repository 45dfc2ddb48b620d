/*
 * Announces this app's capabilities, data definitions and auto backups to other apps through
 * broadcast intents, and only sends each one when some receiver for that action is installed. It
 * also stores and consumes a one-shot auto-import config, described by a file name and SHA-1
 * checksum in the state preferences. recordImportDetails saves the details, and importAutoConfig
 * later checks the file, loads it into a SceneManager, deletes it and clears the details.
 * initCapabilities uses the static flag to send the capabilities broadcast at most once per
 * process, while reinitPackage sends it again regardless. Small helpers map Visibility values to
 * text, icons and their opposite.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public final class IntentPortal {
	/**
	 * Static, so once initCapabilities sets it, later calls do nothing for the rest of the process
	 * unless other code resets it.
	 */
	public static boolean AUTO_IMPORT_DIR_AVAILABLE = false;

    /**
     * Any value other than Public, including Unset, gets the private icon attribute.
     */
    public static int getVisibilityIcon(Context context, Visibility visibility) {
		return DisplayUtils.resolveAttr(context, visibility == Visibility.Public ? R.attr.iconPublic : R.attr.iconPrivate);
	}

    /**
     * The file becomes a file-scheme Uri in the intent data, so receivers get both the action and
     * the file location.
     */
    private static Intent makeBroadcastIntent(String action, File file) {
        Intent intent = new Intent(action);
        intent.setData(Uri.fromFile(file));
        return intent;
    }

    public static File getAutoImportDir() {
        return AppUtils.getSubDir("auto-import");
    }

    /**
     * Matching is exact and case-sensitive on the enum names: "Private" and "Public" map to their
     * values, and anything else, including null, gives Unset.
     */
    public static Visibility parseVisibility(String value) {
        if (Visibility.Private.toString().equals(value)) {
            return Visibility.Private;
        }
        return Visibility.Public.toString().equals(value) ? Visibility.Public : Visibility.Unset;
    }

	/**
	 * Unset flips to Public, so flipping Unset twice gives Private rather than Unset.
	 */
	public static Visibility flipVisibility(Visibility visibility) {
		return visibility == Visibility.Public ? Visibility.Private : Visibility.Public;
	}

	public static void initCapabilities(Context context) {
		Log.debug("Portal", "checkWriteInitCapabilities: already done: " + AUTO_IMPORT_DIR_AVAILABLE);
		if (!AUTO_IMPORT_DIR_AVAILABLE) {
			Log.debug("Portal", "init");
            // A pending import suppresses the broadcast, but the flag below is still set, so this
            // method never retries it.
            if (!Kid.hasPendingImport(context)) {
                sendCapabilitiesReady(context);
            }
			AUTO_IMPORT_DIR_AVAILABLE = true;
		}
	}

	public static void sendAutoBackupReady(Context context, File name) {
		context.sendBroadcast(makeBroadcastIntent("net.ixletro.android.tasker.actions.AUTO_BACKUP_READY", name));
	}

	/**
	 * Record where the import data is: local file name and checksum.
	 *
	 * @param context    context for the preferences
	 * @param filename   Name of file in the auto-import/ dir
	 * @param validation Crypto checksum of above file
	 */
	public static final void recordImportDetails(Context context, String filename, String validation) {
		// Invalid input is only logged, and any previously stored details stay in place.
		if (TextUtils.isEmpty(filename)) {
			Log.error("Portal", "recordImportDetails: empty filename");
		} else if (TextUtils.isEmpty(validation)) {
			Log.error("Portal", "recordImportDetails: empty checksum");
		} else {
			Log.debug("Portal", "recordImportDetails: " + filename + " / " + validation);
			SharedPreferences.Editor editor = AppUtils.getStatePrefs(context).edit();
			editor.putString("autoImportFile", filename);
			editor.putString("autoImportSum", validation);
			// commit writes synchronously, so the details are stored before this method returns.
			editor.commit();
		}
	}

	public static boolean hasAutoBackupListener(PackageManager pm) {
		// The root path "/" only gives the probe intent a file Uri like the real broadcast, so
		// receivers that filter on the file scheme match it.
		return AppUtils.hasReceiver(pm, makeBroadcastIntent("net.ixletro.android.tasker.actions.AUTO_BACKUP_READY", new File(File.separator)));
	}

    public static File getMetaDir() {
        return AppUtils.getSubDir("meta");
    }

    public static void enableAutoBackups(Context context) {
        if (hasAutoBackupListener(context.getPackageManager())) {
            SharedPreferences prefs = AppUtils.getUserPrefs(context);
            // A missing key reads as 0, so the setting is switched on when it is absent or 0; this
            // method only sets 1 and never turns it off.
            if (prefs.getInt("lph", 0) == 0) {
                Log.debug("Portal", "autobackups disabled, have listener, enable now");
                prefs.edit().putInt("lph", 1).commit();
            }
        }
    }

    private static boolean hasDefinitionsListener(PackageManager pm) {
        return AppUtils.hasReceiver(pm, makeBroadcastIntent("net.ixletro.android.tasker.actions.DEFINITIONS_READY", new File(File.separator)));
    }

    public static void sendDefinitionsReady(Context context) {
        PackageManager pm = context.getPackageManager();
        if (hasDefinitionsListener(pm)) {
            // The file name adds the installed version, so each version writes its own
            // definitions; if nothing is written (null), no broadcast is sent.
            File defsPath = SceneManager.writeDataDefinition(context.getResources(), "datadef.xml." + PackageChecker.getVersion(pm, context.getPackageName()), false);
            if (defsPath != null) {
                Log.debug("Portal", "sendDefsReadyIntent net.ixletro.android.tasker.actions.DEFINITIONS_READY");
                context.sendBroadcast(makeBroadcastIntent("net.ixletro.android.tasker.actions.DEFINITIONS_READY", defsPath));
            }
        } else {
            Log.debug("Portal", "checkWriteDataDefs: skip, no listener");
        }
    }

    private static void sendCapabilitiesReady(Context context) {
        if (hasCapabilitiesListener(context.getPackageManager())) {
            File capPath = SceneManager.getCapabilitiesFile("capabilities.xml");
            if (capPath != null) {
                Log.debug("Portal", "sendCapabilitiesReadyIntent net.ixletro.android.tasker.actions.CAPABILITIES_READY");
                context.sendBroadcast(makeBroadcastIntent("net.ixletro.android.tasker.actions.CAPABILITIES_READY", capPath));
            }
        } else {
            Log.debug("Portal", "checkWriteCapabilities: skip, no listener");
        }
    }

    public static void reinitPackage(Context context) {
        Log.debug("Portal", "packageReinit");
        // Unlike initCapabilities, this ignores both the static flag and any pending import.
        sendCapabilitiesReady(context);
        enableAutoBackups(context);
    }

    public static boolean hasAllCapabilities(PackageManager pm) {
        boolean capListen = hasCapabilitiesListener(pm);
        boolean defListen = hasDefinitionsListener(pm);
        boolean autBup = hasAutoBackupListener(pm);
        Log.debug("Portal", "have: cap: " + capListen + " def " + defListen + " back " + autBup);
        return capListen && defListen && autBup;

    }

	/**
	 * Returns null when no details are stored, the file is missing or not a regular file, the
	 * checksum differs, or reading fails. A null SHA-1 skips the check and the import goes ahead.
	 */
	public static final SceneManager importAutoConfig(Context context) {
		SceneManager newProfiles = null;
		SharedPreferences prefs = AppUtils.getStatePrefs(context);
		if (prefs.contains("autoImportFile")) {
			final String autoImportFileName = prefs.getString("autoImportFile", null);
			final String autoImportChecksum = prefs.getString("autoImportSum", null);
			File importDir = AppUtils.getSubDir("auto-import");
			Log.debug("Portal", "have import details: file: " + autoImportFileName + " checksum: " + autoImportChecksum);
			// With no import directory the file steps are skipped, but the stored details are
			// still cleared below.
			if (importDir != null) {
				final File importFile = new File(importDir, autoImportFileName);
				Log.debug("Portal", "importFile: " + importFile);
				if (!importFile.exists()) {
					Log.error("Portal", "importConfig: file doesn't exist: " + importFile);
				} else if (!importFile.isFile()) {
					Log.error("Portal", "importConfig: not a file: " + importFile);
				} else {
					String realChecksum;
					realChecksum = FileUtils.getSha1(importFile);
					if (realChecksum == null) {
						Log.warn("Portal", "importConfig: failed to calculate SHA1 but continuing");
					}
					// If the stored sum is "abc" and the computed one is "abd", nothing is loaded,
					// but the file is still deleted below.
					if (realChecksum != null && !realChecksum.equals(autoImportChecksum)) {
						Log.error("Portal", "importConfig: checksum mismatch: stated: " + autoImportChecksum + " calculated: " + realChecksum);
					} else {
						newProfiles = new SceneManager(context);
						if (newProfiles.readFromSdDir(importDir, autoImportFileName, true, false)) {
							Log.debug("Portal", "finished reading config from SD");
							newProfiles.finishLoading();
						} else {
							newProfiles = null;
							Log.warn("Portal", "failed to read auto-import config");
						}
					}
					// The file is deleted after any attempt on an existing regular file, so a
					// rejected file is not retried.
					if (!importFile.delete()) {
						Log.warn("Portal", "failed to delete import file");
					}
				}
			}
			// clear the import details whatever the outcome
			SharedPreferences.Editor editor = AppUtils.getStatePrefs(context).edit();
			editor.remove("autoImportFile");
			editor.remove("autoImportSum");
			editor.commit();
		}
		return newProfiles;
	}

    private static boolean hasCapabilitiesListener(PackageManager pm) {
        return AppUtils.hasReceiver(pm, makeBroadcastIntent("net.ixletro.android.tasker.actions.CAPABILITIES_READY", new File(File.separator)));
    }
}
