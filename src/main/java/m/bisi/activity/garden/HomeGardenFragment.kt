/*
 * Shows a garden catalogue screen that works in two modes chosen by idKategori: at 0 it shows a
 * three-column category grid, otherwise a two-column product grid for that category. The fragment
 * starts requests on HomeGardenPresenter, and the presenter answers through the HomeGardenView
 * callbacks. Those callbacks fill the adapters, advance the page counters and attach or detach
 * endless-scroll listeners. A category tap stores its id and rebuilds the screen in product mode.
 * The horizontal top-product strip is loaded only after the category list arrives, and the host
 * must be a GardenActivity, because its layLoading overlay is reached by casting the context.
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
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.favorite.SetFavorite
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.showView

class HomeGardenFragment : Fragment(),HomeGardenView {

    /**
     * Set in onAttach and cleared in onDetach; the list callbacks run their work inside ctx?.let,
     * so they do nothing once the fragment is detached.
     */
    private var ctx: Context?=null
    private var layoutManagerKategori: GridLayoutManager?=null
    private var layoutManagerGarden: GridLayoutManager?=null
    private var layoutManagerTop: LinearLayoutManager?=null
    private var gardenKategoriAdapter: GardenKategoriAdapter?=null

    private var presenter: HomeGardenPresenter?=null

    private var gardenTopAdapter: GardenTopAdapter?=null

    private var scrollListenerKategori: EndlessRecyclerViewScrollListener?=null

    private var scrollListenerGarden: EndlessRecyclerViewScrollListener?=null

    private var scrollListenerTop: EndlessRecyclerViewScrollListener?=null

    private var gardenAdapter: GardenAdapter?=null

    /**
     * One counter shared by the category and product lists: setKategoriOrGarden resets it to 0 and
     * every list or paging response adds 1, so the next paging request asks for the following
     * page. Example: the first request sends 0, its response sets 1, the first scroll-triggered
     * request sends 1, and its response sets 2.
     */
    private var page: Int=0
    /**
     * Page counter for the top-product strip, reset in setTopGarden and advanced by the two top
     * callbacks in the same way as page.
     */
    private var pageTop: Int=0

    /**
     * 0 means no category is chosen and selects the category-grid mode; it is set from the "idKat"
     * argument or from a tap in the category grid.
     */
    var idKategori: Int=0

    /**
     * Holds the root view from onViewCreated; lookups go through it with ?.let, so they are
     * skipped while it is null.
     */
    private var viewParent: View?=null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.ctx=context
    }

    override fun onDetach() {
        // Clearing ctx turns the ctx?.let blocks in later callbacks into no-ops; the presenter
        // detach pairs with attachView in onViewCreated.
        this.ctx=null
        presenter?.detach()
        super.onDetach()
    }


    companion object {
        @JvmStatic
        fun newInstance( idKat: String) =
            HomeGardenFragment().apply {
                arguments = Bundle().apply {

                    // An empty id is not stored, so onCreate leaves idKategori at 0 and the
                    // fragment opens in category mode; any other value must be numeric, because
                    // onCreate parses it with toInt, which throws NumberFormatException on text
                    // such as "abc".
                    if(idKat!=""){
                        putString("idKat", idKat)
                    }

                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

            arguments?.getString("idKat")?.let{
                idKategori=it.toInt()
            }



        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_garden, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ctx?.let{
            viewParent=view

            // Caption language follows readLang: "id" gives the Indonesian caption, and any other
            // value gives the English one.
            if(readLang(it) == "id"){

                viewParent?.let { v ->


                    v.findViewById<TextView>(R.id.tvCaption1)?.apply{
                        text="Produk Unggulan - Home Garden"
                    }

                }
            }
            else{
                viewParent?.let { v ->


                    v.findViewById<TextView>(R.id.tvCaption1)?.apply{
                        text="Top Product - Home Garden"
                    }

                }
            }


            // The presenter is created here, after the view exists, so setKategoriOrGarden("") can
            // issue the first request in whichever mode idKategori selects; with an idKat argument
            // the product caption then reads "Home Garden>" with nothing after it.
            presenter = HomeGardenPresenter()
            presenter?.attachView(this, it)
            setKategoriOrGarden("")

        }


    }

    /**
     * Fills the top-product strip with its first page and advances pageTop; when the presenter
     * reports more pages, attaches an endless-scroll listener that shows the strip's paging
     * spinner and requests pageTop for the same category.
     */
    override fun onTopHomeGardenList(datas: List<GardenModel>, isLoadMore: Boolean) {
        ctx?.let{
            (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

            // After the first response pageTop goes from 0 to 1, so the first scroll-triggered
            // request asks for page 1.
            pageTop=pageTop+1

            gardenTopAdapter?.setDatas(datas)

            if(isLoadMore){
                layoutManagerTop?.let{ layM ->

                    scrollListenerTop=object:EndlessRecyclerViewScrollListener(layM){
                        override fun onLoadMore(
                            pg: Int,
                            totalItemsCount: Int,
                            view: RecyclerView
                        ) {
                            viewParent?.let { v ->


                                v.findViewById<FrameLayout>(R.id.layLoadingPagingTop)?.apply{
                                    showView()
                                }

                            }



                            presenter?.doTopHomeGardenPaging(idKategori,pageTop)

                        }


                    }

                    scrollListenerTop?.let { t ->

                        viewParent?.let { v ->


                            v.findViewById<RecyclerView>(R.id.recyclerTopGarden)?.apply{
                                addOnScrollListener(t)
                            }

                        }


                    }

                }

            }

        }
    }

    /**
     * Hides the strip's paging spinner, appends the new page and, once isLoadMore is false,
     * removes the listener so no further pages are requested.
     */
    override fun onTopHomeGardenPaging(datas: List<GardenModel>, isLoadMore: Boolean) {

        viewParent?.let { v ->


            v.findViewById<FrameLayout>(R.id.layLoadingPagingTop)?.apply{
                hideView()
            }

        }

        pageTop=pageTop+1

        gardenTopAdapter?.addDatas(datas)

        if(!isLoadMore){
            scrollListenerTop?.let { t ->

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerTopGarden)?.apply{
                        removeOnScrollListener(t)
                    }

                }


            }

        }

    }

    /**
     * Replaces the product grid contents, scrolls the grid back to the top, advances page and, if
     * more pages exist, attaches the listener that calls doHomeGardenPaging with the current
     * category and page.
     */
    override fun onHomeGardenList(datas: List<GardenModel>, isLoadMore: Boolean) {
        ctx?.let{
            (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()


            viewParent?.let { v ->


                v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                    smoothScrollToPosition(0)
                }

            }


            page=page+1

            gardenAdapter?.setDatas(datas)

            if(isLoadMore){
                layoutManagerGarden?.let{ layM ->

                    scrollListenerGarden=object:EndlessRecyclerViewScrollListener(layM){
                        override fun onLoadMore(
                            pg: Int,
                            totalItemsCount: Int,
                            view: RecyclerView
                        ) {
                            requireView().findViewById<FrameLayout>(R.id.layLoadingPaging).showView()
                            presenter?.doHomeGardenPaging(idKategori,page)

                        }


                    }

                    scrollListenerGarden?.let { t ->

                        viewParent?.let { v ->


                            v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                                addOnScrollListener(t)
                            }

                        }


                    }

                }

            }

        }

    }

    /**
     * Appends a page of products; the presenter signals the end of data with isLoadMore false,
     * which detaches scrollListenerGarden.
     */
    override fun onHomeGardenPaging(datas: List<GardenModel>, isLoadMore: Boolean) {

        // This callback is not wrapped in a ctx check; requireView throws IllegalStateException if
        // the fragment has no view at this point.
        requireView().findViewById<FrameLayout>(R.id.layLoadingPaging).hideView()

        page=page+1

        gardenAdapter?.addDatas(datas)

        if(!isLoadMore){
            scrollListenerGarden?.let { t ->

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                        removeOnScrollListener(t)
                    }

                }


            }

        }

    }


    /**
     * Fills the category grid and advances the shared page counter, then calls setTopGarden, the
     * only caller of that method. As a result, the top-product strip is loaded only after
     * categories arrive.
     */
    override fun onHomeGardenKategoriList(datas: List<GardenKategoriModel>, isLoadMore: Boolean) {
        ctx?.let{
            (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()
            page=page+1

            gardenKategoriAdapter?.setDatas(datas)

            if(isLoadMore){
                layoutManagerKategori?.let{ layM ->

                    scrollListenerKategori=object:EndlessRecyclerViewScrollListener(layM){
                        override fun onLoadMore(
                            pg: Int,
                            totalItemsCount: Int,
                            view: RecyclerView
                        ) {
                            requireView().findViewById<FrameLayout>(R.id.layLoadingPaging).showView()
                            // Category paging sends only the page number, with no category id.
                            presenter?.doHomeGardenKategoriPaging(page)

                        }


                    }

                    scrollListenerKategori?.let { t ->

                        viewParent?.let { v ->


                            v.findViewById<RecyclerView>(R.id.recyclerKategori)?.apply{
                                addOnScrollListener(t)
                            }

                        }


                    }

                }

            }

            setTopGarden()

        }
    }

    /**
     * Works like product paging but for categories: it hides the spinner, appends the page and
     * detaches scrollListenerKategori once no more pages remain.
     */
    override fun onHomeGardenKategoriPaging(datas: List<GardenKategoriModel>, isLoadMore: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.layLoadingPaging).hideView()
        page=page+1

        gardenKategoriAdapter?.addDatas(datas)

        if(!isLoadMore){
            scrollListenerKategori?.let { t ->

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerKategori)?.apply{
                        removeOnScrollListener(t)
                    }

                }


            }

        }

    }

    /**
     * Rebuilds the screen for the mode chosen by idKategori. It swaps which container and
     * RecyclerView are visible, sets the caption, resets page to 0, creates a fresh adapter and
     * layout manager, and starts the first request. jenis is used only in product mode, as the
     * caption suffix.
     */
    fun setKategoriOrGarden(jenis: String){
        if(idKategori == 0){
            viewParent?.let { v ->


                v.findViewById<CoordinatorLayout>(R.id.layKategoriGarden)?.apply{
                    showView()
                }

            }



            viewParent?.let { v ->


                v.findViewById<LinearLayout>(R.id.layHomeGarden)?.apply{
                    hideView()
                }

            }


            viewParent?.let { v ->


                v.findViewById<TextView>(R.id.tvCaption2)?.apply{
                    text="Home Garden"
                }

            }

            ctx?.let{
                page=0

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                        hideView()
                    }

                }


                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerKategori)?.apply{
                        showView()
                    }

                }




                // Tapping a category switches modes by setting idKategori and re-entering this
                // method, so the product grid replaces the category grid under the caption "Home
                // Garden>" plus the category name.
                gardenKategoriAdapter= GardenKategoriAdapter(mutableListOf(), {

                    idKategori=it.id
                    setKategoriOrGarden(it.nama)

                })

                layoutManagerKategori= GridLayoutManager(it, 3)

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerKategori)?.apply{
                        layoutManager=layoutManagerKategori
                    }

                }


                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerKategori)?.apply{
                        adapter=gardenKategoriAdapter
                    }

                }


                (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()

                // The loading overlay shown just above is hidden either by
                // onHomeGardenKategoriList on success or by one of these two lambdas, which show
                // the response message as a warning or an error toast.
                presenter?.doHomeGardenKategoriList(page, { resp ->

                    (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                    Toasty.warning(it, resp.message.toString()).show()

                }, { resp ->

                    (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                    Toasty.error(it, resp.message.toString()).show()

                })

            }




        }
        else{
            viewParent?.let { v ->


                v.findViewById<CoordinatorLayout>(R.id.layKategoriGarden)?.apply{
                    hideView()
                }

            }


            viewParent?.let { v ->


                v.findViewById<LinearLayout>(R.id.layHomeGarden)?.apply{
                    showView()
                }

            }


            viewParent?.let { v ->


                v.findViewById<TextView>(R.id.tvCaption3)?.apply{
                    text="Home Garden>"+jenis
                }

            }

            ctx?.let{
                page=0

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                        showView()
                    }

                }


                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerKategori)?.apply{
                        hideView()
                    }

                }


                // The first lambda opens the detail screen. The second toggles a favourite: it
                // sends the user to LoginActivity when readLogin returns null, and otherwise calls
                // SetFavorite with the item and its position p.
                gardenAdapter= GardenAdapter(mutableListOf(),{ garden ->

                    mulaiDetail(it,garden.id,garden.jenis)

                },{ garden, p ->

                    if(readLogin(it)==null){
                        it.mulaiActivity(Intent(it, LoginActivity::class.java))

                    }
                    else{
                        (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()
                        SetFavorite(it).doFavoriteSet(garden, null,p,{ isFavorite, pos ->
                            (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                            // pos is the position handed back by SetFavorite, so only that item's
                            // favourite state is updated in the adapter.
                            gardenAdapter?.setFavorite(isFavorite,pos)
                        },{ resp ->
                            (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                            Toasty.warning(it, resp.message.toString(),Toasty.LENGTH_LONG).show()

                        },{ resp ->

                            (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                            Toasty.error(it, resp.message.toString(),Toasty.LENGTH_LONG).show()

                        })
                    }

                })

                // Products use two columns, while categories use three.
                layoutManagerGarden= GridLayoutManager(it, 2)

                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                        layoutManager=layoutManagerGarden
                    }

                }


                viewParent?.let { v ->


                    v.findViewById<RecyclerView>(R.id.recyclerGarden)?.apply{
                        adapter=gardenAdapter
                    }

                }


                (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()

                // Requests page 0 for the chosen category; success arrives in onHomeGardenList,
                // and failures hide the overlay and show a toast.
                presenter?.doHomeGardenList(idKategori,page, { resp ->

                    (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                    Toasty.warning(it, resp.message.toString()).show()

                }, { resp ->

                    (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                    Toasty.error(it, resp.message.toString()).show()

                })

            }




        }

    }

    /**
     * Passes the item id as a String extra under "idGarden", together with its type under
     * "gardenType".
     */
    private fun mulaiDetail(ctx: Context,idGarden: Int,jenis: String){
        ctx.mulaiActivity(Intent(ctx, GardenDetailActivity::class.java).apply{
            putExtra("idGarden",idGarden.toString())
            putExtra("gardenType",jenis)
        })
    }

    /**
     * Resets the strip to page 0 with a new adapter wired like the product grid's adapter, with
     * detail on tap and a login check before favouriting. It lays the strip out horizontally and
     * requests the first page for the current idKategori.
     */
    private fun setTopGarden(){
        ctx?.let{

            pageTop=0
            gardenTopAdapter= GardenTopAdapter(mutableListOf(),{ garden ->

                mulaiDetail(it,garden.id,garden.jenis)

            },{ garden, p ->

                if(readLogin(it)==null){
                    it.mulaiActivity(Intent(it, LoginActivity::class.java))

                }
                else{
                    (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()
                    SetFavorite(it).doFavoriteSet(garden, null,p,{ isFavorite, pos ->
                        (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                        gardenTopAdapter?.setFavorite(isFavorite,pos)
                    },{ resp ->
                        (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                        Toasty.warning(it, resp.message.toString(),Toasty.LENGTH_LONG).show()

                    },{ resp ->

                        (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                        Toasty.error(it, resp.message.toString(),Toasty.LENGTH_LONG).show()

                    })
                }

            })

            // The horizontal orientation makes the top products scroll sideways in a single row.
            layoutManagerTop= LinearLayoutManager(it)
            layoutManagerTop?.orientation=LinearLayoutManager.HORIZONTAL

            viewParent?.let { v ->


                v.findViewById<RecyclerView>(R.id.recyclerTopGarden)?.apply{
                    layoutManager=layoutManagerTop
                }

            }


            viewParent?.let { v ->


                v.findViewById<RecyclerView>(R.id.recyclerTopGarden)?.apply{
                    adapter=gardenTopAdapter
                }

            }


            (it as GardenActivity).findViewById<ConstraintLayout>(R.id.layLoading).showView()

            // The loading overlay is hidden by onTopHomeGardenList on success, or by these lambdas
            // together with a warning or error toast.
            presenter?.doTopHomeGardenList(idKategori,pageTop, { resp ->

                (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                Toasty.warning(it, resp.message.toString()).show()

            }, { resp ->

                (it as Activity).findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                Toasty.error(it, resp.message.toString()).show()

            })

        }
    }

}
