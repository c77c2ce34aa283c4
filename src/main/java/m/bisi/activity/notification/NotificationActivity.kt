/*
 * Shows the signed-in user's notifications page by page and lets them open or delete each one.
 * onCreate sends a user with no stored login to LoginActivity. Otherwise it builds the menus and a
 * RecyclerView backed by NotificationAdapter, then asks NotificationPresenter for the first page.
 * The presenter answers through onNotificationList and onNotificationPaging, and both of these
 * advance the shared page counter. Tapping an item opens a dialog that runs a one-shot read or
 * delete presenter; a successful read then routes through redirectPage by the notification's
 * click_action.
 */
package m.bisi.activity.notification

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_notification.*

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.budidaya.BudidayaDetailActivity
import m.bisi.activity.forum.ForumDetailActivity
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.garden.GardenActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.news.NewsDetailActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.activity.store.StoreListActivity
import m.bisi.activity.transaction.TransactionDetailActivity
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setDivider
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

import timber.log.Timber

class NotificationActivity : AppCompatActivity(), NotificationView{

    companion object {
        /**
         * Sent to LoginActivity under the "pageTujuan" extra when no login is stored.
         */
        const val paramNamePage = "NotificationActivity"
    }

    /**
     * Attached in onCreate and detached in onDestroy; it stays null when the user has no login,
     * which is why every use goes through ?.
     */
    private var presenter: NotificationPresenter? = null
    private var adapter: NotificationAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Only created once the first list result reports isLoadMore, and removed again when a paging
     * result reports there is nothing more.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * Index of the next page to request: 0 for the first call, then raised by one after each
     * successful list or paging result. After the first load it is 1, so the first scroll request
     * asks for page 1.
     */
    private var page: Int = 0

    /**
     * Replaces the default back behaviour with mulaiActivityHome instead of just finishing this
     * screen.
     */
    override fun onBackPressed() {
        mulaiActivityHome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // TOOLBAR
        if(readLang(this) == "id"){
            // Any stored language other than "id", including null, falls to the English caption
            // below.
            tvCaption.text = "Notifikasi"
        }
        else{
            tvCaption.text = "Notifications"
        }

        // With no login, everything in the else-branch is skipped, so presenter, adapter and
        // layoutManager stay null for this instance.
        if (readLogin(this) == null){
            finish()
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("pageTujuan", paramNamePage)
            mulaiActivity(intent)
        }
        else {
            setupSideMenu(this, drawerLayout)
            setupToolBar(layToolbar, this, drawerLayout)
            setupBottomBar(bottomNavigation, this, 1)

            // The lambda receives the tapped NotificationModel as it; the dialog item index picks
            // the action, 0 to open and 1 to delete.
            adapter = NotificationAdapter(ArrayList()) {
                val dialogBuilder = AlertDialog.Builder(this)
                dialogBuilder.setTitle("Pilih Aksi")
                val listItemDisplay = arrayOf("Buka", "Hapus")
                dialogBuilder.setItems(listItemDisplay) { dialogInterface, which ->
                    dialogInterface.dismiss()
                    // The overlay is shown before either request starts, and every callback of
                    // both presenters hides it again.
                    layLoading.showView()
                    when (which) {
                        0 -> {
                            // A new presenter is created for each tap, attached to this view, and
                            // detached in whichever of its three callbacks fires.
                            val notifReadPresenter = NotificationReadPresenter()
                            notifReadPresenter.attachView(this)
                            // On success the adapter updates the row by notif.id before
                            // navigating, and setupBottomBar is rerun with the same arguments as
                            // in onCreate.
                            notifReadPresenter.doNotificationRead(it,
                                    onRead = { notif ->
                                        layLoading.hideView()
                                        adapter?.updateData(notif.id)
                                        redirectPage(notif)

                                        setupBottomBar(bottomNavigation, this, 1)
                                        notifReadPresenter.detach()
                                    },
                                    onError = {
                                        layLoading.hideView()
                                        Toasty.warning(this, it.message.toString()).show()

                                        notifReadPresenter.detach()
                                    },
                                    onFailed = {
                                        layLoading.hideView()
                                        Toasty.error(this, it.message.toString()).show()

                                        notifReadPresenter.detach()
                                    }
                            )
                        }
                        1 -> {
                            val notificationDeletePresenter = NotificationDeletePresenter()
                            notificationDeletePresenter.attachView(this)
                            // Only the id is sent; inside onDelete, it is the callback's own
                            // argument and not the tapped model, and that value is what deleteData
                            // receives.
                            notificationDeletePresenter.doNotificationDelete(it.id,
                                    onDelete = {
                                        layLoading.hideView()
                                        adapter?.deleteData(it)

                                        setupBottomBar(bottomNavigation, this, 1)
                                        notificationDeletePresenter.detach()
                                    },
                                    onError = {
                                        layLoading.hideView()
                                        Toasty.warning(this, it.message.toString()).show()

                                        notificationDeletePresenter.detach()
                                    },
                                    onFailed = {
                                        layLoading.hideView()
                                        Toasty.error(this, it.message.toString()).show()

                                        notificationDeletePresenter.detach()
                                    }
                            )
                        }
                    }
                }
                val dialog: AlertDialog = dialogBuilder.create()
                dialog.show()
                dialog.subscribeToLifecycleEvents(this)

            }

            // Vertical and not reversed; this same instance is later handed to the endless scroll
            // listener.
            layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerNotifikasi.layoutManager = layoutManager
            recyclerNotifikasi.adapter = adapter
            recyclerNotifikasi.setDivider(R.drawable.divider_notification, 1)

            presenter = NotificationPresenter()
            presenter?.attachView(this, this)

            layLoading.showView()
            // Only the error paths are passed here; a successful first page arrives through
            // onNotificationList.
            presenter?.doNotificationList(page,
                    onError = {
                        layLoading.hideView()
                        Toasty.warning(this, it.message.toString()).show()
                    },
                    onFailed = {
                        layLoading.hideView()
                        Toasty.error(this, it.message.toString()).show()
                    }
            )
        }
    }

    /**
     * Compares click_action with string resources to pick a target screen, and every started
     * intent carries "from" = "notif". Home and garden are checked first. All other targets need a
     * non-null data_id, and some also need further fields. When nothing matches or a required
     * field is null, no activity is started. For example, the store list needs both name_kat and
     * name_sub.
     */
    internal fun redirectPage(notif: NotificationModel){
        val click_action = notif.click_action
        // Logged at error level under the tag "clickAction", whatever its value.
        Timber.tag("clickAction").e(click_action)

        if (click_action == getString(R.string.click_action_home_activity)){
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("from", "notif")
            startActivity(intent)
        }
        else if (click_action == getString(R.string.click_action_garden_activity)){
            // Without a tipe the garden screen is not opened at all. idKategori is added only for
            // the "home_garden" type and only when garden_kat_id is present.
            val tipe = notif.tipe
            if (tipe != null) {
                val intent = Intent(this, GardenActivity::class.java)
                if (tipe == "home_garden") {
                    val gardenKatId = notif.garden_kat_id
                    if (gardenKatId != null) {
                        intent.putExtra("idKategori", gardenKatId)
                    }
                }
                intent.putExtra("gardenType", tipe)
                intent.putExtra("from", "notif")
                startActivity(intent)
            }
        }
        else {
            // A missing data_id silently drops every detail-style action in this branch.
            val id = notif.data_id
            if (id != null) {
                if (click_action == getString(R.string.click_action_news_detail_activity)) {
                    val intent = Intent(this, NewsDetailActivity::class.java)
                    intent.putExtra("idNews", id)
                    intent.putExtra("from", "notif")
                    startActivity(intent)
                }

                if (click_action == getString(R.string.click_action_budidaya_detail_activity)) {
                    val intent = Intent(this, BudidayaDetailActivity::class.java)
                    intent.putExtra("idBudidaya", id)
                    intent.putExtra("from", "notif")
                    startActivity(intent)
                }

                if (click_action == getString(R.string.click_action_store_detail_activity)) {
                    val intent = Intent(this, StoreDetailActivity::class.java)
                    intent.putExtra("idKatalog", id)
                    intent.putExtra("from", "notif")
                    startActivity(intent)
                }

                if (click_action == getString(R.string.click_action_store_list_activity)) {
                    val nameKategori = notif.name_kat
                    if (nameKategori != null) {
                        val nameSub = notif.name_sub
                        if (nameSub != null) {
                            val intent = Intent(this, StoreListActivity::class.java)
                            intent.putExtra("idSub", id)
                            intent.putExtra("nameSub", nameSub)
                            intent.putExtra("nameKategori", nameKategori)
                            intent.putExtra("from", "notif")
                            startActivity(intent)
                        }
                    }
                }

                if (click_action == getString(R.string.click_action_garden_detail_activity)) {
                    val tipe = notif.tipe
                    if (tipe != null) {
                        val intent = Intent(this, GardenDetailActivity::class.java)
                        intent.putExtra("idGarden", id)
                        intent.putExtra("gardenType", tipe)
                        intent.putExtra("from", "notif")
                        startActivity(intent)
                    }
                }

                if (click_action == getString(R.string.click_action_forum_list_activity)) {
                    val intent = Intent(this, ForumListActivity::class.java)
                    intent.putExtra("idForum", id)
                    intent.putExtra("from", "notif")
                    startActivity(intent)
                }

                if (click_action == getString(R.string.click_action_forum_detail_activity)) {
                    val intent = Intent(this, ForumDetailActivity::class.java)
                    intent.putExtra("idForum", id)
                    intent.putExtra("from", "notif")
                    startActivity(intent)
                }

                if (click_action == getString(R.string.click_action_transaction_detail_activity)) {
                    val intent = Intent(this, TransactionDetailActivity::class.java)
                    intent.putExtra("idTransaksi", id)
                    intent.putExtra("from", "notif")
                    startActivity(intent)
                }
            }
        }

    }

    /**
     * The list presenter is detached before the activity is torn down; the read and delete
     * presenters detach themselves in their callbacks.
     */
    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    /**
     * Hides the first-load overlay, moves page forward, and replaces the adapter's contents with
     * setDatas. When more pages exist, it attaches an endless scroll listener that requests the
     * activity's page field and ignores its own pg argument. For example, after the first load
     * page is 1, and scrolling near the end calls doNotificationPaging(1).
     */
    override fun onNotificationList(datas: List<NotificationModel>, isLoadMore: Boolean) {
        layLoading.hideView()

        page++

        adapter?.setDatas(datas)
        if (isLoadMore){
            layoutManager?.let { llm ->
                scrollListener = object : EndlessRecyclerViewScrollListener(llm) {
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        presenter?.doNotificationPaging(page)
                    }
                }
                scrollListener?.let { recyclerNotifikasi.addOnScrollListener(it) }
            }
        }
    }

    /**
     * Appends the new rows and moves page forward, so the next request after page 1 asks for page
     * 2. When isLoadMore is false, the scroll listener is removed, so no further paging requests
     * are made.
     */
    override fun onNotificationPaging(datas: List<NotificationModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()

        page++

        adapter?.addDatas(datas)
        if (!isLoadMore){
            scrollListener?.let { recyclerNotifikasi.removeOnScrollListener(it) }
        }
    }

}
