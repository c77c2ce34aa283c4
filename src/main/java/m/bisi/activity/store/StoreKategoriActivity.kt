/*
 * Shows the store's categories in a vertical list, loaded one page at a time through
 * StoreKategoriPresenter. The presenter calls back into onStoreKategoriList for the first page and
 * onStoreKategoriPaging for later ones. The page field counts the pages received so far and is
 * sent as the next request's page number. An endless scroll listener is attached only when the
 * first page reports more pages, and it is removed once a later page reports none.
 */
package m.bisi.activity.store

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_store_kategori.*
import m.bisi.R
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class StoreKategoriActivity : AppCompatActivity(), StoreKategoriView{
    private var presenter: StoreKategoriPresenter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: StoreKategoriAdapter? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Zero-based number of the next page to request; each list or paging callback increments it,
     * so after the first load it is 1.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_kategori)

        setupSideMenu(this,drawerLayout)
        setupToolBar(layToolbar,this,drawerLayout)
        setupBottomBar(bottomNavigation,this,0)

        presenter = StoreKategoriPresenter()
        // Must come before any request, since the presenter sends nothing without an attached
        // context.
        presenter?.attachView(this,this)
        adapter = StoreKategoriAdapter(mutableListOf()){
            val i = Intent(this, StoreKategoriSub1Activity::class.java)
            i.putExtra("idKategori",it.id.toString())
            i.putExtra("nameKategori",it.judul)
            mulaiActivity(i)
        }

        layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        recyclerKategori.layoutManager = layoutManager
        recyclerKategori.adapter = adapter

        layLoading.showView()
        // The first load asks for page 0; both failure callbacks hide the spinner themselves
        // because onStoreKategoriList is then never called.
        presenter?.doStoreKategoriList(page,{
            layLoading.hideView()
            Toasty.warning(this,it.message.toString()).show()
        },{
            layLoading.hideView()
            Toasty.error(this,it.message.toString()).show()
        })
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onStoreKategoriList(datas: List<KategoriModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        page++
        adapter?.setDatas(datas)
        if (isLoadMore){
            layoutManager?.let {
                scrollListener = object : EndlessRecyclerViewScrollListener(it){
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        // Requests by the activity's own page counter rather than the listener's
                        // pg, so the number stays in step with pages actually received.
                        presenter?.doStoreKategoriPaging(page)
                    }
                }
                recyclerKategori.addOnScrollListener(scrollListener as EndlessRecyclerViewScrollListener)
            }
        }
    }

    override fun onStoreKategoriPaging(datas: List<KategoriModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.addDatas(datas)
        // Removing the listener after the last page stops any further paging requests on scroll.
        if (!isLoadMore)
            scrollListener?.let { recyclerKategori.removeOnScrollListener(it) }
    }

    override fun onBackPressed() {
        mulaiActivityHome()
    }
}
