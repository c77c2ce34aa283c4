/*
 * Callbacks the presenter uses to deliver a page of GardenModel items and whether another page
 * exists.
 */
package m.bisi.activity.garden

interface UrbanFarmingView {
    fun onUrbanFarmingList(datas: List<GardenModel>, isLoadMore:Boolean)
    fun onUrbanFarmingPaging(datas: List<GardenModel>, isLoadMore:Boolean)
    fun onTopUrbanFarmingList(datas: List<GardenModel>, isLoadMore:Boolean)
    fun onTopUrbanFarmingPaging(datas: List<GardenModel>, isLoadMore:Boolean)
}
