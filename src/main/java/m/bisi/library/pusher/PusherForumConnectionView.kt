/*
 * The not-connected and error callbacks carry a message; errors also pass a string code.
 */
package m.bisi.library.pusher

/**
 * Forum connection state callbacks.
 */
interface PusherForumConnectionView {
    fun pusherNotConnected(message: String)
    fun pusherConnected()
    fun pusherErrorConnected(message: String, code: String)
}
