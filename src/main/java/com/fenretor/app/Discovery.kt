/*
 * Starts an mDNS browse, filters the services it finds by name, and resolves one candidate at a
 * time. finish reports the first IPv4 result and stops discovery. Whichever of finish, a start
 * failure or the 7 s timeout comes first wins, and later calls do nothing. The timeout calls done
 * on the main thread; the other paths call it on the thread that delivers the NSD callback.
 */
package com.fenretor.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address

/** Find the board on the local network via mDNS (an _http._tcp service whose name
 *  starts with "fenretor" or "barklogger"). Best-effort: reports the first resolved
 *  IPv4 host, or null if discovery fails or nothing is found within 7 s. */
object Discovery {

    fun find(ctx: Context, done: (String?) -> Unit) {
        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val main = Handler(Looper.getMainLooper())
        var finished = false
        var resolving = false
        lateinit var listener: NsdManager.DiscoveryListener
        fun finish(result: String?) {
            // The flag is checked and set under a lock on the Discovery object, so done runs at
            // most once per call.
            synchronized(this) { if (finished) return; finished = true }
            try { nsd.stopServiceDiscovery(listener) } catch (_: Exception) {}
            done(result)
        }
        listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                val n = info.serviceName
                if (!(n.startsWith("fenretor", true) ||
                      n.startsWith("barklogger", true))) return
                // Other matches are skipped while a resolve is pending. A failed resolve clears
                // the flag so that a later match can be tried.
                if (resolving || finished) return
                resolving = true
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(i: NsdServiceInfo, code: Int) {
                        resolving = false
                    }
                    override fun onServiceResolved(i: NsdServiceInfo) {
                        resolving = false
                        val host = i.host
                        // A non-IPv4 host clears the flag without finishing, so discovery goes on
                        // until another match is found or the timeout fires.
                        if (host is Inet4Address) {
                            // Only append a port if it's not the default 80.
                            val port = i.port
                            finish(if (port == 80 || port <= 0) host.hostAddress
                                   else "${host.hostAddress}:$port")
                        }
                    }
                })
            }
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, code: Int) { finish(null) }
            override fun onStopDiscoveryFailed(t: String, code: Int) {}
            override fun onServiceLost(s: NsdServiceInfo) {}
        }
        try { nsd.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, listener) }
        catch (_: Exception) { finish(null); return }
        main.postDelayed({ finish(null) }, 7000)
    }
}
