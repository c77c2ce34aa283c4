/*
 * Runs a search screen in which a submitted keyword or a tab choice sets the shared keyword and
 * sort fields and calls actionSearch. actionSearch asks the presenter for the first page, and the
 * presenter answers through onSearchList. onSearchList replaces the list and, when more pages
 * exist, installs an endless scroll listener that calls doSearchPaging. onSearchPaging appends
 * each further page and removes the listener once no more pages remain. The presenter must be
 * attached in onCreate before any search can run, and favorite taps send users who are not logged
 * in to the login screen.
 */
package m.bisi.activity.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.tabs.TabLayout

import es.dmoral.toasty.Toasty


import kotlinx.android.synthetic.main.activity_search.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupSideMenu
import m.bisi.setupToolBarSearch
import m.bisi.showView
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.favorite.SetFavorite
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.library.EndlessRecyclerViewScrollListener

class SearchActivity : AppCompatActivity(), SearchView {

    private var presenter : SearchPresenter? = null
    private var adapter : SearchAdapter? = null
    private var layoutManager : StaggeredGridLayoutManager? = null
    private var scrollListener : EndlessRecyclerViewScrollListener? = null

    /**
     * Counts pages received for the current search: actionSearch resets it to 0 and each result
     * callback adds one, so after the first result it is 1 and the next paging request asks for
     * page 1.
     */
    private var page = 0
    /**
     * The starting sort matches tab 0, the tab that starts selected.
     */
    private var sort = "terbaru"
    /**
     * Set only when the keyboard search action fires, so tab taps made before any submitted search
     * run with an empty keyword.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val act = this

        setupSideMenu(act, drawerLayout)
        setupToolBarSearch(layToolbar, act, drawerLayout)

        // Any language value other than "id" gets the English label. customTab compares these
        // exact strings to decide arrow visibility, so a label changed here must also be changed
        // there.
        tabLayout.getTabAt(0)?.customView = if (readLang(act) == "id") { act.customTab("Terbaru") } else { act.customTab("Latest") }
        tabLayout.getTabAt(1)?.customView = if (readLang(act) == "id") { act.customTab("Terlaris") } else { act.customTab("Best seller") }
        tabLayout.getTabAt(2)?.customView = if (readLang(act) == "id") { act.customTab("Harga") } else { act.customTab("Price") }
        // Selecting the price tab reads the arrow's current rotation without changing it, so
        // leaving and returning keeps the last direction: reselect to 180, switch to Latest, come
        // back, and the sort is "termahal" again.
        tabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    val icon = ((tab.customView as LinearLayout).findViewById(R.id.ivTabItem) as ImageView)
                    // The first two tabs send the Indonesian sort key in every language.
                    sort = if (tab.position == 0 || tab.position == 1) {
                        if (tab.position == 0) "terbaru" else "terlaris"
                    } else {
                        // A rotation of 0 means ascending price.
                        if (icon.rotation == 0.0f) { "termurah" } else { "termahal" }
                    }
                    actionSearch()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Reselecting tab 0 or 1 keeps the same sort and reruns the search, so it works as a
            // refresh.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    val icon = ((tab.customView as LinearLayout).findViewById(R.id.ivTabItem) as ImageView)
                    if (tab.position == 0 || tab.position == 1) {
                        sort = if (tab.position == 0) "terbaru" else "terlaris"
                    } else {
                        // Reselecting the price tab flips the sort direction and its arrow
                        if (icon.rotation == 0.0f) {
                            icon.rotation = 180.0f
                            sort = "termahal"
                        } else {
                            icon.rotation = 0.0f
                            sort = "termurah"
                        }
                    }
                    actionSearch()
                }
            }
        })

        // Only the search action is consumed; returning false for other actions leaves them to
        // default handling, and text that is never submitted does not reach keyword.
        etSearch.setOnEditorActionListener { view, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                keyword = view.text.toString()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                actionSearch()
                true
            } else {
                false
            }
        }

        // The four callbacks, in order, open a garden's detail, open a catalog item's detail, and
        // toggle a favorite for a garden or a store item; pos identifies the adapter row to
        // update.
        adapter = SearchAdapter(arrayListOf(), {
            GardenDetailActivity::class.java.let { clazz ->
                mulaiActivity(Intent(this, clazz).apply {
                    // The id is passed as a string, and the garden's jenis goes along as
                    // gardenType.
                    putExtra("idGarden", it.id.toString())
                    putExtra("gardenType", it.jenis)
                })
            }
        }, {
            StoreDetailActivity::class.java.let { clazz ->
                mulaiActivity(Intent(this, clazz).apply {
                    putExtra("idKatalog", it.id.toString())
                })
            }
        }, { garden, pos ->
            if (readLogin(this) == null) {
                // Without a stored login the favorite is not changed; the user is only taken to
                // login.
                mulaiActivity(Intent(this@SearchActivity, LoginActivity::class.java))
            } else {
                layLoading.showView()
                // The garden is passed with a null store, and the store call below does the
                // reverse. All three callbacks hide the overlay, and on success the returned
                // position tells the adapter which row to mark.
                SetFavorite(this).doFavoriteSet(garden, null, pos, { isFavorite, posisi ->
                    layLoading.hideView()
                    adapter?.setFavorite(isFavorite, posisi)
                }, {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
                })
            }
        }, { store, pos ->
            if (readLogin(this) == null) {
                mulaiActivity(Intent(this@SearchActivity, LoginActivity::class.java))
            } else {
                layLoading.showView()
                SetFavorite(this).doFavoriteSet(null, store, pos, { isFavorite, posisi ->
                    layLoading.hideView()
                    adapter?.setFavorite(isFavorite, posisi)
                }, {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
                })
            }
        })
        // Two vertical staggered columns; the same manager is handed to each endless scroll
        // listener.
        layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        recyclerSearch.layoutManager = layoutManager
        recyclerSearch.adapter = adapter

        // The presenter is attached last; until then actionSearch does nothing because presenter
        // is null.
        presenter = SearchPresenter()
        presenter?.attachView(act, this)
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so no result callback reaches a destroyed activity.
        presenter?.detach()
        super.onDestroy()
    }

    fun customTab(teks: String) : View {
        // Inflated with no parent because the view is handed straight to the tab as its custom
        // view.
        val tab = LayoutInflater.from(this).inflate(R.layout.custom_search_tabitem, null)

        (tab.findViewById(R.id.tvTabItem) as TextView).text = teks

        // The arrow is hidden only for the first two tabs' labels, in either language; every other
        // text shows it.
        if (teks == "Terbaru" || teks == "Terlaris" || teks == "Latest" || teks == "Best seller") {
            (tab.findViewById(R.id.ivTabItem) as ImageView).hideView()
        } else {
            (tab.findViewById(R.id.ivTabItem) as ImageView).showView()
        }

        return tab
    }


    /**
     * Each call starts a new search from page 0. The two lambdas handle warning and error results
     * by hiding the overlay and showing a toast, while a successful result arrives through
     * onSearchList, which hides the overlay itself.
     */
    private fun actionSearch() {
        presenter?.let {
            page = 0
            layLoading.showView()
            it.doSearchList(page, keyword, sort, { data ->
                layLoading.hideView()
                Toasty.warning(this, data.message.toString()).show()
            }, { data ->
                layLoading.hideView()
                Toasty.error(this, data.message.toString()).show()
            })
        }
    }

    /**
     * setDatas replaces the adapter's items, unlike addDatas in the paging callback.
     */
    override fun onSearchList(datas: List<SearchModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        page += 1
        adapter?.setDatas(datas)
        // The old search's listener goes first; a new one is created only when the first result
        // reports more pages.
        scrollListener?.let { recyclerSearch.removeOnScrollListener(it) }
        if (isLoadMore) {
            layoutManager?.let { llm ->
                scrollListener = object : EndlessRecyclerViewScrollListener(llm) {
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        // The listener's own page argument is ignored; the activity's page
                        // counter, advanced by every result callback, decides which page is
                        // requested.
                        presenter?.doSearchPaging(page, keyword, sort)
                    }
                }

                scrollListener?.let { recyclerSearch.addOnScrollListener(it) }
            }
        }
    }

    /**
     * Each page is appended to the list. When the server reports no further pages, the listener is
     * removed so scrolling stops requesting.
     */
    override fun onSearchPaging(datas: List<SearchModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page += 1
        adapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListener?.let { recyclerSearch.removeOnScrollListener(it) }
        }
    }

}
