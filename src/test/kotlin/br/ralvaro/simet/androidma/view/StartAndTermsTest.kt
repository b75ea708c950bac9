/*
 * Checks where SplashActivity sends the user. While the current terms version has not been
 * accepted it goes to the terms screen; otherwise it goes to the main screen, whose
 * shouldStartTest extra depends on the active network. Acceptance is kept as an int in the eula
 * preferences file, which the tests read and write directly.
 */
package br.ralvaro.simet.androidma.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import br.ralvaro.simet.androidma.R
import br.ralvaro.simet.androidma.viewmodel.SplashViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 1 (app start) and 2 (accept terms), and the splash's start choice. */
@RunWith(RobolectricTestRunner::class)
class StartAndTermsTest {
    /**
     * Stops Koin after each test so the next one starts without its instances.
     */
    @After fun stopDi() = org.koin.core.context.stopKoin()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * prefs is a getter, so every use opens the preferences again and sees what the activity
     * committed.
     */
    private val prefs get() = app.getSharedPreferences(app.packageName + ".eula", Context.MODE_PRIVATE)

    private fun started(from: Activity): Intent {
        // The splash decides asynchronously, so the looper is idled before the started intent is
        // taken.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(from).nextStartedActivity
    }

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun firstStartShowsTermsAcceptOpensMainAndLaterStartsSkipTerms() {
        val first = started(splash())
        assertEquals(EulaAcceptanceActivity::class.java.name, first.component!!.className)

        val eula = Robolectric.buildActivity(EulaAcceptanceActivity::class.java, first).setup().get()
        eula.findViewById<View>(R.id.eulaAcceptanceAcceptButton).performClick()
        // Accepting stores the current terms version. -1 is only the fallback for when nothing is
        // stored.
        assertEquals(app.resources.getInteger(R.integer.current_eula_version),
            prefs.getInt(app.getString(R.string.eula_acceptance_version), -1))
        assertEquals(MainNavigationActivity::class.java.name, started(eula).component!!.className)
        assertTrue(eula.isFinishing)

        assertEquals(MainNavigationActivity::class.java.name, started(splash()).component!!.className)
        // getBooleanExtra defaults to true here, so the check passes only if the extra is present
        // and false.
        assertEquals(false, started(splash()).getBooleanExtra("shouldStartTest", true)) // on a mobile network

        // on an unmetered wifi network the main screen is told to start a test
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        // With a default of false, only an extra set to true passes.
        assertEquals(true, started(splash()).getBooleanExtra("shouldStartTest", false))
    }

    @Test
    fun policyButtonOpensBrowser() {
        val eula = Robolectric.buildActivity(EulaAcceptanceActivity::class.java).setup().get()
        eula.findViewById<View>(R.id.eulaAcceptancePolicyButton).performClick()
        val intent = started(eula)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data!!.scheme)
    }

    @Test
    fun termsAreAskedAgainWhenTheAcceptedVersionIsNotTheCurrentOne() {
        val current = app.resources.getInteger(R.integer.current_eula_version)
        // commit writes synchronously, so the view model reads the outdated version, current - 1,
        // and picks the terms screen.
        prefs.edit().putInt(app.getString(R.string.eula_acceptance_version), current - 1).commit()
        val choice = SplashViewModel().determineStartActivity(app)
        shadowOf(Looper.getMainLooper()).idle()
        // The choice arrives as LiveData whose value is set once the looper has run.
        assertEquals(EulaAcceptanceActivity::class.java.name, choice.value!!.component!!.className)
    }
}
