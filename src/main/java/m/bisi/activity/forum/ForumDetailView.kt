/*
 * Receives the parsed forum once the presenter's detail request succeeds.
 */
package m.bisi.activity.forum

interface ForumDetailView {
    fun onForumDetail(datas: ForumModel)
}
