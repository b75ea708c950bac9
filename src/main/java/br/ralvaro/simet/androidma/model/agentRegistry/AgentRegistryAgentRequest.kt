/*
 * Holds the engine and environment fields for an agent registration request under snake_case Gson
 * keys, without the id and token that AgentRegistryAgentInformation carries.
 */
package br.ralvaro.simet.androidma.model.agentRegistry

import com.google.gson.annotations.SerializedName

data class AgentRegistryAgentRequest(
    @SerializedName("engine_name")
    val engineName: String,
    @SerializedName("engine_version")
    val engineVersion: String,
    @SerializedName("agent_family")
    val agentFamily: String,
    @SerializedName("agent_environment_name")
    val agentEnvironmentName: String,
    @SerializedName("agent_environment_version")
    val agentEnvironmentVersion: String
)
