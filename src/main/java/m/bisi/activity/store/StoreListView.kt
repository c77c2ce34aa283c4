/*
 * Receives store items for a first load or a further page.
 */
package m.bisi.activity.store

interface StoreListView {
    fun onStoreList(datas: List<StoreModel>, isLoadMore: Boolean)
    fun onStorePaging(datas: List<StoreModel>, isLoadMore: Boolean)
}
