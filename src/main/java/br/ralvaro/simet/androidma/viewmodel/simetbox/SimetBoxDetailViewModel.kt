/*
 * Exposes the selected SIMET box's Wi-Fi interfaces, WAN interfaces, description and agent id to
 * the UI. Each query method creates a fresh MutableLiveData, launches a coroutine in
 * viewModelScope that calls SimetboxRepository, and posts the result, so callers must observe the
 * returned LiveData instead of expecting a value on return. Every method works on the one box read
 * from SimetboxSelector when the view model is built.
 */
package br.ralvaro.simet.androidma.viewmodel.simetbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimetBoxDetailViewModel(val simetboxRepository: SimetboxRepository) : ViewModel() {
    /**
     * Read once at construction. The !! throws if no box was selected beforehand, and later
     * changes to the selection are not seen here.
     */
    val selectedSimetbox: SimetBox = SimetboxSelector.selectedSimetBox!!

    fun getAvailableRadios(): LiveData<Map<String, String>> {
        val result = MutableLiveData<Map<String, String>>()
        viewModelScope.launch (Dispatchers.IO) {
            val radios = simetboxRepository.getWifiDeviceConfig(selectedSimetbox)
            val radiosBandMap = mutableMapOf<String, String>()
            for (radioId in radios.keySet()) {
                val radio = radios[radioId] as JsonObject
                val hwMode = radio["hwmode"].asString
                // hwmode "11a" is the 5GHz band, anything else is treated as 2.4GHz
                if (hwMode == "11a"){
                    radiosBandMap[radioId] = "5GHz"
                } else {
                    radiosBandMap[radioId] = "2.4GHz"
                }
            }
            val ifaces = mutableMapOf<String, String>()
            val ifaceJson = simetboxRepository.getWifiInterfaceConfig(selectedSimetbox)
            for (ifaceId in ifaceJson.keySet()) {
                val iface = ifaceJson[ifaceId] as JsonObject
                val ssid = iface["ssid"].asString
                val radioId = iface["device"].asString
                val radioLabel = radiosBandMap[radioId]
                // Each interface is labelled with the band of its radio. For example, ssid "home"
                // on a radio with hwmode "11a" gives "[5GHz] home".
                ifaces[ifaceId] = "[$radioLabel] $ssid"
            }
            result.postValue(ifaces)
        }
        return result
    }

    fun getAvailableWans(): LiveData<Map<String, String>> {
        val result = MutableLiveData<Map<String, String>>()
        viewModelScope.launch (Dispatchers.IO) {
            val wansJson = simetboxRepository.getNetworkConfig(selectedSimetbox)
            val wans = mutableMapOf<String, String>()
            // Only these four network section names are offered, and any other sections are
            // ignored. If none are present, an empty map is posted.
            if (wansJson.has("wan")) {
                wans["wan"] = "WAN - IPv4"
            }
            if (wansJson.has("wan6")) {
                wans["wan6"] = "WAN - IPv6"
            }
            if (wansJson.has("wwan")) {
                wans["wwan"] = "WWAN - Wireless IPv4"
            }
            if (wansJson.has("wwan6")) {
                wans["wwan6"] = "WWAN - Wireless IPv6"
            }
            result.postValue(wans)
        }
        return result
    }

    fun getSimetboxDescription(): String? {
        return selectedSimetbox.description
    }

    fun updateSimetboxDescription(newDescription:String): LiveData<Boolean>{
        val result = MutableLiveData<Boolean>()
        viewModelScope.launch (Dispatchers.IO) {
            // The description is written and committed under "system" before the local box is
            // updated. This means getSimetboxDescription only shows the new text after both
            // repository calls return.
            simetboxRepository.updateDescription(selectedSimetbox,newDescription)
            simetboxRepository.uciCommit(selectedSimetbox,"system")
            selectedSimetbox.description = newDescription
            result.postValue(true)
        }
        return result
    }

    fun fetchAgentId(): LiveData<String> {
        val result = MutableLiveData<String>()
        // Runs on viewModelScope's default dispatcher, unlike the other methods, which use
        // Dispatchers.IO.
        viewModelScope.launch {
            val agentConfiguration = simetboxRepository.getSimetEngineStatus(selectedSimetbox)
            val agentId:String? = agentConfiguration["simetbox-id"]?.asString
            // Posts "--" when the status has no "simetbox-id" entry.
            result.postValue(agentId ?: "--")
        }
        return result
    }

}
