/*
 * Tests the network side against a local HttpServer: the update download and its eight-hour gate,
 * the report job's request and its reschedule on failure, and the alarm that screening sets up.
 * Every request path is recorded in requests, and the server is stopped after each test so that
 * the next one can bind the port again.
 */
package callfilter.app

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import app.events.AlarmScheduler
import callfilter.app.receivers.UpdateReceiver
import callfilter.app.services.BlockNotifierService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val requests = CopyOnWriteArrayList<String>()
    private var server: HttpServer? = null

    /** The server at serverUrl: the zip of one data file, and the reports it takes. */
    private fun serve() {
        // Binds localhost:8080. The handler answers every path with 200 and a chunked body (length
        // 0), and zips one data file only for /zzdata.zip.
        server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
            createContext("/") { exchange ->
                requests.add(exchange.requestURI.toString())
                exchange.sendResponseHeaders(200, 0)
                if (exchange.requestURI.path == "/zzdata.zip") ZipOutputStream(exchange.responseBody).use {
                    it.putNextEntry(ZipEntry("db791.zdata"))
                    it.write(zdata(61234567 to 12))
                }
                exchange.close()
            }
            start()
        }
    }

    @After
    fun stop() {
        server?.stop(0)
    }

    private val main get() = context.getSharedPreferences("Main", Context.MODE_PRIVATE)

    @Test
    fun updateBringsTheDataFileAndItsNumbersAreRejected() {
        serve()
        UpdateReceiver().onReceive(context, Intent(context, UpdateReceiver::class.java))
        // The update runs on its own thread, so the test polls until lastUpdate is written, which
        // happens only after the files are saved.
        waitFor { main.getLong(UpdateReceiver.LAST_UPDATE, 0) > 0 }
        assertEquals(listOf("/zzdata.zip"), requests)
        assertTrue(screen("+79161234567").rejectCall)
    }

    @Test
    fun updateWithinEightHoursFetchesNothing() {
        serve()
        // One hour ago falls inside the eight-hour gate, so update returns before starting a
        // thread; the sleep gives any download time to show up.
        main.edit().putLong(UpdateReceiver.LAST_UPDATE, System.currentTimeMillis() - 3600000).commit()
        UpdateReceiver().update(context)
        Thread.sleep(500)
        assertTrue(requests.isEmpty())
        assertFalse(File(context.filesDir, "zzdata").exists())
    }

    /** Blocks a number from the data file and runs the report job that it schedules, as JobScheduler would. */
    private fun runReportJob(): BlockNotifierService {
        writeDataFile(61234567 to 12)
        // A fresh lastUpdate makes any update triggered during screening return early, so the
        // report is the only request recorded.
        main.edit().putLong(UpdateReceiver.LAST_UPDATE, System.currentTimeMillis()).commit()
        screen("+79161234567")
        return runJob(context.getSystemService(JobScheduler::class.java).getPendingJob(1766)!!)
    }

    @Test
    fun reportJobSendsPhoneAndTimestamp() {
        serve()
        val service = runReportJob()
        // The phone is sent without its plus sign, and the timestamp may be any run of digits.
        assertTrue(requests.single().matches(Regex("/block\\?phone=79161234567&timestamp=\\d+")))
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun failedReportAsksForAReschedule() {
        // No server is started here, so the connection fails and failed stays true.
        assertTrue(shadowOf(runReportJob()).isRescheduleNeeded)
    }

    @Test
    fun screeningSchedulesTheEightHourUpdate() {
        main.edit().putLong(UpdateReceiver.LAST_UPDATE, System.currentTimeMillis()).commit()
        // No alarm exists before the first screening; afterwards exactly one is set, repeating
        // every 8 × 3,600,000 ms and aimed at UpdateReceiver.
        assertFalse(AlarmScheduler().isScheduled(context))
        screen("+79161112233")
        assertTrue(AlarmScheduler().isScheduled(context))
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(8 * 3600000L, alarm.interval)
        assertEquals(UpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
