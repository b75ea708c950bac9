/*
 * Retrofit interface for the agent registry, in which a POST creates an agent from a request body
 * and a PUT updates the agent addressed by its id. Both calls suspend and return the parsed agent
 * information.
 */
package br.ralvaro.simet.androidma.services

import br.ralvaro.simet.androidma.model.agentRegistry.AgentRegistryAgentInformation
import br.ralvaro.simet.androidma.model.agentRegistry.AgentRegistryAgentRequest
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface AgentRegistryService {

    @POST("v2/agents")
    suspend fun getNewAgent(
        @Body agentRequest: AgentRegistryAgentRequest
    ): AgentRegistryAgentInformation

    /**
     * The auth string is sent verbatim as the Authorization header, so the caller must include any
     * scheme prefix.
     */
    @PUT("v2/agents/{agent-id}")
    suspend fun updateExistingAgent(
        @Path("agent-id") agentId: String,
        @Header("Authorization") auth: String,
        @Body agentRequest: AgentRegistryAgentRequest
    ):AgentRegistryAgentInformation
}
