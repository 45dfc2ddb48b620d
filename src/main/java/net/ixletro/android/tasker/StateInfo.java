/*
 * Keeps a state's enter and exit intent action strings next to the FeatureSpec data. The
 * superclass gets the code, name id, category and help name, and reads the options in groups of
 * five.
 */
package net.ixletro.android.tasker;

/**
 * A state: code, name text, category, the intent actions heard when it starts and ends, help
 * name, then five values per option (see FeatureSpec).
 */
final class StateInfo extends FeatureSpec {
    private final String enterAction;
    private final String exitAction;

    StateInfo(int code, int nameId, int category, String enterAction, String exitAction, String name,
              Object... options) {
        super(code, nameId, category, name, 5, options);
        this.enterAction = enterAction;
        this.exitAction = exitAction;
    }

    public String getEnterAction() {
        return enterAction;
    }

    public String getExitAction() {
        return exitAction;
    }
}
