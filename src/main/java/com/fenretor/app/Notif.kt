/*
 * Owns the two notification channels and builds the notifications posted on them. One channel, at
 * minimum importance, holds the ongoing notification of the foreground service. The other, at high
 * importance, carries alerts. Channels must be created before notifications are posted on them.
 */
package com.fenretor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The notification channels and the notifications that AlertService shows. */
object Notif {
    /**
     * Channel ids; AlertsTest finds alert notifications by the id "alerts".
     */
    private const val LISTENING = "listening"
    private const val ALERTS = "alerts"

    private fun manager(ctx: Context) =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun channels(ctx: Context) {
        manager(ctx).createNotificationChannels(listOf(
            NotificationChannel(LISTENING, "Listening", NotificationManager.IMPORTANCE_MIN),
            NotificationChannel(ALERTS, "Alerts", NotificationManager.IMPORTANCE_HIGH)))
    }

    /** The ongoing notification of the foreground service. */
    fun listening(ctx: Context): Notification =
        Notification.Builder(ctx, LISTENING).setSmallIcon(R.drawable.ic_stat_paw)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText("Listening for alerts").setOngoing(true).build()

    /**
     * Posting again with an id already shown replaces that notification instead of adding one.
     */
    fun alert(ctx: Context, title: String, text: String, id: Int) {
        manager(ctx).notify(id,
            Notification.Builder(ctx, ALERTS).setSmallIcon(R.drawable.ic_stat_paw)
                .setContentTitle(title).setContentText(text).build())
    }
}
