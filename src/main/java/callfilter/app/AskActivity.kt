/*
 * Shows the calling number and offers two outcomes, after either of which the activity finishes.
 * Block hands the number to addReview_negative, and not blocking calls AddBWfromNotification's
 * white-list path directly, inside this activity, without a broadcast.
 */
package callfilter.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import callfilter.app.receivers.AddBWfromNotification

/**
 * Opened from the ask notification: block the number (with a review) or put it on the white list.
 */
class AskActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask)
        // A missing extra becomes an empty string, which then flows into the title and both
        // actions.
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.askPhone).text = getString(R.string.sAskActionTitle, phone)

        findViewById<Button>(R.id.askBlock).setOnClickListener {
            startActivity(Intent(this, addReview_negative::class.java).putExtra("phone", phone))
            finish()
        }
        findViewById<Button>(R.id.askNotBlock).setOnClickListener {
            AddBWfromNotification().onReceive(this, Intent(this, AddBWfromNotification::class.java)
                .putExtra("action", "addWhiteList").putExtra("phone", phone))
            finish()
        }
    }
}
