/*
 * Builds the launcher screen in code and links it to the saved settings, AlertService and
 * Discovery. Turning the alerts switch writes the alerts flag, and when turning on also the topic,
 * into the saved config, then starts or stops the service. The Find button runs a search whose
 * answer is posted back to the UI thread.
 */
package com.fenretor.app

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** The launcher screen: the ntfy topic, the alerts switch and the search for the board. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val topic = EditText(this).apply {
            hint = "ntfy topic"
            // Fills the field from the saved config, so the topic typed before reappears on each
            // new screen.
            setText(Prefs.load(context).optString("topic"))
        }
        // The switch shows whether the service is running, not the saved alerts flag.
        val alerts = Switch(this).apply { text = "Alerts"; isChecked = AlertService.running }
        alerts.setOnCheckedChangeListener { _, on ->
            val cfg = Prefs.load(this).put("alerts", on)
            if (on) cfg.put("topic", topic.text.toString())
            Prefs.save(this, cfg.toString())
            if (!on) AlertService.stop(this)
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // The permission request does not block, so the service starts before the user
                    // answers.
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                AlertService.start(this)
            }
        }
        val board = TextView(this)
        val find = Button(this).apply { text = "Find board" }
        // Discovery answers from other threads.
        find.setOnClickListener {
            Discovery.find(this) { host -> runOnUiThread { board.text = host ?: "No board found" } }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Tests read these views by position (topic 0, switch 1, button 2, answer 3), so keep
            // this order.
            for (v in listOf(topic, alerts, find, board)) addView(v)
        })
    }
}
