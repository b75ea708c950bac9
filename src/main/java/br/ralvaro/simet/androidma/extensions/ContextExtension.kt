/*
 * Tries to bring the device's security provider up to date through Google Play services'
 * ProviderInstaller, so later TLS connections can use it. The returned code tells the caller which
 * branch ran.
 */
package br.ralvaro.simet.androidma.extensions

import android.content.Context

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

// 0: installed, 1: repairable (notification shown), 2: not available
fun Context.installTls12(): Int {
    try {
        ProviderInstaller.installIfNeeded(this)
        return 0
    } catch (e: GooglePlayServicesRepairableException) {
        val apiAvailability = GoogleApiAvailability.getInstance()
        // Posts a system notification the user can act on to repair Play services.
        apiAvailability.showErrorNotification(this, e.connectionStatusCode)
        return 1
    } catch (e: GooglePlayServicesNotAvailableException) {
        return 2
    }
}
