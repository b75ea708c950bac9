/*
 * Runs one network measurement on an IO coroutine and reports progress and results through
 * LiveData. The steps go in a fixed order: agent registration, a TWAMP latency test, an optional
 * TCP bandwidth test gated by a server-monitor token, a gateway ping, then saving the result and
 * sending unsent reports. The native Twamp and Tcpbw tools write their output to files in the app
 * files directory. The run methods read those files to publish metrics, and the
 * JavascriptInterface methods reread the same files for a WebView. testRepository and testFamily
 * are the shared state: finishTestSetup sets testFamily before any tool uses it.
 */
package br.ralvaro.simet.androidma.viewmodel

import android.location.Location
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.repository.AgentRegistryRepository
import br.ralvaro.simet.androidma.repository.ServerMonitorRepository
import br.ralvaro.simet.androidma.repository.TestRepository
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

class TestRunnerViewModel(
    private val agentRegistryRepository: AgentRegistryRepository,
    private val serverMonitorRepository: ServerMonitorRepository,
    private val testRepository: TestRepository,
    private val testSelectorRepository: TestSelectorRepository
) : ViewModel() {
    /**
     * The setter copies the location into testRepository and stamps locationEnd with the current
     * time, so the null set by flushLastTest also updates locationEnd.
     */
    var lastLocation: Location? = null
        set(value) {
            field = value
            testRepository.location = value
            testRepository.locationEnd = Date()
        }

    /**
     * Holds a string resource id naming the current step; postValue lets the IO coroutine update
     * it.
     */
    var statusLiveData = MutableLiveData<Int>()

    var latencyLiveData = MutableLiveData<Long>()
    var jitterLiveData = MutableLiveData<Long>()
    var packetLossLiveData = MutableLiveData<Int>()

    var txBandwidthLiveData = MutableLiveData<Long>()
    var rxBandwidthLiveData = MutableLiveData<Long>()


    /**
     * Replaced by the locality's requestIpFamily in finishTestSetup before any test runs. It is
     * passed to the tools and forms the "ipv6." or "ipv4." prefix of stored hostnames.
     */
    private var testFamily: Int = 6

    /**
     * Output and error paths handed to the native tools; the out files are read back after each
     * run and by the WebView getters.
     */
    private val twampOutfile = SimetApplication.instance.filesDir.toString() + "/twamp.out"
    private val twampErrfile = SimetApplication.instance.filesDir.toString() + "/twamp.err"
    private val tcpbwOutfile = SimetApplication.instance.filesDir.toString() + "/tcpbw.out"
    private val tcpbwErrfile = SimetApplication.instance.filesDir.toString() + "/tcpbw.err"

    fun startTest() {
        testRepository.testStart = Date()

        statusLiveData.postValue(R.string.testRunner_startingTest)
        // Deleting the old outputs means the WebView getters throw FileNotFoundException instead
        // of returning the previous run's points until the new files are written.
        flushLastTest()

        // The steps run sequentially in one coroutine. Registration must come first, because
        // checkServerMonitor and runTcpbwTest read agentInformation filled in by getAgent.
        viewModelScope.launch(Dispatchers.IO) {
            finishTestSetup()

            statusLiveData.postValue(R.string.testRunner_registeringAgent)
            registerWithAgentRegistry()

            statusLiveData.postValue(R.string.testRunner_runningTwamp)
            runTwampTest()

            if (testRepository.shouldTestBandwidth) {
                statusLiveData.postValue(R.string.testRunner_checkingServerMonitor)
                // A null token comes from a missing server monitor, missing agent information or a
                // refused measurement, and it skips the bandwidth test.
                val measurementToken = checkServerMonitor()
                if (measurementToken != null) {
                    statusLiveData.postValue(R.string.testRunner_runningTcpbw)
                    runTcpbwTest(measurementToken)
                }
            }

            // if connected through wifi or ethernet, ping gateway
            statusLiveData.postValue(R.string.testRunner_runningGatewayPing)
            runGatewayPingTest()

            statusLiveData.postValue(R.string.testRunner_finishingTest)
            // The saved test's id goes to testSelectorRepository.
            testSelectorRepository.testId = testRepository.saveTestInDatabase()

            statusLiveData.postValue(R.string.testRunner_testFinished)

            // Send unsent reports
            testRepository.startNewTest()
            testRepository.attemptToSendUnsentReports()
        }
    }

    private fun finishTestSetup() {
        testFamily = testRepository.selectedLocality.requestIpFamily
        Log.e("SIMET", "Realizando teste com protocolo IPv$testFamily")
    }

    private fun flushLastTest() {
        File(twampOutfile).delete()
        File(tcpbwOutfile).delete()
        lastLocation = null
    }

    suspend internal fun registerWithAgentRegistry() {
        val activeLocality = testRepository.selectedLocality
        activeLocality.agentRegistry ?: return

        val agentRegistry = activeLocality.agentRegistry[0]
        val agentRegistryUrl =
            "https://${agentRegistry.hostname}:${agentRegistry.ports[0].toInt()}/${agentRegistry.basePath}"

        agentRegistryRepository.getAgent(agentRegistryUrl)
        val agentInfo = agentRegistryRepository.agentInformation

        if (agentInfo != null)
            testRepository.agentInfo = agentInfo
    }

    /**
     * Builds the monitor URL the same way as the registry URL. It returns the measurement token
     * only when the monitor reports measureAllowed, and null otherwise.
     */
    suspend internal fun checkServerMonitor(): String? {
        val activeLocality = testRepository.selectedLocality
        activeLocality.serverMonitor ?: return null

        val serverMonitor = activeLocality.serverMonitor[0]
        val serverMonitorUrl =
            "https://${serverMonitor.hostname}:${serverMonitor.ports[0].toInt()}/${serverMonitor.basePath}"

        val agentInformation = agentRegistryRepository.agentInformation ?: return null
        val agentToken = agentInformation.agentToken

        val measurementAllowedResponse =
            serverMonitorRepository.checkIfMeasurementIsAllowed(serverMonitorUrl, agentToken)
        return if (measurementAllowedResponse.measureAllowed)
            measurementAllowedResponse.measurementToken
        else
            null
    }

    /**
     * The stored tcpbwHostname carries the family prefix, for example "ipv6.host", while the URL
     * given to Tcpbw uses the bare hostname. Without an agentId no test runs and only the elapsed
     * time is logged.
     */
    private fun runTcpbwTest(measurementToken: String) {
        val startTime = Date()

        val activeLocality = testRepository.selectedLocality

        if (activeLocality.tcpbw == null)
            TODO("Throw (and treat) Exception.")

        val tcpbwService = activeLocality.tcpbw[0]
        testRepository.tcpbwHostname = "ipv${testFamily}." + tcpbwService.hostname
        testRepository.tcpbwPort = tcpbwService.ports[0].toInt().toString()
        val tcpbwUrl =
            "https://${tcpbwService.hostname}:${tcpbwService.ports[0].toInt()}/tcpbw"
        Log.e("SIMET", "tcpbwUrl = $tcpbwUrl")
        val agentId = agentRegistryRepository.agentInformation?.agentId
        if (agentId != null) {
            testRepository.tcpbwStart = Date()
            Tcpbw.run(
                tcpbwUrl,
                agentId,
                measurementToken,
                testFamily,
                tcpbwOutfile,
                tcpbwErrfile
            )
            testRepository.tcpbwEnd = Date()

            // Reads file and parses entire JSON output
            val output: String = "[" + File(tcpbwOutfile).readText() + "]"
            // The brackets added above let the whole file be parsed as one JSON array; the same
            // bracketed text is saved as tcpbwOutput.
            val obj = Tcpbw.parseTcpbwOutput(output)
            txBandwidthLiveData.postValue(Tcpbw.getMeanBandwidthFor("download", obj))
            rxBandwidthLiveData.postValue(Tcpbw.getMeanBandwidthFor("upload", obj))

            testRepository.tcpbwOutput = output
        }

        val elapsed = Date().time - startTime.time
        // Formats milliseconds as seconds with three decimals; for example, 12345 ms logs "12.345
        // seconds".
        Log.e("SIMET", "Elapsed ${elapsed / 1000}.${"%03d".format(elapsed % 1000)} seconds in TCPBW")
    }

    /**
     * Runs the blocking Twamp tool between the twampStart and twampEnd stamps using the bare
     * hostname, while the repository keeps the prefixed hostname and first port.
     */
    private fun runTwampTest() {
        val activeLocality = testRepository.selectedLocality

        if (activeLocality.twamp == null)
            TODO("Throw (and treat) Exception.")

        testRepository.twampHostname = "ipv${testFamily}." + activeLocality.twamp[0].hostname

        testRepository.twampPort = activeLocality.twamp[0].ports[0].toInt().toString()

        val twampHostname =
            activeLocality.twamp[0].hostname

        testRepository.twampStart = Date()
        Twamp.run(twampHostname, testFamily, twampOutfile, twampErrfile)
        testRepository.twampEnd = Date()

        // Reads file and parses entire JSON output
        val output = "[" + File(twampOutfile).readText() + "]"
        val obj = Twamp.parseTwampOutput(output)
        // Mean latency, jitter and packet loss are all derived from the single parsed array.
        latencyLiveData.postValue(Twamp.getMeanLatency(obj))
        jitterLiveData.postValue(Twamp.getJitter(obj))
        packetLossLiveData.postValue(Twamp.getPacketLoss(obj))

        testRepository.twampOutput = output
    }

    /**
     * Pings only over Wi-Fi or Ethernet. A missing gateway, address or interface name ends the
     * method silently.
     */
    private fun runGatewayPingTest() {
        val connectionType =
            NetworkUtils.getConnectionType(SimetApplication.instance)

        if (connectionType !in listOf(
                R.string.testSetup_wifiConnection,
                R.string.testSetup_ethernetConnection
            )
        ) {
            return
        }

        val activeGateway =
            NetworkUtils.getActiveGateway(SimetApplication.instance) ?: return

        val gateway = activeGateway.gateway ?: return
        val activeGatewayAddress = gateway.hostAddress
        val activeInterfaceName = activeGateway.`interface` ?: return
        // Sends 10 pings through the active interface, choosing IPv6 when the gateway address is
        // an Inet6Address.
        val pingOutput = Ping.run(
            hostname = activeGatewayAddress,
            pingCount = 10,
            isIPV6 = gateway is Inet6Address,
            netInterface = activeInterfaceName
        )
        val pingParsed = Ping.parsePingOutput(pingOutput)
        // Any loss above zero marks the gateway connection unstable; this method never clears the
        // flag.
        if (pingParsed != null && pingParsed.packetLoss > 0) {
            testRepository.isConnectionToGatewayUnstable = true
        }
    }

    fun getServerName(): String {
        return testRepository.selectedLocality.name
    }

    /**
     * Called from WebView JavaScript. It reads the current tcpbw output file as written, and a
     * missing file raises FileNotFoundException to the caller.
     */
    @Throws(FileNotFoundException::class)
    @JavascriptInterface
    fun getTcpbwPoints(direction: String): String {
        val tcpbwJson = File(tcpbwOutfile).readText()
        val obj = Tcpbw.parseTcpbwOutput(tcpbwJson)
        return Tcpbw.getTcpbwPoints(direction, obj)
    }

    /**
     * Same as getTcpbwPoints, for the TWAMP output file.
     */
    @Throws(FileNotFoundException::class)
    @JavascriptInterface
    fun getTwampPoints(): String {
        val twampJson = File(twampOutfile).readText()
        val obj = Twamp.parseTwampOutput(twampJson)
        return Twamp.getTwampPoints(obj)
    }

    /**
     * Reports the same flag startTest checks, so callers know whether the bandwidth step will be
     * attempted.
     */
    fun willRunTcpbwTest(): Boolean {
        return testRepository.shouldTestBandwidth
    }
}
