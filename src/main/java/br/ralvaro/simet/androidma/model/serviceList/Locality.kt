/*
 * Describes one locality and the service endpoints it offers, grouped by role. getServerMonitorUrl
 * turns one server monitor entry into an HTTPS URL, or returns an empty string when it cannot.
 */
package br.ralvaro.simet.androidma.model.serviceList

import com.google.gson.annotations.SerializedName

data class Locality (
    @SerializedName("locality")
    val name: String,
    val localityListIndex: String,
    val requestIpFamily: Int,
    val agentRegistry: List<Service>?,
    val collector: List<Service>?,
    val tcpbw: List<Service>?,
    val twamp: List<Service>?,
    val serverMonitor: List<Service>?,
    var measurementToken: String?,
){
    fun getServerMonitorUrl(index: Int) : String {
        this.serverMonitor?.get(index)?.let { serverService ->
            val (_, hostname, basePath, ports) = serverService
            if (hostname.isNotEmpty() && ports.isNotEmpty())
                return "https://$hostname:${ports[0]}/${basePath}"
        }
        // Reached when serverMonitor is null, or when the hostname or the port list is empty.
        return ""
    }
}
