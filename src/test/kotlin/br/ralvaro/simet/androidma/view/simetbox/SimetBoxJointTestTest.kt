package br.ralvaro.simet.androidma.view.simetbox

import android.widget.TextView
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.model.simetbox.SimetBox
import br.ralvaro.simet.androidma.repository.SimetboxRepository
import br.ralvaro.simet.androidma.repository.selector.SimetboxSelector
import br.ralvaro.simet.androidma.view.io
import br.ralvaro.simet.androidma.view.MeasuringTest
import br.ralvaro.simet.androidma.view.koin
import br.ralvaro.simet.androidma.view.measure
import br.ralvaro.simet.androidma.view.waitFor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.BoxStandIn

@RunWith(RobolectricTestRunner::class)
class SimetBoxJointTestTest : MeasuringTest() {
    private val box = BoxStandIn()

    @After fun closeBox() = box.close()

    @Test fun job24_boxAndPhoneBothMeasureAndBothFiguresShown() {
        box.becomeGateway(RuntimeEnvironment.getApplication())
        val simetbox = SimetBox(box.address).apply { rootUser = "root"; rootPassword = "admin" }
        io { koin<SimetboxRepository>().login(simetbox) } // as the box list does on choosing it
        SimetboxSelector.selectedSimetBox = simetbox

        val setup = Robolectric.buildActivity(SimetBoxTestSetupActivity::class.java).setup().get()
        // Setup must have finished before its started intent is read on the next line; reading
        // that intent earlier could give nothing to build the runner from.
        waitFor { setup.isFinishing }
        val runner = Robolectric.buildActivity(SimetBoxTestRunnerActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        val status = runner.findViewById<TextView>(R.id.testRunnerStatusTextView)
        waitFor { status.text == runner.getString(R.string.testRunner_testFinished) }
        // single() throws unless exactly one report is stored, so this relies on an empty report
        // table at the start of the test.
        val report = io { koin<TestReportDao>().getAllReports() }.single()
        // substringAfter returns the whole string when "simet-" is absent, so a task name without
        // that prefix is compared as it stands.
        assertEquals(listOf("android_twamp", "simetbox_twamp", "android_tcpbw", "android_agent-info"),
            report.resultRows.map { it.task.substringAfter("simet-") })

        // Runs work posted to the main looper within two seconds of fake time before the result
        // intent is taken from the runner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val result = Robolectric.buildActivity(SimetBoxTestResultActivity::class.java, shadowOf(runner).nextStartedActivity).setup().get()
        val figures = listOf(R.id.testRunnerLatencyTextViewAndroid, R.id.testRunnerJitterTextViewAndroid, R.id.testRunnerPacketLossTextViewAndroid,
            R.id.testRunnerLatencyTextViewSimetbox, R.id.testRunnerJitterTextViewSimetbox, R.id.testRunnerPacketLossTextViewSimetbox)
            .map { result.findViewById<TextView>(it) }
        waitFor { figures.none { it.text.endsWith("--") } }
        // matches needs the whole text to fit, for example "LATÊNCIA\n12,5 ms". Packet loss must
        // read exactly "PERDA\n0%".
        figures.forEach { assertTrue(it.text.toString(), it.text.matches(Regex("(LATÊNCIA|JITTER)\n[\\d.,]+ [μm]s|PERDA\n0%"))) }

        // a phone test after it carries no box rows
        measure(servers)
        // The three names have the "android_" prefix stripped. Rows like "simetbox_twamp" from the
        // joint run would not fit this list.
        assertEquals(listOf("twamp", "tcpbw", "agent-info"),
            io { koin<TestReportDao>().getAllReports() }.first().resultRows.map { it.task.substringAfter("android_") })
    }
}
