/*
 * Runs one measurement session against the locality chosen in TestRepository and reports progress
 * and results through LiveData. startTest deletes the previous output files, then on an IO
 * coroutine registers the agent, runs TWAMP, and, if bandwidth testing is on, asks the server
 * monitor for a token and runs TCPBW. It then pings the gateway and saves the test. The
 * measurement tools write JSON to fixed files under filesDir, and the JavaScript-facing getters
 * later read those same files to build chart points. Results are stored on TestRepository fields
 * before saveTestInDatabase is called.
 */
package br.ralvaro.simet.androidma.viewmodel.simetbox

import android.location.Location
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.model.serverMonitor.ServerMonitorResponse
import br.ralvaro.simet.androidma.repository.AgentRegistryRepository
import br.ralvaro.simet.androidma.repository.ServerMonitorRepository
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.TestRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector
import br.ralvaro.simet.androidma.repository.selector.TestSelectorRepository
import br.ralvaro.simet.androidma.utils.NetworkUtils
import br.ralvaro.simet.networkutils.Ping
import br.ralvaro.simet.networkutils.Tcpbw
import br.ralvaro.simet.networkutils.Twamp
import java.io.File
import java.io.FileNotFoundException
import java.net.Inet6Address
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each step reads testRepository.selectedLocality, so the locality must be chosen before startTest
 * is called.
 */
class SimetBoxTestRunnerViewModel(
    private val agentRegistryRepository: AgentRegistryRepository,
    private val serverMonitorRepository: ServerMonitorRepository,
    private val testRepository: TestRepository,
    private val testSelectorRepository: TestSelectorRepository,
    private val simetboxRepository: SimetboxRepository
) : ViewModel() {


    private fun fetchInformation() {
    }


    /**
     * Only ever sets the unstable flag to true and never clears it, so a stable result leaves any
     * earlier value in place.
     */
    private fun runGatewayPingTest() {

        val context = SimetApplication.instance

        val connectionType = NetworkUtils.getConnectionType(context)
        // getConnectionType returns a string resource id, so the check compares ids; any other
        // connection type skips the ping entirely.
        if (connectionType != R.string.testSetup_wifiConnection
            && connectionType != R.string.testSetup_ethernetConnection
        ) {
            return
        }


        val activeGateway = NetworkUtils.getActiveGateway(context)
        // With no active gateway or no interface name, the method returns silently and records
        // nothing.
        val gateway = activeGateway?.gateway ?: return
        val gatewayIP = gateway.hostAddress
        val interfaceName = activeGateway?.`interface` ?: return
        // The address class picks the IP family, so Ping uses IPv6 only when the gateway itself is
        // an Inet6Address.
        val isIPv6 = (gateway is Inet6Address)

        val rawResult = Ping.run(gatewayIP, 10, 0, "1", isIPv6, interfaceName)
        val result = Ping.parsePingOutput(rawResult)


        // A null parse result leaves the flag alone; a packetLoss of 0.0 also leaves it, while
        // 10.0 sets it.
        if (result != null && result.packetLoss > 0.0) {
            testRepository.isConnectionToGatewayUnstable = true
        }
    }


    /**
     * These are written with postValue because the test runs on Dispatchers.IO; statusLiveData
     * carries string resource ids, not text.
     */
    var statusLiveData: MutableLiveData<Int> = MutableLiveData()
    var latencyLiveData: MutableLiveData<Long> = MutableLiveData()
    var jitterLiveData: MutableLiveData<Long> = MutableLiveData()
    var packetLossLiveData: MutableLiveData<Int> = MutableLiveData()
    var txBandwidthLiveData: MutableLiveData<Long> = MutableLiveData()
    var rxBandwidthLiveData: MutableLiveData<Long> = MutableLiveData()

    /**
     * The paths are fixed, so each run overwrites the last one's files and the chart getters
     * always read the latest output.
     */
    private val twampOutfile = SimetApplication.instance.filesDir.toString() + "/twamp.out"
    private val twampErrfile = SimetApplication.instance.filesDir.toString() + "/twamp.err"
    private val tcpbwOutfile = SimetApplication.instance.filesDir.toString() + "/tcpbw.out"
    private val tcpbwErrfile = SimetApplication.instance.filesDir.toString() + "/tcpbw.err"
    /**
     * Every assignment also stamps locationEnd with the current time, including the null
     * assignment in flushLastTest.
     */
    var lastLocation: Location? = null
        set(value) {
            field = value
            testRepository.location = value
            testRepository.locationEnd = Date()
        }


    /**
     * testStart and the first status are set on the calling thread before the coroutine starts,
     * and the steps inside run one after another.
     */
    fun startTest() {
        this.testRepository.testStart = Date()
        statusLiveData.postValue(R.string.testRunner_startingTest)

        flushLastTest()

        viewModelScope.launch(Dispatchers.IO) {
            fetchInformation()

            statusLiveData.postValue(R.string.testRunner_registeringAgent)
            // Registration comes first because checkServerMonitor and runTcpbwTest both need
            // agentRegistryRepository.agentInformation.
            registerWithAgentRegistry()


            statusLiveData.postValue(R.string.testRunner_runningTwamp)
            runTwampTest()

            // TCPBW needs both the bandwidth flag and a token from the monitor; otherwise the
            // bandwidth LiveData values are never posted.
            if (testRepository.shouldTestBandwidth) {
                statusLiveData.postValue(R.string.testRunner_checkingServerMonitor)

                val measurementToken = checkServerMonitor()
                if (measurementToken != null) {
                    statusLiveData.postValue(R.string.testRunner_runningTcpbw)
                    runTcpbwTest(measurementToken)
                }
            }

            statusLiveData.postValue(R.string.testRunner_finishingTest)
            runGatewayPingTest()
            // The save happens before startNewTest so it captures this run's fields, and the
            // returned id is passed on to testSelectorRepository.
            testSelectorRepository.testId = testRepository.saveTestInDatabase()
            statusLiveData.postValue(R.string.testRunner_testFinished)
            testRepository.startNewTest()
            testRepository.attemptToSendUnsentReports()
        }
    }


    /**
     * Deleting the output files keeps a failed run from reading the previous run's results.
     */
    private fun flushLastTest() {
        File(twampOutfile).delete()
        File(tcpbwOutfile).delete()
        lastLocation = null
    }

    internal suspend fun registerWithAgentRegistry() {
        val locality = testRepository.selectedLocality

        val agentRegistry = locality.agentRegistry ?: return

        val arUrl = agentRegistry[0].run {
            "https://" + this.hostname + ":" + this.ports[0].toInt() + "/" + this.basePath
        }

        this.agentRegistryRepository.getAgent(arUrl)

        // If getAgent left no agent information, testRepository.agentInfo keeps its earlier value.
        val agentInfo = agentRegistryRepository.agentInformation ?: return

        testRepository.agentInfo = agentInfo

    }

    internal suspend fun checkServerMonitor(): String? {
        val locality = testRepository.selectedLocality

        val serverMonitor = locality.serverMonitor ?: return null

        val smUrl = serverMonitor[0].run {
            "https://" + this.hostname + ":" + this.ports[0].toInt() + "/" + this.basePath
        }

        // Returns null, which skips TCPBW, when the locality has no monitor, no agent is
        // registered, or the monitor does not allow the measurement.
        val agentInfo = agentRegistryRepository.agentInformation ?: return null

        val agentToken = agentInfo.agentToken

        var response: ServerMonitorResponse =
            this.serverMonitorRepository.checkIfMeasurementIsAllowed(smUrl, agentToken)

        if (response.measureAllowed) {
            return response.measurementToken
        } else {
            return null
        }
    }

    private fun runTcpbwTest(measurementToken: String) {

        val beforeTcpbw = Date()

        // Get tcpbw base url from locality
        val selectedLocality = testRepository.selectedLocality
        val tcpbwService = selectedLocality.tcpbw ?: TODO("Throw (and treat) Exception.")
        val service = tcpbwService[0]
        val tcpbwUrl = service.run {

            // The stored hostname gets an "ipv4." prefix, but the request URL uses the plain
            // hostname.
            testRepository.tcpbwHostname = "ipv4." + this.hostname
            testRepository.tcpbwPort = this.ports[0].toInt().toString()

            "https://" + this.hostname + ":" + this.ports[0].toInt() + "/tcpbw"
        }

        Log.e("SIMET", "tcpbwUrl = $tcpbwUrl")

        val agentInformation = agentRegistryRepository.agentInformation

        // Without agent information, Tcpbw is not run and nothing is posted, but the elapsed time
        // is still logged.
        if (agentInformation != null) {
            testRepository.tcpbwStart = Date()
            val agentId = agentInformation.agentId
            Tcpbw.run(
                tcpbwUrl,
                agentId,
                measurementToken,
                4,
                tcpbwOutfile,
                tcpbwErrfile
            )

            testRepository.tcpbwEnd = Date()

            // The file content is wrapped in brackets so it is parsed as one JSON array, and the
            // same wrapped string is the one stored.
            val jsonString = "[" +  File(tcpbwOutfile).readText() + "]"
            val tcpbwLines = Tcpbw.parseTcpbwOutput( jsonString )

            val downloadBandwidth = Tcpbw.getMeanBandwidthFor("download", tcpbwLines)
            val uploadBandwidth = Tcpbw.getMeanBandwidthFor("upload", tcpbwLines)

            // The download mean is posted to txBandwidthLiveData and the upload mean to
            // rxBandwidthLiveData.
            txBandwidthLiveData.postValue(downloadBandwidth)
            rxBandwidthLiveData.postValue(uploadBandwidth)

            testRepository.tcpbwOutput = jsonString
        }

        val afterTcpbw = Date()
        val diff = afterTcpbw.time - beforeTcpbw.time
        // For example, a diff of 12345 ms logs "Elapsed 12.345 seconds in TCPBW".
        Log.e("SIMET", "Elapsed "+(diff/1000)+"."+"%03d".format(diff%1000)+" seconds in TCPBW")
    }

    internal suspend fun runTwampTest() {

        val locality = testRepository.selectedLocality

        // As in runTcpbwTest, a locality with no twamp entries throws NotImplementedError here.
        val twamp = locality.twamp ?: TODO("Throw (and treat) Exception.")

        this.testRepository.twampHostname = "ipv4." + twamp[0].hostname
        this.testRepository.twampPort = twamp[0].ports[0].toInt().toString()

        val hostname = twamp[0].hostname

        // When a SIMETBox is selected, its TWAMP toward the same host is started before the local
        // run and its result is fetched after it.
        SimetboxSelector.selectedSimetBox?.let {
            simetboxRepository.startTwamp(it, hostname)
        }

        testRepository.twampStart = Date()
        Twamp.run(hostname, 4, twampOutfile, twampErrfile)
        testRepository.twampEnd = Date()

        // readText throws FileNotFoundException if Twamp.run left no output file.
        val jsonString = "[" +  File(twampOutfile).readText() + "]"


        val twampLines = Twamp.parseTwampOutput( jsonString )

        val meanLatency = Twamp.getMeanLatency(twampLines)
        val jitter = Twamp.getJitter(twampLines)
        val packetLoss = Twamp.getPacketLoss(twampLines)

        latencyLiveData.postValue( meanLatency )
        jitterLiveData.postValue( jitter )
        packetLossLiveData.postValue( packetLoss )
        testRepository.twampOutput = jsonString

        SimetboxSelector.selectedSimetBox?.let {
            val simetboxTwampString = simetboxRepository.getTwampResult(it)
            testRepository.simetboxTwampOutput = simetboxTwampString
        }

    }

    val serverName: String
        get() = testRepository.selectedLocality.name


    /**
     * This is called from a WebView on its JavaScript thread and reads whatever the latest run
     * wrote; it throws if that file is missing, for example after flushLastTest or when TCPBW was
     * skipped.
     */
    @JavascriptInterface
    @Throws(FileNotFoundException::class)
    fun getTcpbwPoints( direction: String ): String {

        val jsonString: String = File(tcpbwOutfile).readText()
        val tcpbwLines = Tcpbw.parseTcpbwOutput( jsonString )

        return Tcpbw.getTcpbwPoints( direction, tcpbwLines )
    }

    /**
     * Like getTcpbwPoints, this reads the raw file from the latest run and throws if it has been
     * deleted.
     */
    @JavascriptInterface
    @Throws(FileNotFoundException::class)
    fun getTwampPoints(): String {

        val jsonString: String = File(twampOutfile).readText()
        val twampLines = Twamp.parseTwampOutput( jsonString )

        return Twamp.getTwampPoints( twampLines )

    }

    /**
     * This only reports the flag, because the actual TCPBW run also needs a token from the server
     * monitor.
     */
    fun willRunTcpbwTest(): Boolean = testRepository.shouldTestBandwidth

}
