/*
 * Checks how AgentRegistryRepository registers or updates the agent against MeasurementServers,
 * and what it keeps in the agentInfo shared preferences. With nothing saved a new agent is
 * registered; saved credentials of the current Android version are reused; credentials saved by
 * another version lead to a new registration; and a rejected update leaves the saved credentials
 * unchanged.
 */
package br.ralvaro.simet.androidma.repository

import android.content.Context
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.MeasurementServers

@RunWith(RobolectricTestRunner::class)
class AgentRegistryRepositoryTest {
    /**
     * JUnit builds a new instance for each test, so each test gets fresh servers, which are closed
     * in stop().
     */
    private val servers = MeasurementServers()
    private val repository = AgentRegistryRepository()
    private val url = "https://localhost:443/agent-registry/"
    private val app = SimetApplication.instance
    /**
     * The file name must match the one the repository reads, or the saved credentials are not
     * found.
     */
    private val saved = app.getSharedPreferences(app.packageName + ".agentInfo", Context.MODE_PRIVATE)

    @After fun stop() {
        org.koin.core.context.stopKoin()
        servers.close()
    }

    /**
     * commit writes synchronously, so the values are stored before getAgent reads them.
     */
    private fun save(id: String, token: String, version: Int) = saved.edit()
        .putString(app.getString(R.string.saved_agent_registry_agent_id_key), id)
        .putString(app.getString(R.string.saved_agent_registry_agent_token_key), token)
        .putInt(app.getString(R.string.saved_agent_registry_agent_android_version), version).commit()

    @Test
    fun newAgentFirstThenUpdateWithSavedIdAndToken() {
        // With nothing saved, the first call registers a new agent, which the servers number
        // agent-1.
        runBlocking { repository.getAgent(url) }
        val first = repository.agentInformation!!
        assertEquals("agent-1", first.agentId)
        assertEquals(first.agentToken, saved.getString(app.getString(R.string.saved_agent_registry_agent_token_key), null))

        // The second call updates using the saved id and token; the servers still hold one agent,
        // so no second registration took place.
        runBlocking { repository.getAgent(url) }
        assertEquals(first, repository.agentInformation)
        assertEquals(mapOf("agent-1" to first.agentToken), servers.agents)
    }

    @Test
    fun credentialsSavedByAnotherVersionRegisterANewAgent() {
        // Version 0 differs from CURRENT_ANDROID_VERSION, so the saved agent-9 is ignored and a
        // new agent is registered.
        save("agent-9", "antigo", 0)
        runBlocking { repository.getAgent(url) }
        assertEquals("agent-1", repository.agentInformation!!.agentId)
    }

    @Test
    fun rejectedUpdateKeepsSavedCredentials() {
        // The version matches, so the saved token is sent for an update; the servers reject it
        // with 401, the HttpException reaches the caller, and agent-9 stays saved.
        save("agent-9", "antigo", repository.CURRENT_ANDROID_VERSION)
        assertEquals(401, assertThrows(HttpException::class.java) { runBlocking { repository.getAgent(url) } }.code())
        assertEquals("agent-9", saved.getString(app.getString(R.string.saved_agent_registry_agent_id_key), null))
    }
}
