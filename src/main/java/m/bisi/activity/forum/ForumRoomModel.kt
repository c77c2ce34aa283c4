/*
 * Gson fills these rooms from the "message" array, and ForumNewRoomAdapter shows their id and
 * name.
 */
package m.bisi.activity.forum

data class ForumRoomModel(
    var id: Int,
    var name: String
)
