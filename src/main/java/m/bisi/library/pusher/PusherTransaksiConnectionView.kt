/*
 * Same three callbacks as the forum connection view; errors pass message and code strings.
 */
package m.bisi.library.pusher

/**
 * Transaction connection state callbacks.
 */
interface PusherTransaksiConnectionView {
    fun pusherNotConnected(message: String)
    fun pusherConnected()
    fun pusherErrorConnected(message: String, code: String)
}
