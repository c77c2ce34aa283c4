/*
 * Callbacks through which NewsPresenter delivers first-page and later-page news.
 */
package m.bisi.activity.news

interface NewsView {
    fun onNewsList(sliders: MutableList<NewsModel>, datas: MutableList<NewsModel>, isLoadMore: Boolean)
    fun onNewsPaging(datas: MutableList<NewsModel>, isLoadMore: Boolean)
}
