/*
 * Loads one stored test report on a background coroutine and turns its twamp and tcpbw tables into
 * LiveData for latency, jitter, packet loss, bandwidth, locality, start date, connection stability
 * and data availability. Loading starts only when the latency LiveData is first read, and
 * fetchTest is called from nowhere else. The parsed rows are kept in fields so that page script in
 * a WebView can fetch chart points through the two JavascriptInterface methods. Those methods
 * return "[]" until the matching table has been parsed.
 */
package br.ralvaro.simet.androidma.viewmodel

import android.webkit.JavascriptInterface

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.repository.selector.TestSelectorRepository
import br.ralvaro.simet.networkutils.Tcpbw
import br.ralvaro.simet.networkutils.Twamp

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TestResultViewModel(
    val testSelectorRepository: TestSelectorRepository,
    val testReportDao: TestReportDao
): ViewModel() {

    /**
     * These fields are written by the IO coroutine and read by the JavaScript bridge. Each stays
     * null while its table is absent or not yet parsed.
     */
    private var twampResult: ArrayList<Long>? = null
    private var tcpbwResult: ArrayList<Tcpbw.ResultRow>? = null

    val latencyMetricData: LiveData<Long>
    get() = _latencyMetricData
    // The first access to the latency data starts loading the whole report
    private val _latencyMetricData: MutableLiveData<Long> by lazy {
        val liveData = MutableLiveData<Long>()
        fetchTest()
        liveData
    }

    val jitterMetricData: LiveData<Long>
    get() = _jitterMetricData
    private val _jitterMetricData = MutableLiveData<Long>()

    val packetLossMetricData: LiveData<Int>
    get() = _packetMetricLossData
    private val _packetMetricLossData = MutableLiveData<Int>()


    val downloadMetricData: LiveData<Long>
    get() = _downloadMetricData
    private val _downloadMetricData = MutableLiveData<Long>()

    val uploadMetricData: LiveData<Long>
    get() = _uploadMetricData
    private val _uploadMetricData = MutableLiveData<Long>()

    val testDataAvailabilityData: LiveData<AvailableDataInfo>
    get() = _testDataAvailabilityData
    private val _testDataAvailabilityData = MutableLiveData<AvailableDataInfo>()

    val localityData: LiveData<String>
    get() = _localityData
    private val _localityData = MutableLiveData<String>()

    val unstableConnectionData: LiveData<Boolean>
        get() = _unstableConnectionData
    private val _unstableConnectionData = MutableLiveData<Boolean>()

    val measurementStartDateLiveData: LiveData<Date>
        get() = _measurementStartDateLiveData
    private val _measurementStartDateLiveData = MutableLiveData<Date>()

    /**
     * Each flag is true only when its table existed and parsed to a non-empty list.
     */
    data class AvailableDataInfo(
        val hasTwampInfo: Boolean,
        val hasTcpbwInfo: Boolean
    )

    private fun fetchTest() {
        // The work runs off the main thread, so every update uses postValue instead of setValue.
        viewModelScope.launch(Dispatchers.IO) {
            val testReportWithTables = testReportDao.getReportById(testSelectorRepository.testId)

            _localityData.postValue(testReportWithTables.report.localityName)

            var hasTcpbwInfo = false
            var hasTwampInfo = false

            // Either row can be missing. Each missing table leaves its LiveData unposted and its
            // flag false.
            val twampReport = testReportWithTables.getRowBy("android_twamp")
            val tcpbwReport = testReportWithTables.getRowBy("android_tcpbw")

            if (twampReport != null) {
                val twampResults = Twamp.parseTwampOutput(twampReport.table)
                val packetLoss = Twamp.getPacketLoss(twampResults)

                _latencyMetricData.postValue(Twamp.getMeanLatency(twampResults))
                _jitterMetricData.postValue(Twamp.getJitter(twampResults))
                _packetMetricLossData.postValue(packetLoss)
                hasTwampInfo = twampResults.isNotEmpty()

                // The report's instability flag is only trusted when twamp saw loss. With a packet
                // loss of 0, false is posted even if the report marks the connection unstable.
                if(packetLoss > 0)
                    _unstableConnectionData.postValue(testReportWithTables.report.isLocalConnectionUnstable)
                else
                    _unstableConnectionData.postValue(false)

                twampResult = twampResults
            } else
                _unstableConnectionData.postValue(testReportWithTables.report.isLocalConnectionUnstable)

            if(tcpbwReport != null) {
                val tcpbwResults =
                    Tcpbw.parseTcpbwOutput(tcpbwReport.table)

                // Both directions are averaged from the same parsed rows, filtered by the
                // direction string.
                _downloadMetricData.postValue(Tcpbw.getMeanBandwidthFor("download", tcpbwResults))
                _uploadMetricData.postValue(Tcpbw.getMeanBandwidthFor("upload", tcpbwResults))

                hasTcpbwInfo = tcpbwResults.isNotEmpty()
                tcpbwResult = tcpbwResults
            }

            _measurementStartDateLiveData.postValue(testReportWithTables.report.startDate)
            // Availability is posted last. Observers of it can then expect the metrics from this
            // load to have been posted already.
            _testDataAvailabilityData.postValue(
                AvailableDataInfo(
                    hasTwampInfo,
                    hasTcpbwInfo
                )
            )
        }
    }

    @JavascriptInterface
    fun getTcpbwPoints(direction: String): String {
        return if(tcpbwResult != null) {
            Tcpbw.getTcpbwPoints(direction, tcpbwResult!!)
        } else {
            "[]"
        }
    }

    @JavascriptInterface
    fun getTwampPoints(): String {
        return if(twampResult != null) {
            Twamp.getTwampPoints(twampResult!!)
        } else {
            "[]"
        }
    }
}
