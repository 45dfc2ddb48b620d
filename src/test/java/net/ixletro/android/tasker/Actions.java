/*
 * shared helpers for the tests: act turns an action code and positional arguments into a Param,
 * and end stops a started service together with its loop threads so each test starts from a quiet
 * state.
 */
package net.ixletro.android.tasker;

import org.robolectric.android.controller.ServiceController;

/**
 * Builds an action with its arguments by their type, as the tests put actions in tasks.
 */
final class Actions {

    private Actions() {
    }

    /**
     * each argument is set at its own index by its runtime type; an argument of any other type,
     * null included, leaves that index unset.
     */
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

    // ends a task's service and waits for the loops still running, so that no old loop takes the
    // next start
    static void end(ServiceController<ExecuteService> service) throws InterruptedException {
        if (service != null)
            service.destroy();
        // join waits at most five seconds per loop thread, so a stuck loop slows a test instead of
        // hanging it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("ExecuteLoop"))
                t.join(5000);
    }
}
