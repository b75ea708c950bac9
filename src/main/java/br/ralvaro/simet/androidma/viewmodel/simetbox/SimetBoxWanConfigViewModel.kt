/*
 * Holds the WAN settings of one interface on the selected box, reads them from the box's network
 * config and writes them back after the UI edits them. fetchConfiguration has to finish
 * successfully before applyConfiguration is called, because only a successful fetch sets the
 * lateinit v4Protocol; calling apply first throws inside its coroutine. The two methods share the
 * protocol and field values, run on the IO dispatcher and each return a new LiveData that gets one
 * posted result.
 */
package br.ralvaro.simet.androidma.viewmodel.simetbox

import android.util.Log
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

class SimetBoxWanConfigViewModel(val simetboxRepository: SimetboxRepository) : ViewModel() {
    /**
     * Read once at construction; the !! throws NullPointerException if no box is selected when the
     * ViewModel is created.
     */
    var selectedSimetbox: SimetBox = SimetboxSelector.selectedSimetBox!!

    /**
     * Configuração WAN
     */
    lateinit var v4Protocol: SimetboxWanV4Protocol
    var pppoeUser: String = ""
    var pppoePassword: String = ""
    var staticIp: String = ""
    var staticNetmask: String = ""
    var staticGateway: String = ""

    /**
     * value is the exact string stored under "proto"; the fetch matches on it, so "pppoe" becomes
     * PPPoE.
     */
    enum class SimetboxWanV4Protocol(val value: String) {
        None("none"),
        DHCP("dhcp"),
        DHCPv6("dhcpv6"),
        SLAAC("slaac"),
        Static("static"),
        PPPoE("pppoe")
    }

    fun fetchConfiguration(wanInterface: String): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()

        viewModelScope.launch(Dispatchers.IO) {
            Log.e("SIMET", "Debug 1")
            val config = simetboxRepository.getNetworkConfig(selectedSimetbox)
            Log.e("SIMET", "Debug 2")
            // This cast sits outside the try, so only a failed protocol lookup below turns into a
            // false result.
            val wanConfig = config[wanInterface] as JsonObject
            Log.e("SIMET", "Debug 3")
            try {
                Log.e("SIMET", "Debug 4")
                val proto = wanConfig["proto"].asString
                // first throws NoSuchElementException when no entry's value matches, for example a
                // proto of "3g".
                v4Protocol = SimetboxWanV4Protocol.values().first { it.value == proto }
            } catch (e: NoSuchElementException) {
                // Unknown protocol value
                data.postValue(false)
                return@launch
            }

            // Only Static and PPPoE read extra keys; for the other protocols the fields keep
            // whatever values they held before.
            when (v4Protocol) {
                SimetboxWanV4Protocol.None -> {
                    // No configurations
                }
                SimetboxWanV4Protocol.DHCP -> {
                    // No configurations
                }
                SimetboxWanV4Protocol.DHCPv6 -> {
                    // No configurations
                }
                SimetboxWanV4Protocol.SLAAC -> {
                    // No configurations
                }
                SimetboxWanV4Protocol.Static -> {
                    staticIp = wanConfig["ipaddr"].asString
                    staticNetmask = wanConfig["netmask"].asString
                    // The gateway is optional: a missing key gives "" through the safe call, while
                    // ipaddr and netmask must be present.
                    staticGateway = wanConfig["gateway"]?.asString ?: ""
                }
                SimetboxWanV4Protocol.PPPoE -> {
                    pppoeUser = wanConfig["username"].asString
                    pppoePassword = wanConfig["password"].asString
                }
            }

            data.postValue(true)
        }

        return data
    }

    fun applyConfiguration(wanInterface: String): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()

        viewModelScope.launch(Dispatchers.IO) {
            // Protocols without settings send only the protocol string; Static and PPPoE also send
            // a JsonObject built from the edited fields.
            when (v4Protocol) {
                SimetboxWanV4Protocol.None -> {
                    simetboxRepository.applyWanConfig(selectedSimetbox, wanInterface, v4Protocol.value)
                }
                SimetboxWanV4Protocol.DHCP -> {
                    simetboxRepository.applyWanConfig(selectedSimetbox, wanInterface, v4Protocol.value)
                }
                SimetboxWanV4Protocol.DHCPv6 -> {
                    simetboxRepository.applyWanConfig(selectedSimetbox, wanInterface, v4Protocol.value)
                }
                SimetboxWanV4Protocol.SLAAC -> {
                    simetboxRepository.applyWanConfig(selectedSimetbox, wanInterface, v4Protocol.value)
                }
                SimetboxWanV4Protocol.Static -> {
                    val config = JsonObject()
                    config.addProperty("ipaddr", staticIp)
                    config.addProperty("netmask", staticNetmask)
                    // An empty gateway is sent as "" rather than left out.
                    config.addProperty("gateway", staticGateway)
                    simetboxRepository.applyWanConfig(selectedSimetbox, wanInterface, v4Protocol.value, config)
                }
                SimetboxWanV4Protocol.PPPoE -> {
                    val config = JsonObject()
                    config.addProperty("username", pppoeUser)
                    config.addProperty("password", pppoePassword)
                    simetboxRepository.applyWanConfig(selectedSimetbox, wanInterface, v4Protocol.value, config)
                }
            }

            // Commits the staged "network" changes on the box; true is posted without checking
            // what the repository calls returned.
            simetboxRepository.uciCommit(selectedSimetbox, "network")
            data.postValue(true)
        }

        return data
    }
}
