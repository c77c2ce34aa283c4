/*
 * Callbacks through which HomeGardenPresenter delivers first and later pages of each list, plus
 * whether another page exists.
 */
package m.bisi.activity.garden

interface HomeGardenView {

    fun onHomeGardenList(datas : List<GardenModel>, isLoadMore : Boolean)
    fun onHomeGardenPaging(datas: List<GardenModel>, isLoadMore : Boolean)
    fun onTopHomeGardenList(datas : List<GardenModel>, isLoadMore : Boolean)
    fun onTopHomeGardenPaging(datas: List<GardenModel>, isLoadMore : Boolean)
    fun onHomeGardenKategoriList(datas : List<GardenKategoriModel>, isLoadMore: Boolean)
    fun onHomeGardenKategoriPaging(datas : List<GardenKategoriModel>, isLoadMore: Boolean)

}
