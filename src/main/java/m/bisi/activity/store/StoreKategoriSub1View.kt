/*
 * Receives each parsed page and more-pages flag from StoreKategoriSub1Presenter.
 */
package m.bisi.activity.store

interface StoreKategoriSub1View {
    fun onStoreKategoriSub1List(datas: List<KategoriSub1Model>, isLoadMore: Boolean)
    fun onStoreKategoriSub1Paging(datas: List<KategoriSub1Model>, isLoadMore: Boolean)
}
