package m.bisi.library.pusher

/**
 * Transaction channel subscription outcome. The failure message may be null.
 */
interface PusherTransaksiChannelView {
    fun pusherOnSubscriptionSucceeded(channelName: String)
    fun pusherOnAuthenticationFailure(message: String?)
}
