/*
 * Reads and writes the LAN addressing and DHCP settings of the selected SimetBox through the
 * repository. getCurrenctConfig fetches the network and DHCP configs, takes the "lan" section of
 * each and copies it into the mutable fields. The view can edit those fields, and applyConfig then
 * sends them back. Both methods run on Dispatchers.IO in viewModelScope and signal completion by
 * posting true to the LiveData they return.
 */
package br.ralvaro.simet.androidma.viewmodel.simetbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimetBoxLanConfigViewModel constructor(
    private val simetboxRepository: SimetboxRepository
) : ViewModel() {

    var ipv4Address: String = ""
    var ipv4Netmask: String = ""
    var isDhcpEnabled: Boolean = true
    var dhcpStartingAddress: String = ""
    var dhcpPoolSize: String = ""

    /**
     * Read once at construction, so a box must already be chosen in SimetboxSelector or the
     * non-null assertion throws.
     */
    val selectedSimetbox: SimetBox = SimetboxSelector.selectedSimetBox!!
    
    
    fun getCurrenctConfig(): LiveData<Boolean> {
        val fetchJobResult: MutableLiveData<Boolean> = MutableLiveData()
        viewModelScope.launch(Dispatchers.IO) {
            val currentNetworkConfigRoot =
                simetboxRepository.getNetworkConfig(selectedSimetbox)
            // Only the "lan" section of each config is used, and the network config is fetched
            // before the DHCP one, one after the other.
            val currentNetworkConfig = currentNetworkConfigRoot.get("lan").asJsonObject

            val currentDhcpConfigRoot =
                simetboxRepository.getDhcpConfig(selectedSimetbox)

            val currentDhcpConfig = currentDhcpConfigRoot.get("lan").asJsonObject

            ipv4Address = currentNetworkConfig.get("ipaddr").asString
            ipv4Netmask = currentNetworkConfig.get("netmask").asString

            // DHCP counts as enabled unless "ignore" is present and non-zero
            isDhcpEnabled = !currentDhcpConfig.has("ignore") || (currentDhcpConfig.get("ignore").asInt == 0)
            // Start and limit stay as strings, and applyConfig passes them back to
            // applyLanDhcpConfig unchanged.
            dhcpStartingAddress = currentDhcpConfig.get("start").asString
            dhcpPoolSize = currentDhcpConfig.get("limit").asString

           // postValue is used because this runs on an IO thread, not the main thread.
           fetchJobResult.postValue(true)
        }
        return fetchJobResult
    }
    

    fun applyConfig(): LiveData<Boolean> {
        val applyConfigJob: MutableLiveData<Boolean> = MutableLiveData()

        viewModelScope.launch (Dispatchers.IO){
            // Apply Lan config
            simetboxRepository.applyLanConfig(
                selectedSimetbox, ipv4Address, ipv4Netmask
            )
            // Each section is written and then committed under its own config name: first
            // "network", then "dhcp". The DHCP write starts only after the network commit returns.
            simetboxRepository.uciCommit(selectedSimetbox,"network")

            //Apply DHCP Config
            simetboxRepository.applyLanDhcpConfig(
                selectedSimetbox,isDhcpEnabled,dhcpStartingAddress,dhcpPoolSize
            )
            simetboxRepository.uciCommit(selectedSimetbox,"dhcp")

            // Posted only after both commits have returned.
            applyConfigJob.postValue(true)
        }

        return applyConfigJob

    }
}
