/*
 * Checks how NetworkUtils reads the active network's transport, connection state and metering, and
 * how MainNavigationViewModel decides on the bandwidth warning. The tests change Robolectric's
 * ConnectivityManager shadow: first the capabilities of the active network, then the active
 * network info.
 */
package br.ralvaro.simet.androidma.utils

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.MainNavigationViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Connection type and metering of the active network, and the bandwidth warning built on them. */
@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    @After fun stopDi() = org.koin.core.context.stopKoin()

    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    @Test
    fun connectionTypeFollowsTheActiveNetworksTransport() {
        // Each transport maps to a connection type string, and a VPN counts as another kind of
        // connection.
        mapOf(NetworkCapabilities.TRANSPORT_WIFI to R.string.testSetup_wifiConnection,
            NetworkCapabilities.TRANSPORT_ETHERNET to R.string.testSetup_ethernetConnection,
            NetworkCapabilities.TRANSPORT_CELLULAR to R.string.testSetup_mobileConnection,
            NetworkCapabilities.TRANSPORT_VPN to R.string.testSetup_otherConnection
        ).forEach { (transport, type) ->
            val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
            // The capabilities are replaced on the current active network, which is the network
            // getConnectionType reads.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            assertEquals(type, NetworkUtils.getConnectionType(app))
        }
        assertFalse(NetworkUtils.isConnected(app))
    }

    @Test
    fun noActiveNetworkIsNoConnection() {
        // Without active network info there is no connection type and no connection.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(R.string.testSetup_noConnection, NetworkUtils.getConnectionType(app))
        assertFalse(NetworkUtils.isConnected(app))
    }

    @Test
    fun mobileNetworkIsMeteredWifiIsNot() {
        // Robolectric's default active network is mobile, so the connection counts as metered
        // until it is replaced by Wi-Fi.
        assertTrue(NetworkUtils.isConnectionMetered(app))
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertFalse(NetworkUtils.isConnectionMetered(app))
    }

    @Test
    fun bandwidthWarningOnMobileOrMeteredNetworks() {
        val koin = GlobalContext.get()
        // Both constructor arguments are resolved from the running Koin context.
        val viewModel = MainNavigationViewModel(koin.get(), koin.get())
        // A warning is needed on a mobile connection or on any metered one; unmetered Wi-Fi needs
        // none.
        assertTrue(viewModel.isBandwidthWarningNeeded(R.string.testSetup_mobileConnection, false))
        assertTrue(viewModel.isBandwidthWarningNeeded(R.string.testSetup_wifiConnection, true))
        assertFalse(viewModel.isBandwidthWarningNeeded(R.string.testSetup_wifiConnection, false))
    }
}
