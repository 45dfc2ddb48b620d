/*
 * Four outcomes, of which ProxyTransparent itself only ever reports OK and Error.
 */
package net.ixletro.android.tasker;

/**
 * What the proxy activity hands back to the task parked on "Proxy Group".
 */
enum ProxyResult
{
    OK,
    Cancelled,
    Error,
    NeedRestart
}
