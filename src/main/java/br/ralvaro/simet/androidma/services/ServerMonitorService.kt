/*
 * Retrofit interface that asks the monitor whether a measurement may run, sending the given
 * Authorization header value.
 */
package br.ralvaro.simet.androidma.services

import br.ralvaro.simet.androidma.model.serverMonitor.ServerMonitorResponse
import retrofit2.http.GET
import retrofit2.http.Header

interface ServerMonitorService {

    @GET("measure-allowed")
    suspend fun checkIfMeasurementIsAllowed(
        @Header("Authorization") bearer: String
    ): ServerMonitorResponse
}
