/*
 * Shows the signed-in user's transaction history as a horizontal row of status categories above a
 * vertical, paged list. A presenter fills both and calls back through the TransactionView methods.
 * Without a stored login the screen closes and opens the login screen instead. Picking a category
 * resets paging and reloads the first page; onTransactionList then installs an endless-scroll
 * listener that asks for later pages, and onTransactionPaging removes it once none remain. A
 * Pusher connection delivers live transaction changes, which are updated or dropped under the
 * active filter, and both presenters are detached in onDestroy.
 */
package m.bisi.activity.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_transaction.*

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.library.pusher.PusherTransaksiChannelView
import m.bisi.library.pusher.PusherTransaksiConnectionView
import m.bisi.library.pusher.PusherTransaksiEventView
import m.bisi.library.pusher.PusherTransaksiPresenter

import timber.log.Timber

import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class TransactionActivity : AppCompatActivity(), TransactionView {

    /**
     * Kept as a field because every new EndlessRecyclerViewScrollListener is built from this same
     * manager.
     */
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: TransactionAdapter? = null
    var adapterKategori: TransactionKategoriAdapter? = null
    var presenter: TransactionPresenter? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Next page to request: it starts at 0 and goes up by one after every list or paging result,
     * so after the first load the first scroll asks for page 1. A category change sets it back to
     * 0.
     */
    var page = 0
    /**
     * Active status filter, sent with every list and paging request and compared against pushed
     * updates; "all" means no filtering.
     */
    var status = "all"
    private var pusherTransaksiPresenter: PusherTransaksiPresenter? = null

    /**
     * Back always goes to the home screen rather than the previous screen.
     */
    override fun onBackPressed() {
        mulaiActivityHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction)

        val ctx: Context = this
        val act: AppCompatActivity = this

        // This screen is finished and the login screen is started with paramNamePage under
        // "pageTujuan".
        if (readLogin(ctx) == null) {
            finish()
            val intent = Intent(ctx, LoginActivity::class.java).apply {
                putExtra("pageTujuan", paramNamePage)
            }
            mulaiActivity(intent)
        } else {
            setupSideMenu(act,drawerLayout)

            setupToolBar(layToolbar, act, drawerLayout)

            setupBottomBar(bottomNavigation, act, 3)
            // Any stored language other than "id" gets the English caption.
            if (readLang(ctx) == "id") {
                tvCaption.text = "Riwayat Transaksi"
            } else {
                tvCaption.text = "History Transactions"
            }
            presenter = TransactionPresenter(this, ctx)
            adapter = TransactionAdapter(ArrayList())
            layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
            recyclerHistory.layoutManager = layoutManager
            // A tapped row opens the detail screen with the transaction id passed as a string.
            adapter?.setClick {
                Intent(this@TransactionActivity, TransactionDetailActivity::class.java)
                    .apply {
                        putExtra("idTransaksi", it.id.toString())
                    }.run {
                        startActivity(this)
                    }
            }
            recyclerHistory.adapter = adapter

            adapterKategori = TransactionKategoriAdapter(ArrayList())
            recyclerHistoryKategori.layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
            // On a category tap the loader stays visible until onTransactionList hides it on
            // success, or until the warning or error callback hides it.
            adapterKategori?.setClick { kategori ->
                adapterKategori?.setActive(kategori.status)
                status = kategori.status
                page = 0
                layLoading.showView()
                presenter?.doTransactionList(page, status, {
                    layLoading.hideView()
                    Toasty.warning(ctx, it.message.toString()).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(ctx, it.message.toString()).show()
                })
            }
            recyclerHistoryKategori.adapter = adapterKategori
            // Categories are requested once; they arrive in onTransactionKategori.
            presenter?.doTransactionKategori()

            // The first page is loaded and Pusher connected only while a stored login exists,
            // using its token and id.
            readLogin(ctx)?.let { model ->
                layLoading.showView()
                presenter?.doTransactionList(page, status, {
                    layLoading.hideView()
                    Toasty.warning(ctx, it.message.toString()).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(ctx, it.message.toString()).show()
                })

                pusherTransaksiPresenter = PusherTransaksiPresenter().apply {
                    attachView(ctx,
                        object : PusherTransaksiEventView {
                            override fun pusherEventUpdate(data: TransactionModel) {
                                layPusherStatus.hideView()
                                Timber.tag("pusher-event").e("${data.status},$status")
                                // Drop the item when its new status no longer matches the active filter ("waiting" = "order")
                                if(status != "all" && (if (status == "waiting") "order" else status) != data.status){
                                    adapter?.deleteData(data)
                                }else{
                                    adapter?.updateData(data)
                                }
                            }
                        },
                        object : PusherTransaksiChannelView {
                            override fun pusherOnSubscriptionSucceeded(channelName: String) {
                                layPusherStatus.hideView()
                            }

                            override fun pusherOnAuthenticationFailure(message: String) {
                                layPusherStatus.showView()
                                tvPusherStatus.text = message
                            }
                        },
                        object : PusherTransaksiConnectionView {
                            override fun pusherConnected() {
                                layPusherStatus.hideView()
                            }

                            override fun pusherNotConnected(message: String) {
                                layPusherStatus.showView()
                                tvPusherStatus.text = message
                            }

                            override fun pusherErrorConnected(message: String, code: String) {
                                layPusherStatus.showView()
                                // The code is joined straight onto the message with no separator.
                                tvPusherStatus.text = code + message
                            }
                        }
                    )
                }.also {
                    // Runs only after attachView has registered the event, channel and connection
                    // views in the apply block.
                    it.connectPusher(
                        model.mytoken,
                        model.id.toString()
                    )
                }
            }
        }
    }

    /**
     * Replaces the list with a first page. Any old scroll listener is removed first, so at most
     * one is attached, and a new one is added only when isLoadMore says more pages exist.
     */
    override fun onTransactionList(datas: List<TransactionModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        page += 1
        adapter?.setDatas(datas)
        scrollListener?.let { old ->
            recyclerHistory.removeOnScrollListener(old)
        }
        if (isLoadMore) {
            layoutManager?.let {
                scrollListener = object : EndlessRecyclerViewScrollListener(it) {
                    // The pg argument is ignored; the page field, already advanced by earlier
                    // results, decides which page is requested.
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        presenter?.doTransactionPaging(page, status)
                    }
                }
                scrollListener?.let { scroll ->
                    recyclerHistory.addOnScrollListener(scroll)
                }
            }
        }
    }

    /**
     * Appends a later page; when no more pages exist the listener is removed so scrolling stops
     * requesting.
     */
    override fun onTransactionPaging(datas: List<TransactionModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page += 1
        adapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListener?.let {
                recyclerHistory.removeOnScrollListener(it)
            }
        }
    }

    override fun onTransactionKategori(datas: List<TransactionKategoriModel>) {
        adapterKategori?.setDatas(datas)
    }

    override fun onDestroy() {
        // Both presenters are detached before super.onDestroy.
        presenter?.detach()
        pusherTransaksiPresenter?.detach()
        super.onDestroy()
    }

    companion object {
        /**
         * Sent to the login screen to identify this screen.
         */
        const val paramNamePage = "TransactionActivity"
    }
}
