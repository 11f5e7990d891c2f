/*
 * Schedules, and checks for, one inexact repeating wake-up alarm that broadcasts to
 * UpdateReceiver. Both methods build the same PendingIntent (same context, request code 0, same
 * target), so isScheduled looks for the one that schedule registered.
 */
package app.events

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import callfilter.app.receivers.UpdateReceiver

/**
 * Repeating alarm that broadcasts to UpdateReceiver, which updates the number database.
 */
class AlarmScheduler {

    private fun updateIntent(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(context, 0, Intent(context, UpdateReceiver::class.java), flags)

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result means
     * one already exists.
     */
    fun isScheduled(context: Context): Boolean =
        updateIntent(context, PendingIntent.FLAG_NO_CREATE) != null

    fun schedule(context: Context, interval: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + interval, interval, updateIntent(context, 0)!!)
    }
}
