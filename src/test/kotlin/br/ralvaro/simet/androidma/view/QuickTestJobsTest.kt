/*
 * Runs the quick-test flow end to end against the measurement servers that MeasuringTest brings up
 * for each test. It covers the dashboard's confirmation, choosing a locality in the quick setup
 * and in the setup fragment, the runner's measurement and saving, and the report sent to the
 * collector. Failures are forced through servers.monitorReply or by closing the servers. Results
 * are read back from the Koin-provided TestRepository and TestReportDao. io moves Room calls off
 * the main thread, and waitFor idles the looper until background work is done.
 */
package br.ralvaro.simet.androidma.view

import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.dao.TestReportDao
import br.ralvaro.simet.androidma.repository.TestRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * MeasuringTest starts the servers and the reflector with every test instance and closes them,
 * together with Koin, after each test.
 */
@RunWith(RobolectricTestRunner::class)
class QuickTestJobsTest : MeasuringTest() {
    @Test
    fun job5_dashboardButtonAsksOnMobileNetworkThenQuickSetupOpensRunner() {
        val main = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().get()
        val asked = mutableListOf<Intent>()
        // The dashboard card is clicked twice, and its dialog is answered once with yes and once
        // with no. The intent each answer starts is kept.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            main.findViewById<android.view.View>(R.id.testRunnerOuterButtonCardView).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            asked.add(shadowOf(main).nextStartedActivity)
        }
        // Yes asks the quick setup to test bandwidth; no asks it not to.
        assertEquals(listOf(true, false), asked.map { it.getBooleanExtra("shouldTestBandwidth", false) })

        // The yes intent is replayed here. The quick setup finishes itself once it has chosen a
        // locality and started the runner.
        val setup = Robolectric.buildActivity(TestQuickSetupActivity::class.java, asked[0]).setup().get()
        waitFor { setup.isFinishing }
        assertEquals(TestRunnerActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        // São Paulo - SP is the first of the two localities that the setup fragment lists in job6.
        assertEquals("São Paulo - SP", koin<TestRepository>().selectedLocality.name)
        assertTrue(koin<TestRepository>().shouldTestBandwidth)
    }

    @Test
    fun job5_noReachableLocalityShowsToast() {
        // A 503 from the monitor leaves no locality reachable. Setup then finishes without
        // starting the runner and toasts the setup error.
        servers.monitorReply = MockResponse().setResponseCode(503)
        val setup = Robolectric.buildActivity(TestQuickSetupActivity::class.java).setup().get()
        waitFor { setup.isFinishing }
        assertNull(shadowOf(setup).nextStartedActivity)
        assertEquals(setup.getString(R.string.testSetup_setupError), ShadowToast.getTextOfLatestToast())

        servers.close() // no service list either
        // Resetting the toast record makes the next assertion see only the toast from the second
        // run.
        ShadowToast.reset()
        val offline = Robolectric.buildActivity(TestQuickSetupActivity::class.java).setup().get()
        waitFor { offline.isFinishing }
        assertEquals(setup.getString(R.string.testSetup_setupError), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job6_setupFragmentListsReachableLocalitiesAndStartsRunner() {
        val main = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.mainNavigationBottomNavigationView).selectedItemId = R.id.mainBottomNavigationOthers
        shadowOf(Looper.getMainLooper()).idle()
        val spinner = main.findViewById<Spinner>(R.id.testSetupLocalitySpinner)
        // The spinner stays disabled until the reachable localities are loaded.
        waitFor { spinner.isEnabled }
        assertEquals(listOf("São Paulo - SP", "Rio de Janeiro - RJ"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        spinner.setSelection(1)
        main.findViewById<Switch>(R.id.testSetupBandwidthEnableSwitch).isChecked = false
        // Idling delivers the selection and switch changes before the start button reads them.
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<Button>(R.id.testSetupStartTestButton).performClick()

        assertEquals(TestRunnerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The choice made in the fragment stays in TestRepository for the runner.
        assertEquals("Rio de Janeiro - RJ", koin<TestRepository>().selectedLocality.name)
        assertFalse(koin<TestRepository>().shouldTestBandwidth)
    }

    @Test
    fun job6_startWithoutLocalityShowsToast() {
        // no locality reachable, then no service list at all
        for (failure in listOf({ servers.monitorReply = MockResponse().setResponseCode(500) }, { servers.close() })) {
            // The failures add up: the second pass closes the servers on top of the 500 reply set
            // in the first.
            failure()
            ShadowToast.reset()
            val main = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().get()
            main.findViewById<BottomNavigationView>(R.id.mainNavigationBottomNavigationView).selectedItemId = R.id.mainBottomNavigationOthers
            shadowOf(Looper.getMainLooper()).idle()
            val start = main.findViewById<Button>(R.id.testSetupStartTestButton)
            // The button becomes enabled even though no locality was found, and clicking it toasts
            // a request to configure the locality.
            waitFor { start.isEnabled }
            start.performClick()
            assertEquals("Por favor, configure a sua localidade corretamente.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun job7_runnerRegistersMeasuresSavesAndOpensResult() {
        // measure returns once the collector has received a new report and the DAO holds no unsent
        // reports.
        val runner = measure(servers)
        val dao = koin<TestReportDao>()
        val first = io { dao.getAllReports() }.single()
        // Task names are compared without their android_ prefix, in the order the report stores
        // its rows. substringAfter keeps a name whole if it lacks the prefix.
        assertEquals(listOf("twamp", "tcpbw", "agent-info"), first.resultRows.map { it.task.substringAfter("android_") })
        assertEquals(runner.getString(R.string.testRunner_testFinished), runner.findViewById<TextView>(R.id.testRunnerStatusTextView).text)
        // The latency line is the label, a newline, a number with dot or comma, a space and a unit
        // of μs or ms, for example the label followed by 12,3 ms.
        assertTrue(runner.findViewById<TextView>(R.id.testRunnerLatencyTextView).text.matches(Regex("LATÊNCIA\n[\\d.,]+ [μm]s")))
        assertEquals("Mbit/s", runner.findViewById<TextView>(R.id.testRunnerDownloadUnitTextView).text)
        assertEquals("Mbit/s", runner.findViewById<TextView>(R.id.testRunnerUploadUnitTextView).text)
        // Advancing the looper clock by two seconds lets the delayed start of the result screen
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(TestResultActivity::class.java.name, shadowOf(runner).nextStartedActivity.component!!.className)
        assertTrue(runner.isFinishing)

        // the next run updates the saved agent (same id, its token) and keeps the location the activity got
        val next = Robolectric.buildActivity(TestRunnerActivity::class.java).create().get()
        // The location is set before the looper is idled, so the run started by create finds it.
        next.viewModel.lastLocation = Location("fused").apply { latitude = -23.55; longitude = -46.63 }
        waitFor { io { dao.getAllReports() }.size == 2 && servers.reports.size == 2 }
        // first() is the second run's report, since the DAO lists newest first; the tests list
        // test relies on the same order.
        val second = io { dao.getAllReports() }.first()
        // There is still a single agent, so the second run reused agent-1 instead of registering
        // another one.
        assertEquals(mapOf("agent-1" to servers.agents["agent-1"]), servers.agents)
        assertEquals("agent-1", second.report.agentId)
        // The geolocation row holds, in quotes, the latitude and longitude set on the view model.
        assertTrue(second.getRowBy("geolocation")!!.table.contains("\"-23.55\", \"-46.63\""))
    }

    @Test
    fun job8_collectorReceivesEachReportWithAgentToken() {
        measure(servers)
        // Each entry pairs the Authorization header with the JSON body, and single() fails if the
        // collector got more than one report.
        val (authorization, json) = servers.reports.single()
        assertEquals("Bearer " + servers.agents["agent-1"], authorization)
        assertEquals("agent-1", JSONObject(json).getString("agent-id"))
        // After the collector accepts it, the saved report is flagged as sent.
        assertTrue(io { koin<TestReportDao>().getAllReports() }.single().report.sentToCollector)
    }
}
