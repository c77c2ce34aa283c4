/*
 * Shows urban-farming items in two lists, a two-column grid of all items and a horizontal strip of
 * top items, each filled page by page through UrbanFarmingPresenter. onViewCreated sets the
 * caption by language, attaches the presenter and starts the grid load. The presenter answers
 * through the UrbanFarmingView callbacks, and the first grid answer starts the top-strip load, so
 * the two lists load one after the other. Each list keeps its own page counter, raised after every
 * answer and sent with the next request by an endless-scroll listener that is added while more
 * pages exist. The host must be a GardenActivity, whose shared layLoading overlay is shown and
 * hidden around each request.
 */
package m.bisi.activity.garden

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.favorite.SetFavorite
import m.bisi.hideView
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.showView

class UrbanFarmingFragment : Fragment(), UrbanFarmingView {

    /**
     * Set in onAttach and cleared in onDetach; the first-page callbacks return early and setup is
     * skipped while it is null.
     */
    private var ctx: Context? = null
    var viewParent: View? = null
    /**
     * Next grid page to request. setFarming resets it to 0 and each grid answer adds one, so after
     * the first page the scroll listener asks for page 1, then 2, and so on.
     */
    var page = 0
    /**
     * Same counter for the top strip, reset to 0 by setTopFarming.
     */
    var pageTop = 0
    var farmingAdapter: FarmingAdapter? = null
    var farmingTopAdapter: FarmingTopAdapter? = null
    private var layoutManagerFarming: GridLayoutManager? = null
    private var layoutManagerTop: LinearLayoutManager? = null
    /**
     * Kept so the paging callbacks can remove the exact listener instance that was added.
     */
    private var scrollListenerFarming: EndlessRecyclerViewScrollListener? = null
    private var scrollListenerTop: EndlessRecyclerViewScrollListener? = null
    var presenter: UrbanFarmingPresenter? = null

    override fun onAttach(context: Context) {
        ctx = context
        super.onAttach(context)
    }

    /**
     * Clearing ctx and detaching the presenter here keeps late answers from driving a fragment
     * that no longer has a host.
     */
    override fun onDetach() {
        ctx = null
        presenter?.detach()
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no attached context nothing is set up, not even the caption.
        ctx?.let { c ->
            viewParent = view
            // A stored language of "id" picks the Indonesian caption; any other value, including
            // null, falls to the English one.
            if (readLang(c) == "id") {
                viewParent?.apply {
                    findViewById<TextView>(R.id.tvCaption1)?.apply {
                        text = "Produk Unggulan - Urban Farming"
                    }
                }
            } else {
                viewParent?.apply {
                    findViewById<TextView>(R.id.tvCaption1)?.apply {
                        text = "Top Product - Urban Farming"
                    }
                }
            }

            presenter = UrbanFarmingPresenter()
            presenter?.attachView(this, c)
            // Only the grid load starts here; the top strip waits until onUrbanFarmingList runs.
            setFarming()
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_urban_farming, container, false)

    /**
     * First page of the top strip: hides the overlay that setTopFarming showed, bumps pageTop from
     * 0 to 1 and replaces the adapter contents.
     */
    override fun onTopUrbanFarmingList(datas: List<GardenModel>, isLoadMore: Boolean) {
        val c = ctx ?: return
        (c as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        pageTop++
        farmingTopAdapter?.setDatas(datas)
        // isLoadMore true means more pages exist, so only then is a scroll listener added.
        if (isLoadMore) {
            layoutManagerTop?.run {
                // requests the next page once the list is scrolled to its end
                scrollListenerTop = object : EndlessRecyclerViewScrollListener(this) {
                    // The listener's own pg count is not used; the request takes pageTop, which
                    // each answer has already advanced.
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        viewParent
                            ?.findViewById<FrameLayout>(R.id.layLoadingPagingTop)
                            ?.showView()
                        presenter?.doTopUrbanFarmingPaging(pageTop)
                    }
                }
                scrollListenerTop?.let { listener ->
                    viewParent?.apply {
                        findViewById<RecyclerView>(R.id.recyclerTopFarming)
                            ?.addOnScrollListener(listener)
                    }
                }
            }
        }

    }

    /**
     * Later top-strip pages are appended rather than replacing the list.
     */
    override fun onTopUrbanFarmingPaging(datas: List<GardenModel>, isLoadMore: Boolean) {
        viewParent?.apply {
            findViewById<FrameLayout>(R.id.layLoadingPagingTop)?.hideView()
        }
        pageTop++
        farmingTopAdapter?.addDatas(datas)
        // When the presenter reports no more pages, the listener is removed so further scrolling
        // sends no requests.
        if (!isLoadMore) {
            scrollListenerTop?.let { listener ->
                viewParent?.apply {
                    findViewById<RecyclerView>(R.id.recyclerTopFarming)
                        ?.removeOnScrollListener(listener)
                }
            }
        }
    }

    /**
     * First grid page: hides the overlay, bumps page from 0 to 1 and replaces the grid contents.
     */
    override fun onUrbanFarmingList(datas: List<GardenModel>, isLoadMore: Boolean) {
        val c = ctx ?: return
        (c as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        page++
        farmingAdapter?.setDatas(datas)
        if (isLoadMore) {
            layoutManagerFarming?.run {
                // requests the next page once the grid is scrolled to its end
                scrollListenerFarming = object : EndlessRecyclerViewScrollListener(this) {
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        requireView().findViewById<FrameLayout>(R.id.layLoadingPaging).apply {
                            showView()
                        }
                        // Sends the current page value, which the previous answer already raised
                        // past the last loaded page.
                        presenter?.doUrbanFarmingPaging(page)
                    }
                }

                scrollListenerFarming?.let { listener ->
                    viewParent?.apply {
                        findViewById<RecyclerView>(R.id.recyclerFarming)
                            ?.addOnScrollListener(listener)
                    }
                }
            }
        }
        // Starting the top strip here means it is requested only after a grid answer arrives; the
        // warning and error paths in setFarming never reach it.
        setTopFarming()
    }

    /**
     * Later grid pages are appended; the paging spinner is found through requireView here, not
     * through viewParent.
     */
    override fun onUrbanFarmingPaging(datas: List<GardenModel>, isLoadMore: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.layLoadingPaging).apply {
            hideView()
        }
        page++
        farmingAdapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListenerFarming?.let { listener ->
                viewParent?.apply {
                    findViewById<RecyclerView>(R.id.recyclerFarming)
                        ?.removeOnScrollListener(listener)
                }
            }
        }
    }

    /**
     * Builds a fresh grid adapter and layout, attaches both to recyclerFarming and asks the
     * presenter for page 0.
     */
    private fun setFarming() {
        ctx?.let { c ->
            page = 0
            farmingAdapter = FarmingAdapter(
                mutableListOf(),
                onClick = { g -> c.mulaiDetail(g.id, g.jenis) },
                onFavorite = { d, p ->
                    /** favorite click */
                    when {
                        // Without a stored login, a favorite tap opens LoginActivity instead of
                        // changing the favorite.
                        readLogin(c) == null -> c.mulaiActivity(Intent(c, LoginActivity::class.java))
                        else -> {
                            (c as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading)
                                .showView()
                            // Shows the overlay before the call; each of the three callbacks hides
                            // it again. The first marks the item at the given position, the other
                            // two show a long warning or error toast with the failure message.
                            SetFavorite(c).doFavoriteSet(d, null, p,
                                { f, pos ->
                                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                                    farmingAdapter?.setFavorite(f, pos) },
                                {
                                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                                    Toasty.warning(c, it.message.toString(), Toast.LENGTH_LONG).show() },
                                {
                                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                                    Toasty.error(c, it.message.toString(), Toast.LENGTH_LONG).show() })
                        }
                    }
                }
            )
            // Two columns per row.
            layoutManagerFarming = GridLayoutManager(c, 2)

            viewParent?.apply {
                findViewById<RecyclerView>(R.id.recyclerFarming)?.apply {
                    layoutManager = layoutManagerFarming
                }
            }

            viewParent?.let { v ->
                v.findViewById<RecyclerView>(R.id.recyclerFarming)?.apply {
                    adapter = farmingAdapter
                }
            }

            (c as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()
            // The two lambdas handle warning and error answers; a successful answer arrives
            // through onUrbanFarmingList instead.
            presenter?.doUrbanFarmingList(page,
                {
                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.warning(c, it.message.toString()).show() },
                {
                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.error(c, it.message.toString()).show() }
            )
        }
    }

    /**
     * Mirrors setFarming for the top strip, using recyclerTopFarming, pageTop and its own adapter
     * and layout.
     */
    private fun setTopFarming() {
        ctx?.let { c ->
            pageTop = 0
            farmingTopAdapter = FarmingTopAdapter(
                mutableListOf(),
                onClick = { g -> c.mulaiDetail(g.id, g.jenis) },
                onFavorite = { d, p ->
                    /** favorite click */
                    when {
                        readLogin(c) == null -> c.mulaiActivity(Intent(c, LoginActivity::class.java))
                        else -> {
                            (c as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading)
                                .showView()
                            SetFavorite(c).doFavoriteSet(d, null, p,
                                { f, pos ->
                                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                                    farmingTopAdapter?.setFavorite(f, pos) },
                                {
                                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                                    Toasty.warning(c, it.message.toString(), Toast.LENGTH_LONG).show() },
                                {
                                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                                    Toasty.error(c, it.message.toString(), Toast.LENGTH_LONG).show() })
                        }
                    }
                }
            )
            layoutManagerTop = LinearLayoutManager(c)
            // Horizontal, so the top items scroll sideways in a single row.
            layoutManagerTop?.orientation = RecyclerView.HORIZONTAL

            viewParent?.apply {
                findViewById<RecyclerView>(R.id.recyclerTopFarming)?.apply {
                    layoutManager = layoutManagerTop
                }
            }

            viewParent?.let { v ->
                v.findViewById<RecyclerView>(R.id.recyclerTopFarming)?.apply {
                    adapter = farmingTopAdapter
                }
            }

            (c as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()
            // A successful answer arrives through onTopUrbanFarmingList; failures only hide the
            // overlay and show a short toast.
            presenter?.doTopUrbanFarmingList(pageTop,
                {
                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.warning(c, it.message.toString()).show() },
                {
                    (c as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.error(c, it.message.toString()).show() }
            )

        }
    }

    /**
     * Used by both adapters' item clicks to open the detail screen.
     */
    private fun Context.mulaiDetail(idGarden: Int, jenis: String) {
        val intent = Intent(this, GardenDetailActivity::class.java)
        // The id is passed as a String extra, not an Int, under the key idGarden, with the type
        // under gardenType.
        intent.putExtra("idGarden", idGarden.toString())
        intent.putExtra("gardenType", jenis)
        mulaiActivity(intent)
    }

}
