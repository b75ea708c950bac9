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
import stubs.BoxStandIn
import java.io.File

/** Start command (README): `mvn -q test -Dtest=AppLauncher`. Robolectric is the host; PNGs go to target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @After fun stopDi() = org.koin.core.context.stopKoin()

    @Test
    fun launch() {
        println("STEP application: ${RuntimeEnvironment.getApplication().javaClass.simpleName} started")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("STEP launcher: ${splash.javaClass.simpleName}")

        val eula = next(splash)
        shot(eula, "01-eula")

        eula.findViewById<android.view.View>(R.id.eulaAcceptanceAcceptButton).performClick()
        println("STEP click: accept button")
        val main = next(eula)
        shadowOf(main).lastRequestedPermission?.let { println("STEP permission asked: ${it.requestedPermissions.joinToString()}") }
        shot(main, "02-dashboard")

        // the box list from the main menu, with the box stand-in as the network's gateway
        BoxStandIn().use { box ->
            box.becomeGateway(RuntimeEnvironment.getApplication())
            println("STEP box stand-in: https://${box.address}/ubus, gateway of the active network")
            shadowOf(main).clickMenuItem(R.id.menuMainActivitySimetbox)
            println("STEP menu: ${main.getString(R.string.menu_simetbox)}")
            val list = next(main)
            val listView = list.findViewById<ListView>(R.id.simetboxListListView)
            waitFor { listView.adapter?.count == 1 }
            shot(list, "03-box-list")
            listView.performItemClick(listView.adapter.getView(0, null, listView), 0, 0)
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(box.rootPassword)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            println("STEP click: box, root password typed, ${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}")
            waitFor { shadowOf(list).peekNextStartedActivity() != null }
            val detail = next(list)
            waitFor { detail.findViewById<TextView>(R.id.simetboxDetailsAgentId).text.isNotEmpty() }
            shot(detail, "04-box-detail")
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) idle()
    }

    /** Starts the activity that [from] asked for, as the host would. */
    private fun next(from: Activity): Activity {
        idle()
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        println("STEP start: ${from.javaClass.simpleName} -> ${cls.simpleName}")
        return activity
    }

    private fun shot(activity: Activity, name: String) {
        idle()
        val v = activity.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("STEP screen: ${activity.javaClass.simpleName} ${v.width}x${v.height} -> $file")
    }

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}
