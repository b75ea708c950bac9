/*
 * Retrofit interface that fetches localities, sending the services string as the filter[services]
 * query parameter.
 */
package br.ralvaro.simet.androidma.services

import br.ralvaro.simet.androidma.model.serviceList.Locality
import retrofit2.http.GET
import retrofit2.http.Query

interface ServiceListService {

    @GET("service-list/services")
    suspend fun fetchServices(
        @Query("filter[services]") services: String
    ): List<Locality>
}
