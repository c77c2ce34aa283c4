/*
 * Receives favorite items from FavoritePresenter, together with a flag for further pages.
 */
package m.bisi.activity.favorite

interface FavoriteView {
    fun onFavoriteList(datas : List<FavoriteModel>, isLoadMore : Boolean)
    fun onFavoritePaging(datas : List<FavoriteModel>, isLoadMore : Boolean)
}
