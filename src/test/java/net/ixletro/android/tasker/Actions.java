package net.ixletro.android.tasker;

/**
 * Builds an action with its arguments by their type, as the tests put actions in tasks.
 */
final class Actions {

    private Actions() {
    }

    static Param act(int code, Object... args) {
        final Param p = new Param(code);
        for (int i = 0; i < args.length; i++)
            if (args[i] instanceof String)
                p.setArg(i, (String) args[i]);
            else if (args[i] instanceof Integer)
                p.setArg(i, (Integer) args[i]);
            else if (args[i] instanceof Boolean)
                p.setArg(i, (Boolean) args[i]);
            else if (args[i] instanceof Attribute)
                p.setArg(i, (Attribute) args[i]);
        return p;
    }
}
