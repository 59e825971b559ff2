/*
 * Robolectric tests of the launcher screen, the saved config and the board search. The views and
 * screen helpers build a fresh MainActivity and return its four views in layout order; AlertsTest
 * uses them too. Search tests click Find, take the discovery listener registered on the shadow
 * NsdManager, and play boards by calling its callbacks directly.
 */
package com.fenretor.app

import android.app.Activity
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The launcher screen's views: topic, alerts switch, "Find board", answer line. */
fun Activity.views(): List<View> =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) } }

/**
 * Each call builds a new activity, so it shows what a later launch would load.
 */
fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get().views()

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    // The README's start command: it prints the screen.
    @Test fun start() {
        Prefs.save(app, """{"topic":"dogs"}""")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println(activity.title)
        for (v in activity.views()) println("  ${v.javaClass.simpleName}: ${(v as TextView).text}")
        assertEquals(app.getString(R.string.app_name), activity.title.toString())
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        assertEquals(R.style.AppTheme, activity.applicationInfo.theme)
        assertEquals("dogs", (activity.views()[0] as EditText).text.toString())
    }

    @Test fun settingsAreSavedWithOtherKeysAndShownAgain() {
        Prefs.save(app, """{"server":"http://127.0.0.1:9"}""")
        val (topic, alerts) = screen()
        (topic as EditText).setText("dogs")
        (alerts as Switch).isChecked = true
        alerts.isChecked = false
        // Turning the switch off keeps the topic written when it went on. Keys stay in insertion
        // order, and org.json writes "/" as "\/".
        assertEquals("""{"server":"http:\/\/127.0.0.1:9","alerts":false,"topic":"dogs"}""", Prefs.load(app).toString())
        assertEquals("dogs", (screen()[0] as EditText).text.toString())
    }

    @Test fun prefsKeepsOldConfigOnInvalidJsonAndReadsUnreadableAsEmpty() {
        Prefs.save(app, """{"topic":"dogs"}""")
        // Invalid JSON is expected to leave the earlier config in place.
        Prefs.save(app, "{not json")
        assertEquals("dogs", Prefs.load(app).getString("topic"))
        // Writes straight into the store Prefs reads, so that load meets unparsable data and
        // returns an empty object.
        app.getSharedPreferences("fenretor", 0).edit().putString("config", "[broken").commit()
        assertEquals("{}", Prefs.load(app).toString())
    }

    private val nsd = shadowOf(app.getSystemService(NsdManager::class.java))

    private fun search(views: List<View>): NsdManager.DiscoveryListener {
        views[2].performClick()
        // Every click registers one more listener, so the newest one belongs to this search.
        return nsd.getDiscoveryListeners("_http._tcp")!!.last()
    }

    /** Plays a board on the network; false when the app does not resolve it. */
    private fun board(search: NsdManager.DiscoveryListener, name: String, host: String, port: Int): Boolean {
        val info = NsdServiceInfo().apply { serviceName = name; serviceType = "_http._tcp" }
        search.onServiceFound(info)
        // No resolve listener for this service means the app skipped it.
        val resolve = nsd.getResolveListeners(info)?.singleOrNull() ?: return false
        resolve.onServiceResolved(info.apply { this.host = InetAddress.getByName(host); this.port = port })
        return true
    }

    @Test fun findBoardShowsItsAddress() {
        val views = screen()
        board(search(views), "fenretor-1", "127.0.0.1", 8080)
        // Port 8080 is shown after the address, port 80 is left out, and a second click replaces
        // the answer.
        assertEquals("127.0.0.1:8080", (views[3] as TextView).text)
        board(search(views), "barklogger", "127.0.0.1", 80)
        assertEquals("127.0.0.1", (views[3] as TextView).text)
    }

    @Test fun otherNamesAndIpv6DoNotFinishAndNoBoardIsSaidOnce() {
        val views = screen()
        val answer = views[3] as TextView
        val search = search(views)
        assertFalse(board(search, "printer", "127.0.0.1", 80))
        board(search, "fenretor-2", "::1", 80)
        // Neither the unknown name nor the IPv6 board may end the search with an answer.
        assertEquals("", answer.text)
        // Advances the main looper eight seconds, enough for the search to give up.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        assertEquals("No board found", answer.text)
        answer.text = ""
        // A failure reported after the search has given up must not write "No board found" a
        // second time.
        search.onStartDiscoveryFailed("_http._tcp", 0)
        assertEquals("", answer.text)
    }
}
