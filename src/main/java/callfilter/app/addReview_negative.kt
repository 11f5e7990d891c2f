/*
 * Lets the user give a number a name and comment, then saves it to BwDatabase with type 1, the
 * type the block-list tests reject. It then cancels notification 33 and closes.
 */
package callfilter.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.phonedb.BwDatabase
import app.phonedb.BwItemClass

/**
 * Puts a number on the block list with a name and a comment.
 */
class addReview_negative : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review)
        val phone = intent.getStringExtra("phone") ?: ""
        findViewById<TextView>(R.id.reviewPhone).text = getString(R.string.sAskActionTitle, phone)

        findViewById<Button>(R.id.reviewSave).setOnClickListener {
            val name = findViewById<EditText>(R.id.reviewName).text.toString()
            val comment = findViewById<EditText>(R.id.reviewComment).text.toString()
            // Both fields are read only on click, so fields left empty are saved as empty strings.
            BwDatabase(this).saveBwItem(BwItemClass(phone, 1, name, comment), this)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(33)
            finish()
        }
    }
}
