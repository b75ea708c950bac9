package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.os.Looper
import br.ralvaro.simet.androidma.dao.TestReportDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MeasurementServers
import stubs.TwampReflector

/** Runs the main looper until [done] holds (30 s at most). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

/** Room refuses the main thread, which is the test's. */
fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

fun quickTest(): Intent =
    Intent(RuntimeEnvironment.getApplication(), TestQuickSetupActivity::class.java).putExtra("shouldTestBandwidth", true)

/** A quick test from TestQuickSetupActivity started with [intent], run until the collector holds its report. */
fun measure(servers: MeasurementServers, intent: Intent = quickTest()): TestRunnerActivity {
    val setup = Robolectric.buildActivity(TestQuickSetupActivity::class.java, intent).setup().get()
    waitFor { setup.isFinishing }
    val sent = servers.reports.size
    val runner = Robolectric.buildActivity(TestRunnerActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
    waitFor { servers.reports.size > sent && io { koin<TestReportDao>().getUnsentReports() }.isEmpty() }
    return runner
}

/** Tests that measure: the measurement servers and the TWAMP reflector are up, and go down with Koin after each test. */
abstract class MeasuringTest {
    protected val servers = MeasurementServers()
    private val reflector = TwampReflector()

    @After fun stop() {
        org.koin.core.context.stopKoin()
        servers.close()
        reflector.close()
    }
}
