/*
 * Callbacks through which a presenter delivers first and later search pages.
 */
package m.bisi.activity.search

interface SearchView {
    fun onSearchList(datas: List<SearchModel>, isLoadMore: Boolean)
    fun onSearchPaging(datas: List<SearchModel>, isLoadMore: Boolean)
}
