package m.bisi.library.pusher

/**
 * Forum connection state callbacks. The error code may be null.
 */
interface PusherForumConnectionView {
    fun pusherNotConnected(message: String)
    fun pusherConnected()
    fun pusherErrorConnected(message: String, code: String?)
}
