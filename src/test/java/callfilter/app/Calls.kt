package callfilter.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import callfilter.app.services.BlockNotifierService
import callfilter.app.services.ScreeningService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Test and example helpers: what the phone does (telecom delivering a call) and a data file. */
val context: Context get() = RuntimeEnvironment.getApplication()

/** Delivers an incoming call from [number] (null: a hidden number) to the real service. */
fun screen(number: String?): CallScreeningService.CallResponse {
    val service = Robolectric.setupService(ScreeningService::class.java)
    service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(number?.let { Uri.parse("tel:$it") })
        .setCallDirection(Call.Details.DIRECTION_INCOMING).build())
    // get() throws when the service answered nothing within onScreenCall.
    return shadowOf(service).lastRespondToCallInput.get().callResponse
}

/** Runs a scheduled job's service as JobScheduler would, and waits until it finishes. */
fun runJob(job: JobInfo): BlockNotifierService {
    val service = Robolectric.buildService(BlockNotifierService::class.java).create().get()
    // Only the job id and extras are filled in; the service reads the extras.
    service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
    waitFor { shadowOf(service).isJobFinished }
    return service
}

fun waitFor(condition: () -> Boolean) {
    // Gives up after 10 s without failing, so callers assert afterwards.
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
}

fun notification(id: Int): Notification? =
    shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)

/** A data file as ScreeningService reads it: "ZI", count, start byte, count x (int, data byte). */
fun zdata(vararg entries: Pair<Int, Int>): ByteArray {
    // 7 header bytes ("ZI" 2, count 4, start byte 1) and 5 per entry: two entries take 17 bytes.
    val buffer = ByteBuffer.allocate(7 + 5 * entries.size).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("ZI".toByteArray()).putInt(entries.size).put(0)
    // Only data's low byte is kept: 300 becomes 44.
    for ((phone, data) in entries) buffer.putInt(phone).put(data.toByte())
    return buffer.array()
}

/** Puts a data file for the numbers +7916... in the app's zzdata folder, as an update would. */
fun writeDataFile(vararg entries: Pair<Int, Int>) {
    File(context.filesDir, "zzdata").mkdirs()
    // The tests pair this name with entries like 61234567 to match +79161234567.
    File(context.filesDir, "zzdata/db791.zdata").writeBytes(zdata(*entries))
}
