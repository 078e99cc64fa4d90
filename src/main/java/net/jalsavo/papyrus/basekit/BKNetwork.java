package net.jalsavo.papyrus.basekit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * State of the device's network connection. Whether downloads may use cellular data is a flag kept
 * for the life of the process; it starts as not allowed.
 */
public class BKNetwork {

    /**
     * Kept by BKAppDelegate in its list of network observers.
     */
    public interface Observer {
    }

    private static volatile boolean sCellularNetworkAllowed = false;

    public static boolean isNetworkReachable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = (network != null) ? manager.getNetworkCapabilities(network) : null;
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the active connection goes over the mobile network.
     */
    public static boolean isCellularNetwork() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = (network != null) ? manager.getNetworkCapabilities(network) : null;
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isCellularNetworkAllowed() {
        return sCellularNetworkAllowed;
    }

    public static void setAllowCellularNetwork(boolean allowed) {
        sCellularNetworkAllowed = allowed;
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback, such as
     * "192.168.0.12"; null when there is none.
     */
    public static String getLocalIPAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) BaseKit.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
