/*
 * Drives MainNavigationActivity under Robolectric through its bottom tabs, options menu, hidden
 * debug item and dashboard link, checking which fragment fills the container and which intents
 * leave the screen. The helpers chain together: start builds and idles the activity, tab switches
 * the bottom navigation and idles again, and shown reads the fragment now in the container. So
 * every check runs after posted work has settled. Started intents come from the shadow's queue,
 * and each nextStartedActivity call takes exactly one intent off it.
 */
package br.ralvaro.simet.androidma.view

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import br.ralvaro.simet.androidma.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 3 (main navigation), 4 (debug info) and 12 (metrics explanation). */
@RunWith(RobolectricTestRunner::class)
class MainNavigationTest {
    /**
     * Clears the global Koin context after each test, so objects created for one test do not reach
     * the next.
     */
    @After fun stopDi() = org.koin.core.context.stopKoin()

    /**
     * Five looper passes with a 20 ms pause between them, about 100 ms in all, give work posted
     * from other threads a few chances to reach the main thread and run.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * setup takes the activity through create, start and resume. Idling afterwards lets the first
     * fragment transaction and the permission request complete before any assertion.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainNavigationActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Setting selectedItemId runs the same listener as a tap. Returning the activity through also
     * lets a call chain straight into shown().
     */
    private fun MainNavigationActivity.tab(id: Int) = also {
        findViewById<BottomNavigationView>(R.id.mainNavigationBottomNavigationView).selectedItemId = id
        idle()
    }

    private fun MainNavigationActivity.shown() = supportFragmentManager.findFragmentById(R.id.mainNavigationView)

    @Test
    fun tabsSwapFragmentsMenuOpensPagesAndLocationIsAsked() {
        val main = start()
        // A plain start asks for exactly one permission, fine location.
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertTrue(main.shown() is DashboardFragment)
        assertTrue(main.tab(R.id.mainBottomNavigationTests).shown() is TestsListFragment)
        assertTrue(main.tab(R.id.mainBottomNavigationOthers).shown() is TestSetupFragment)
        assertTrue(main.tab(R.id.mainBottomNavigationStart).shown() is DashboardFragment)

        // Each click is followed at once by taking the intent it started, so the three URIs come
        // back in menu order and none is read twice.
        val pages = listOf(R.id.menuMainActivityAbout, R.id.menuMainActivityFAQ, R.id.menuMainActivityPrivacy).map {
            shadowOf(main).clickMenuItem(it)
            shadowOf(main).nextStartedActivity.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.data
        }
        assertEquals(3, pages.toSet().size)
    }

    @Test
    fun shouldStartTestExtraOpensQuickSetup() {
        val main = Robolectric.buildActivity(MainNavigationActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            MainNavigationActivity::class.java).putExtra("shouldStartTest", true)).setup()
        // Taking this intent off the queue leaves only what the recreate below may start.
        assertEquals(TestQuickSetupActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        // turning the screen does not start another test
        main.recreate()
        // generateSequence stops at the first null, so this drains every intent started since the
        // check above. A second quick setup among them would mean the extra was acted on again.
        val started = generateSequence { shadowOf(main.get()).nextStartedActivity }.map { it.component?.className }
        assertFalse(TestQuickSetupActivity::class.java.name in started.toList())
    }

    @Test
    fun tenTapsOnNetworkLabelAddDebugItemThatCopiesTcpbwLogs() {
        val main = start().tab(R.id.mainBottomNavigationOthers)
        fun menu() = RoboMenu(main).also { main.onCreateOptionsMenu(it) }
        // menu() fills a new RoboMenu on each call, so each check sees the menu as the activity
        // builds it at that moment. The debug item has id Menu.FIRST + 8000.
        assertNull(menu().findItem(Menu.FIRST + 8000))

        // Ten clicks on the network technology label switch the debug item on.
        repeat(10) { main.findViewById<View>(R.id.testSetupNetworkTechnologyTextView).performClick() }
        assertNotNull(menu().findItem(Menu.FIRST + 8000))

        // Both tcpbw files go into filesDir before the item is clicked, and the copied text must
        // hold the contents of each.
        File(main.filesDir, "tcpbw.out").writeText("saida do tcpbw")
        File(main.filesDir, "tcpbw.err").writeText("erros do tcpbw")
        shadowOf(main).clickMenuItem(Menu.FIRST + 8000)
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        val text = clip.getItemAt(0).text.toString()
        assertTrue(text.contains("saida do tcpbw") && text.contains("erros do tcpbw"))
        assertEquals("Informações de debug copiadas para a clipboard!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dashboardLinkOpensMetricsExplanationWhoseTitlesToggleTheirTexts() {
        val main = start()
        main.findViewById<View>(R.id.fragmentDashboardAboutTest).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val metrics = Robolectric.buildActivity(MetricsExplanationActivity::class.java, intent).setup().get()
        mapOf(R.id.metricsExplanationAboutSimetTitle to R.id.metricsExplanationAboutSimetContent,
            R.id.metricsExplanationLocalConectivityTitle to R.id.metricsExplanationLocalConectivityContent,
            R.id.metricsExplanationDownloadTitle to R.id.metricsExplanationDownloadContent,
            R.id.metricsExplanationUploadTitle to R.id.metricsExplanationUploadContent,
            R.id.metricsExplanationLatencyTitle to R.id.metricsExplanationLatencyContent,
            R.id.metricsExplanationJitterTitle to R.id.metricsExplanationJitterContent,
            R.id.metricsExplanationPacketLossTitle to R.id.metricsExplanationPacketLossContent
        ).forEach { (title, content) ->
            metrics.findViewById<View>(title).performClick()
            // The first click on a title shows its content and the second sets it back to GONE, so
            // each section ends hidden before the next one is tried.
            assertEquals(View.VISIBLE, metrics.findViewById<View>(content).visibility)
            metrics.findViewById<View>(title).performClick()
            assertEquals(View.GONE, metrics.findViewById<View>(content).visibility)
        }
        metrics.findViewById<View>(R.id.metricsExplanationCloseButton).performClick()
        // isFinishing turns true once finish() has been called, which is how the close button is
        // checked.
        assertTrue(metrics.isFinishing)
    }
}
