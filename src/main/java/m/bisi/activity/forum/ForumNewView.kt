/*
 * The presenter calls these to deliver the parsed room list and the posted entry.
 */
package m.bisi.activity.forum

interface ForumNewView {
    fun onForumRoom(datas: List<ForumRoomModel>)
    fun onForumSent(datas: ForumModel)
}
