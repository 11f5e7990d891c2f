/*
 * Runs the user-facing flows after a real screening of an unknown number: the ask notification's
 * actions and content intent, the review screen and the main screen. Each flow ends by screening
 * the number again, or by reading storage, to show that the choice took effect.
 */
package callfilter.app

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.phonedb.BwDatabase
import app.phonedb.BwItemClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val phone = "+79161112233"

    /** Opens the activity that an ask-notification intent carries, as the phone would. */
    private fun <T : Activity> open(type: Class<T>, pendingIntent: PendingIntent): T {
        // savedIntent is the intent the PendingIntent would fire; the assertion checks its target
        // before the activity is built with that intent.
        val intent = shadowOf(pendingIntent).savedIntent
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun dontBlockPutsTheNumberOnTheWhiteList() {
        screen(phone)
        // actions[1] is the "don't block" button. Sending it queues a broadcast, and idling the
        // main looper delivers it, so the white list is filled before the assertions run.
        notification(33)!!.actions[1].actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf(phone), BwDatabase(context).queryBwItems(2).map { it.phone })
        assertNull(notification(33))
        assertFalse(screen(phone).disallowCall)
    }

    @Test
    fun blockSavesToTheBlockListWithNameAndComment() {
        screen(phone)
        // actions[0] opens addReview_negative directly, without going through AskActivity.
        val review = open(addReview_negative::class.java, notification(33)!!.actions[0].actionIntent)
        review.findViewById<EditText>(R.id.reviewName).setText("Shop")
        review.findViewById<EditText>(R.id.reviewComment).setText("sells windows")
        review.findViewById<Button>(R.id.reviewSave).performClick()
        assertTrue(review.isFinishing)
        val db = BwDatabase(context).readableDatabase
        val row = db.rawQuery("SELECT type, name, comment FROM bwDB WHERE phone = ?", arrayOf(phone))
        assertTrue(row.moveToFirst())
        // getString reads the type column as text, so type 1 comes back as "1".
        assertEquals(listOf("1", "Shop", "sells windows"), (0..2).map { row.getString(it) })
        assertTrue(screen(phone).rejectCall)
    }

    @Test
    fun askActivityBlockOpensTheReviewForThatNumber() {
        screen(phone)
        // The notification's content intent opens AskActivity; pressing Block must start the
        // review with the same phone extra.
        val ask = open(AskActivity::class.java, notification(33)!!.contentIntent)
        ask.findViewById<Button>(R.id.askBlock).performClick()
        val next = shadowOf(ask).nextStartedActivity
        assertEquals(addReview_negative::class.java.name, next.component!!.className)
        assertEquals(phone, next.getStringExtra("phone"))
    }

    @Test
    fun mainScreenShowsCounterAndRecentCallsAndPausesFiltering() {
        // The counter is preset to 3 and still shows 3 after the block-listed call is screened,
        // and that call's row carries the list name.
        context.getSharedPreferences("Main", Context.MODE_PRIVATE).edit().putInt("blockCounter", 3).commit()
        BwDatabase(context).saveBwItem(BwItemClass(phone, 1, "Shop"), context)
        screen(phone)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Calls blocked: 3", main.findViewById<TextView>(R.id.blockCounter).text.toString())
        val list = main.findViewById<ListView>(R.id.recentCalls)
        assertTrue(list.adapter.getItem(0).toString().endsWith("$phone  Shop"))

        // The box starts unticked, so the click saves true and, since READ_CONTACTS is not
        // granted, requests that permission.
        main.findViewById<CheckBox>(R.id.ignoreContacts).performClick()
        assertTrue(context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ignoreContacts", false))
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        // Filtering starts ticked, so one click stores disable = Long.MAX_VALUE, and the
        // block-listed number is then allowed.
        main.findViewById<CheckBox>(R.id.filtering).performClick()
        assertFalse(screen(phone).disallowCall)
    }

    @Test
    fun mainScreenAsksForTheCallScreeningRoleUntilHeld() {
        val roles = shadowOf(context.getSystemService(RoleManager::class.java))
        // The role is made available but not held, so onCreate must start the role request; once
        // it is held, a fresh MainActivity starts nothing for a result.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(asking).nextStartedActivityForResult.intent.action)
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity::class.java).setup().get()).nextStartedActivityForResult)
    }
}
