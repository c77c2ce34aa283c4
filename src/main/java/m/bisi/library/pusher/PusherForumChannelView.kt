/*
 * Callback for a successful subscription to a forum channel, by channel name.
 */
package m.bisi.library.pusher

interface PusherForumChannelView {
    fun pusherOnSubscriptionSucceeded(channelName: String)
}
