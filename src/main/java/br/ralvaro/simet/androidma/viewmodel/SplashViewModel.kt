/*
 * Chooses the screen that follows the splash. determineStartActivity returns a LiveData holding a
 * single Intent. The EULA screen is chosen when the stored accepted version differs from the
 * current one. Otherwise the main navigation screen is chosen, with a shouldStartTest extra that
 * says whether the current network allows starting a test. The version check reads the same
 * preferences file and key that EulaAcceptanceViewModel writes.
 */
package br.ralvaro.simet.androidma.viewmodel

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.utils.NetworkUtils
import br.ralvaro.simet.androidma.view.EulaAcceptanceActivity
import br.ralvaro.simet.androidma.view.MainNavigationActivity

class SplashViewModel: ViewModel() {
    fun determineStartActivity(context: Context): LiveData<Intent> {
        val mutableLiveData = MutableLiveData<Intent>()
        if (!hasUserAcceptedEULA()) {
            // postValue delivers the Intent on the main thread later, so observers get it after
            // they subscribe.
            mutableLiveData.postValue(Intent(context, EulaAcceptanceActivity::class.java))
        } else {
            // Both branches open the same screen and differ only in the extra's value.
            if (shouldStartTest()) {
                val startTestIntent = Intent(context, MainNavigationActivity::class.java)
                startTestIntent.putExtra("shouldStartTest", true)
                mutableLiveData.postValue(startTestIntent)
            } else {
                val startMain = Intent(context, MainNavigationActivity::class.java)
                startMain.putExtra("shouldStartTest", false)
                mutableLiveData.postValue(startMain)
            }
        }
        return mutableLiveData
    }

    private fun hasUserAcceptedEULA(): Boolean {
        val sharedPreferences = SimetApplication.instance.getSharedPreferences(SimetApplication.instance.applicationInfo.packageName + ".eula", Context.MODE_PRIVATE)
        // A default of -1 means a user who never accepted fails the check. A stored 2 with a
        // current version of 3 also fails, so the EULA is shown again.
        val userAcceptedVersion = sharedPreferences.getInt(SimetApplication.instance.getString(R.string.eula_acceptance_version), -1)
        val currentVersion = SimetApplication.instance.resources.getInteger(R.integer.current_eula_version)
        return userAcceptedVersion == currentVersion
    }

    private fun shouldStartTest(): Boolean {
        val isConnectionMetered = NetworkUtils.isConnectionMetered(SimetApplication.instance)
        val connectionType =
            NetworkUtils.getConnectionType(SimetApplication.instance)
        val isConnected = NetworkUtils.isConnected(SimetApplication.instance)
        NetworkUtils.getActiveGateway(SimetApplication.instance)

        // True only on a connected link that is neither metered nor mobile. A connected but
        // metered Wi-Fi link yields false.
        return !isConnectionMetered
                && connectionType != R.string.testSetup_mobileConnection
                && isConnected
                && connectionType != R.string.testSetup_noConnection
    }
}
