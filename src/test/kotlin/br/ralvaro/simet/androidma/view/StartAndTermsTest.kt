package br.ralvaro.simet.androidma.view

import android.app.Activity
import android.content.Context
import android.content.Intent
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

/** Jobs 1 (app start) and 2 (accept terms), and the splash's start choice. */
@RunWith(RobolectricTestRunner::class)
class StartAndTermsTest {
    @After fun stopDi() = org.koin.core.context.stopKoin()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName + ".eula", Context.MODE_PRIVATE)

    private fun started(from: Activity): Intent {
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
        assertEquals(app.resources.getInteger(R.integer.current_eula_version),
            prefs.getInt(app.getString(R.string.eula_acceptance_version), -1))
        assertEquals(MainNavigationActivity::class.java.name, started(eula).component!!.className)
        assertTrue(eula.isFinishing)

        assertEquals(MainNavigationActivity::class.java.name, started(splash()).component!!.className)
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
        prefs.edit().putInt(app.getString(R.string.eula_acceptance_version), current - 1).commit()
        val choice = SplashViewModel().determineStartActivity(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EulaAcceptanceActivity::class.java.name, choice.value!!.component!!.className)
    }
}
