/*
 * Retrofit interface that posts a report to the collector's measure path with the given
 * Authorization value and returns the raw JSON reply.
 */
package br.ralvaro.simet.androidma.services

import br.ralvaro.simet.androidma.model.lmapReport.LMAPReport
import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface LmapCollectorService {

    @POST("measure")
    suspend fun postReport(
        @Header("Authorization") bearer: String,
        @Body report: LMAPReport
    ): JsonObject
}
