/*
 * Receives the parsed home content and the built menu list from HomePresenter.
 */
package m.bisi.activity.home

interface HomeView{
    fun onHome(datas:HomeModel)

    fun onHomeMenu(datas:MutableList<HomeMenuModel>)
}
