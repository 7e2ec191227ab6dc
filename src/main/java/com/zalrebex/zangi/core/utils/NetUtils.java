/*
 * Sorts the device's active network into reachability levels numbered 0 to 4: not connected, any
 * connected network that is not mobile, or a mobile network grouped by its radio subtype.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;

/**
 * The kind of network the device is on, as the native engine's reachability names it.
 */
public final class NetUtils {

    public enum NetworkType {
        /**
         * Each constant carries the number that getValue hands on, rising from 0 for no network to
         * 4 for the fastest mobile radios.
         */
        TBINotReachable(0), TBIReachableViaWiFi(1), TBIReachableVia2G(2), TBIReachableVia3G(3), TBIReachableVia4G(4);

        private final int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private NetUtils() {
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service, no active network, or a network still connecting all count as
        // not reachable.
        if (info == null || !info.isConnected()) {
            return NetworkType.TBINotReachable;
        }
        // Any connected type other than mobile, such as Ethernet, is reported as WiFi.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.TBIReachableViaWiFi;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.TBIReachableVia2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.TBIReachableVia4G;
            // Unlisted subtypes, including unknown ones, fall back to 3G.
            default:
                return NetworkType.TBIReachableVia3G;
        }
    }
}
