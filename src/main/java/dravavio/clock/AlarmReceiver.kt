/*
 * Schedules, fires and cancels one wall-clock alarm. setAlarm registers a broadcast back to this
 * receiver with AlarmManager. When it arrives, onReceive writes TRIGGERED to the "clock"
 * preferences, brings ClockActivity forward and starts a ringtone. cancelAlarm stops the ringtone
 * and removes the pending broadcast.
 */
package dravavio.clock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat

class AlarmReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sample.clock.Clock")
        // The partial wake lock keeps the CPU awake while the state is stored, the activity is
        // launched and play() is called; it is released right after that.
        wakelock.acquire(Long.MAX_VALUE)
        val preference = context.getSharedPreferences("clock", Context.MODE_PRIVATE)
        val editor = preference.edit()
        editor.putInt("alarmState", AlarmState.TRIGGERED.ordinal)
        editor.apply()
        val clockIntent = Intent(context, ClockActivity::class.java)
        // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP reuses the
        // clock screen if it is already on top.
        clockIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ContextCompat.startActivity(context, clockIntent, null)
        this.playAlarm(context)
        wakelock.release()
    }

    private fun playAlarm(context: Context) {
        // Falls back to the notification tone when no default alarm sound is set.
        val toneUri = (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        sound = RingtoneManager.getRingtone(context, toneUri)
        sound?.play()
    }

    fun setAlarm(context: Context, timeInMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        // The request code and intent must match those in cancelAlarm, or cancel would not find
        // this pending broadcast.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            71392,
            intent,
            0
        )
        // From KitKat on, set() may deliver late, so setExact is used there; RTC_WAKEUP takes
        // epoch milliseconds and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
        }
    }

    fun cancelAlarm(context: Context) {
        NotificationManagerCompat.from(context).cancel(55783)
        sound?.stop()
        val intent = Intent(context, AlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 71392, intent, 0)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }
}

/**
 * Kept at top level so the AlarmReceiver held by ClockActivity can stop a ringtone started by the
 * receiver instance the system created.
 */
var sound: Ringtone? = null
