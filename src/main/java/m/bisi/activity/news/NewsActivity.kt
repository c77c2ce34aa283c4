/*
 * Shows a news screen with a ViewPager2 slider of featured items above a vertical list, filled
 * page by page through NewsPresenter. onCreate wires both adapters and asks for the first page.
 * The NewsView callbacks receive the results. onNewsList fills the slider and the list and, when
 * more pages exist, attaches an endless-scroll listener that requests further pages. Those pages
 * arrive in onNewsPaging, which appends them. The shared page counter goes up on every received
 * page, so it always holds the next page to request.
 */
package m.bisi.activity.news

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_news.*

import m.bisi.R
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class NewsActivity : AppCompatActivity(), NewsView {
    private var presenter: NewsPresenter? = null
    /**
     * Starts at 0 and goes up after each received page. After the first list it holds 1, so the
     * first scroll-triggered request asks for page 1.
     */
    private var page: Int = 0

    private var newsSliderAdapter: NewsSliderAdapter? = null
    private var adapter: NewsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, 0)
        newsSliderAdapter = NewsSliderAdapter(this)
        viewPager.adapter = newsSliderAdapter
        circleIndicator.setViewPager2(viewPager)
        adapter = NewsAdapter(mutableListOf())
        // The item id goes to NewsDetailActivity as a string extra under "idNews".
        adapter?.setClick {
            val intent = Intent(this, NewsDetailActivity::class.java)
            intent.putExtra("idNews", "${it.id}")
            mulaiActivity(intent)
        }
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerNews.layoutManager = layoutManager
        recyclerNews.adapter = adapter

        presenter = NewsPresenter(this, this)
        layLoading.showView()
        // Both failure callbacks hide the loader before showing their toast (a warning for the
        // first, an error for the second), so the spinner never stays up after a failed first
        // load.
        presenter?.doNewsList(page, {
            layLoading.hideView()
            Toasty.warning(this@NewsActivity, "${it.message}").show()
        }, {
            layLoading.hideView()
            Toasty.error(this@NewsActivity, "${it.message}").show()
        })
    }

    override fun onDestroy() {
        // Called before super.onDestroy so the presenter lets go of this view while the activity
        // is still valid.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back goes to the home screen rather than simply finishing this activity.
        mulaiActivityHome()
    }

    override fun onNewsList(sliders: MutableList<NewsModel>, datas: MutableList<NewsModel>, isLoadMore: Boolean) {
        // The slider fragments are rebuilt from scratch on each call, one per slider item, each
        // carrying its id, image path and title.
        val fragments = mutableListOf<NewsSliderFragment>()
        (0 until sliders.size).forEach {
            fragments.add(
                NewsSliderFragment.newInstance(
                    sliders[it].id,
                    sliders[it].imagedir,
                    sliders[it].judul
                )
            )
        }
        newsSliderAdapter?.setFragments(fragments)

        layLoading.hideView()
        page++
        adapter?.setDatas(datas)
        if (isLoadMore) {
            if (layoutManager != null) {
                scrollListener =
                    object : EndlessRecyclerViewScrollListener(layoutManager as LinearLayoutManager) {
                        override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                            layLoadingPaging.showView()
                            presenter?.doNewsPaging(page)
                        }
                    }
                scrollListener?.let { recyclerNews.addOnScrollListener(it) }
            }
        }
    }

    /**
     * Appends the page to the list instead of replacing it. When no more pages remain, the scroll
     * listener is removed so scrolling stops triggering requests.
     */
    override fun onNewsPaging(datas: MutableList<NewsModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListener?.let { recyclerNews.removeOnScrollListener(it) }
        }
    }

}
