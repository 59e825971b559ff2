/*
 * Runs the real AlertService under Robolectric against a local NtfyStub. Each test saves a config
 * through Prefs, often turns on the switch of a fresh screen, and then creates the service by hand
 * from the intent that was started. Notifications arrive from the service's own threads, so the
 * tests poll for them with until. The @After method destroys every service created and closes the
 * stub, so no stream outlives its test.
 */
package com.fenretor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.NtfyStub

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val ntfy = NtfyStub()
    private val services = mutableListOf<ServiceController<AlertService>>()

    @After fun stop() {
        services.forEach { it.destroy() }
        ntfy.close()
    }

    /**
     * Reads back only alert-channel notifications, as title and text pairs.
     */
    private fun alerts() = shadowOf(notifications).allNotifications.filter { it.channelId == "alerts" }
        .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }

    /**
     * Polls every 50 ms and fails with "timed out" once 10 s pass without the condition holding.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(50) }
    }

    // Plays the host, which creates and starts the service.
    private fun run(intent: Intent? = shadowOf(app).nextStartedService) =
        Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)
            .also { services += it }

    @Test fun switchStreamsTopicIntoAlertsAndRestartResumes() {
        // Sets only the server; the topic comes from the screen's field.
        Prefs.save(app, """{"server":"${ntfy.url}"}""")
        // Both messages exist before any connection, so they can arrive only in the stub's first
        // batch.
        ntfy.publish("dogs", "Bark", "Rex barked")
        ntfy.publish("dogs", null, "Woof")
        val (topic, alerts) = screen()
        (topic as EditText).setText("dogs")
        (alerts as Switch).isChecked = true
        val service = run()
        assertEquals("Listening for alerts",
            shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        until { alerts().size == 2 }
        // The untitled message is expected to be shown with the title "Mutt Meter".
        assertEquals(setOf("Bark" to "Rex barked", "Mutt Meter" to "Woof"), alerts().toSet())
        // The stub numbers ids by publish order, so m2 is the second message, the last one
        // alerted.
        assertEquals("m2", Prefs.lastAlertId(app))
        // A new screen shows the switch on because it reads AlertService.running.
        assertTrue((screen()[1] as Switch).isChecked)
        service.destroy()
        notifications.cancelAll()
        // Restarts with no intent. Only the message published afterwards may alert, so m1 and m2
        // must not repeat.
        run(null)
        ntfy.publish("dogs", "Again", "third")
        until { alerts().isNotEmpty() }
        assertEquals(listOf("Again" to "third"), alerts())
    }

    @Test fun oldMessageGivesNoAlertButItsIdIsStored() {
        Prefs.setLastAlertId(app, ntfy.publish("dogs", "Seen", "earlier"))
        // Stamped one hour in the past, after the already seen message.
        val old = ntfy.publish("dogs", "Old", "an hour ago", System.currentTimeMillis() / 1000 - 3600)
        Prefs.save(app, """{"topic":"dogs","server":"${ntfy.url}"}""")
        run(null)
        // The stored id reaching the old message proves it was received, and the later assertion
        // proves it gave no alert.
        until { Prefs.lastAlertId(app) == old }
        ntfy.publish("dogs", "New", "now")
        until { alerts().isNotEmpty() }
        assertEquals(listOf("New" to "now"), alerts())
    }

    @Test fun emptyTopicStopsItselfAndSwitchOffStopsTheStream() {
        // With no topic saved, the service is expected to stop itself.
        assertTrue(shadowOf(run(null).get()).isStoppedBySelf)
        Prefs.save(app, """{"topic":"dogs","server":"${ntfy.url}"}""")
        val alerts = screen()[1] as Switch
        alerts.isChecked = true
        val service = run()
        ntfy.publish("dogs", "One", "first")
        until { alerts().size == 1 }
        alerts.isChecked = false
        // Turning the switch off must issue a stop for AlertService.
        assertEquals(AlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        ntfy.publish("dogs", "Two", "after stop")
        // Waits three times the stub's 500 ms send loop, so a stream still open would have
        // delivered "Two".
        Thread.sleep(1500)
        assertEquals(1, alerts().size)
    }

    @Test fun bootStartsServiceOnlyWithAlertsAndTopic() {
        fun starts(cfg: String, action: String): Boolean {
            Prefs.save(app, cfg)
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            // Runs the broadcast receivers queued on the main looper before checking for a started
            // service.
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className == AlertService::class.java.name
        }
        val on = """{"alerts":true,"topic":"dogs"}"""
        assertTrue(starts(on, Intent.ACTION_BOOT_COMPLETED))
        assertTrue(starts(on, Intent.ACTION_MY_PACKAGE_REPLACED))
        assertFalse(starts("""{"alerts":true}""", Intent.ACTION_BOOT_COMPLETED))
        assertFalse(starts("""{"alerts":false,"topic":"dogs"}""", Intent.ACTION_BOOT_COMPLETED))
        // Only the boot and package-replaced actions may start the service.
        assertFalse(starts(on, Intent.ACTION_POWER_CONNECTED))
    }
}
