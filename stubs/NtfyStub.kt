// Stand-in for the public ntfy server, which these machines can't reach. It serves what
// AlertService calls, GET /<topic>/json?since=<message id or minutes such as 1m>, on 127.0.0.1:
// the topic's stored messages after `since`, then each later one, as JSON lines with keepalive
// lines between. Runs put messages in with publish.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject

class NtfyStub : AutoCloseable {
    private val messages = mutableListOf<JSONObject>()   // guarded by itself
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { stream(it) }
        server.start()
    }

    /** Stores a message and returns its id. */
    fun publish(topic: String, title: String?, message: String,
                time: Long = System.currentTimeMillis() / 1000): String = synchronized(messages) {
        val id = "m${messages.size + 1}"
        messages += JSONObject().put("id", id).put("time", time).put("event", "message")
            .put("topic", topic).putOpt("title", title).put("message", message)
        id
    }

    private fun stream(ex: HttpExchange) {
        val topic = ex.requestURI.path.removeSuffix("/json").trim('/')
        val since = ex.requestURI.query.orEmpty().substringAfter("since=")
        val minutes = Regex("(\\d+)m").matchEntire(since)?.groupValues?.get(1)?.toLong()
        var (sent, batch) = synchronized(messages) { messages.size to messages.toList() }
        batch = if (minutes == null) batch.drop(batch.indexOfFirst { it.getString("id") == since } + 1)
        else batch.filter { it.getLong("time") >= System.currentTimeMillis() / 1000 - minutes * 60 }
        ex.sendResponseHeaders(200, 0)
        try {
            ex.responseBody.use { out ->
                while (true) {
                    for (m in batch) if (m.getString("topic") == topic) out.write("$m\n".toByteArray())
                    out.write("{\"event\":\"keepalive\"}\n".toByteArray())
                    out.flush()
                    Thread.sleep(500)
                    batch = synchronized(messages) { messages.drop(sent).also { sent = messages.size } }
                }
            }
        } catch (_: Exception) {
            // The client or close() ended the stream.
        }
    }

    override fun close() = server.stop(0)
}
