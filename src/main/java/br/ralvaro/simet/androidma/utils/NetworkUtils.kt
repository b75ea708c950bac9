/*
 * Reads facts about the active network from the system ConnectivityManager: whether one exists,
 * its kind as a string resource id, whether it is metered, and its default IPv4 route. Every
 * helper is stateless and fetches the manager anew from the given Context. On API 23 and above the
 * helpers use the capability and link-property APIs. Below that, isConnected and getConnectionType
 * fall back to the older NetworkInfo calls, while getActiveGateway always returns null.
 */
package br.ralvaro.simet.androidma.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import br.ralvaro.simet.androidma.R
import java.net.Inet4Address

class NetworkUtils {
    companion object {
        /**
         * On API 23 and above a network counts as connected only when it has Wi-Fi, cellular,
         * Ethernet or Bluetooth transport; any other transport returns false. Below API 23 the
         * result comes from NetworkInfo.isConnected.
         */
        fun isConnected(context: Context): Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val connected: Boolean
            if (SDK_INT >= Build.VERSION_CODES.M) {
                // A missing active network or missing capabilities returns false at once instead
                // of throwing.
                val network = connMgr.activeNetwork ?: return false
                val capability: NetworkCapabilities =
                    connMgr.getNetworkCapabilities(network) ?: return false
                return when {
                    capability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                    capability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                    capability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                    capability.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                    else -> false
                }
            } else {
                val networkInfo = connMgr.activeNetworkInfo ?: return false
                connected = networkInfo.isConnected
            }
            return connected
        }

        /**
         * Returns a string resource id rather than text. The id starts as mobile, so on API 23 and
         * above a cellular network, which matches no when branch, keeps that value. A missing
         * manager or missing capabilities yields the no-connection id.
         */
        fun getConnectionType(context: Context): Int {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            var connection = R.string.testSetup_mobileConnection
            val defaultValue = R.string.testSetup_noConnection
            if (SDK_INT >= Build.VERSION_CODES.M) {
                if (connMgr == null) {
                    return defaultValue
                }
                val capabilities: NetworkCapabilities =
                    connMgr.getNetworkCapabilities(connMgr.activeNetwork) ?: return defaultValue
                // Order matters: Ethernet wins over Wi-Fi, so a network with both reports
                // Ethernet. A network with neither and no cellular transport becomes other. A
                // cellular-only network falls through and keeps the mobile default.
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                        connection = R.string.testSetup_ethernetConnection
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        connection = R.string.testSetup_wifiConnection
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        connection = R.string.testSetup_otherConnection
                }
            } else {
                // The legacy path maps the NetworkInfo type directly. A null manager or no active
                // network gives no-connection.
                val networkInfo: NetworkInfo = connMgr?.activeNetworkInfo ?: return defaultValue

                when (networkInfo.type) {
                    ConnectivityManager.TYPE_ETHERNET -> {
                        connection = R.string.testSetup_ethernetConnection
                    }
                    ConnectivityManager.TYPE_WIFI -> {
                        connection = R.string.testSetup_wifiConnection
                    }
                    ConnectivityManager.TYPE_MOBILE -> {
                        connection = R.string.testSetup_mobileConnection
                    }
                    else -> {
                        connection = R.string.testSetup_otherConnection
                    }
                }
            }
            return connection
        }

        fun isConnectionMetered(context: Context): Boolean {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connMgr.isActiveNetworkMetered
        }

        /**
         * Walks the active network's routes and returns the first default route whose gateway is
         * IPv4. It returns null below API 23, when there are no link properties, or when only IPv6
         * default routes exist.
         */
        fun getActiveGateway(context: Context): RouteInfo? {
            val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (SDK_INT >= Build.VERSION_CODES.M) {
                val activeNetwork = connMgr.activeNetwork
                val linkProperties = connMgr.getLinkProperties(activeNetwork)
                val routes = linkProperties?.routes
                if (routes != null) {
                    for (route in routes) {
                        if (route.isDefaultRoute &&
                            route.gateway is Inet4Address) {
                            return route
                        }
                    }
                }
            }
            return null
        }
    }

}
