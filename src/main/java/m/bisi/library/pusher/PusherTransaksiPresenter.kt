/*
 * Keeps one private real-time channel per user for transaction updates and passes what happens on
 * it to three view interfaces. attachView stores the context and views. connectPusher builds an
 * authorized client, connects, and on CONNECTED subscribes to the channel or reuses it. detach
 * tears it down. The two listeners and detach share the pusher, privateChannel, channelName and
 * listenerEvent fields. Each view call is posted to the UI thread of the context cast to
 * AppCompatActivity, so attachView must run first and the context must be an AppCompatActivity.
 */
package m.bisi.library.pusher

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import m.bisi.activity.transaction.TransactionModel
import timber.log.Timber
import java.util.HashMap

class PusherTransaksiPresenter {

    companion object {

        /**
         * Base of the per-user channel name built by connectPusher. EVENT_NAME_PUSHER_UPDATE is
         * both the event bound on that channel and the only event name onEvent forwards.
         */
        const val CHANNEL_NAME_PUSHER = "transaksi"
        const val EVENT_NAME_PUSHER_UPDATE = "update"

    }

    /**
     * Created anew by each connectPusher call; detach disconnects it but keeps the reference.
     */
    private var pusher: Pusher? = null
    /**
     * Set on CONNECTED to the channel already subscribed under the same name or to the result of
     * subscribePrivate; onSubscriptionSucceeded and detach read it.
     */
    private var privateChannel: PrivateChannel? = null
    /**
     * Kept so detach can unsubscribe the same name without being given the user id again.
     */
    private var channelName: String? = null
    /**
     * One listener object handles authorization failure, subscription success and events. It is
     * given to subscribePrivate, bind and unbind, so detach must unbind this same instance.
     */
    private var listenerEvent: PrivateChannelEventListener? = null
    /**
     * Null before attachView and after detach; every callback checks it first and does nothing
     * while it is null.
     */
    private var ctx: Context? = null
    private var pusherTransaksiEventView: PusherTransaksiEventView? = null
    private var pusherTransaksiChannelView: PusherTransaksiChannelView? = null
    private var pusherTransaksiConnectionView: PusherTransaksiConnectionView? = null

    /**
     * Only stores references and opens nothing; a later call replaces the stored views.
     */
    fun attachView(
        ctx: Context, pusherTransaksiEventView: PusherTransaksiEventView,
        pusherTransaksiChannelView: PusherTransaksiChannelView,
        pusherTransaksiConnectionView: PusherTransaksiConnectionView
    ) {
        this.pusherTransaksiEventView = pusherTransaksiEventView
        this.pusherTransaksiChannelView = pusherTransaksiChannelView
        this.pusherTransaksiConnectionView = pusherTransaksiConnectionView
        this.ctx = ctx
    }

    fun connectPusher(token: String, userId: String) {
        // The "private-" prefix makes the client authorize through the HttpAuthorizer before
        // subscribing. userId "42" gives "private-transaksi.42". detach unsubscribes that name.
        val nameChannel = "private-$CHANNEL_NAME_PUSHER.$userId"
        channelName = nameChannel
        val options = PusherOptions()
        val authorizer = HttpAuthorizer(System.getProperty("m.bisi.channels_auth", "https://app.shop.example/api/pusher/channels-auth"))

        // Extra headers sent with each authorization request: JSON is asked for and the token is
        // sent exactly as given, with no prefix added.
        val map = HashMap<String, String>()

        options.setCluster("ap1")
        // A setting points the connection at another host, e.g. a local test server.
        System.getProperty("m.bisi.pusher_host")?.let { options.setHost(it).setWsPort(Integer.getInteger("m.bisi.pusher_port", 443)).setWssPort(Integer.getInteger("m.bisi.pusher_port", 443)).setUseTLS(System.getProperty("m.bisi.pusher_tls", "true").toBoolean()) }
        map["Accept"] = "application/json"
        map["Authorizationn"] = token

        authorizer.setHeaders(map)
        options.setAuthorizer(authorizer)
        // Building the client does not connect; the connect call below starts the socket.
        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)

        listenerEvent = object : PrivateChannelEventListener {
            override fun onAuthenticationFailure(message: String?, e: Exception?) {
                ctx?.let {
                    (it as AppCompatActivity).runOnUiThread {
                        // message may be null, and toString then yields the text "null".
                        pusherTransaksiChannelView?.pusherOnAuthenticationFailure(message.toString())
                    }
                }
            }

            override fun onSubscriptionSucceeded(channelName: String) {
                Timber.tag("pusher-succeed").e(channelName)
                try {
                    // No event names are given to subscribePrivate, so the update event is bound
                    // here, after the server accepts the subscription. If privateChannel is still
                    // unassigned, the safe call skips the bind.
                    privateChannel?.bind(EVENT_NAME_PUSHER_UPDATE, listenerEvent)
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherTransaksiChannelView?.pusherOnSubscriptionSucceeded(channelName)
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }

            override fun onEvent(event: PusherEvent) {
                val data = event.data
                Timber.tag("pusher-event").e("Received event with data: $data")
                // Events with null data or any other name are dropped.
                if (data != null && EVENT_NAME_PUSHER_UPDATE == event.eventName) {
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            // The payload is parsed twice: first as a JsonObject, then its message
                            // member as a TransactionModel. For example, {"message":{...}} hands
                            // the inner object to pusherEventUpdate. Both parses run on the UI
                            // thread.
                            val model = Gson().fromJson<JsonObject>(data,
                                object : TypeToken<JsonObject>() {}.type
                            )
                            pusherTransaksiEventView?.pusherEventUpdate(
                                Gson().fromJson(model.get("message"),
                                    object : TypeToken<TransactionModel>() {}.type
                                )
                            )
                        }
                    }
                }
            }
        }

        // ConnectionState.ALL sends every state change to this listener, and each handled state
        // below maps to one view call.
        pusher?.connect(object : ConnectionEventListener {
            override fun onConnectionStateChange(change: ConnectionStateChange) {
                // The channel is checked only on CONNECTED, so after a reconnect it is looked up
                // again here.
                if (change.currentState == ConnectionState.CONNECTED) {
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherTransaksiConnectionView?.pusherConnected()
                        }
                    }
                    pusher?.let {
                        // Reuses the channel when the client already holds it subscribed under
                        // this name. Otherwise it subscribes, which also covers a channel that is
                        // known but not yet subscribed.
                        privateChannel = if (it.getPrivateChannel(nameChannel) != null) {
                            if (it.getPrivateChannel(nameChannel).isSubscribed) {
                                Timber.tag("channel1").e(privateChannel?.isSubscribed.toString())
                                it.getPrivateChannel(nameChannel)
                            } else {
                                Timber.tag("channel2").e(privateChannel?.isSubscribed.toString())
                                it.subscribePrivate(nameChannel, listenerEvent)
                            }
                        } else {
                            Timber.tag("channel3").e(privateChannel?.isSubscribed.toString())
                            it.subscribePrivate(nameChannel, listenerEvent)
                        }
                        Timber.tag("channel4").e(privateChannel?.name)
                        Timber.tag("channel5").e(privateChannel?.isSubscribed.toString())
                    }
                }

                // CONNECTING, DISCONNECTED, DISCONNECTING and RECONNECTING only pass a fixed text
                // to pusherNotConnected and do not resubscribe.
                if (change.currentState == ConnectionState.CONNECTING) {
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherTransaksiConnectionView?.pusherNotConnected("Connecting")
                        }
                    }
                }

                if (change.currentState == ConnectionState.DISCONNECTED) {
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherTransaksiConnectionView?.pusherNotConnected("Disconnected")
                        }
                    }
                }

                if (change.currentState == ConnectionState.DISCONNECTING) {
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherTransaksiConnectionView?.pusherNotConnected("Disconnecting")
                        }
                    }
                }

                if (change.currentState == ConnectionState.RECONNECTING) {
                    ctx?.let {
                        (it as AppCompatActivity).runOnUiThread {
                            pusherTransaksiConnectionView?.pusherNotConnected("Reconnecting")
                        }
                    }
                }
            }

            override fun onError(message: String?, code: String?, e: Exception?) {
                ctx?.let {
                    (it as AppCompatActivity).runOnUiThread {
                        // Messages that contain "existing" in any case are not shown. For example,
                        // "Existing subscription" lowercases to a match and is dropped. A null
                        // message becomes "null" and is shown.
                        if (!message.toString().toLowerCase().contains("existing")) {
                            pusherTransaksiConnectionView?.pusherErrorConnected(message.toString(), code.toString())
                        }
                    }
                }
            }
        }, ConnectionState.ALL)


    }

    /**
     * Unsubscribes the channel that connectPusher named, so the user id it was given is used even
     * after a logout.
     */
    fun detach() {
        try {
            // Unbinding and unsubscribing come before the disconnect. Views and ctx are cleared
            // last, so callbacks that arrive late find null and do nothing. Unsubscribing throws
            // while not connected, so the disconnect and clearing run in finally.
            privateChannel?.unbind(EVENT_NAME_PUSHER_UPDATE, listenerEvent)
            channelName?.let { pusher?.unsubscribe(it) }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            // The pusher and privateChannel references stay set after this, and a later
            // connectPusher assigns new ones.
            pusher?.disconnect()
            pusherTransaksiConnectionView = null
            pusherTransaksiChannelView = null
            pusherTransaksiEventView = null
            ctx = null
        }

    }
}
