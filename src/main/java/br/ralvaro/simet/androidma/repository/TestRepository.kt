/*
 * Collects the timestamps, statuses and outputs of one measurement run in mutable fields, then
 * turns them into a stored report with one row per step. Callers reset the fields with
 * startNewTest, fill them as the run proceeds, and then call saveTestInDatabase. Saving needs
 * testStart, twampStart and twampEnd to be set. attemptToSendUnsentReports later reads every
 * unsent report from the DAO, posts it to the first collector of selectedLocality, and marks it as
 * sent.
 */
package br.ralvaro.simet.androidma.repository

import android.location.Location
import android.util.Log
import br.ralvaro.simet.androidma.SimetApplication
import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.extensions.getLMAPOutput
import br.ralvaro.simet.androidma.model.agentRegistry.AgentRegistryAgentInformation
import br.ralvaro.simet.androidma.model.lmapReport.LMAPReport
import br.ralvaro.simet.androidma.model.lmapReport.TestReport
import br.ralvaro.simet.androidma.model.lmapReport.TestStepResult
import br.ralvaro.simet.androidma.model.serviceList.Locality
import br.ralvaro.simet.androidma.utils.createLmapCollectorRetrofit
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.stream.MalformedJsonException
import java.io.File
import java.util.Date

class TestRepository (val testReportDao: TestReportDao) {

    /**
     * Must be assigned before saving or sending, because reading it uninitialized throws;
     * isTestConfigured lets callers check this first.
     */
    lateinit var selectedLocality: Locality
    private var agentIdValue: String = ""
    var agentInfo: AgentRegistryAgentInformation? = null

    // Test start timestamp
    var testStart: Date? = null

    // Twamp test
    var twampStart: Date? = null
    var twampEnd: Date? = null
    var twampStatus = 0
    var twampHostname = ""
    var twampPort = ""
    var twampOutput = ""
    var simetboxTwampOutput = ""

    // TCPBW server
    var shouldTestBandwidth: Boolean = false
    var tcpbwHostname = ""
    var tcpbwPort = ""

    // TCPBW
    var tcpbwStart: Date? = null
    var tcpbwEnd: Date? = null
    var tcpbwStatus = 0
    var tcpbwOutput = ""


    // GPS data
    var location: Location? = null
    var locationEnd: Date? = null

    // Local METER connection status
    var isConnectionToGatewayUnstable = false

    fun isTestConfigured() : Boolean {
        return this::selectedLocality.isInitialized
    }

    fun setAgentId(agentId: String) {
        this.agentIdValue = agentId
    }

    /**
     * Returns agentInfo's agentId, or an empty string when agentInfo or its id is null.
     */
    fun getAgentId(): String {
        return if (agentInfo != null && agentInfo!!.agentId!= null) {
            agentInfo!!.agentId!!
        } else {
            ""
        }
    }

    /**
     * Clears timestamps, outputs, location and the instability flag so a new report does not carry
     * data from the previous run. Statuses, hostnames, ports, shouldTestBandwidth and agentInfo
     * keep their old values.
     */
    fun startNewTest() {
        testStart = null
        twampStart = null
        twampEnd = null
        tcpbwStart = null
        tcpbwEnd = null
        locationEnd = null
        location = null

        twampOutput = ""
        simetboxTwampOutput = ""
        tcpbwOutput = ""

        isConnectionToGatewayUnstable = false
    }

    /**
     * Builds one report plus one step result per measured step, then returns the generated report
     * id. Throws NullPointerException if testStart, twampStart or twampEnd is null.
     */
    fun saveTestInDatabase(): Long {

        val results: ArrayList<TestStepResult> = arrayListOf()

        val report = TestReport(testStart!!, getAgentId()).apply {
            localityName = selectedLocality.name
            isLocalConnectionUnstable = isConnectionToGatewayUnstable
        }

        results.add(
            TestStepResult(
                testStart!!, twampStart!!, twampEnd!!,
                twampStatus, "simet2_simet-android_twamp", twampOutput, emptyList()).apply {
                    parameters.addProperty("host", twampHostname)
                    parameters.add("port", JsonArray().apply {
                        add(this@TestRepository.twampPort)
                    })
            }
        )

        // The box TWAMP step reuses the phone's TWAMP times and status. It is added only when box
        // output exists, and startNewTest resets that output to empty.
        if (simetboxTwampOutput.isNotEmpty()) {
            results.add(
                TestStepResult(testStart!!, twampStart!!, twampEnd!!,
                    twampStatus, "simet2_simet-simetbox_twamp",
                    simetboxTwampOutput, emptyList())
            )
        }

        // A bandwidth row is written only when tcpbwEnd is set, so a skipped bandwidth test leaves
        // no row. In that case tcpbwStart must also be set.
        if (tcpbwEnd != null) {
            results.add(TestStepResult(
                testStart!!,
                tcpbwStart!!,
                tcpbwEnd!!,
                tcpbwStatus, "simet2_simet-android_tcpbw", tcpbwOutput, emptyList()).apply {
                    parameters.addProperty("host", tcpbwHostname)
                    parameters.add("port", JsonArray().apply {
                        add(this@TestRepository.tcpbwPort)
                    })
                }
            )
        }

        Log.e("SIMET", "Location: $location")
        // The location step runs from testStart to locationEnd with status 0, so locationEnd must
        // be set whenever location is.
        if (location != null) {
            results.add(
                TestStepResult(testStart!!, testStart!!,
                    locationEnd!!, 0,
                    "simet2_simet-android_geolocation",
                    location!!.getLMAPOutput(locationEnd!!),
                    emptyList()
                )
            )
        }

        if (agentInfo != null) {
            results.add(
                TestStepResult(testStart!!, testStart!!,
                    testStart!!, 0,
                    "simet2_simet-android_agent-info",
                    agentInfo!!.getLMAPOutput(),
                    emptyList()
                )
            )
        }

        val reportId = testReportDao.insertNewReport(report)
        // Rows need the id returned by the report insert, so this step must come after
        // insertNewReport.
        results.forEach { it.parentReportId = reportId }
        testReportDao.insertReportRows(results)

        return reportId
    }

    suspend fun attemptToSendUnsentReports() {
        val newReports = testReportDao.getUnsentReports()
        for(newReport in newReports) {
            try {
                val lmapReport = LMAPReport.fromTestReport(newReport)
                val report = Gson().toJson(lmapReport)
                val service = selectedLocality.collector?.get(0)
                if(selectedLocality.collector != null && service != null) {
                    Log.e("SIMET", "Sending report with id ${newReport.report.reportId}")
                    val baseAddress = "https://${service.hostname}:${service.ports[0].toInt()}/${service.basePath}"
                    val collectorService = createLmapCollectorRetrofit(baseAddress)

                    val token = "Bearer ${agentInfo?.agentToken}"
                    collectorService.postReport(token, lmapReport)
                    // The report is marked sent only after postReport returns normally. Any other
                    // exception leaves it unsent, so the next call tries it again.
                    testReportDao.setReportSent(newReport.report.reportId, true)
                    Log.e("SIMET", "Sent report with id ${newReport.report.reportId.toString()}")
                }
                // This file is overwritten for each report, so afterwards it holds the last one
                // serialized.
                File("${SimetApplication.instance.filesDir}/report.txt").writeText(
                    report
                )
            } catch (e: com.google.gson.stream.MalformedJsonException) {
                // A report that can't be serialized is discarded
                testReportDao.removeReportRows(newReport.resultRows)
                // Result rows are removed before their parent report.
                testReportDao.removeReport(newReport.report)
            } catch (e: Exception) {
                Log.e("SIMET", "Erro no envio: ${e.message}")
            }
        }
    }

}
