/*
 * Records that the user accepted the current EULA by storing the version number from resources in
 * a private preferences file named after the package plus ".eula". The key comes from the
 * eula_acceptance_version string.
 */
package br.ralvaro.simet.androidma.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication

class EulaAcceptanceViewModel : ViewModel() {
    fun markEulaAsAccepted() {
        val sharedPreferences = SimetApplication.instance.getSharedPreferences(SimetApplication.instance.applicationInfo.packageName + ".eula", Context.MODE_PRIVATE)
        val version = SimetApplication.instance.resources.getInteger(R.integer.current_eula_version)
        val editor = sharedPreferences.edit()
        editor.putInt(SimetApplication.instance.getString(R.string.eula_acceptance_version), version)
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit()
    }
}
