/*
 * Checks three screens outside the main flow: the more-options list, the result chart fragment and
 * the connectivity widget's debug screen. host places a fragment in the main screen's container
 * with a synchronous commit, so its views can be looked up as soon as host returns. The widget
 * screen is driven only by its own debug buttons.
 */
package br.ralvaro.simet.androidma.view

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import androidx.fragment.app.Fragment
import br.ralvaro.simet.androidma.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 13 (more options), 14 (result chart) and 15 (connectivity widget). */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * Stops Koin after each test so no instances carry over.
     */
    @After fun stopDi() = org.koin.core.context.stopKoin()

    /** The fragment goes where the app shows its fragments: the main screen's container. */
    private fun host(fragment: Fragment) = Robolectric.buildActivity(MainNavigationActivity::class.java).setup().also {
        // commitNow runs the replace before returning. host returns the controller rather than the
        // activity, so a test can still recreate it.
        it.get().supportFragmentManager.beginTransaction().replace(R.id.mainNavigationView, fragment).commitNow()
    }

    @Test
    fun moreOptionsRowsOpenTheirPages() {
        val main = host(MoreOptionsFragment()).get()
        val list = main.findViewById<ListView>(R.id.moreOptionsListView)
        // There are three rows, and each must open its own VIEW intent.
        assertEquals(3, list.adapter.count)
        val pages = (0..2).map {
            // performItemClick runs the list's item listener for that position, and the intent it
            // starts is taken right after each click.
            shadowOf(list).performItemClick(it)
            shadowOf(main).nextStartedActivity.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.data
        }
        assertEquals(3, pages.toSet().size)
    }

    @Test
    fun resultChartLoadsItsPageWithJavascriptAndTheSimetBridge() {
        // A bare object is enough, because assertSame only checks that this exact instance is
        // registered under the name Simet.
        val bridge = Any()
        val url = "file:///android_asset/render-result-chart.html"
        val main = host(ResultChartFragment(bridge, url))
        val web = main.get().findViewById<WebView>(R.id.fragmentChartWebview)
        assertTrue(web.settings.javaScriptEnabled)
        assertSame(bridge, shadowOf(web).getJavascriptInterface("Simet"))
        assertEquals(url, shadowOf(web).lastLoadedUrl)

        // a re-created screen re-creates the fragment through its no-argument constructor
        main.recreate()
    }

    @Test
    fun widgetDebugButtonsToggleWarningsAndGatewayIcon() {
        val activity = Robolectric.buildActivity(WidgetDebugActivity::class.java).setup().get()
        fun visibility(id: Int) = activity.findViewById<View>(id).visibility
        // Each triple names a button, the view it controls and the visibility expected after the
        // first and the second click. Two clicks leave every button in its starting state.
        listOf(
            Triple(R.id.widgetGatewayErrorButton, R.id.compConnectivityWarningGatewayImageView, View.VISIBLE to View.INVISIBLE),
            Triple(R.id.widgetInternetErrorButton, R.id.compConnectivityWarningInternetImageView, View.VISIBLE to View.INVISIBLE),
            Triple(R.id.widgetToggleRouter, R.id.compConnectivityWidgetGatewayImageView, View.GONE to View.VISIBLE)
        ).forEach { (button, view, states) ->
            activity.findViewById<View>(button).performClick()
            assertEquals(states.first, visibility(view))
            activity.findViewById<View>(button).performClick()
            assertEquals(states.second, visibility(view))
        }

        // both warnings on, gateway icon hidden: each warning still shows whole inside the widget
        listOf(R.id.widgetGatewayErrorButton, R.id.widgetInternetErrorButton, R.id.widgetToggleRouter).forEach {
            activity.findViewById<View>(it).performClick()
        }
        // Idling runs the pending layout pass; until then widths and positions are still zero.
        shadowOf(Looper.getMainLooper()).idle()
        val widget = activity.findViewById<View>(R.id.widgetConectividade)
        listOf(R.id.compConnectivityWarningGatewayImageView, R.id.compConnectivityWarningInternetImageView).forEach {
            val warning = activity.findViewById<View>(it)
            assertEquals(View.VISIBLE, warning.visibility)
            // A positive width equal to the height means the icon is laid out square and not
            // squeezed.
            assertTrue(warning.width > 0 && warning.width == warning.height)
            // Each edge must lie between zero and the widget's width or height, so no part of the
            // warning is cut off.
            assertTrue(warning.left >= 0 && warning.top >= 0 && warning.right <= widget.width && warning.bottom <= widget.height)
        }
    }
}
