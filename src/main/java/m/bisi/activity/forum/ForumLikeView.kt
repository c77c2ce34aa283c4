/*
 * Receives the parsed result of a successful forum like.
 */
package m.bisi.activity.forum

interface ForumLikeView {
    fun onForumLike(datas: ForumLikeModel)
}
