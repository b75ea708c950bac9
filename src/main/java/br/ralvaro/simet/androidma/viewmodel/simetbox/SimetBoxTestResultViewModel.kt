/*
 * Loads one stored test report and splits it into observable metrics: phone TWAMP latency, jitter
 * and loss, the same three for the box, phone TCP download and upload bandwidth, locality and
 * connection stability. Loading is triggered by the first read of latencyMetricData, whose lazy
 * initializer calls fetchTest. Until then, every other LiveData stays empty. fetchTest also keeps
 * the parsed series in private fields. The two JavascriptInterface methods serve those series to
 * web page script as strings.
 */
package br.ralvaro.simet.androidma.viewmodel.simetbox

import android.webkit.JavascriptInterface

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.repository.selector.TestSelectorRepository
import br.ralvaro.simet.networkutils.Tcpbw
import br.ralvaro.simet.networkutils.Twamp

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimetBoxTestResultViewModel(
    val testSelectorRepository: TestSelectorRepository,
    val testReportDao: TestReportDao
) : ViewModel() {

    // Loading the test report starts on first access to the latency data
    private val _latencyMetricData by lazy {
        val data = MutableLiveData<Long>()
        // fetchTest only launches a coroutine, so this initializer returns at once. Under Kotlin's
        // default synchronized lazy, the coroutine's later access to _latencyMetricData waits
        // until this initializer finishes.
        fetchTest()
        data
    }

    private val _jitterMetricData = MutableLiveData<Long>()
    private val _packetMetricLossData = MutableLiveData<Int>()
    private val _simetboxLatencyMetricData = MutableLiveData<Long>()
    private val _simetboxJitterMetricData = MutableLiveData<Long>()
    private val _simetboxPacketMetricLossData = MutableLiveData<Int>()
    private val _downloadMetricData = MutableLiveData<Long>()
    private val _uploadMetricData = MutableLiveData<Long>()
    private val _testDataAvailabilityData = MutableLiveData<AvailableDataInfo>()
    private val _localityData = MutableLiveData<String>()
    private val _unstableConnectionData = MutableLiveData<Boolean>()

    val latencyMetricData: LiveData<Long>
        get() = _latencyMetricData

    val jitterMetricData: LiveData<Long>
        get() = _jitterMetricData

    val packetLossMetricData: LiveData<Int>
        get() = _packetMetricLossData

    val simetboxLatencyMetricData: LiveData<Long>
        get() = _simetboxLatencyMetricData

    val simetboxJitterMetricData: LiveData<Long>
        get() = _simetboxJitterMetricData

    val simetboxPacketLossMetricData: LiveData<Int>
        get() = _simetboxPacketMetricLossData

    val downloadMetricData: LiveData<Long>
        get() = _downloadMetricData


    val uploadMetricData: LiveData<Long>
        get() = _uploadMetricData

    val testDataAvailabilityData: LiveData<AvailableDataInfo>
        get() = _testDataAvailabilityData

    val localityData: LiveData<String>
        get() = _localityData

    val unstableConnectionData: LiveData<Boolean>
        get() = _unstableConnectionData

    private fun fetchTest() {
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on Dispatchers.IO so the database read stays off the main thread, which is why
            // every update uses postValue rather than setValue.
            val testWithData = testReportDao.getReportById(testSelectorRepository.testId)
            _localityData.postValue(testWithData.report.localityName)
            _unstableConnectionData.postValue(testWithData.report.isLocalConnectionUnstable)
            // Each measurement row is found by name and may be absent. A missing row skips its
            // block, leaving that block's LiveData without a value and its result field null.
            val androidTwampRow = testWithData.getRowBy("android_twamp")
            val simetboxTwampRow = testWithData.getRowBy("simetbox_twamp")
            val tcpbwRow = testWithData.getRowBy("android_tcpbw")
            var hasTwampInfo = false
            var hasTcpbwInfo = false

            androidTwampRow?.let {
                val results = Twamp.parseTwampOutput(it.table)
                _latencyMetricData.postValue(Twamp.getMeanLatency(results))
                _jitterMetricData.postValue(Twamp.getJitter(results))
                _packetMetricLossData.postValue(Twamp.getPacketLoss(results))
                this@SimetBoxTestResultViewModel.twampResult = results
                // A row that is present but parses to an empty list still posts its metrics, but
                // it counts as no TWAMP data.
                hasTwampInfo = results.size > 0
            }

            // Box TWAMP results feed their own LiveData only and do not affect the availability
            // flags.
            simetboxTwampRow?.let {
                val results = Twamp.parseTwampOutput(it.table)
                _simetboxLatencyMetricData.postValue(Twamp.getMeanLatency(results))
                _simetboxJitterMetricData.postValue(Twamp.getJitter(results))
                _simetboxPacketMetricLossData.postValue(Twamp.getPacketLoss(results))
                this@SimetBoxTestResultViewModel.simetboxTwampResult = results
            }

            tcpbwRow?.let {
                val results = Tcpbw.parseTcpbwOutput(it.table)
                _downloadMetricData.postValue(Tcpbw.getMeanBandwidthFor("download", results))
                _uploadMetricData.postValue(Tcpbw.getMeanBandwidthFor("upload", results))
                this@SimetBoxTestResultViewModel.tcpbwResult = results
                hasTcpbwInfo = results.size > 0
            }

            // Posted after all metric posts. For example, ten parsed phone TWAMP samples and no
            // tcpbw row give AvailableDataInfo(true, false).
            _testDataAvailabilityData.postValue(AvailableDataInfo(hasTwampInfo, hasTcpbwInfo))
        }
    }

    /**
     * Tells the view whether phone TWAMP and TCP bandwidth results were found and non-empty.
     */
    data class AvailableDataInfo(val hasTwampInfo: Boolean, val hasTcpbwInfo: Boolean)

    @JavascriptInterface
    fun getTcpbwPoints(direction: String): String = tcpbwResult?.let {
        Tcpbw.getTcpbwPoints(direction, it)
    } ?: "[]"

    @JavascriptInterface
    fun getTwampPoints(): String = twampResult?.let {
        Twamp.getTwampPoints(it)
    } ?: "[]"

    /**
     * Written by fetchTest's IO coroutine. Null means the report is not loaded yet or the matching
     * row was absent.
     */
    private var twampResult: ArrayList<Long>? = null
    private var simetboxTwampResult: ArrayList<Long>? = null
    private var tcpbwResult: ArrayList<Tcpbw.ResultRow>? = null


}
