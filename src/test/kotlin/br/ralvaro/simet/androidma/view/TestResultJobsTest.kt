/*
 * Checks the result screen, the PDF share and the tests list against reports produced by real runs
 * of the quick test. result() measures at Rio de Janeiro, lets the runner start the result screen
 * and waits until its fields are filled. The tests then compare what the screen shows with the
 * saved report, parsed by Twamp and Tcpbw.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.extensions.toHumanRedableBitsString
import br.ralvaro.simet.androidma.extensions.toHumanRedableMicrossecondsString
import br.ralvaro.simet.androidma.repository.TestRepository
import br.ralvaro.simet.androidma.repository.selector.TestSelectorRepository
import br.ralvaro.simet.networkutils.Tcpbw
import br.ralvaro.simet.networkutils.Twamp
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Inherits the measurement servers and reflector from MeasuringTest, so each test can run full
 * measurements.
 */
@RunWith(RobolectricTestRunner::class)
class TestResultJobsTest : MeasuringTest() {
    /** Measures at Rio de Janeiro and opens the result screen the runner asks for. */
    private fun result(): TestResultActivity {
        val runner = measure(servers, quickTest().putExtra("preferredLocality", "Rio de Janeiro - RJ"))
        // Advancing the clock by two seconds lets the runner start the result screen, whose intent
        // is replayed below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val result = Robolectric.buildActivity(TestResultActivity::class.java, shadowOf(runner).nextStartedActivity).setup().get()
        // Both fields are filled asynchronously. A server line naming Rio shows that this run's
        // report was loaded.
        waitFor { result.text(R.id.testResultDownloadUnitTextView).isNotEmpty() && result.text(R.id.testResultServerTextView).contains("Rio") }
        return result
    }

    private fun TestResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun job9_resultShowsSavedReportChartNewTestAndClose() {
        val result = result()
        val saved = io { koin<TestReportDao>().getAllReports() }.single()
        // The raw twamp and tcpbw tables are parsed with the library's own functions, so the
        // figures on screen can be recomputed here.
        val rtts = Twamp.parseTwampOutput(saved.getRowBy("twamp")!!.table)
        val transfers = Tcpbw.parseTcpbwOutput(saved.getRowBy("tcpbw")!!.table)
        // The saved twamp table holds 200 round-trip samples.
        assertEquals(200, rtts.size)
        // The latency line must be the label plus the mean of those samples, formatted in
        // microseconds.
        assertEquals("LATÊNCIA\n" + Twamp.getMeanLatency(rtts).toHumanRedableMicrossecondsString(), result.text(R.id.testResultLatencyTextView))
        assertEquals("PERDA\n0%", result.text(R.id.testResultPacketLossTextView))
        assertTrue(result.text(R.id.testResultJitterTextView).startsWith("JITTER\n"))
        val download = Tcpbw.getMeanBandwidthFor("download", transfers).toHumanRedableBitsString()
        // Only the value part of the formatted download is compared, because the unit sits in its
        // own view.
        assertEquals(download.value, result.text(R.id.testResultDownloadMetricTextView))
        assertEquals("Mbit/s", result.text(R.id.testResultUploadUnitTextView))
        assertEquals(result.getString(R.string.testResult_stableConnection), result.text(R.id.testResultConnectivityTextView))
        assertTrue(result.text(R.id.testResultDateTimeTextView).isNotEmpty())
        val chart = result.findViewById<WebView>(R.id.testResultWebviewBandwidth)
        assertEquals("file:///android_asset/render-result-chart.html", shadowOf(chart).lastLoadedUrl)
        assertEquals(View.VISIBLE, chart.visibility)

        result.findViewById<View>(R.id.testResultNewTestCardView).performClick()
        val again = shadowOf(result).nextStartedActivity
        // The new-test card carries the shown report's locality, so the quick setup below picks
        // Rio de Janeiro again.
        assertEquals("Rio de Janeiro - RJ", again.getStringExtra("preferredLocality"))
        val setup = Robolectric.buildActivity(TestQuickSetupActivity::class.java, again).setup().get()
        waitFor { setup.isFinishing }
        assertEquals("Rio de Janeiro - RJ", koin<TestRepository>().selectedLocality.name)
        assertTrue(result.isFinishing)

        (result.findViewById<View>(R.id.testResultLatencyTextView).parent as View).performClick()
        assertEquals(MetricsExplanationActivity::class.java.name, shadowOf(result).nextStartedActivity.component!!.className)
        // This second result screen is built with no intent and only checks that the close icon
        // finishes it.
        val other = Robolectric.buildActivity(TestResultActivity::class.java).setup().get()
        other.findViewById<View>(R.id.testResultCloseImageView).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun job10_pdfMenuWritesTheReportAndSharesIt() {
        val result = result()
        shadowOf(result).clickMenuItem(R.id.menuTestResultGeneratePdf)
        // The menu writes the PDF under filesDir/reports, and its first four bytes must be the
        // %PDF header.
        val report = File(result.filesDir, "reports/report.pdf")
        assertEquals("%PDF", report.readBytes().copyOf(4).decodeToString())
        val share = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        // The file is shared through a content URI of the app's provider, not as a file path.
        assertEquals(Uri.parse("content://br.ralvaro.simet.androidma.provider/reports/report.pdf"), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun job11_testsListShowsReportsAndOpensTheTappedOne() {
        measure(servers)
        // This makes two reports: São Paulo by default, then Rio de Janeiro.
        measure(servers, quickTest().putExtra("preferredLocality", "Rio de Janeiro - RJ"))
        val main = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.mainNavigationBottomNavigationView).selectedItemId = R.id.mainBottomNavigationTests
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<ListView>(R.id.testListFragmentListView)
        // Both the adapter count and the laid-out rows must reach two before a row can be read.
        waitFor { list.adapter?.count == 2 && list.childCount == 2 }
        assertTrue(list.getChildAt(0).findViewById<TextView>(R.id.listTestLatencyTextView).text.contains(Regex("[μm]s$")))

        // Position 1 is the older report, because the list shows newest first. The tap stores that
        // report's id in TestSelectorRepository.
        shadowOf(list).performItemClick(1)
        val opened = shadowOf(main).nextStartedActivity
        val oldest = io { koin<TestReportDao>().getAllReports() }.last().report
        assertEquals(oldest.reportId, koin<TestSelectorRepository>().testId)
        val result = Robolectric.buildActivity(TestResultActivity::class.java, opened).setup().get()
        waitFor { result.text(R.id.testResultServerTextView).isNotEmpty() }
        // The opened result shows the oldest report's locality, which is São Paulo.
        assertTrue(result.text(R.id.testResultServerTextView).contains(oldest.localityName))
        assertEquals("São Paulo - SP", oldest.localityName)
    }
}
