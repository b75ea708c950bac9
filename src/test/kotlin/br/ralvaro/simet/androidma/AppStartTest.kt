/*
 * Checks that the Robolectric application is SimetApplication and that it has started Koin, and
 * that the splash screen moves on to the EULA screen and finishes itself.
 */
package br.ralvaro.simet.androidma

import android.os.Looper
import br.ralvaro.simet.androidma.view.EulaAcceptanceActivity
import br.ralvaro.simet.androidma.view.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After fun stopDi() = stopKoin()

    @Test
    fun applicationStartsKoinAndSplashLaunches() {
        assertTrue(RuntimeEnvironment.getApplication() is SimetApplication)
        // A non-null global context shows that the application's onCreate has run startKoin.
        assertTrue(GlobalContext.getOrNull() != null)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Runs pending main-looper tasks before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // The splash must have asked for exactly EulaAcceptanceActivity, compared by class name.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(EulaAcceptanceActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
