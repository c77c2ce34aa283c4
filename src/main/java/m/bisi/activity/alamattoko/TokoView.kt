/*
 * Receives the store and location lists that TokoPresenter parses.
 */
package m.bisi.activity.alamattoko

interface TokoView {
    fun onTokoList(datas: List<TokoModel>, isLoadMore: Boolean)
    fun onTokoPaging(datas: List<TokoModel>, isLoadMore: Boolean)
    fun onProvince(datas: List<LokasiModel>)
    fun onCity(datas: List<LokasiModel>)
}
