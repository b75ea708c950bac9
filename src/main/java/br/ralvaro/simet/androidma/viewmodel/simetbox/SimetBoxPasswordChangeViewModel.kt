/*
 * Asks the repository to change the root password of the currently selected SIMET box and returns
 * a LiveData that receives true or false when the call finishes.
 */
package br.ralvaro.simet.androidma.viewmodel.simetbox

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector

import kotlinx.coroutines.launch

class SimetBoxPasswordChangeViewModel(val simetboxRepository: SimetboxRepository) :
    ViewModel() {

    /**
     * Read once at construction, so a box must already be selected or the !! throws; later
     * selection changes are not seen.
     */
    val selectedSimetbox: SimetBox = SimetboxSelector.selectedSimetBox!!

    fun changePassowrd(newPassword: String): LiveData<Boolean> {
        val result = MutableLiveData<Boolean>()
        viewModelScope.launch {
            val res = simetboxRepository.changePassword(selectedSimetbox, "root", newPassword)
            result.postValue(res)
            // The cached password is replaced only after the repository reports success, so a
            // failed change keeps the old credentials on the box object.
            if (res) {
                selectedSimetbox.rootPassword = newPassword
            }

        }
        return result
    }
}
