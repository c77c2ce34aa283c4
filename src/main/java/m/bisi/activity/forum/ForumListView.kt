/*
 * Callbacks for the first forum page and for later pages.
 */
package m.bisi.activity.forum

interface ForumListView {
    fun onForumList(datas: List<ForumModel>, isLoadMore: Boolean)

    fun onForumPaging(datas: List<ForumModel>, isLoadMore: Boolean)
}
