/*
 * Reads and writes the "Settings" preferences through check boxes. On each resume it refreshes the
 * block counter from the "Main" preferences and the recent-call list from RecentCallsDatabase.
 * onCreate wires the boxes once, while onResume rebuilds the shown data, so values written
 * elsewhere while the screen was away appear when it returns. On Android 10 and later it also
 * requests the call-screening role if the role exists but is not held.
 */
package callfilter.app

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import app.phonedb.RecentCallsDatabase

/**
 * Shows the block counter and the recent calls, and holds the "Settings" that ScreeningService reads.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val settings = getSharedPreferences("Settings", Context.MODE_PRIVATE)

        // "disable" is the end time of a pause: 0 filters, Long.MAX_VALUE pauses until turned on again.
        val filtering = findViewById<CheckBox>(R.id.filtering)
        // The box is ticked when no pause is running: disable 0 or an end time in the past ticks
        // it, and Long.MAX_VALUE leaves it unticked.
        filtering.isChecked = settings.getLong("disable", 0) <= System.currentTimeMillis()
        filtering.setOnCheckedChangeListener { _, checked ->
            with (settings.edit()) {
                putLong("disable", if (checked) 0 else Long.MAX_VALUE)
                apply()
            }
        }
        // READ_CONTACTS is requested only when the box is turned on and the permission is missing;
        // turning the box off requests nothing.
        bindSetting(settings, R.id.ignoreContacts, "ignoreContacts", false) { checked ->
            if (checked && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 1)
        }
        bindSetting(settings, R.id.notifyIfBlocking, "notifyIfBlocking", true) {}

        // From Android 10 telecom binds the call-screening service of the role's holder only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING) &&
                !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING))
                startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 2)
        }
    }

    /**
     * Shows the stored value, or the default, and saves each change under key before calling
     * onChange, so the preference is written before any permission request starts.
     */
    private fun bindSetting(settings: SharedPreferences, id: Int, key: String, default: Boolean,
                            onChange: (Boolean) -> Unit) {
        val checkBox = findViewById<CheckBox>(id)
        checkBox.isChecked = settings.getBoolean(key, default)
        checkBox.setOnCheckedChangeListener { _, checked ->
            with (settings.edit()) {
                putBoolean(key, checked)
                apply()
            }
            onChange(checked)
        }
    }

    override fun onResume() {
        super.onResume()
        val blockCounter = getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("blockCounter", 0)
        findViewById<TextView>(R.id.blockCounter).text = getString(R.string.sBlockCounter, blockCounter)
        // use closes the database after the query; each row becomes one line of date, phone and
        // company, separated by two spaces.
        val calls = RecentCallsDatabase(this).use { it.queryRecentCalls() }.map { "${it.date}  ${it.phone}  ${it.company}" }
        findViewById<ListView>(R.id.recentCalls).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, calls)
    }
}
