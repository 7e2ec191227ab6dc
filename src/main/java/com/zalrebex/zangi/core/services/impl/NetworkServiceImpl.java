/*
 * Follows the device's connectivity and reports changes to the signalling manager. start records
 * the current network type and IPv4 address, then registers a receiver for connectivity
 * broadcasts. Each broadcast spawns a thread that replaces the pending one-shot timer with a new
 * 1.5-second one, so a burst of broadcasts is handled once, with the last intent.
 * handleNetworkChange compares the active network's type and address with the static last-seen
 * values. It sends INTERNET_CONECTED when either changes and a previous address was known, and
 * INTERNET_CONECTION_FAILED when nothing is connected. getStatusCode and getStatusText report
 * those last-seen values, and stop cancels the pending task and unregisters the receiver.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.StatusProvider;
import com.zalrebex.zangi.core.events.NetworkEvent;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.SafeTimer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class NetworkServiceImpl extends ZangiServiceBase implements StatusProvider {

    private static final String TAG = NetworkServiceImpl.class.getSimpleName();
    /**
     * Set by start. stop checks it and returns false when start has not run.
     */
    private boolean started;
    private BroadcastReceiver networkReceiver;
    /**
     * Type of the last connected network as ConnectivityManager reports it, or -1 when none is
     * connected.
     */
    private static int lastNetworkType = -1;
    /**
     * Last seen IPv4 address. Null means unknown or disconnected, and getStatusText fills it
     * lazily.
     */
    private static String lastIpAddress = null;
    /**
     * Guards the debounce timer and task, and the last-seen values in handleNetworkChange and
     * getStatusText.
     */
    private static final Object LOCK = new Object();
    private boolean receiverRegistered = false;


    /**
     * The pending debounce timer and its task. Both are set together in scheduleNetworkChangeTask
     * and both are cleared together.
     */
    private SafeTimer networkChangeTimer = null;
    private TimerTask networkChangeTask = null;

    private static class NetworkServiceHolder {
        private static final NetworkServiceImpl INSTANCE = new NetworkServiceImpl();
    }

    public static NetworkServiceImpl getInstance() {
        return NetworkServiceHolder.INSTANCE;
    }

    @Override
    public int getStatusCode() {
        return lastNetworkType;
    }

    /**
     * The current network's type as the native engine counts it.
     */
    public int getConnectionType() {
        return NetUtils.getNetworkType().getValue();
    }

    @Override
    public boolean isActive() {
        return SystemServiceManager.INSTANCE.isNetworkConnected();
    }


    /**
     * Picks one address of the requested family from the interfaces that are up. Returns null when
     * none matches or when enumeration throws.
     */
    public String getIpAddress(boolean useIPv6) {
        HashMap<String, InetAddress> map = new HashMap<String, InetAddress>();
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.isUp()) {
                    continue;
                }
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    Logger.debug(TAG, addr.getHostAddress());
                    if ((addr instanceof Inet4Address && !useIPv6) || (addr instanceof Inet6Address && useIPv6)) {
                        // The map is keyed by interface name, so only the last matching address of
                        // each interface is kept.
                        map.put(intf.getName(), addr);
                    }
                }
            }

            if (map.size() > 0) {
                // HashMap order is unspecified. With several usable interfaces, which address wins
                // is not fixed.
                for (Map.Entry<String, InetAddress> entry : map.entrySet()) {
                    InetAddress value = entry.getValue();
                    // The cast holds because in IPv6 mode only Inet6Address values were put in the
                    // map.
                    if (value.isLoopbackAddress() || (useIPv6 && ((Inet6Address) value).isLinkLocalAddress())) {
                        continue;
                    }

                    return value.getHostAddress();
                }

                // Reached when every entry is loopback or link-local. One is returned anyway, so a
                // non-null result can be, for example, a loopback address when only the loopback
                // interface is up.
                InetAddress value = map.values().iterator().next();
                return value.getHostAddress();
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.toString());
        }
        return null;
    }

    @Override
    public String getStatusText() {
        synchronized (LOCK) {
            // The cached value is returned until handleNetworkChange replaces it or clears it to
            // null.
            if (lastIpAddress == null) {
                lastIpAddress = getIpAddress(false);
            }

            return lastIpAddress;
        }
    }

    @Override
    public boolean start() {

        Logger.debug(TAG, "Starting...");

        // A non-null receiver means start already ran, so registration happens once. A repeated
        // start only sets started again.
        if (networkReceiver == null) {
            ConnectivityManager connectivityManager = SystemServiceManager.INSTANCE.getConnectivityManager();
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // With no connected network the last-seen values stay as they are: -1 and null on
                // a first start.
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    lastNetworkType = networkInfo.getType();
                    lastIpAddress = getIpAddress(false);
                }
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    // onReceive runs on the main thread. The work moves to a new thread because
                    // scheduleNetworkChangeTask may wait on LOCK.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            scheduleNetworkChangeTask(context, intent);
                        }
                    };
                    new Thread(runnable).start();
                }
            };
            getContext().registerReceiver(networkReceiver, intentFilter);
            receiverRegistered = true;
        }

        started = true;
        return true;
    }

    @Override
    public boolean stop() {

        Logger.debug(TAG, "Stopping...");

        if (!started) {
            Logger.warn(TAG, "Not started...");
            return false;
        }

        // Uses the same lock as scheduleNetworkChangeTask, so stop never interleaves with a task
        // being swapped in.
        synchronized (LOCK) {
            if (networkChangeTimer != null) {
                networkChangeTimer.cancel();
                networkChangeTimer.purge();
                networkChangeTimer = null;
            }
            if (networkChangeTask != null) {
                networkChangeTask.cancel();
                networkChangeTask = null;
            }
        }

        if (networkReceiver != null) {
            Context context = MainApplication.Companion.getMainContext();
            // receiverRegistered prevents a second unregisterReceiver, which Android rejects with
            // IllegalArgumentException.
            if (context != null && receiverRegistered) {
                context.unregisterReceiver(networkReceiver);
                receiverRegistered = false;
            }
            networkReceiver = null;
        }

        started = false;
        return true;
    }

    private NetworkServiceImpl() {

    }

    private void scheduleNetworkChangeTask(Context context, Intent intent) {
        synchronized (LOCK) {
            // Debounce: a broadcast within 1.5 s of the last one cancels the pending task.
            // Example: broadcasts at 0 ms and 1000 ms give a single run at about 2500 ms with the
            // second intent.
            if (networkChangeTimer != null) {
                networkChangeTimer.cancel();
                networkChangeTimer.purge();
                networkChangeTimer = null;
                networkChangeTask.cancel();
                networkChangeTask = null;
            }
            // A new SafeTimer is created each time because the previous one was cancelled.
            networkChangeTimer = new SafeTimer("Network change timer");
            networkChangeTask = createNetworkChangeTask(context, intent);
            networkChangeTimer.schedule(networkChangeTask, 1500);
        }
    }

    private TimerTask createNetworkChangeTask(final Context context, final Intent intent) {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.info(TAG, "getNetworkChangeTimerTask() run()");
                handleNetworkChange(context, intent);
            }
        };
    }

    private void handleNetworkChange(Context context, Intent intent) {
        String action = intent.getAction();

        Logger.debug(TAG, "NetworkService::BroadcastReceiver(" + action + ")");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        synchronized (LOCK) {
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                Logger.info(TAG, networkInfo.toString());
                // Type changed, for example from Wi-Fi to mobile. The new type is stored even when
                // no address is found, and the old address is then kept.
                if (lastNetworkType != networkInfo.getType()) {
                    Logger.info(TAG, "RECONNECT network type changed " + lastNetworkType + ", " + " lastNetworkType = " + networkInfo.getType());
                    lastNetworkType = networkInfo.getType();
                    String newIpAddress = getIpAddress(false);
                    if (newIpAddress != null) {
                        // Coming from a disconnected state, lastIpAddress is null. The new address
                        // is only recorded, and no connected event is sent for that reconnection.
                        if (lastIpAddress != null) {
                            notifyNetworkChange(context, new ZangiNetworkChangeEventArgs(NetworkEvent.INTERNET_CONECTED));
                        }
                        lastIpAddress = newIpAddress;
                    }
                } else {
                    String newIpAddress = getIpAddress(false);
                    // Same type: only an address that differs from the last one counts as a
                    // change.
                    if (newIpAddress != null && (lastIpAddress == null || !lastIpAddress.equals(newIpAddress))) {
                        String str = String.format("RECONNECT ip changed %s->%s type=%d", "lastIpAddress = " + lastIpAddress, newIpAddress, networkInfo.getType());
                        Logger.info(TAG, str);
                        if (lastIpAddress != null) {
                            notifyNetworkChange(context, new ZangiNetworkChangeEventArgs(NetworkEvent.INTERNET_CONECTED));
                        }
                        lastIpAddress = newIpAddress;
                    }
                }
            } else {
                Logger.info(TAG, "NONE");
                // Resetting both values makes the next connection count as a type change. The
                // failed event is sent for every broadcast that finds no connection, including
                // repeated ones.
                lastIpAddress = null;
                lastNetworkType = -1;
                notifyNetworkChange(context, new ZangiNetworkChangeEventArgs(NetworkEvent.INTERNET_CONECTION_FAILED));
            }
        }
    }

    private void notifyNetworkChange(Context context, ZangiNetworkChangeEventArgs eventArgs) {
        ZangiEngine.getInstance().getSignallingService().getSignalingManager().actionNetworkChangeEventArgs(eventArgs);
    }
}
