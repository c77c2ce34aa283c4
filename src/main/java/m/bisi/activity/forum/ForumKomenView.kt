/*
 * Receives the presenter's results: the first page of comments, each further page, and a newly
 * added comment.
 */
package m.bisi.activity.forum

interface ForumKomenView {
    fun onForumKomenList(datas : List<ForumKomenModel>, isLoadMore : Boolean)
    fun onForumKomenPaging(datas : List<ForumKomenModel>, isLoadMore : Boolean)
    fun onForumKomenAdd(datas : ForumKomenModel)
}
