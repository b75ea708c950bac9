/*
 * Wraps a server monitor's measurement-permission endpoint in two ways: a short-timeout client to
 * check reachability, and a normal client with the caller's token to ask permission.
 */
package br.ralvaro.simet.androidma.repository

import br.ralvaro.simet.androidma.model.serverMonitor.ServerMonitorResponse
import br.ralvaro.simet.androidma.utils.createLowTimeoutServerMonitorRetrofit
import br.ralvaro.simet.androidma.utils.createServerMonitorRetrofit

class ServerMonitorRepository {
    suspend fun checkIfServerMonitorIsReachable(baseUrl: String, testFamily: Int): ServerMonitorResponse {
        val lowTimeoutServerMonitorRetrofit = createLowTimeoutServerMonitorRetrofit(baseUrl, testFamily)
        // Sends a fixed bearer string, not a caller token.
        return lowTimeoutServerMonitorRetrofit.checkIfMeasurementIsAllowed("Bearer InvalidJWTToken")
    }

    suspend fun checkIfMeasurementIsAllowed(baseUrl: String, jwtToken: String): ServerMonitorResponse {
        val serverMonitorRetrofit = createServerMonitorRetrofit(baseUrl)
        // The caller passes the raw token, and the prefix is added here.
        return serverMonitorRetrofit.checkIfMeasurementIsAllowed("Bearer $jwtToken")
    }
}
