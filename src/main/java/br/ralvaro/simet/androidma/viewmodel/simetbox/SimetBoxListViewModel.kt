package br.ralvaro.simet.androidma.viewmodel.simetbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.exceptions.WrongCredentialsException
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector
import br.ralvaro.simet.androidma.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimetBoxListViewModel(val simetboxRepository: SimetboxRepository) : ViewModel() {

    /**
     * The box is looked for at the active network's gateway: it is listed when it answers
     * public_info. A gateway that does not answer gives an empty list.
     */
    fun findSimetboxes(): LiveData<List<SimetBox>> {
        val result = MutableLiveData<List<SimetBox>>()
        viewModelScope.launch(Dispatchers.IO) {
            val simetboxes = mutableListOf<SimetBox>()
            val gateway = NetworkUtils.getActiveGateway(SimetApplication.instance)?.gateway
            if (gateway != null) {
                val simetbox = SimetBox(gateway.hostAddress)
                try {
                    simetbox.description = simetboxRepository.getPublicInfo(simetbox)["description"]?.asString
                    simetboxes.add(simetbox)
                } catch (e: Exception) {
                    // O gateway não responde como roteador de medição
                }
            }
            result.postValue(simetboxes)
        }
        return result
    }

    /**
     * Logs in as root with the given password; on success the box becomes the selected one.
     */
    fun login(simetbox: SimetBox, password: String): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        viewModelScope.launch(Dispatchers.IO) {
            simetbox.rootUser = "root"
            simetbox.rootPassword = password
            try {
                simetboxRepository.login(simetbox)
                SimetboxSelector.selectedSimetBox = simetbox
                result.postValue(true)
            } catch (e: WrongCredentialsException) {
                result.postValue(false)
            }
        }
        return result
    }
}
