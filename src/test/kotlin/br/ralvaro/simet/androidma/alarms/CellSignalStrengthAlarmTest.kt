/*
 * Sets the cell signal alarm through AlarmManager, fires its PendingIntent and checks the result
 * of the broadcast: a toast, and a wake lock taken once and released afterwards. It then cancels
 * the alarm and expects no alarm to remain.
 */
package br.ralvaro.simet.androidma.alarms

import android.app.AlarmManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

/** Job 16: the repeating alarm is set and cancelled; its broadcast shows the toast under a wake lock. */
@RunWith(RobolectricTestRunner::class)
class CellSignalStrengthAlarmTest {
    /**
     * Koin is stopped so that the next test's application can start it again.
     */
    @After fun stopDi() = org.koin.core.context.stopKoin()

    @Test
    fun alarmIsSetItsBroadcastToastsUnderAWakeLockAndItIsCancelled() {
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        CellSignalStrengthAlarm().setAlarm(app)
        // single() fails if setAlarm scheduled no alarm or more than one.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // RTC_WAKEUP with a 60 000 ms interval: the alarm repeats every minute on wall-clock time
        // and wakes the device.
        assertEquals(60_000L, alarm.interval)

        alarm.operation!!.send()
        // Idling the main looper delivers the broadcast sent by the alarm.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ok!", ShadowToast.getTextOfLatestToast())
        val lock = ShadowPowerManager.getLatestWakeLock()
        // Acquired exactly once and no longer held: the receiver releases the lock after showing
        // the toast.
        assertEquals(1, shadowOf(lock).timesHeld)
        assertFalse(lock.isHeld)

        // A new instance cancels the alarm, so cancellation does not depend on any state kept from
        // setAlarm.
        CellSignalStrengthAlarm().cancelAlarm(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
