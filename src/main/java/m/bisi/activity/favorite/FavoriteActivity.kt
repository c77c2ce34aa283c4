/*
 * Shows favorite gardens and stores in a two-column staggered grid and loads them page by page
 * through FavoritePresenter. onCreate builds the adapter with four callbacks, attaches the
 * presenter and requests page 0. The presenter answers through onFavoriteList and later through
 * onFavoritePaging. The page counter is shared between these paths: each response increments it,
 * so the next request asks for the following page. The layLoading overlay is shown before a list
 * or unfavorite request and hidden in each of their callbacks.
 */
package m.bisi.activity.favorite

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import es.dmoral.toasty.Toasty
import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.hideView
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class FavoriteActivity : AppCompatActivity(), FavoriteView {

    /**
     * Created and attached in onCreate and detached in onDestroy.
     */
    var presenter : FavoritePresenter? = null
    private var layoutManager : StaggeredGridLayoutManager? = null
    private var scrollListener : EndlessRecyclerViewScrollListener? = null
    var adapter : FavoriteAdapter? = null
    /**
     * Index of the next page to request. onCreate resets it to 0 and each list or paging response
     * adds one, so after the first list response it is 1 and paging asks for page 1.
     */
    var page : Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        setupSideMenu(this@FavoriteActivity, this@FavoriteActivity.findViewById(R.id.drawerLayout))
        setupToolBar(this@FavoriteActivity.findViewById(R.id.layToolbar), this@FavoriteActivity, this@FavoriteActivity.findViewById(R.id.drawerLayout))
        setupBottomBar(this@FavoriteActivity.findViewById(R.id.bottomNavigation), this@FavoriteActivity, -1)

        // The lambdas are positional, in this order: garden click, store click, garden unfavorite
        // and store unfavorite.
        adapter = FavoriteAdapter(ArrayList(), { gardenModel ->
            val intent = Intent(this@FavoriteActivity, GardenDetailActivity::class.java)
            // The id is sent as a string, and the garden's jenis is sent under "gardenType".
            intent.putExtra("idGarden", gardenModel.id.toString())
            intent.putExtra("gardenType", gardenModel.jenis)
            this@FavoriteActivity.mulaiActivity(intent)
        }, { storeModel ->
            val intent = Intent(this@FavoriteActivity, StoreDetailActivity::class.java)
            intent.putExtra("idKatalog", storeModel.id.toString())
            this@FavoriteActivity.mulaiActivity(intent)
        }, { dataGarden, posGarden ->
            if (readLogin(this@FavoriteActivity)==null){
                this@FavoriteActivity.mulaiActivity(Intent(this@FavoriteActivity, LoginActivity::class.java))
            }else {
                findViewById<ConstraintLayout>(R.id.layLoading).showView()
                // Passes the garden and a null store. On success, the item is removed at the
                // position the callback returns. The other two callbacks show a warning or an
                // error toast with the exception's message.
                SetFavorite(this@FavoriteActivity).doFavoriteSet(dataGarden, null, posGarden,
                    { _, pos ->
                        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                        // Uses the position given back by the success callback, not posGarden
                        // directly.
                        adapter?.delFavorite(pos)
                    }, {
                        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                        Toasty.warning(this@FavoriteActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                    }, {
                        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                        Toasty.error(this@FavoriteActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                    })
            }
        }, { dataStore, posStore ->
            if (readLogin(this@FavoriteActivity)==null){
                this@FavoriteActivity.mulaiActivity(Intent(this@FavoriteActivity, LoginActivity::class.java))
            }else {
                findViewById<ConstraintLayout>(R.id.layLoading).showView()
                // Mirrors the garden path, with a null garden and the store passed instead.
                SetFavorite(this@FavoriteActivity).doFavoriteSet(null, dataStore, posStore,
                    { _, pos ->
                        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                        adapter?.delFavorite(pos)
                    }, {
                        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                        Toasty.warning(this@FavoriteActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                    }, {
                        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                        Toasty.error(this@FavoriteActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                    })
            }
        })

        // Two columns stacked vertically.
        layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.recyclerFavorite).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerFavorite).adapter = adapter

        presenter = FavoritePresenter()
        // Attached before the first request so the presenter's results reach onFavoriteList on
        // this activity.
        presenter?.attachView(this@FavoriteActivity, this@FavoriteActivity)
        presenter?.let { mPresenter ->
            page=0
            findViewById<ConstraintLayout>(R.id.layLoading).showView()
            mPresenter.doFavoriteList(page,
                {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.warning(this@FavoriteActivity, it.message.toString()).show()
                }, {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.error(this@FavoriteActivity, it.message.toString()).show()
                })
        }
    }

    override fun onDestroy() {
        // Paired with attachView in onCreate.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back always opens home through mulaiActivityHome and does not call the default back
        // handling.
        this@FavoriteActivity.mulaiActivityHome()
    }

    override fun onFavoriteList(datas: List<FavoriteModel>, isLoadMore: Boolean) {
        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        page = page.plus(1)
        // setDatas is used for the first page; later pages go through addDatas in
        // onFavoritePaging.
        adapter?.setDatas(datas)
        // A scroll listener is attached only when isLoadMore is true. Otherwise the list stays at
        // this first page.
        if (isLoadMore) {
            layoutManager?.let { mLayoutManager ->
                // Requests the next page when the list is scrolled near its end
                scrollListener = object : EndlessRecyclerViewScrollListener(mLayoutManager){
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        this@FavoriteActivity.findViewById<FrameLayout>(R.id.layLoadingPaging).showView()
                        // Passes this activity's page counter rather than pg, so numbering follows
                        // the responses received.
                        presenter?.doFavoritePaging(page)
                    }
                }
                scrollListener?.let { mScrollListener ->
                    findViewById<RecyclerView>(R.id.recyclerFavorite).addOnScrollListener(mScrollListener)
                }
            }
        }
    }

    override fun onFavoritePaging(datas: List<FavoriteModel>, isLoadMore: Boolean) {
        this@FavoriteActivity.findViewById<FrameLayout>(R.id.layLoadingPaging).hideView()
        // Advances the counter so the next scroll-triggered request asks for the page after this
        // one.
        page = page.plus(1)
        adapter?.addDatas(datas)
        // When no more pages are reported, the listener is removed so further scrolling sends no
        // requests.
        if (!isLoadMore) {
            scrollListener?.let { mScrollListener ->
                findViewById<RecyclerView>(R.id.recyclerFavorite).removeOnScrollListener(mScrollListener)
            }
        }
    }

}
