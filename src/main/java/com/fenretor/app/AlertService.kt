/*
 * Runs a foreground service that subscribes to the configured ntfy topic on a background thread
 * and hands each streamed JSON line to handle, which records the message id and may raise a
 * notification. Each call to onStartCommand stops any earlier worker and starts a new one. A
 * shared generation counter, raised by stopWorker, tells old workers to exit. stopWorker also
 * disconnects the shared connection so that a worker blocked in a read is released. listen
 * reconnects with exponential backoff until its generation is superseded.
 */
package com.fenretor.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Foreground service that keeps a streaming connection to the user's ntfy topic
 *  open and turns each recent message into an alert notification. */
class AlertService : Service() {

    /**
     * The worker writes this connection and stopWorker disconnects it from another thread, which
     * aborts a blocked readLine.
     */
    @Volatile private var conn: HttpURLConnection? = null
    /**
     * Each worker captures the value current when it starts and keeps running only while it still
     * matches.
     */
    @Volatile private var generation = 0
    private var worker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        Notif.channels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = Notif.listening(this)
        // API 34 and later take an explicit foreground service type; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(1, n)
        }
        val cfg = Prefs.load(this)
        val topic = cfg.optString("topic")
        val server = cfg.optString("server", "https://ntfy.sh")
        // With no topic there is nothing to subscribe to, so the service stops and asks not to be
        // restarted.
        if (topic.isEmpty()) { stopSelf(); return START_NOT_STICKY }
        running = true
        stopWorker()
        // Read after stopWorker has raised the counter, for example from 3 to 4: the old worker
        // holding 3 exits and the new one runs with 4.
        val gen = generation
        worker = Thread({ listen(server, topic, gen) }, "ntfy").also { it.start() }
        return START_STICKY
    }

    override fun onDestroy() { running = false; stopWorker(); super.onDestroy() }

    private fun stopWorker() {
        // The counter is raised first, so the old loop ends even if disconnect throws.
        generation++
        try { conn?.disconnect() } catch (_: Exception) {}
        // Wakes a worker sleeping in the backoff, which then returns.
        worker?.interrupt()
        worker = null
    }

    private fun listen(server: String, topic: String, gen: Int) {
        // The delay between attempts doubles and is capped: 5, 10, 20, 40, 80, 120, 120 s.
        var backoff = 5000L
        while (gen == generation) {
            var c: HttpURLConnection? = null
            try {
                // Resumes after the last stored message id; with none stored it asks for the last
                // minute.
                val since = Prefs.lastAlertId(this)
                    .let { if (it.isEmpty()) "1m" else URLEncoder.encode(it, "UTF-8") }
                c = URL("$server/${URLEncoder.encode(topic, "UTF-8")}/json?since=$since")
                    .openConnection() as HttpURLConnection
                c.connectTimeout = 15000
                c.readTimeout = 120000   // detects a dead stream
                conn = c
                BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { br ->
                    backoff = 5000L        // an established connection resets the backoff
                    while (gen == generation) {
                        val line = br.readLine() ?: break   // EOF -> outer loop reconnects
                        handle(line)
                    }
                }
            } catch (_: Exception) {
                // disconnect() on stop, a network drop or a tripped read
                // timeout all land here; the backoff below reconnects.
            } finally {
                try { c?.disconnect() } catch (_: Exception) {}
            }
            // A stopped worker exits here without sleeping.
            if (gen != generation) break
            try { Thread.sleep(backoff) } catch (_: InterruptedException) { return }
            backoff = minOf(backoff * 2, 120000L)
        }
    }

    private fun handle(line: String) {
        val m = try { JSONObject(line) } catch (_: Exception) { return }
        if (m.optString("event") != "message") return
        val id = m.optString("id")
        // Skip the message that was already handled.
        if (id.isNotEmpty() && id == Prefs.lastAlertId(this)) return
        val title = m.optString("title").ifEmpty { "Mutt Meter" }
        val text = m.optString("message")
        // The age is in seconds; a missing time counts as 0, which makes the age huge, so no
        // notification is raised.
        val age = System.currentTimeMillis() / 1000 - m.optLong("time", 0L)
        // The id is stored even for old messages, so the next reconnect starts past them.
        if (id.isNotEmpty()) Prefs.setLastAlertId(this, id)
        // Only notify for messages sent within the last 30 minutes.
        if (age < 1800L) Notif.alert(this, title, text, id.ifEmpty { text }.hashCode())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * True from a successful start until onDestroy, and readable without binding to the
         * service.
         */
        @Volatile var running = false
        fun start(ctx: Context) =
            ContextCompat.startForegroundService(ctx, Intent(ctx, AlertService::class.java))
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, AlertService::class.java)) }
    }
}
