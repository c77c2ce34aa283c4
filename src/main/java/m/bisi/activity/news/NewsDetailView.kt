/*
 * Callback the presenter uses to hand a loaded NewsModel to the screen.
 */
package m.bisi.activity.news

interface NewsDetailView{

    fun onNewsDetail(data: NewsModel)
}
