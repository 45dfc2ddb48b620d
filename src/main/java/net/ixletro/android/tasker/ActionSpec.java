/*
 * Adds action flags to the fields FeatureSpec shares, and answers the flag tests that the editor
 * and the runner ask.
 */
package net.ixletro.android.tasker;

/**
 * An action: code, name text, category, flags, help name, then five values per argument (see
 * FeatureSpec). Flag bits: 1 a device setting the app has its own way to change, 2 a system
 * setting written by name (ActionSpecs.settingNames), 4 can fail, 8 ends a block. The editor gives
 * a new action with bit 1 its setup hint, and an action with bit 2 a hint on its first edit.
 */
final class ActionSpec extends FeatureSpec {
    public final int flags;

    ActionSpec(int code, int nameId, int category, int flags, String name, Object... args) {
        super(code, nameId, category, name, 5, args);
        this.flags = flags;
    }

    public boolean isConfigurable() {
        // Mask 3 covers bits 1 and 2: flags 6 is configurable and a named setting, but lacks the
        // config flag.
        return (flags & 3) != 0;
    }

    public boolean hasConfigFlag() {
        return (flags & 1) != 0;
    }

    public boolean isNamedSetting() {
        return (flags & 2) != 0;
    }
}
