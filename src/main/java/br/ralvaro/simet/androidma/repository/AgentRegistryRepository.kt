/*
 * Registers this device with an agent registry and keeps the returned agent id and token in
 * private shared preferences, so later runs update the same agent instead of creating a new one.
 * getAgent reads the saved id, token and version marker, builds a request describing the device,
 * then calls either the create or the update endpoint. It stores the response in agentInformation
 * and writes it back to preferences.
 */
package br.ralvaro.simet.androidma.repository

import android.content.Context
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.model.agentRegistry.AgentRegistryAgentInformation
import br.ralvaro.simet.androidma.model.agentRegistry.AgentRegistryAgentRequest
import br.ralvaro.simet.androidma.utils.createAgentRegistryRetrofit
import br.ralvaro.simet.androidma.utils.getAndroidVersion
import br.ralvaro.simet.androidma.utils.getDeviceName

// Repository for any field that we persist on our device. At the moment, we save the agent registry information.
class AgentRegistryRepository {
    // Suspend function to fetch agent info
    suspend fun getAgent(agentRegistryUrl: String) {
        // The preferences file name is the package name plus ".agentInfo".
        val sharedPref =
            SimetApplication.instance.getSharedPreferences(
                SimetApplication.instance.applicationInfo.packageName + ".agentInfo",
                Context.MODE_PRIVATE
            )
        val savedAgentId = sharedPref.getString(SimetApplication.instance.getString(R.string.saved_agent_registry_agent_id_key), null)
        val savedAgentToken = sharedPref.getString(SimetApplication.instance.getString(R.string.saved_agent_registry_agent_token_key), null)
        // Defaults to -1 when nothing was saved, which differs from CURRENT_ANDROID_VERSION and so
        // forces a new registration.
        val savedAndroidVersion = sharedPref.getInt(SimetApplication.instance.getString(R.string.saved_agent_registry_agent_android_version), -1)

        // Create Agent Registry Service
        val agentRegistryService = createAgentRegistryRetrofit(agentRegistryUrl)

        val deviceName = getDeviceName()

        val agentRequest = AgentRegistryAgentRequest(
            "nic_simet2_simet-ma",
            "v0.16.1-NDKAndroid",
            "mobile",
            deviceName,
            getAndroidVersion(),
        )

        // If we have agentId and agentToken saved for the current version, we are updating the existing agent. Otherwise, we create a new one.
        if (savedAgentId == null || savedAgentToken == null || savedAndroidVersion != CURRENT_ANDROID_VERSION) {
            agentInformation = agentRegistryService.getNewAgent(agentRequest)
        } else {
            // The saved token is sent with a "Bearer " prefix.
            val finalAgentToken = "Bearer $savedAgentToken"
            agentInformation = agentRegistryService.updateExistingAgent(savedAgentId, finalAgentToken, agentRequest)
        }

        val editor = sharedPref.edit()
        // If agentInformation is null, null is written for id and token, so the next call
        // registers a new agent.
        editor.putString(SimetApplication.instance.getString(R.string.saved_agent_registry_agent_id_key), agentInformation?.agentId)
        editor.putString(SimetApplication.instance.getString(R.string.saved_agent_registry_agent_token_key), agentInformation?.agentToken)
        editor.putInt(SimetApplication.instance.getString(R.string.saved_agent_registry_agent_android_version), CURRENT_ANDROID_VERSION)
        // commit writes synchronously, so the values are stored before getAgent returns.
        editor.commit()
    }

    /**
     * Raising this number makes every device with an older stored marker register as a new agent.
     */
    val CURRENT_ANDROID_VERSION = 1

    var agentInformation: AgentRegistryAgentInformation? = null
}
