/*
 * Shows a paged list of budidaya items. onCreate sets up the menus, the adapter and the presenter,
 * then requests page 0. The presenter answers through onBudidayaList, which fills the adapter and,
 * when more data exists, attaches an endless-scroll listener that asks for later pages.
 * onBudidayaPaging appends each later page and removes that listener once the presenter reports no
 * more data. The shared page counter ties these callbacks together.
 */
package m.bisi.activity.budidaya

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_budidaya.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class BudidayaActivity : AppCompatActivity(), BudidayaView {

    private var presenter: BudidayaPresenter? = null
    private var adapter: BudidayaAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Index of the next page to request. It goes up after every successful response, so after the
     * first load uses 0, the first scroll load asks for 1.
     */
    private var page = 0
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_budidaya)

        val mContext: AppCompatActivity = this
        setupSideMenu(mContext, drawerLayout)
        setupToolBar(layToolbar, mContext, drawerLayout)
        setupBottomBar(bottomNavigation, mContext, -1)

        // Tapping a row opens the detail screen and passes the item's id as a string extra under
        // "idBudidaya".
        adapter = BudidayaAdapter(mutableListOf()) {
            val intent = Intent(this, BudidayaDetailActivity::class.java)
            intent.putExtra("idBudidaya", it.id.toString())
            mulaiActivity(intent)
        }

        layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        recyclerBudidaya.layoutManager = layoutManager
        recyclerBudidaya.adapter = adapter

        presenter = BudidayaPresenter()
        presenter?.attachView(this, mContext)

        layLoading.showView()
        // Both lambdas hide the full-screen loader and show a toast, a warning or an error; the
        // presenter decides which one runs.
        presenter?.doBudidayaList(
            page,
            {
                layLoading.hideView()
                Toasty.warning(this@BudidayaActivity, it.message.toString()).show()
            },
            {
                layLoading.hideView()
                Toasty.error(this@BudidayaActivity, it.message.toString()).show()
            }
        )
    }

    override fun onDestroy() {
        // Detaching before super stops the presenter from calling back into a destroyed view.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back goes to the home screen instead of the default behaviour of finishing this
        // activity.
        this@BudidayaActivity.mulaiActivityHome()
    }

    override fun onBudidayaList(datas: List<BudidayaModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        page++
        adapter?.setDatas(datas)

        if (isLoadMore) {
            layoutManager?.let { llm ->
                // Loads the next page when the list is scrolled near its end
                scrollListener = object : EndlessRecyclerViewScrollListener(llm) {
                    // The listener's own pg value is ignored and the activity's page counter is
                    // sent instead.
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        presenter?.doBudidayaPaging(page)
                    }
                }
                scrollListener?.let { recyclerBudidaya.addOnScrollListener(it) }
            }
        }
    }

    override fun onBudidayaPaging(datas: List<BudidayaModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.addDatas(datas)

        if (!isLoadMore) {
            // Removing the listener stops further paging requests once the presenter reports that
            // no more data exists.
            scrollListener?.let { recyclerBudidaya.removeOnScrollListener(it) }
        }
    }
}
