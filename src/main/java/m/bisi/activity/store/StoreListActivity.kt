/*
 * Shows a paged vertical list of store items for one sub-category, whose id comes from either a
 * notification-style extras bundle or the named intent extras. onCreate writes that id into
 * tvIdSub, attaches the presenter and asks for the first page. onStoreList receives the first
 * batch and, if more exist, installs an endless scroll listener that fetches later pages into
 * onStorePaging until a batch reports no more. Both callbacks share the page counter. Tapping an
 * item opens the detail screen, and tapping favorite needs a login and updates that row on
 * success.
 */
package m.bisi.activity.store

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_store_kategori_sub2.*

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.favorite.SetFavorite
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class StoreListActivity : AppCompatActivity(), StoreListView {
    private var adapter: StoreListAdapter? = null
    private var presenter: StoreKategoriSub2Presenter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Next page to request: starts at 0 and is incremented after every delivered batch, so after
     * the first load and one paging call it is 2.
     */
    private var page: Int = 0

    companion object {
        const val paramIntentId = "idSub"
        const val paramIntentKategori = "nameKategori"
        const val paramIntentName = "nameSub"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_kategori_sub2)
        val activity = this
        setupSideMenu(activity, drawerLayout)
        setupToolBar(layToolbar, activity, drawerLayout)
        setupBottomBar(bottomNavigation, activity, 0)

        // Notification extras use the keys data_id, name_kat and name_sub. The caption is set only
        // when both names are present, as "Kat>Sub".
        intent.extras?.let {
            it.getString("data_id")?.let {
                idSub -> tvIdSub.text = idSub
                tvFrom.text = getString(R.string.notif)
                // set caption
                it.getString("name_kat")?.let {
                    nameKat -> it.getString("name_sub")?.let {
                        nameSub ->  tvCaption1.text = nameKat +">"+nameSub
                    }
                }
            }
        }

        // Runs after the bundle block, so when both sets of extras exist these values overwrite
        // the earlier ones. The presence of a "from" extra selects the notification label.
        intent.getStringExtra(paramIntentId)?.let {
            idSub -> tvIdSub.text = idSub
            tvFrom.text = if (intent.hasExtra("from")) getString(R.string.notif) else getString(R.string.intent)

            // set caption
            intent.getStringExtra(paramIntentKategori)?.let {
                nameKat -> intent.getStringExtra(paramIntentName)?.let {
                    nameSub ->  tvCaption1.text = nameKat +">"+nameSub
                }
            }
        }


        // Attached before the first request below and detached in onDestroy.
        presenter = StoreKategoriSub2Presenter().apply {
            attachView(this@StoreListActivity, activity)
        }
        adapter = StoreListAdapter(ArrayList(), {
            val intent = Intent(this, StoreDetailActivity::class.java).apply {
                putExtra("idKatalog", it.id.toString())
            }
            activity.mulaiActivity(intent)
        }, { it, lastPos ->
            if(readLogin(this) == null) activity.mulaiActivity(Intent(activity, LoginActivity::class.java))
            else {
                layLoading.showView()
                SetFavorite(activity).doFavoriteSet(
                    null,
                    it,
                    lastPos,
                    { status, pos ->
                        layLoading.hideView()
                        // Only the row at the returned position is updated, with the returned
                        // status.
                        adapter?.setFavorite(status, pos)
                    },
                    { responseMessageModel ->
                        layLoading.hideView()
                        Toasty.warning(activity, responseMessageModel.message.toString(), Toast.LENGTH_LONG).show()
                    },
                    { responseMessageModel ->
                        layLoading.hideView()
                        Toasty.error(activity, responseMessageModel.message.toString(), Toast.LENGTH_LONG).show()
                    })
            }
        })

        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerKategoriSub2.layoutManager = layoutManager
        recyclerKategoriSub2.adapter = adapter
        layLoading.showView()

        // The id is read back from tvIdSub, so if neither extra supplied one, the request uses
        // that view's current text. Both failure callbacks hide the loader before showing the
        // message.
        presenter?.let {
            it.doStoreKategoriSub2List(page, tvIdSub.text.toString(), {
                layLoading.hideView()
                Toasty.warning(this, it.message.toString()).show()
            }, {
                layLoading.hideView()
                Toasty.error(this, it.message.toString()).show()
            })
        }

    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onStoreList(datas: List<StoreModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        // Incremented here, so the first paging request asks for page 1.
        page++
        adapter?.setDatas(datas)
        if(isLoadMore) {
            layoutManager?.let {
                // Installed only when the first batch says more data exists. The listener's own pg
                // argument is ignored, and the shared page counter is sent instead.
                scrollListener = object : EndlessRecyclerViewScrollListener(it) {
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        presenter?.doStoreKategoriSub2Paging(page, tvIdSub.text.toString())
                    }
                }

                recyclerKategoriSub2.addOnScrollListener(scrollListener!!)
            }
        }
    }

    override fun onStorePaging(datas: List<StoreModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.addDatas(datas)
        // When a paging batch reports no more data, the listener is removed so further scrolling
        // sends no requests.
        if(!isLoadMore) scrollListener?.let { recyclerKategoriSub2.removeOnScrollListener(it) }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every return to the foreground, in addition to the setup in onCreate.
        setupSideMenu(this, drawerLayout)
    }
}
