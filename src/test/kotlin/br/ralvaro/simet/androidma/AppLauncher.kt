/*
 * Drives the app from launch to the box detail screen under Robolectric, saving a PNG of each
 * screen and printing STEP lines. The run passes through the EULA and the dashboard, runs a quick
 * test whose report reaches MeasurementServers, and then opens the box list with BoxStandIn as the
 * gateway and logs in. Robolectric records started activities but does not start them, so next()
 * builds whatever the previous activity asked for; waitFor and idle() let background work post its
 * results to the main looper before each check.
 */
package br.ralvaro.simet.androidma

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.ralvaro.simet.androidma.view.SplashActivity
import br.ralvaro.simet.androidma.view.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import stubs.BoxStandIn
import stubs.MeasurementServers
import stubs.TwampReflector

/** Start command (README): `mvn -q test -Dtest=AppLauncher`. Robolectric is the host; PNGs go to target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    /**
     * The application starts Koin in each test's fresh application, so Koin is stopped afterwards
     * to let the next test start it again.
     */
    @After fun stopDi() = org.koin.core.context.stopKoin()

    @Test
    fun launch() = MeasurementServers().use { servers -> TwampReflector().use {
        println("STEP application: ${RuntimeEnvironment.getApplication().javaClass.simpleName} started")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("STEP launcher: ${splash.javaClass.simpleName}")

        val eula = next(splash)
        shot(eula, "01-eula")

        eula.findViewById<android.view.View>(R.id.eulaAcceptanceAcceptButton).performClick()
        println("STEP click: accept button")
        val main = next(eula)
        // lastRequestedPermission is null when the dashboard asked for no permission, and then
        // nothing is printed.
        shadowOf(main).lastRequestedPermission?.let { println("STEP permission asked: ${it.requestedPermissions.joinToString()}") }
        shot(main, "02-dashboard")

        // a quick test from the Dashboard's round button, against the stand-ins in stubs/
        main.findViewById<android.view.View>(R.id.testRunnerOuterButtonCardView).performClick()
        println("STEP click: round button")
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
            println("STEP dialog: ${it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text}")
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            println("STEP click: ${it.getButton(DialogInterface.BUTTON_POSITIVE).text}")
        }
        val setup = next(main)
        // The setup screen is finished only after it has started the runner, so its next intent is
        // read only after that.
        waitFor { setup.isFinishing }
        val runner = next(setup)
        val status = runner.findViewById<TextView>(R.id.testRunnerStatusTextView)
        waitFor { status.text == runner.getString(R.string.testRunner_testFinished) }
        shot(runner, "03-runner")
        // Runs the main-looper tasks due within the next two seconds, so that work posted with a
        // delay has run before next(runner) looks for the result screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val result = next(runner)
        // Both conditions are awaited: the upload figure on screen and at least one report
        // received by the collector.
        waitFor { result.findViewById<TextView>(R.id.testResultUploadUnitTextView).text.isNotEmpty() && servers.reports.isNotEmpty() }
        shot(result, "04-result")
        // The second element of each recorded report is its body, parsed here as JSON to read
        // agent-id.
        println("STEP collector: ${servers.reports.size} report(s), agent ${JSONObject(servers.reports[0].second).getString("agent-id")}, ${servers.reports[0].second.length} bytes of LMAP JSON")

        // the box list from the main menu, with the box stand-in as the network's gateway
        BoxStandIn().use { box ->
            box.becomeGateway(RuntimeEnvironment.getApplication())
            println("STEP box stand-in: https://${box.address}/ubus, gateway of the active network")
            shadowOf(main).clickMenuItem(R.id.menuMainActivitySimetbox)
            println("STEP menu: ${main.getString(R.string.menu_simetbox)}")
            val list = next(main)
            val listView = list.findViewById<ListView>(R.id.simetboxListListView)
            // The lookup posts its list from an IO coroutine, so the test waits until the adapter
            // holds exactly the one box.
            waitFor { listView.adapter?.count == 1 }
            shot(list, "05-box-list")
            // Clicking with the adapter's own row view fires the activity's item listener, which
            // opens the password dialog.
            listView.performItemClick(listView.adapter.getView(0, null, listView), 0, 0)
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(box.rootPassword)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            println("STEP click: box, root password typed, ${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}")
            // The login runs in the background, so the test waits until the detail activity has
            // been requested.
            waitFor { shadowOf(list).peekNextStartedActivity() != null }
            val detail = next(list)
            waitFor { detail.findViewById<TextView>(R.id.simetboxDetailsAgentId).text.isNotEmpty() }
            shot(detail, "06-box-detail")
        }
    } }

    /** Starts the activity that [from] asked for, as the host would. */
    private fun next(from: Activity): Activity {
        // Pending main-looper work runs first, so an activity started from a posted task is
        // recorded before it is read.
        idle()
        // nextStartedActivity removes the intent it returns; if none was started, the component!!
        // on the next line throws.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // Building with the recorded intent gives the new activity its extras; setup runs it
        // through create, start and resume.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        println("STEP start: ${from.javaClass.simpleName} -> ${cls.simpleName}")
        return activity
    }

    private fun shot(activity: Activity, name: String) {
        idle()
        val v = activity.window.decorView
        // A decor view not yet laid out has size 0, and createBitmap rejects a zero width or
        // height, hence the floor of 1.
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("STEP screen: ${activity.javaClass.simpleName} ${v.width}x${v.height} -> $file")
    }

    /**
     * Five rounds of idling, 20 ms apart, give background threads time to post their results to
     * the main looper between rounds.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}
