/*
 * Retrofit interface that posts raw JSON-RPC bodies to the ubus path and fetches app-link data as
 * untyped JSON.
 */
package br.ralvaro.simet.androidma.services

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SimetboxUbusService {
    @POST("ubus")
    suspend fun sendUbusJsonRpcRequest(
        @Body body: JsonObject
    ): JsonObject

    @GET("simet/app_link")
    suspend fun getAppLinkData(): JsonObject
}
