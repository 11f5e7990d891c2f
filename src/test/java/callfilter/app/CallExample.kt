package callfilter.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: plays the phone for each number in -Dcalls (telecom delivers the call, JobScheduler runs
 * the report job), prints what the app does, and at the end opens the main screen.
 * mvn -q test -Dtest=CallExample -Dcalls=+79161112233,1
 */
@RunWith(RobolectricTestRunner::class)
class CallExample {

    @Test
    fun calls() {
        val printed = HashSet<Notification>()
        val jobs = context.getSystemService(JobScheduler::class.java)
        // Blank items are dropped, so without -Dcalls no call is made.
        for (number in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            val response = screen(number)
            println("$number: " + if (response.rejectCall) "rejected" else "allowed")
            // The manager keeps all notifications; only ones not printed for an earlier number are
            // printed.
            for (shown in shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications) {
                if (printed.add(shown)) println("  notification: " + shown.extras.getString(Notification.EXTRA_TITLE) +
                        " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT))
            }
            // 1766 is the report job's id; it is cancelled so the next number doesn't find and run
            // it again.
            jobs.getPendingJob(1766)?.let { job ->
                jobs.cancel(job.id)
                // True when the job called jobFinished with failed set.
                val failed = shadowOf(runJob(job)).isRescheduleNeeded
                println("  report job: " + if (failed) "failed, to be rescheduled" else "sent")
            }
            Thread.sleep(2000)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Main screen: " + main.findViewById<TextView>(R.id.blockCounter).text)
        val recent = main.findViewById<ListView>(R.id.recentCalls).adapter
        for (i in 0 until recent.count) println("  " + recent.getItem(i))
    }
}
