/*
 * Success reports the channel name; an authentication failure reports only a message.
 */
package m.bisi.library.pusher

/**
 * Transaction channel subscription outcome.
 */
interface PusherTransaksiChannelView {
    fun pusherOnSubscriptionSucceeded(channelName: String)
    fun pusherOnAuthenticationFailure(message: String)
}
