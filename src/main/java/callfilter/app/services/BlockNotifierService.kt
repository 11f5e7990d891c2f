/*
 * Builds the report URL on the calling thread and sends one GET on a new thread. onStartJob
 * returns true, so the job stays open until jobFinished is called. A non-200 response or any
 * exception leaves failed true, which asks JobScheduler to reschedule.
 */
package callfilter.app.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.net.Uri
import android.util.Log
import callfilter.app.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reports a blocked call (extras phone and timestamp) to the server; rescheduled when that fails.
 */
class BlockNotifierService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // Uri.encode escapes characters such as + in the phone before it goes into the query
        // string.
        val url = getString(R.string.serverUrl) + "block?phone=" + Uri.encode(params.extras.getString("phone")) +
                "&timestamp=" + params.extras.getInt("timestamp")
        Thread {
            var failed = true
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                failed = connection.responseCode != HttpURLConnection.HTTP_OK
                connection.disconnect()
            } catch (e: Exception) {
                Log.d("Callfilter", "Report failed: $e")
            }
            jobFinished(params, failed)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
