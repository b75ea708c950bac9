/*
 * Builds test reports with TestRepository, stores them through saveTestInDatabase and sends the
 * unsent ones to MeasurementServers as LMAP JSON. The checks cover the date and field format of a
 * sent report, a report whose TWAMP table cannot be parsed, a report already marked sent, and a
 * report the collector refuses. Setup picks the first locality and registers an agent, because
 * both go into each report.
 */
package br.ralvaro.simet.androidma.repository

import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.view.io
import br.ralvaro.simet.androidma.view.koin
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MeasurementServers

@RunWith(RobolectricTestRunner::class)
class TestRepositoryTest {
    private val servers = MeasurementServers()
    private val repository = koin<TestRepository>()
    private val dao = koin<TestReportDao>()
    /**
     * The second table entry holds one row whose value at index 7 is 180, checked after the report
     * is sent.
     */
    private val twamp = """[{"row":[]},{"row":[{"value":["0","","","","","","","180"]}]}]"""

    @Before fun setUp() {
        // The first locality returned by fetchServices("") becomes the report's locality.
        repository.selectedLocality = runBlocking { koin<ServiceListRepository>().fetchServices("") }[0]
        val agents = AgentRegistryRepository()
        // Registration yields agent-1, whose id must appear as agent-id in the report.
        runBlocking { agents.getAgent("https://localhost:443/agent-registry/") }
        repository.agentInfo = agents.agentInformation
    }

    @After fun stop() {
        org.koin.core.context.stopKoin()
        servers.close()
    }

    /**
     * Start and end times lie one second apart, which fixes the start and end strings checked
     * below; the returned id is that of the stored report.
     */
    private fun save(twampTable: String): Long {
        repository.testStart = Date(1_700_000_000_000)
        repository.twampStart = Date(1_700_000_001_000)
        repository.twampEnd = Date(1_700_000_002_000)
        repository.twampHostname = "ipv4.localhost"
        repository.twampPort = "862"
        repository.twampOutput = twampTable
        return io { repository.saveTestInDatabase() }
    }

    @Test
    fun unsentReportsGoAsLmapJsonMalformedRowDroppedSentOnesStay() {
        save(twamp)
        // The second report is marked as sent, so it must not reach the collector.
        save(twamp).also { io { dao.setReportSent(it, true) } }
        // A table that cannot be parsed as JSON.
        save("""[{"row": [""")
        io { repository.attemptToSendUnsentReports() }

        // No report stays unsent afterwards, including the one whose table could not be parsed.
        assertEquals(emptyList<Any>(), io { dao.getUnsentReports() })
        // Exactly two reports arrive, the good one first, then the one with the bad table.
        val (good, malformed) = servers.reports.map { JSONObject(it.second) }
        assertEquals(2, servers.reports.size)
        // The malformed report keeps only its agent-info task; its TWAMP result is dropped.
        assertEquals(listOf("simet2_simet-android_agent-info"), malformed.getJSONArray("result").let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("task") } })

        // testStart is written as a UTC ISO-8601 time to the second, with a trailing Z.
        assertEquals("2023-11-14T22:13:20Z", good.getString("date"))
        assertEquals("agent-1", good.getString("agent-id"))
        val row = good.getJSONArray("result").getJSONObject(0)
        assertEquals("2023-11-14T22:13:21Z", row.getString("start"))
        assertEquals("2023-11-14T22:13:22Z", row.getString("end"))
        assertEquals("simet2_simet-android_twamp", row.getString("task"))
        assertEquals("180", row.getJSONArray("table").getJSONObject(1).getJSONArray("row").getJSONObject(0).getJSONArray("value").getString(7))
        // parameters carries the host and the port as a one-element array of strings.
        assertEquals("""{"host":"ipv4.localhost","port":["862"]}""", row.getJSONObject("parameters").toString())
        // The tag array is present but empty.
        assertEquals(0, row.getJSONArray("tag").length())
    }

    @Test
    fun reportRefusedByCollectorStaysUnsent() {
        // The collector rejects this token, so the report stays in the database as unsent and none
        // is recorded as received.
        repository.agentInfo = repository.agentInfo!!.copy(agentToken = "recusado")
        save(twamp)
        io { repository.attemptToSendUnsentReports() }
        assertEquals(1, io { dao.getUnsentReports() }.size)
        assertEquals(0, servers.reports.size)
    }
}
