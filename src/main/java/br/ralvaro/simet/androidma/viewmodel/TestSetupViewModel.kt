/*
 * Prepares a measurement test by fetching localities from the service list repository on an IO
 * coroutine, probing each locality's server monitor, and posting results through LiveData that
 * each fetch method returns. Both fetch methods overwrite the shared localities list, which
 * setSelectedLocality later indexes into, so a fetch must finish before a selection is made. If
 * fetchLocalities meets an UnknownServiceException, it calls installTls12 and posts that result to
 * tlsUpdateLiveData instead. The bandwidth and network-status checks read the connection type from
 * the application instance.
 */
package br.ralvaro.simet.androidma.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.extensions.installTls12
import br.ralvaro.simet.androidma.model.serviceList.Locality
import br.ralvaro.simet.androidma.repository.ServerMonitorRepository
import br.ralvaro.simet.androidma.repository.ServiceListRepository
import br.ralvaro.simet.androidma.repository.TestRepository
import br.ralvaro.simet.androidma.utils.NetworkUtils
import java.net.UnknownServiceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TestSetupViewModel(val serviceListRepository: ServiceListRepository,
                         val serverMonitorRepository: ServerMonitorRepository,
                         val testConfigurationRepository: TestRepository)
    : ViewModel() {

    /**
     * A comma-separated list of service names, passed unchanged to both fetchServices calls.
     */
    val services = "agentRegistry,twamp,collector,tcpbw,serverMonitor"

    /**
     * Reading this before a fetch assigns it throws UninitializedPropertyAccessException, for
     * example if setSelectedLocality runs first.
     */
    lateinit var localities: List<Locality>

    /**
     * This is posted only from the UnknownServiceException branch, and in that case the LiveData
     * returned by fetchLocalities receives no value.
     */
    val tlsUpdateLiveData: MutableLiveData<Int?> = MutableLiveData()

    fun fetchLocalities(): LiveData<List<Locality>> {
        val liveData = MutableLiveData<List<Locality>>()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                localities = serviceListRepository.fetchServices(services)
                // The reachability probes run one after another, so the wait grows with the number
                // of localities.
                localities = removeUnreachableLocations(localities)
                liveData.postValue(localities)
            }  catch (e: UnknownServiceException) {
                val result = SimetApplication.instance.installTls12()
                tlsUpdateLiveData.postValue(result)
            } catch (e: Exception) {
                // Any other failure of the request leaves no locality to choose from.
                liveData.postValue(emptyList())
            }
        }

        return liveData
    }

    fun fetchFirstLocality(preferredLocality: String?): LiveData<Locality> {
        val liveData = MutableLiveData<Locality>()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                localities = serviceListRepository.fetchServices(services)
                val locality = getFirstReachableLocality(localities, preferredLocality)

                // This posts null when no locality answered.
                liveData.postValue(locality)
            } catch (e: Exception) {
                // A failed request is posted as no reachable locality.
                liveData.postValue(null)
            }
        }

        return liveData
    }

    /**
     * The preferred name wins only if it is both found and reachable. Otherwise the first
     * reachable locality in list order is used. For example, with preferred B unreachable and the
     * list [A unreachable, B, C reachable], the result is C, and B is probed a second time during
     * the loop.
     */
    private suspend fun getFirstReachableLocality(localities: List<Locality>, preferredLocality: String?): Locality? {
        if (preferredLocality != null) {
            val selectedLocality = localities.find { locality -> locality.name == preferredLocality }
            if (selectedLocality != null && isLocationReachable(selectedLocality)) {
                return selectedLocality
            }
        }

        for (locality in localities) {
            if (isLocationReachable(locality)) {
                return locality
            }
        }

        return null
    }

    private suspend fun removeUnreachableLocations(localities: List<Locality>): List<Locality> {
        return localities.filter { isLocationReachable(it) }
    }

    private suspend fun isLocationReachable(locality: Locality): Boolean {
        // Only the first server monitor URL of the locality is probed.
        val monitorUrl = locality.getServerMonitorUrl(0)
        val ipVersion = locality.requestIpFamily

        if (monitorUrl.isEmpty()) {
            return false
        }

        // HTTP Error 401 Unauthorized means that the server does not accept anonymous requests,
        // but it still means that it's reachable. Otherwise, we have an exception..
        try {
            serverMonitorRepository.checkIfServerMonitorIsReachable(monitorUrl, ipVersion)
        } catch (e: retrofit2.HttpException) {
            // A 401 counts as reachable. Any other HTTP status, such as 500, counts as
            // unreachable.
            return e.code() == 401
        } catch (e: Exception) {
            return false
        }

        return true
    }

    fun setSelectedLocality(id: Int): Boolean {
        // The id indexes the list last assigned by either fetch. With 3 localities, id 3 returns
        // false and leaves the current selection unchanged.
        if (id >= localities.size) {
            return false
        }

        val locality = localities[id]

        testConfigurationRepository.selectedLocality = locality

        Log.e("SIMET", "Localidade escolhida: " + locality.name)

        return true
    }

    fun setWhetherToTestBandwidth(shouldTest: Boolean) {
        testConfigurationRepository.shouldTestBandwidth = shouldTest
    }

    fun shouldTestBandwidth(): Boolean {
        val context = SimetApplication.instance
        val isConnectionMetered = NetworkUtils.isConnectionMetered(context)
        val connectionType = NetworkUtils.getConnectionType(context)

        // The getConnectionType result is a string resource id, compared by value. Bandwidth
        // testing is suggested only on an unmetered, non-mobile connection.
        return !isConnectionMetered && connectionType != R.string.testSetup_mobileConnection
    }

    fun determineNetworkStatus(): Int {
        val context = SimetApplication.instance
        // Returns the same resource id that shouldTestBandwidth compares against the
        // mobile-connection string.
        return NetworkUtils.getConnectionType(context)
    }

    fun canStartTest(): Boolean {
        return testConfigurationRepository.isTestConfigured()
    }
}
