/*
 * Drives the real ScreeningService through screen() and checks each verdict path: block list,
 * white list, data file, unknown and hidden numbers, paused filtering, repeated calls, an earlier
 * verdict stored in RecentCalls, and a contact with ignoreContacts on. Assertions cover the call
 * response and the state the service leaves behind in notifications, the Main preferences,
 * JobScheduler and RecentCallsDatabase.
 */
package callfilter.app

import android.Manifest
import android.app.Notification
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import app.phonedb.BwDatabase
import app.phonedb.BwItemClass
import app.phonedb.RecentCallsDatabase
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
class ScreeningServiceTest {

    /**
     * Type 1 puts the number on the block list and type 2 on the white list, as the tests below
     * use them.
     */
    private fun list(phone: String, type: Int, name: String) =
        BwDatabase(context).saveBwItem(BwItemClass(phone, type, name), context)

    private fun recentCalls() = RecentCallsDatabase(context).queryRecentCalls()

    @Test
    fun blockListRejectsAndSavesTheListName() {
        list("+79031234567", 1, "Spammer")
        assertTrue(screen("+79031234567").rejectCall)
        assertEquals("Spammer", recentCalls().single().company)
    }

    @Test
    fun whiteListAllows() {
        list("+79031234567", 2, "Friend")
        assertFalse(screen("+79031234567").disallowCall)
        assertNull(notification(33))
    }

    @Test
    fun dataFileBlocksWithNotificationCounterAndReportJob() {
        // The test screens +79161234567 against entry 61234567 in db791.zdata, and +79167654321
        // against entry 67654321.
        writeDataFile(61234567 to 12, 67654321 to 52)
        assertTrue(screen("+79161234567").rejectCall)
        val shown = notification(1)!!
        assertEquals("Call blocked", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Last: Advertising (+79161234567)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(shown.actions[0].actionIntent).savedIntent.component!!.className)
        assertEquals(1, context.getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("blockCounter", 0))
        // The report job is looked up by id 1766, and its extras carry the number without its plus
        // sign.
        val job = context.getSystemService(JobScheduler::class.java).getPendingJob(1766)!!
        assertEquals("79161234567", job.extras.getString("phone"))

        // This number is also in the file but with a different data byte, and it is allowed, so a
        // match in the file alone does not reject.
        assertFalse(screen("+79167654321").disallowCall)
    }

    @Test
    fun unknownNumberIsAllowedAndAsked() {
        assertFalse(screen("+79161112233").disallowCall)
        assertEquals("Block +79161112233?", notification(33)!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun hiddenNumberAndPausedScreeningAllowWithoutSaving() {
        // A null handle must be allowed. Then a pause ending a minute from now must let even a
        // block-listed number through, and neither call may leave a RecentCalls row.
        assertFalse(screen(null).disallowCall)
        list("+79031234567", 1, "Spammer")
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
            .putLong("disable", System.currentTimeMillis() + 60000).commit()
        assertFalse(screen("+79031234567").disallowCall)
        assertTrue(recentCalls().isEmpty())
    }

    @Test
    fun repeatWithin240sIsSavedHidden() {
        list("+79031234567", 1, "Spammer")
        assertTrue(screen("+79031234567").rejectCall)
        assertTrue(screen("+79031234567").rejectCall)
        // The raw query counts every row, hidden or not, while queryRecentCalls returns one, so
        // the second call's row is stored hidden.
        val rows = RecentCallsDatabase(context).readableDatabase.rawQuery("SELECT is_hide FROM RecentCalls", null)
        assertEquals(2, rows.count)
        assertEquals(1, recentCalls().size)
    }

    @Test
    fun earlierVerdictInRecentCallsIsReused() {
        // A row inserted directly with type "1", with no list entry or data file behind it, is
        // enough for the service to reject the number and count the block.
        RecentCallsDatabase(context).writableDatabase.insert("RecentCalls", null, ContentValues().apply {
            put("phone", "+79161112233"); put("timestamp", 1000); put("is_hide", 0)
            put("type", "1"); put("type_data", "105")
        })
        assertTrue(screen("+79161112233").rejectCall)
        assertEquals(1, context.getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("blockCounter", 0))
    }

    /**
     * Answers a query with one row of 1, the number and "Mum" only when the URI's last segment is
     * +79161234567; any other number gets an empty cursor.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { if (uri.lastPathSegment == "+79161234567") addRow(arrayOf(1, uri.lastPathSegment, "Mum")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactIsAllowedWhenIgnoreContactsIsOn() {
        writeDataFile(61234567 to 12, 67654321 to 52)
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("ignoreContacts", true).commit()
        // The number is also in the data file, so being allowed here shows that a contact match
        // wins when ignoreContacts is on.
        assertFalse(screen("+79161234567").disallowCall)
    }
}
