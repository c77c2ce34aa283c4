/*
 * Shows a three-column grid of subcategories for the category whose id and name arrive in the
 * intent, loading the first page on creation and later pages as the user scrolls. onCreate sets up
 * the menus, presenter, adapter and grid, then asks the presenter for page 0. The presenter
 * answers through onStoreKategoriSub1List and onStoreKategoriSub1Paging. The page counter is
 * shared between these callbacks and the scroll listener, and it goes up by one for each page
 * delivered.
 */
package m.bisi.activity.store

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_store_kategori_sub1.*

import m.bisi.R
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class StoreKategoriSub1Activity : AppCompatActivity(), StoreKategoriSub1View {
    companion object {
        const val paramIntentId = "idKategori"
        const val paramIntentName = "nameKategori"
    }
    /**
     * Counts the pages received so far and is sent as the number of the next page to fetch. It is
     * 0 for the first request and 1 once the first list has arrived.
     */
    internal var page = 0
    internal var presenter : StoreKategoriSub1Presenter?=null
    private var adapter : StoreKategoriSub1Adapter?=null
    private var layoutManager : GridLayoutManager?=null
    private var scrollListener : EndlessRecyclerViewScrollListener?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_kategori_sub1)

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, 0)

        // Later page requests read the category id back from this view's text, so it must be set
        // before the first request.
        tvIdKategori.text = intent.getStringExtra(paramIntentId)
        tvCaption1.text = intent.getStringExtra(paramIntentName)

        presenter = StoreKategoriSub1Presenter()
        presenter?.attachView(this, this)

        // A tap opens StoreListActivity with the subcategory's id and title, plus the category
        // name taken from the caption.
        adapter = StoreKategoriSub1Adapter(mutableListOf(), {
            val intent = Intent(this, StoreListActivity::class.java)
            intent.putExtra("idSub", it.id.toString());intent.putExtra("nameSub", it.judul)
            intent.putExtra("nameKategori", tvCaption1.text.toString())
            mulaiActivity(intent)
        })
        layoutManager = GridLayoutManager(this, 3)
        recyclerKategoriSub1.layoutManager = layoutManager
        recyclerKategoriSub1.adapter = adapter
        layLoading.showView()

        // Both failure callbacks hide the loading overlay before showing a toast with the message.
        presenter?.doStoreKategoriSub1List(page, tvIdKategori.text.toString(),{
            layLoading.hideView()
            Toasty.warning(this, it.message.toString()).show()
        },{
            layLoading.hideView()
            Toasty.error(this, it.message.toString()).show()
        })
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    /**
     * The first page replaces the adapter's contents. The scroll listener is attached only when
     * isLoadMore is true, so a single-page result never triggers paging.
     */
    override fun onStoreKategoriSub1List(datas: List<KategoriSub1Model>, isLoadMore: Boolean) {
        layLoading.hideView()
        page++
        adapter?.setDatas(datas)
        if (isLoadMore) {
            layoutManager?.let {
                scrollListener = object : EndlessRecyclerViewScrollListener(it) {
                    override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        // the activity's own page counter is used, not the listener's page argument
                        presenter?.doStoreKategoriSub1Paging(this@StoreKategoriSub1Activity.page, tvIdKategori.text.toString())
                    }
                }
                this.scrollListener?.let { recyclerKategoriSub1.addOnScrollListener(it) }
            }
        }
    }

    /**
     * Later pages are appended. Once isLoadMore is false, the listener is removed, so scrolling
     * sends no further requests.
     */
    override fun onStoreKategoriSub1Paging(datas: List<KategoriSub1Model>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListener?.let {
                recyclerKategoriSub1.removeOnScrollListener(it)
            }
        }
    }

}
