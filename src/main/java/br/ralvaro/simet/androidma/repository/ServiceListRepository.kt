/*
 * Passes a services query string straight to the injected ServiceListService and returns its list
 * of localities unchanged.
 */
package br.ralvaro.simet.androidma.repository

import br.ralvaro.simet.androidma.model.serviceList.Locality
import br.ralvaro.simet.androidma.services.ServiceListService

class ServiceListRepository(
    private val serviceListService: ServiceListService
) {
    // Suspend function to fetch services
    suspend fun fetchServices(services: String): List<Locality> {
        return serviceListService.fetchServices(services)
    }
}
