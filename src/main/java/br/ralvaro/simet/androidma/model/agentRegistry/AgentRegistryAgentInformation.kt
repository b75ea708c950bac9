/*
 * Holds an agent's id and token together with its engine and environment details, which Gson maps
 * to and from snake_case JSON keys through the annotations. getLMAPOutput turns the five
 * descriptive fields into a one-row LMAP-style result table.
 */
package br.ralvaro.simet.androidma.model.agentRegistry

import com.google.gson.annotations.SerializedName

data class AgentRegistryAgentInformation(
    @SerializedName("agent_id")
    val agentId: String,
    @SerializedName("agent_token")
    val agentToken: String,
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
) {
    /**
     * Builds the JSON by interpolating the fields directly into a template. The id and token are
     * left out. Each position in the row's value array matches the same position in the column
     * array, so reordering one means reordering the other.
     */
    fun getLMAPOutput(): String  = """
        [
        {
            "function": [
            {
                "uri": "urn:ietf:metrics:perf:Priv_SPMonitor_Passive_AgentInfo__Multiple_Singleton"
            }
            ],
            "column": [
            "engine_name",
            "engine_version",
            "agent_family",
            "agent_environment_name",
            "agent_environment_version"
            ],
            "row": [
            {
                "value": ["$engineName", "$engineVersion", "$agentFamily", "$agentEnvironmentName", "$agentEnvironmentVersion"]
            }
            ]
        }
    ]
    """.trimIndent()
}
