/*
 * Each broadcast calls update. update returns at once if the last stored success is under eight
 * hours old; otherwise it downloads and unpacks the archive on a background thread. The timestamp
 * is written only after every file is on disk, so a failed run leaves lastUpdate unchanged and the
 * next call tries again.
 */
package callfilter.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import callfilter.app.R
import java.io.File
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Downloads the number database (the db*.zdata files in the server's zzdata.zip) into
 * filesDir/zzdata/, at most once in eight hours.
 */
class UpdateReceiver : BroadcastReceiver() {

    companion object {
        /**
         * 60000 ms × 60 × 8 = 28,800,000 ms, which is eight hours; the L makes the product a Long.
         */
        const val UPDATE_INTERVAL = 60000 * 60 * 8L
        const val LAST_UPDATE = "lastUpdate"
    }

    override fun onReceive(context: Context, intent: Intent) {
        update(context)
    }

    fun update(context: Context) {
        val sharedPref = context.getSharedPreferences("Main", Context.MODE_PRIVATE)
        if (System.currentTimeMillis() - sharedPref.getLong(LAST_UPDATE, 0) < UPDATE_INTERVAL) return
        Thread {
            try {
                // The whole archive is read before anything is written, so a failed download
                // leaves the old files.
                val files = HashMap<String, ByteArray>()
                ZipInputStream(URL(context.getString(R.string.serverUrl) + "zzdata.zip").openStream()).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // File(...).name keeps only the last path part, so an entry
                        // "x/db791.zdata" is written as filesDir/zzdata/db791.zdata.
                        val name = File(entry.name).name
                        if (name.startsWith("db") && name.endsWith(".zdata")) files[name] = zip.readBytes()
                        entry = zip.nextEntry
                    }
                }
                val dir = File(context.filesDir, "zzdata")
                dir.mkdirs()
                for ((name, bytes) in files) File(dir, name).writeBytes(bytes)
                with (sharedPref.edit()) {
                    putLong(LAST_UPDATE, System.currentTimeMillis())
                    apply()
                }
            } catch (e: Exception) {
                Log.d("Callfilter", "Update failed: $e")
            }
        }.start()
    }
}
