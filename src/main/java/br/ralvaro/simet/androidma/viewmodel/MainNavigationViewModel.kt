package br.ralvaro.simet.androidma.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.model.lmapReport.TestReportWithStepResults
import br.ralvaro.simet.androidma.repository.TestListRepository
import br.ralvaro.simet.androidma.repository.selector.TestSelectorRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainNavigationViewModel(private val testListRepository: TestListRepository, private val testSelectorRepository: TestSelectorRepository): ViewModel() {
    /**
     * Kept only in this view model, so it is lost when the view model is cleared.
     */
    private var isDebugModeEnabled = false
    private var tests = MediatorLiveData<List<TestReportWithStepResults>>()

    /**
     * Each call starts a fresh load on the IO dispatcher and returns the same LiveData, so
     * observers also receive later reloads.
     */
    fun getAllTests(): LiveData<List<TestReportWithStepResults>> {
        viewModelScope.launch(Dispatchers.IO) {
            tests.postValue(testListRepository.getAllTests())
        }
        return tests
    }

    fun setSelectedTestId(id: Long) {
        testSelectorRepository.testId = id
    }

    fun enableDebugMode() {
        isDebugModeEnabled = true
    }

    // This function returns if the app is running the debug mode.
    fun isDebugEnabled(): Boolean = isDebugModeEnabled

    // This function is responsible to identify if it needs a warning showing about bandwidth consumption.
    // It returns true if needs and false if not.
    fun isBandwidthWarningNeeded(currentNetworkType: Int, isNetworkMetered: Boolean): Boolean {
        // currentNetworkType is a string resource id, so this compares ids rather than text.
        return currentNetworkType == R.string.testSetup_mobileConnection || isNetworkMetered
    }
}
