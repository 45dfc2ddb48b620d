/*
 * Builds the intent for a plugin's edit screen and reads back its result. PluginHelper supplies
 * the component, and the plugin's label is stored in the action for later lookup.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The plugin edit protocol (the one Locale plugins answer): the app opens the plugin's edit
 * activity with its own name as breadcrumb, and the activity returns the settings bundle.
 */
final class Plugins {
    private static final String PREFIX = "com.twofortyfouram.locale.intent.";
    private static final String EXTRA_BUNDLE = PREFIX + "extra.BUNDLE";
    private static final String EXTRA_BREADCRUMB = PREFIX + "extra.BREADCRUMB";

    private Plugins() {
    }

    static String editAction(PluginType type) {
        // Action plugins answer EDIT_SETTING and condition plugins EDIT_CONDITION;
        // PluginHelper.scan queries this same action to find them.
        return PREFIX + (type == PluginType.Action ? "action.EDIT_SETTING" : "action.EDIT_CONDITION");
    }

    /**
     * null when the plugin is unknown or no longer installed.
     */
    static Intent getEditIntent(PackageManager pm, PluginType type, int code, String appName) {
        if (!PluginHelper.isInstalled(pm, type, code))
            return null;
        ComponentName component = PluginHelper.getComponent(type, code);
        // The component is set explicitly, so only that plugin's activity opens, not every app
        // answering the action.
        return new Intent(editAction(type)).setComponent(component).putExtra(EXTRA_BREADCRUMB, appName);
    }

    static Bundle getResultBundle(Intent result) {
        // null when there is no result intent or it carries no bundle.
        return result == null ? null : result.getBundleExtra(EXTRA_BUNDLE);
    }

    static boolean isValidBundle(Bundle bundle) {
        return bundle != null;
    }

    /**
     * Records in the action (argument 2) which plugin it belongs to.
     */
    static void updateFromResult(Param param, int code, PluginType type) {
        // Stores the label that PluginActions.fire falls back to when the code is unknown; a code
        // not found in the last scan stores null.
        param.setArg(2, PluginHelper.getName(type, code));
    }
}
