package com.fenretor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restart the background alert listener after a reboot or app update,
 *  if the user had alerts enabled. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val cfg = Prefs.load(ctx)
        // Both are needed, since the service stops itself when there is no topic.
        if (cfg.optBoolean("alerts", false) && cfg.optString("topic").isNotEmpty()) {
            // A refused start is dropped, leaving alerts off until the app starts them.
            try { AlertService.start(ctx) } catch (_: Exception) {}
        }
    }
}
