/*
 * Receives parsed KategoriModel pages with a flag saying whether more exist.
 */
package m.bisi.activity.store

interface StoreKategoriView {
    fun onStoreKategoriList(datas: List<KategoriModel>, isLoadMore: Boolean)
    fun onStoreKategoriPaging(datas: List<KategoriModel>, isLoadMore: Boolean)
}
