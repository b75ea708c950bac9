package br.ralvaro.simet.androidma.viewmodel

import br.ralvaro.simet.androidma.view.koin
import br.ralvaro.simet.androidma.view.waitFor
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MeasurementServers

@RunWith(RobolectricTestRunner::class)
class TestSetupViewModelTest {
    private val servers = MeasurementServers()

    @After fun stop() {
        org.koin.core.context.stopKoin()
        servers.close()
    }

    private fun reachableLocalities(): List<String> {
        var names: List<String>? = null
        // observeForever has no lifecycle owner, so the callback fires on the first emission
        // without an active activity.
        TestSetupViewModel(koin(), koin(), koin()).fetchLocalities().observeForever { names = it.map { locality -> locality.name } }
        waitFor { names != null }
        return names!!
    }

    @Test
    fun monitorAnswering401OrReplyingIsReachableWithoutMonitorUrlIsNot() {
        // This locality has no serverMonitor service, so it is expected to be missing from both
        // lists below.
        servers.localities.add(servers.locality("Sem monitor", "agentRegistry", "twamp", "collector", "tcpbw"))
        // the probe's invalid token gets 401
        assertEquals(listOf("São Paulo - SP", "Rio de Janeiro - RJ"), reachableLocalities())
        // A 200 reply counts as reachable even with measureAllowed false.
        servers.monitorReply = MockResponse().setBody("""{"measureAllowed":false,"measurementToken":""}""")
        assertEquals(listOf("São Paulo - SP", "Rio de Janeiro - RJ"), reachableLocalities())
    }

    @Test
    fun monitorAnsweringOtherStatusIsUnreachable() {
        // A 500 answer from the monitor drops both default localities.
        servers.monitorReply = MockResponse().setResponseCode(500)
        assertEquals(emptyList<String>(), reachableLocalities())
    }
}
