package m.bisi.library.pusher

/**
 * Transaction connection state callbacks. The error code may be null.
 */
interface PusherTransaksiConnectionView {
    fun pusherNotConnected(message: String)
    fun pusherConnected()
    fun pusherErrorConnected(message: String, code: String?)
}
