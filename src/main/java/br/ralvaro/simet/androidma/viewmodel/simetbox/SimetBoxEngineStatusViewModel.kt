/*
 * Loads the measurement engine status of the selected SimetBox and turns it into display values.
 * fetchInformation starts a coroutine in viewModelScope, reads the repository's JSON response,
 * fills the lateinit strings and the two flags, then posts true to the LiveData it returned.
 * Callers should read maVersion, agentId and testInterval only after that value arrives, since
 * until then they are unset.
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

import kotlinx.coroutines.launch

class SimetBoxEngineStatusViewModel constructor(
    val simetboxRepository: SimetboxRepository
) : ViewModel() {
    
    /**
     * Read once at construction, so a box must already be chosen in SimetboxSelector or the
     * non-null assertion throws.
     */
    val selectedSimetbox: SimetBox = SimetboxSelector.selectedSimetBox!!

    lateinit var maVersion: String
    lateinit var agentId: String
    lateinit var testInterval: String
    var currentlyRunning: Boolean = false
    var isEnabled: Boolean = true


    fun fetchInformation(): LiveData<Boolean> {
        val fetchJobResult: MutableLiveData<Boolean> = MutableLiveData()

        viewModelScope.launch {
            val response =
                simetboxRepository.getSimetEngineStatus(
                    selectedSimetbox
                )

            // The period sits two objects deep, under local_measurement_config and then basic, and
            // is parsed from its string form.
            val testIntervalJsonElement =  ((response.get("local_measurement_config") as JsonObject)
                .get("basic") as JsonObject).get("period_minutes")
            val testIntervalMinutes = Integer.parseInt(testIntervalJsonElement.asString);

            isEnabled = response.get("enabled").asBoolean
            maVersion = response.get("version").asString
            // Compared as a string, so any value other than exactly "true" counts as not running.
            currentlyRunning = response.get("main_measurement_running").asString == "true"
            agentId = response.get("agent-id").asString
            // Integer division drops the remainder: 150 minutes gives "2 horas", while 45 gives
            // "45 minutos".
            if (testIntervalMinutes >= 60) {
                testInterval = "${testIntervalMinutes / 60} horas"

            } else {
                testInterval = "$testIntervalMinutes minutos"
            }
            fetchJobResult.postValue(true)
        }
        return fetchJobResult
    }
}
