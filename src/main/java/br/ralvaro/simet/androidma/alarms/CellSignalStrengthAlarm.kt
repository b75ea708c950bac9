/*
 * Schedules a repeating wake-up broadcast back to this same receiver and reacts to each delivery.
 * setAlarm registers the receiver's own intent with AlarmManager, and cancelAlarm rebuilds an
 * equal PendingIntent so AlarmManager can match and remove it. onReceive briefly holds a partial
 * wake lock while it shows a toast.
 */
package br.ralvaro.simet.androidma.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.widget.Toast

class CellSignalStrengthAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "simet:cellstrength")
        // The ten-minute timeout caps how long the lock stays held if release below is never
        // reached.
        wl.acquire(10*60*1000L /*10 minutes*/)

        Toast.makeText(context, "Ok!", Toast.LENGTH_LONG).show()
        wl.release()
    }

    fun setAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, CellSignalStrengthAlarm::class.java).let {
            PendingIntent.getBroadcast(context, 0, it, 0)
        }

        // RTC_WAKEUP wakes the device at wall-clock times; first firing is now, then every 1000*60
        // ms, one minute.
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            1000*60,
            alarmIntent
        )
    }

    fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, CellSignalStrengthAlarm::class.java).let {
            PendingIntent.getBroadcast(context, 0, it, 0)
        }

        alarmManager.cancel(alarmIntent)
    }
}
