/*
 * Runs network and radio actions chosen by action code. run wraps runAction: a true result becomes
 * -1, while a false result or any thrown exception becomes -3, and exceptions are logged. Each
 * case reads its arguments through onOff, text or the ExecuteService helpers, then writes a system
 * setting, calls a system service directly or by reflection, or starts an activity. The HTTP cases
 * also store their results in variables. Unknown codes are logged and fail.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Runs the actions of category 80 for ExecuteService.executeAction.
 */
final class NetActions
{
    // Settings.Global.AIRPLANE_MODE_RADIOS names, in the order of Airplane Radios' arguments
    private static final String [] RADIOS = { "bluetooth", "cell", "nfc", "wifi", "wimax" };

    private NetActions()
    {
    }

    static ActionResult run(ExecuteService service, ProfileTask task, Param action, Bundle vars)
    {
        try
        {
            return new ActionResult(runAction(service, action, vars) ? -1 : -3);
        }
        catch (Exception e)
        {
            Log.warn("E", "action " + action.getCode() + ": " + e);
            return new ActionResult(-3);
        }
    }

    private static boolean runAction(ExecuteService service, Param action, Bundle vars) throws Exception
    {
        final ContentResolver cr = service.getContentResolver();
        switch (action.getCode())
        {
        case 333:
        {
            // The current state is read first only so that a toggle argument can invert it.
            final boolean on = onOff(action, 0, Settings.Global.getInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
            Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            // Listeners are told of the change through the standard broadcast with its state
            // extra.
            service.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
            return true;
        }
        case 323:
        {
            final StringBuilder radios = new StringBuilder();
            // For example, ticking arguments 0 and 3 gives "bluetooth,wifi"; with none ticked, an
            // empty string is stored.
            for (int i = 0; i < RADIOS.length; i++)
                if (action.getBoolArg(i).getValue())
                    radios.append(radios.length() == 0 ? "" : ",").append(RADIOS[i]);
            return Settings.Global.putString(cr, Settings.Global.AIRPLANE_MODE_RADIOS, radios.toString());
        }
        case 331:
            ContentResolver.setMasterSyncAutomatically(onOff(action, 0, ContentResolver.getMasterSyncAutomatically()));
            return true;
        case 294:
        case 295:
        {
            // Where the adapter comes from depends on Bluetooth's lookup setting; with no adapter,
            // both the switch code and the rename code fail.
            final BluetoothAdapter adapter = Bluetooth.useAdapterLookup() ? Bluetooth.getAdapterViaManager(service) : Bluetooth.getDefaultAdapter();
            if (adapter == null)
                return false;
            if (action.getCode() == 295)
                return adapter.setName(ExecuteService.getArgValue(service, 0, action, vars));
            // enable and disable report whether the request was accepted, and that becomes the
            // action's result.
            return onOff(action, 0, adapter.isEnabled()) ? adapter.enable() : adapter.disable();
        }
        case 104:
            return startActivity(service, new Intent(Intent.ACTION_VIEW, Uri.parse(text(service, action, 0, vars))));
        case 125:
        {
            // The address is percent-encoded before it is placed after mailto:; unset arguments
            // become empty strings.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(text(service, action, 0, vars))));
            intent.putExtra(Intent.EXTRA_SUBJECT, text(service, action, 1, vars));
            intent.putExtra(Intent.EXTRA_TEXT, text(service, action, 2, vars));
            return startActivity(service, intent);
        }
        case 118:
        case 116:
            // 116 posts and 118 gets.
            return http(service, action, vars, action.getCode() == 116);
        case 433:
        {
            final TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
            final Object cm = service.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a telephony manager the current state counts as off, so a toggle switches
            // data on.
            final boolean on = onOff(action, 0, tm != null && tm.isDataEnabled());
            // The reflected setter is tried first, and only a missing method falls back to
            // TelephonyManager; any other reflection failure reaches run's catch and fails the
            // action.
            try
            {
                cm.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(cm, on);
            }
            catch (NoSuchMethodException e)
            {
                tm.setDataEnabled(on);
            }
            return true;
        }
        case 735:
            return Settings.Global.putInt(cr, "preferred_network_mode", ExecuteService.intArg(service, action, 0, vars, 0));
        case 114:
        {
            final Object cm = service.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No current state is read here, so a toggle argument acts as on.
            final boolean on = onOff(action, 0, false);
            // The reflected method returns a status number, and only 0 counts as success.
            return ((Integer) cm.getClass().getMethod("setUsbTethering", boolean.class).invoke(cm, on)).intValue() == 0;
        }
        case 113:
        {
            final WifiManager wm = wifi(service);
            final Object on = onOff(action, 0, false);
            return (Boolean) wm.getClass().getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class)
                .invoke(wm, null, on);
        }
        case 425:
        {
            final WifiManager wm = wifi(service);
            return wm.setWifiEnabled(onOff(action, 0, wm.isWifiEnabled()));
        }
        case 426:
        {
            final WifiManager wm = wifi(service);
            // Argument 0 disconnects, 1 reassociates, and any other value, including an unset one,
            // reconnects.
            switch (ExecuteService.intArg(service, action, 0, vars, 0))
            {
            case 0: return wm.disconnect();
            case 1: return wm.reassociate();
            default: return wm.reconnect();
            }
        }
        case 427:
            return Settings.Global.putInt(cr, Settings.Global.WIFI_SLEEP_POLICY, ExecuteService.intArg(service, action, 0, vars, 0));
        case 439:
        {
            final Object wimax = service.getSystemService("wimax");
            // With no such service the action fails without trying anything.
            if (wimax == null)
                return false;
            // state 3 is enabled
            final boolean on = onOff(action, 0, RadioChecker.getWimaxState(service) == 3);
            return (Boolean) wimax.getClass().getMethod("setWimaxEnabled", boolean.class).invoke(wimax, on);
        }
        default:
            Log.warn("E", "action " + action.getCode() + " can't run here");
            return false;
        }
    }

    private static WifiManager wifi(Context context)
    {
        // Fetched through the application context, so the manager is not tied to the service's own
        // context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    // an on/off/toggle argument: index 2 toggles the current state
    static boolean onOff(Param action, int idx, boolean current)
    {
        final BoolArg arg = action.getBoolArg(idx);
        // Indices 0 and 1 use the argument's value; index 2 inverts the current state, so true
        // becomes false.
        return arg.getIndex() == 2 ? !current : arg.getValue();
    }

    static String text(Context context, Param action, int idx, Bundle vars)
    {
        // An unset argument or a null value gives "", so callers can concatenate and test the
        // length without null checks.
        final String text = action.isArgSet(idx) ? ExecuteService.getArgValue(context, idx, action, vars) : null;
        return text == null ? "" : text;
    }

    static boolean startActivity(Context context, Intent intent)
    {
        // A service has no activity task, so NEW_TASK is required; without it startActivity
        // throws.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Always true: a failure surfaces as an exception instead.
        return true;
    }

    // args: server:port, path, attributes (GET) or data (POST), cookies, timeout s, mime type, output file;
    // sets %HTTPR to the response code, %HTTPD to a text answer not saved to a file, %HTTPL to its length
    private static boolean http(Context context, Param action, Bundle vars, boolean post) throws Exception
    {
        String address = text(context, action, 0, vars);
        if (!address.contains("://"))
            address = "http://" + address;
        final String path = text(context, action, 1, vars);
        // A slash is added only when the path lacks one: a base address plus "api" gives base/api.
        if (path.length() > 0)
            address += (path.startsWith("/") ? "" : "/") + path;
        final String data = text(context, action, 2, vars);
        final String mime = text(context, action, 5, vars);
        // For GET, the data becomes the query, joined with & when the address already has a ?;
        // lines "a=1" and "b=x y" give ?a=1&b=x+y.
        if (!post && data.length() > 0)
            address += (address.contains("?") ? "&" : "?") + formEncode(data);
        final HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try
        {
            // Seconds become milliseconds, with a floor of one second, so 0 or an unset argument
            // gives 1000 ms for both connecting and reading.
            final int timeout = 1000 * Math.max(1, ExecuteService.intArg(context, action, 4, vars, 0));
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            final String cookies = text(context, action, 3, vars);
            if (cookies.length() > 0)
                conn.setRequestProperty("Cookie", cookies.replace('\n', ';'));
            if (post)
            {
                conn.setDoOutput(true);
                // With a mime type, the data is sent raw under that type; without one, it is
                // form-encoded and labelled as a URL-encoded form.
                conn.setRequestProperty("Content-Type", mime.length() > 0 ? mime : "application/x-www-form-urlencoded");
                final byte [] body = mime.length() > 0 ? data.getBytes(StandardCharsets.UTF_8)
                    : formEncode(data).getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(body);
                }
            }
            else if (mime.length() > 0)
                conn.setRequestProperty("Accept", mime);
            // Reading the code sends the request and waits for the status line.
            final int code = conn.getResponseCode();
            Variables.storeVar(context, "%HTTPR", String.valueOf(code));
            // Responses of 400 and above are read from the error stream, which can be null; that
            // case gives an empty answer.
            final InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            final byte [] answer = in == null ? new byte [0] : readAll(in);
            final String file = text(context, action, 6, vars);
            // The answer goes either to a file or to %HTTPD, never both, while %HTTPL is set in
            // either case.
            if (file.length() > 0)
            {
                try (OutputStream out = new FileOutputStream(new File(AppUtils.resolvePath(file))))
                {
                    out.write(answer);
                }
            }
            else
                Variables.storeVar(context, "%HTTPD", new String(answer, StandardCharsets.UTF_8));
            Variables.storeVar(context, "%HTTPL", String.valueOf(answer.length));
            // Codes of 400 and above fail the action even though the variables have already been
            // set.
            return code < 400;
        }
        finally
        {
            // The connection is released even when a step above throws.
            conn.disconnect();
        }
    }

    // lines of name=value joined as a form
    private static String formEncode(String lines) throws Exception
    {
        final StringBuilder form = new StringBuilder();
        for (String line : lines.split("\n"))
        {
            // Blank lines are skipped so they add no stray & to the form.
            if (line.length() == 0)
                continue;
            final int eq = line.indexOf('=');
            form.append(form.length() == 0 ? "" : "&");
            // A line without = becomes an encoded name with no value. Only the first = splits a
            // line, so "a=b=c" gives a=b%3Dc.
            if (eq < 0)
                form.append(URLEncoder.encode(line, "UTF-8"));
            else
                form.append(URLEncoder.encode(line.substring(0, eq), "UTF-8")).append('=')
                    .append(URLEncoder.encode(line.substring(eq + 1), "UTF-8"));
        }
        return form.toString();
    }

    static byte [] readAll(InputStream in) throws Exception
    {
        // The stream passed in is closed when reading ends, so the caller must not use it
        // afterwards.
        try (InputStream is = in)
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte [] buf = new byte [8192];
            // read returns -1 at the end of the stream; the loop also stops on a read of 0.
            for (int n; (n = is.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
