/*
 * Receives parsed forum events, one callback per event type: new, tanggapan and like.
 */
package m.bisi.library.pusher

import m.bisi.activity.forum.ForumKomenModel
import m.bisi.activity.forum.ForumLikeModel
import m.bisi.activity.forum.ForumModel

interface PusherForumEventView {
    fun pusherEventNew(data: ForumModel)
    fun pusherEventTanggapan(data: ForumKomenModel)
    fun pusherEventLike(data: ForumLikeModel)
}
