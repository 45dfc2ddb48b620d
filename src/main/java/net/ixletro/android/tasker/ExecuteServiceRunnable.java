/*
 * Runnable that, when run, hands control to the service's runPending on whichever thread executes
 * it.
 */
package net.ixletro.android.tasker;

final class ExecuteServiceRunnable
    implements Runnable
{
    final ExecuteService service;

    ExecuteServiceRunnable(ExecuteService executeservice)
    {
        service = executeservice;
    }

    @Override
    public final void run()
    {
        service.runPending();
    }
}
