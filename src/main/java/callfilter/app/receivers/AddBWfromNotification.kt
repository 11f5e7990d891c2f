/*
 * Only when the action extra is addWhiteList, saves the number to BwDatabase with type 2 and an
 * empty name, then cancels notification 33.
 */
package callfilter.app.receivers

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.phonedb.BwDatabase
import app.phonedb.BwItemClass

/**
 * The ask notification's "don't block" button: puts the number on the white list.
 */
class AddBWfromNotification : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a phone extra, nothing happens.
        val phone = intent.getStringExtra("phone") ?: return
        if (intent.getStringExtra("action") == "addWhiteList") {
            BwDatabase(context).saveBwItem(BwItemClass(phone, 2, ""), context)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(33)
        }
    }
}
