/*
 * Answers connectivity questions through a static application context that init stores. Before
 * init runs, every check finds no connectivity manager and answers false.
 */
package com.mivorio.dev492494.app659723;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/** The device's connectivity, read through the application context that AudioCacheService hands over. */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field does not
        // keep a service or activity alive.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        return appContext == null ? null
            : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = getConnectivityManager();
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when some network is connected. */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // The Wi-Fi and mobile checks look only at the active network, so at most one of them
        // answers true at a time.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connected network is mobile data. */
    public static boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** True when the connected network charges by the byte. */
    public static boolean isMeteredConnection() {
        ConnectivityManager manager = getConnectivityManager();
        // ConnectivityManagerCompat decides whether the network is metered. Before init this
        // returns false without reading any network state.
        return manager != null && ConnectivityManagerCompat.isActiveNetworkMetered(manager);
    }
}
