/*
 * Shows the forum feed for a logged-in user, or sends anyone without a stored login to the login
 * screen. When a login exists, onCreate builds the adapter with like, open and share callbacks,
 * asks ForumListPresenter for the first page and connects a Pusher presenter for live updates. The
 * presenter answers through onForumList and onForumPaging, which share the page counter and the
 * scroll listener. The first result adds endless scrolling, and a paging result that reports no
 * more data removes it. Posts written in ForumNewActivity come back through onActivityResult and
 * are added to the list.
 */
package m.bisi.activity.forum

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_forum_list.*

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.auth.LoginModel
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.library.pusher.PusherForumChannelView
import m.bisi.library.pusher.PusherForumConnectionView
import m.bisi.library.pusher.PusherForumEventView
import m.bisi.library.pusher.PusherForumPresenter
import m.bisi.readLogin
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.setupBottomBar
import m.bisi.showView
import m.bisi.hideView

class ForumListActivity : AppCompatActivity(), ForumListView {

    /**
     * paramNamePage is sent to LoginActivity under the pageTujuan extra to name this page.
     * paramIntentId is the extra key that carries a forum id both into this screen and out to
     * ForumDetailActivity.
     */
    companion object {
        const val paramNamePage : String = "ForumListActivity"
        const val paramIntentId = "idForum"
    }
    private var presenter: ForumListPresenter?=null
    private var likePresenter: ForumLikePresenter? = null
    /**
     * Next page to request. It starts at 0 for the first load and rises by one after each list or
     * paging result, so paging asks for page 1, then 2, and so on.
     */
    private var page: Int = 0
    private var adapter: ForumListAdapter? = null
    private var layoutManager: LinearLayoutManager?=null
    /**
     * Created only when the first result says more data exists, and kept so onForumPaging can
     * remove it later.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener?=null
    private var pusherForumPresenter: PusherForumPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_list)

        // With no stored login the activity finishes and opens LoginActivity with this page's name
        // under pageTujuan, and none of the setup below runs.
        if (readLogin(this)==null){
            finish()
            var i = Intent(this, LoginActivity::class.java)
            i.putExtra("pageTujuan", paramNamePage)
            mulaiActivity(i)
        } else {
            setupSideMenu(this, drawerLayout)
            setupToolBar(layToolbar, this, drawerLayout)
            setupBottomBar(bottomNavigation, this, 2)

            // Param Intent Notif
            val extras: Bundle? = intent.extras
            if (extras!=null){
                // A data_id extra is shown as the id and labelled with the notification string.
                val dataId: String? = extras.getString("data_id")
                if (dataId!=null){
                    tvId.text = dataId
                    tvFrom.text = getString(R.string.notif)
                }
            }

            // Param Intent
            if (intent.getStringExtra(paramIntentId)!=null){
                // An idForum extra overwrites any data_id shown above. The from extra only has to
                // exist, because its value is never read, for the source to be labelled as a
                // notification rather than an intent.
                tvId.text = intent.getStringExtra(paramIntentId)
                if (intent.hasExtra("from")){
                    tvFrom.text = getString(R.string.notif)
                }
                else {
                    tvFrom.text = getString(R.string.intent)
                }
            }

            // Setup
            var userModel: LoginModel? = readLogin(this)
            userModel?.let {
                // The phone shown in tvPhone is passed to the adapter and is also what the Pusher
                // handlers compare incoming events against.
                tvPhone.text = it.phone
                var phone = tvPhone.text.toString()
                // The three callbacks handle a like, opening a post and sharing, in that order.
                // Each like creates a new ForumLikePresenter and stores it in likePresenter so
                // onDestroy can detach the latest one. A like result is merged into the list with
                // addDataLike.
                adapter = ForumListAdapter(phone,mutableListOf(), {
                    layLoading.showView()
                    var presenter = ForumLikePresenter()
                    likePresenter = presenter
                    presenter.attachView(object : ForumLikeView{
                        override fun onForumLike(datas: ForumLikeModel) {
                            layLoading.hideView()
                            adapter?.addDataLike(datas)
                        }
                    }, this)
                    presenter.doForumLike(it.key, {
                        layLoading.hideView()
                        Toasty.warning(this,it.message.toString()).show()
                    }, {
                        layLoading.hideView()
                        Toasty.error(this,it.message.toString()).show()
                    })
                }, {
                    val i = Intent(this, ForumDetailActivity::class.java)
                    // The post id goes out as a string under paramIntentId, the same key this
                    // activity reads.
                    i.putExtra(paramIntentId, it.id.toString())
                    mulaiActivity(i)
                }, {
                    // Shares the post text, followed by the app's store link, as plain text
                    // through a system chooser.
                    val i = Intent()
                    i.action = Intent.ACTION_SEND
                    i.type="text/plain"
                    val message = it.isi+"\nhttps://play.google.com/store/apps/details?id=m.bisi"
                    i.putExtra(Intent.EXTRA_TEXT, message)
                    startActivity(Intent.createChooser(i,"Share"))
                })
                layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                recyclerForumList.layoutManager = layoutManager
                recyclerForumList.adapter = adapter

                // Access
                presenter = ForumListPresenter()
                presenter?.attachView(this, this)
                // The first request always uses page 0, and its result arrives in onForumList.
                layLoading.showView()
                presenter?.doForumList(page,{
                    layLoading.hideView()
                    Toasty.warning(this,it.message.toString()).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(this,it.message.toString()).show()
                })
                fabForumList.setOnClickListener {
                    val i = Intent(this, ForumNewActivity::class.java)
                    // The request code must match the check in onActivityResult, which puts the
                    // returned post into the list.
                    startActivityForResult(i, ForumNewActivity.codeActivity)
                }

                // Pusher
                pusherForumPresenter = PusherForumPresenter()
                // Each live event hides the status bar and is skipped when its phone equals the
                // user's own. The user's own new posts and likes are already added locally,
                // through onActivityResult and the like callback.
                pusherForumPresenter?.attachView(this,object : PusherForumEventView{
                    override fun pusherEventNew(data: ForumModel) {
                        layPusherStatus.hideView()
                        if (data.phone!=tvPhone.text){
                            adapter?.addData(data)
                        }
                    }

                    override fun pusherEventLike(data: ForumLikeModel) {
                        layPusherStatus.hideView()
                        if (data.phone != tvPhone.text){
                            adapter?.addDataLike(data)
                        }
                    }

                    override fun pusherEventTanggapan(data: ForumKomenModel) {
                        layPusherStatus.hideView()
                        if (data.phone!=tvPhone.text){
                            adapter?.addDataTanggapan(data)
                        }
                    }
                }, object : PusherForumChannelView{
                    override fun pusherOnSubscriptionSucceeded(channelName: String) {
                        layPusherStatus.hideView()
                    }

                }, object : PusherForumConnectionView{
                    override fun pusherConnected() {
                        layPusherStatus.hideView()
                    }
                    // Connection problems show the status bar with the reported text. Any later
                    // event, subscription or successful connection hides it again.
                    override fun pusherErrorConnected(message: String, code: String) {
                        layPusherStatus.showView()
                        tvPusherStatus.text = code+message
                    }
                    override fun pusherNotConnected(message: String) {
                        layPusherStatus.showView()
                        tvPusherStatus.text = message
                    }
                })
                // The connection is opened with the stored token only after all three handlers are
                // attached.
                pusherForumPresenter?.connectPusher(it.mytoken)
            }
        }
    }

    override fun onDestroy() {
        // The presenters are detached before super so no callback reaches the views after the
        // activity is destroyed.
        presenter?.detach()
        likePresenter?.detach()
        pusherForumPresenter?.detach()
        super.onDestroy()
    }

    /**
     * Replaces the adapter contents with the first page. When isLoadMore is true, an endless
     * scroll listener is added whose onLoadMore ignores its own pg argument and uses the page
     * counter instead. After the first load the counter is 1, so the first scroll fetch requests
     * page 1.
     */
    override fun onForumList(datas: List<ForumModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        page++
        adapter?.setDatas(datas)
        if(isLoadMore){
            layoutManager?.let {
                scrollListener = object : EndlessRecyclerViewScrollListener(it) {
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        presenter?.doForumPaging(page)
                    }
                }
                scrollListener?.let {
                    recyclerForumList.addOnScrollListener(it)
                }
            }
        }
    }

    /**
     * Back always goes to the home screen instead of returning to the previous activity.
     */
    override fun onBackPressed() {
        mulaiActivityHome()
    }

    /**
     * Appends a further page and advances the counter. Once a result reports no more data, the
     * listener is removed so scrolling stops sending requests.
     */
    override fun onForumPaging(datas: List<ForumModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListener?.let {
                recyclerForumList.removeOnScrollListener(it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from ForumNewActivity that carries a ForumModel parcel adds the
        // new post. A cancel or a missing extra leaves the list unchanged.
        if (requestCode == ForumNewActivity.codeActivity && resultCode == Activity.RESULT_OK){
            data?.let {
                val forumModel: ForumModel? = it.getParcelableExtra(ForumNewActivity.paramName)
                forumModel?.let {
                    adapter?.addData(it)
                }
            }
        }
    }

}
