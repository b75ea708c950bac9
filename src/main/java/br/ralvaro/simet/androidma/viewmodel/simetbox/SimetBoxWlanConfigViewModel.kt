/*
 * Loads the wireless settings of the selected SIMET box into editable fields, then writes them
 * back. fetchConfiguration reads one interface section from the repository on the IO dispatcher
 * and fills ssid, security, key and disabled, then posts true to the LiveData it returned. The
 * screen may change those fields and then call applyChanges, which sends them with ifaceSection to
 * the repository and commits the "wireless" config. applyChanges reads the lateinit fields, so it
 * must run only after a fetch has completed.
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

class SimetBoxWlanConfigViewModel(val simetboxRepository: SimetboxRepository) :
    ViewModel() {
    /**
     * Read once at construction; throws NullPointerException if no box is selected by then.
     */
    val selectedSimetbox: SimetBox = SimetboxSelector.selectedSimetBox!!
    lateinit var ssid: String
    lateinit var ifaceSection: String
    lateinit var security: SimetboxWlanSecurity
    lateinit var key: String
    var disabled = false

    fun fetchConfiguration(wlanInterface: String): LiveData<Boolean> {
        val done = MutableLiveData<Boolean>()
        ifaceSection = wlanInterface

        viewModelScope.launch(Dispatchers.IO) {
            val uciOutput = simetboxRepository.getWifiInterfaceConfig(selectedSimetbox)
            // Throws if the section is missing or is not a JsonObject.
            val interfaceOutput = uciOutput[wlanInterface] as JsonObject

            ssid = interfaceOutput["ssid"].asString
            val encryptionValueFromJSON = interfaceOutput["encryption"].asString
            val allEncryptions = SimetboxWlanSecurity.values()
            // Maps the stored string to an enum, e.g. "psk2+ccmp" gives PSK2; with no match,
            // security is left unset.
            for (encryption in allEncryptions) {
                if (encryption.value == encryptionValueFromJSON) {
                    security = encryption
                }
            }
            // A missing key option becomes an empty string.
            key = interfaceOutput["key"]?.asString ?: ""

            // Only overwritten when the option exists, e.g. "1" gives true; otherwise the previous
            // value, initially false, stays.
            if (interfaceOutput["disabled"] != null) {
                val disabledFromOutput = interfaceOutput["disabled"]
                disabled = disabledFromOutput.asInt != 0
            }

            done.postValue(true)
        }

        return done
    }

    fun applyChanges(): LiveData<Boolean> {
        val done = MutableLiveData<Boolean>()

        viewModelScope.launch(Dispatchers.IO) {
            simetboxRepository.applyWirelessConfig(
                selectedSimetbox,
                ifaceSection,
                ssid,
                security,
                key,
                disabled
            )
            // Commits the "wireless" config after the values are set.
            simetboxRepository.uciCommit(selectedSimetbox, "wireless")
            done.postValue(true)
        }

        return done
    }

    enum class SimetboxWlanSecurity(val value: String) {
        OPEN("none"),
        PSK2("psk2+ccmp")
    }

}
