/*
 * Tests the storage classes on their own: PhoneStreamReader's int decoding, how saving to
 * BwDatabase feeds back into RecentCallsDatabase, list queries by type and order, empty results
 * once a table is dropped, and ResultConsumer passing each value on, null included.
 */
package callfilter.app

import app.events.ResultConsumer
import app.phonedb.BwDatabase
import app.phonedb.BwItemClass
import app.phonedb.PhoneStreamReader
import app.phonedb.RecentCallsDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class PhoneDbTest {

    @Test
    fun readIntIsLittleEndianAndFailsAtEndOfFile() {
        // Bytes 1,0,0,0 read little-endian give 1, four -1 bytes give -1, and the last two bytes
        // are too few for a third int.
        val stream = BufferedInputStream(ByteArrayInputStream(byteArrayOf(1, 0, 0, 0, -1, -1, -1, -1, 2, 1)))
        val reader = PhoneStreamReader("79161234567", stream)
        assertEquals(1, reader.readInt(stream))
        assertEquals(-1, reader.readInt(stream))
        try {
            reader.readInt(stream)
            throw AssertionError("no end of file")
        } catch (e: IOException) {
            assertEquals("Unexpected end of file", e.message)
        }
    }

    @Test
    fun savingToAListUpdatesThatNumbersRecentCalls() {
        // The call is screened first so that a recent-call row exists; listing the number
        // afterwards is expected to rewrite that row's company, type and type data.
        screen("+79161112233")
        BwDatabase(context).saveBwItem(BwItemClass("+79161112233", 1, "Shop"), context)
        val call = RecentCallsDatabase(context).queryRecentCalls().single()
        assertEquals(listOf("Shop", "1", "1091"), listOf(call.company, call.type, call.typeData))
    }

    @Test
    fun queryBwItemsFiltersByTypeNewestFirst() {
        val db = BwDatabase(context)
        db.saveBwItem(BwItemClass("+1", 1, "a"), context)
        db.saveBwItem(BwItemClass("+2", 2, "b"), context)
        db.saveBwItem(BwItemClass("+3", 1, "c"), context)
        // Type 1 rows come back newest first, and the type 2 row is left out.
        assertEquals(listOf("+3", "+1"), db.queryBwItems(1).map { it.phone })
    }

    @Test
    fun queriesOfAMissingTableGiveEmptyLists() {
        val bw = BwDatabase(context).apply { writableDatabase.execSQL("DROP TABLE bwDB") }
        val recent = RecentCallsDatabase(context).apply { writableDatabase.execSQL("DROP TABLE RecentCalls") }
        assertEquals(0, bw.queryBwItems(1).size + recent.queryRecentCalls().size)
    }

    @Test
    fun resultConsumerHandsEachValueToItsTransform() {
        val seen = ArrayList<Any?>()
        val consumer = ResultConsumer { seen.add(it) }
        consumer.d("a")
        consumer.d(null)
        assertEquals(listOf("a", null), seen)
    }
}
