// Stand-in server for the app's backend/Pusher/Beams/iPay88: this file is the Pusher Channels part, a
// websocket endpoint at ws://127.0.0.1:<wsPort>/app/<key> speaking the Pusher protocol (version 7)
// that com.pusher:pusher-java-client uses. Private channels need the signature channels-auth issued.
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PusherServer(addr: InetSocketAddress, private val key: String, private val secret: String) : WebSocketServer(addr) {
    private val started = CountDownLatch(1)
    private var failure: Exception? = null
    /** Every open connection (its attachment is the socket id) -> the channels it subscribed. */
    val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()

    fun begin() {
        isReuseAddr = true
        start()
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) throw IllegalStateException("Pusher stand-in did not start", failure)
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val path = handshake.resourceDescriptor
        if (!path.startsWith("/app/") || path.removePrefix("/app/").substringBefore('?') != key) {
            send(conn, "pusher:error", null, o("code" to 4001, "message" to "App key not in this app"))
            conn.close(4001, "App key not in this app"); return
        }
        val socketId = "${(1..999999).random()}.${(1..9999999).random()}"
        conn.setAttachment(socketId)
        subscriptions[conn] = Collections.synchronizedSet(HashSet())
        send(conn, "pusher:connection_established", null, o("socket_id" to socketId, "activity_timeout" to 120))
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val m = try { JsonParser.parseString(message).asJsonObject } catch (e: Exception) { return }
        val raw = m.get("data")
        val data = when {
            raw == null || raw.isJsonNull -> JsonObject()
            raw.isJsonPrimitive -> try { JsonParser.parseString(raw.asString).asJsonObject } catch (e: Exception) { JsonObject() }
            else -> raw.asJsonObject
        }
        val channel = data.s("channel") ?: ""
        // Only ping, subscribe and unsubscribe are handled; client events are dropped, while
        // Pusher relays them to the channel's other subscribers when the app allows them.
        when (m.s("event")) {
            "pusher:ping" -> send(conn, "pusher:pong", null, JsonObject())
            "pusher:subscribe" -> {
                val sig = "$key:" + hmacHex(secret, "${conn.getAttachment<String>()}:$channel")
                // Presence channels are signed here over the socket id and channel only, and they
                // get empty subscription data; Pusher also signs channel_data and sends the member
                // list.
                if ((channel.startsWith("private-") || channel.startsWith("presence-")) && data.s("auth") != sig) {
                    send(conn, "pusher:error", null, o("code" to 4009, "message" to "Invalid signature for channel $channel"))
                } else {
                    subscriptions[conn]?.add(channel)
                    send(conn, "pusher_internal:subscription_succeeded", channel, JsonObject())
                }
            }
            "pusher:unsubscribe" -> subscriptions[conn]?.remove(channel)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        subscriptions.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) { failure = ex; started.countDown() }
    }

    /** Sends [data] (a JSON text, sent as the string value of "data" as Pusher does) to [channel]'s subscribers. */
    fun trigger(channel: String, event: String, data: String): Int {
        val msg = o("event" to event, "channel" to channel, "data" to data).toString()
        var sent = 0
        subscriptions.forEach { (conn, chans) -> if (channel in chans && conn.isOpen) { conn.send(msg); sent++ } }
        return sent
    }

    private fun send(conn: WebSocket, event: String, channel: String?, data: JsonObject) {
        val msg = o("event" to event, "data" to data.toString())
        if (channel != null) msg.addProperty("channel", channel)
        if (conn.isOpen) conn.send(msg.toString())
    }
}
