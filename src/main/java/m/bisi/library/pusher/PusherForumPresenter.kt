/*
 * Keeps one realtime connection to the "forum" channel and passes its events and connection states
 * to three view callbacks on the UI thread. attachView must run first, because every callback goes
 * through ctx and the views, which stay null until it runs. connectPusher then builds the client
 * and the channel listener, and starts connecting. When the connection reports CONNECTED, the
 * channel is subscribed with that listener, and the three event names are bound to it only after
 * the subscription succeeds. detach undoes this in reverse and clears the shared fields.
 */
package m.bisi.library.pusher

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.ChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import m.bisi.activity.forum.ForumKomenModel
import m.bisi.activity.forum.ForumLikeModel
import m.bisi.activity.forum.ForumModel
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class PusherForumPresenter {
    /**
     * Overwritten with the connection's socket id each time the state becomes CONNECTED, and empty
     * before that.
     */
    private var socketId: String = ""
    /**
     * One listener handles both the subscription result and all three events, so detach must
     * unbind this same instance.
     */
    private var listenerEvent: ChannelEventListener? = null
    /**
     * Assigned only on CONNECTED and null before that, so the unbind calls in detach are skipped
     * if no connection was ever made.
     */
    private var privateChannel: Channel? = null
    private var pusher: Pusher? = null
    /**
     * Every callback casts this to AppCompatActivity so it can post work with runOnUiThread, so it
     * must be an activity.
     */
    private var ctx: Context? = null

    private var pusherForumEventView: PusherForumEventView? = null
    private var pusherForumChannelView: PusherForumChannelView? = null
    private var pusherForumConnectionView: PusherForumConnectionView? = null

    /**
     * The event names are also the keys that onEvent compares against, so each must match the
     * server's event name exactly.
     */
    companion object {
        const val CHANNEL_NAME_PUSHER = "forum"
        const val EVENT_NAME_PUSHER_LIKE = "like"
        const val EVENT_NAME_PUSHER_NEW = "new"
        const val EVENT_NAME_PUSHER_TANGGAPAN = "tanggapan"
    }

    /**
     * Callbacks read these fields when they fire, so calling this again swaps targets for all
     * later events.
     */
    fun attachView(ctx: Context,
                   pusherForumEventView: PusherForumEventView,
                   pusherForumChannelView: PusherForumChannelView,
                   pusherForumConnectionView: PusherForumConnectionView) {
        this.pusherForumEventView = pusherForumEventView
        this.pusherForumChannelView = pusherForumChannelView
        this.pusherForumConnectionView = pusherForumConnectionView
        this.ctx = ctx
    }

    /**
     * Each call replaces pusher and listenerEvent with new instances, and detach acts only on the
     * latest ones.
     */
    fun connectPusher(token: String) {
        val options = PusherOptions()
        options.setCluster("ap1")
        // A setting points the connection at another host, e.g. a local test server.
        System.getProperty("m.bisi.pusher_host")?.let { options.setHost(it).setWsPort(Integer.getInteger("m.bisi.pusher_port", 443)).setWssPort(Integer.getInteger("m.bisi.pusher_port", 443)).setUseTLS(System.getProperty("m.bisi.pusher_tls", "true").toBoolean()) }
        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)

        listenerEvent= object : ChannelEventListener {
            override fun onSubscriptionSucceeded(channelName: String) {
                Timber.tag("pusher-succeed").e(channelName)

                try {
                    // Binding happens here rather than at subscribe time, so the handlers attach
                    // once the server confirms the channel. If bind throws, the view notification
                    // below is skipped because it sits in the same try.
                    privateChannel?.bind(EVENT_NAME_PUSHER_NEW, listenerEvent)
                    privateChannel?.bind(EVENT_NAME_PUSHER_LIKE, listenerEvent)
                    privateChannel?.bind(EVENT_NAME_PUSHER_TANGGAPAN, listenerEvent)
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherForumChannelView?.pusherOnSubscriptionSucceeded(channelName)
                        }
                    }

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }

            override fun onEvent(event: PusherEvent) {
                val body = event.data
                Timber.tag("pusher-event1").e(body)
                // The payload's "message" field holds a JSON string that Gson parses again below.
                // For example, a body of {"message":"{\"id\":1}"} yields "{\"id\":1}" as the model
                // source.
                var message: String? = ""
                try {
                    message = JSONObject(body).getString("message")
                } catch (err: JSONException) {
                    // message stays empty when the payload has no "message" field
                }

                if (message != null) {
                    // The event name picks the model type and callback: like goes to
                    // ForumLikeModel and pusherEventLike, new to ForumModel and pusherEventNew,
                    // tanggapan to ForumKomenModel and pusherEventTanggapan. Any other name
                    // matches none of these and produces no call.
                    if (EVENT_NAME_PUSHER_LIKE == event.getEventName()) {
                        ctx?.let {
                            (it as AppCompatActivity).runOnUiThread {
                                pusherForumEventView?.pusherEventLike(
                                    Gson().fromJson<ForumLikeModel>(message, object : TypeToken<ForumLikeModel>() {}.type))
                            }
                        }
                    }
                    if (EVENT_NAME_PUSHER_NEW == event.getEventName()) {
                        ctx?.let {
                            (it as AppCompatActivity).runOnUiThread {
                                pusherForumEventView?.pusherEventNew(
                                    Gson().fromJson<ForumModel>(message, object : TypeToken<ForumModel>() {}.type))
                            }
                        }
                    }
                    if (EVENT_NAME_PUSHER_TANGGAPAN == event.getEventName()) {
                        ctx?.let {
                            (it as AppCompatActivity).runOnUiThread {
                                pusherForumEventView?.pusherEventTanggapan(
                                    Gson().fromJson<ForumKomenModel>(message, object : TypeToken<ForumKomenModel>() {}.type))
                            }
                        }
                    }
                }

            }

        }



        pusher?.connect(object : ConnectionEventListener {

            override fun onConnectionStateChange(change: ConnectionStateChange) {
                // On CONNECTED the view is told first, and then the socket id and the channel are
                // taken from the client.
                if (change.currentState == ConnectionState.CONNECTED) {
                    ctx?.let { (it as AppCompatActivity).runOnUiThread { pusherForumConnectionView?.pusherConnected() } }

                    pusher?.let {
                        socketId = it.connection.socketId
                        Timber.tag("socketId").e(socketId)

                        // reuse the channel when already subscribed, otherwise subscribe again
                        privateChannel = if (it.getChannel(CHANNEL_NAME_PUSHER) != null) {
                            if (it.getChannel(CHANNEL_NAME_PUSHER).isSubscribed) {
                                Timber.tag("channel1").e(privateChannel?.isSubscribed.toString())
                                it.getChannel(CHANNEL_NAME_PUSHER)
                            } else {
                                Timber.tag("channel2").e(privateChannel?.isSubscribed.toString())
                                it.subscribe(CHANNEL_NAME_PUSHER, listenerEvent)
                            }
                        } else {
                            Timber.tag("channel3").e(privateChannel?.isSubscribed.toString())
                            it.subscribe(CHANNEL_NAME_PUSHER, listenerEvent)
                        }
                        Timber.tag("channel4").e(privateChannel?.name)
                        Timber.tag("channel5").e(privateChannel?.isSubscribed.toString())

                    }
                }
                // Each state below sends a fixed label to pusherNotConnected, and states not
                // listed here produce no view call.
                if (change.currentState == ConnectionState.CONNECTING) {
                    ctx?.let { (it as AppCompatActivity).runOnUiThread { pusherForumConnectionView?.pusherNotConnected(("Connecting")) } }
                }
                if (change.currentState == ConnectionState.DISCONNECTED) {
                    ctx?.let { (it as AppCompatActivity).runOnUiThread { pusherForumConnectionView?.pusherNotConnected(("Disconnected")) } }
                }
                if (change.currentState == ConnectionState.DISCONNECTING) {
                    ctx?.let { (it as AppCompatActivity).runOnUiThread { pusherForumConnectionView?.pusherNotConnected(("Disconnecting")) } }
                }
                if (change.currentState == ConnectionState.RECONNECTING) {
                    ctx?.let { (it as AppCompatActivity).runOnUiThread { pusherForumConnectionView?.pusherNotConnected(("Reconnecting")) } }
                }
            }

            // message and code may be null, and toString turns a null into the text "null", which
            // the view then receives.
            override fun onError(message: String?, code: String?, e: Exception?) {
                ctx?.let {
                    (it as AppCompatActivity).runOnUiThread {
                        // Lowercasing lets the "existing" filter match any capitalisation in the
                        // error text.
                        val messageLower = message.toString().toLowerCase()
                        // errors about an existing connection are not reported
                        if (!messageLower.contains("existing")) {
                            pusherForumConnectionView?.pusherErrorConnected(message.toString(), code.toString())
                        }
                    }
                }

            }

        }

        )
    }

    /**
     * Handlers are unbound before unsubscribing and disconnecting. Clearing the views and ctx
     * afterwards turns any late callback into a no-op through the null-safe calls. Unsubscribing
     * throws while not connected, so the disconnect and clearing run in finally.
     */
    fun detach() {
        try {
            privateChannel?.unbind(EVENT_NAME_PUSHER_NEW, listenerEvent)
            privateChannel?.unbind(EVENT_NAME_PUSHER_LIKE, listenerEvent)
            privateChannel?.unbind(EVENT_NAME_PUSHER_TANGGAPAN, listenerEvent)
            pusher?.unsubscribe(CHANNEL_NAME_PUSHER)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            pusher?.disconnect()
            pusherForumConnectionView = null
            pusherForumChannelView = null
            pusherForumEventView = null
            ctx = null
        }
    }

}
