/*
 * The home screen fills a page slider, a three-column menu grid, a two-column garden grid and a
 * vertical news list from HomePresenter results. onCreate builds every adapter with an empty list,
 * attaches the presenter and then calls doMenu and doHome. The presenter answers through the
 * HomeView callbacks onHomeMenu and onHome, which replace adapter data. layLoading is shown before
 * doHome and hidden on data, warning or error, and onDestroy detaches the presenter.
 */
package m.bisi.activity.home

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_home.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.activity.alamattoko.TokoActivity
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.favorite.SetFavorite
import m.bisi.activity.garden.GardenAdapter
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.garden.GardenSelectActivity
import m.bisi.activity.news.NewsActivity
import m.bisi.activity.news.NewsAdapter
import m.bisi.activity.news.NewsDetailActivity
import m.bisi.activity.store.StoreKategoriActivity

import timber.log.Timber

import m.bisi.dpToPx
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribePusherBeam

class HomeActivity : AppCompatActivity(), HomeView {
    /**
     * Nullable and public; the favorite callback reads it back through a safe call to update a
     * single item.
     */
    var gardenAdapter: GardenAdapter? = null

    private var homeSliderAdapter: HomeSliderAdapter? = null
    private var homeMenuAdapter: HomeMenuAdapter? = null
    private var newsAdapter: NewsAdapter? = null

    private var homePresenter: HomePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        Timber.tag("Home").e(intent.extras?.toString())
        // The first lambda turns a failure into a long warning toast; the second does nothing.
        subscribePusherBeam(readLogin(this), this,
                { Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show() },
                {})

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, 0)

        // Only the exact value "id" selects the Indonesian captions; any other value, null
        // included, falls through to English.
        if (readLang(this) == "id") {
            tvCaption.text = "Selengkapnya"
            tvCaption1.text = "Selengkapnya"
            tvCaption2.text = "Berita Terkini"
        } else {
            tvCaption.text = "View More"
            tvCaption1.text = "View More"
            tvCaption2.text = "Update News"
        }

        homeSliderAdapter = HomeSliderAdapter(this@HomeActivity)
        viewPager.adapter = homeSliderAdapter
        circleIndicator.setViewPager(viewPager)
        // With clipping off and 40dp side padding, neighbouring pages show at the edges, and
        // pageMargin keeps 20dp between them.
        viewPager.clipToPadding = false
        viewPager.setPadding(40.dpToPx(), 0, 40.dpToPx(), 0)
        viewPager.pageMargin = 20.dpToPx()

        // Nested scrolling is off, as for the garden and news lists below, so the list does not
        // scroll by itself inside the page.
        recyclerMenu.isNestedScrollingEnabled = false
        // Menu items are matched by their image resource id, not by position, so an item whose
        // image matches none of the three ids does nothing on click. Each match finishes Home
        // before starting the target, so the screen is gone from the back stack.
        homeMenuAdapter = HomeMenuAdapter(mutableListOf(), {
            if (it.image == R.drawable.ic_home_menu_store) {
                finish()
                mulaiActivity(Intent(this, StoreKategoriActivity::class.java))
            }
            if (it.image == R.drawable.ic_home_menu_garden) {
                finish()
                mulaiActivity(Intent(this, GardenSelectActivity::class.java))
            }
            if (it.image == R.drawable.ic_home_menu_toko) {
                finish()
                mulaiActivity(Intent(this, TokoActivity::class.java))
            }
        })
        recyclerMenu.layoutManager = GridLayoutManager(this@HomeActivity, 3)
        recyclerMenu.adapter = homeMenuAdapter

        recyclerGarden.isNestedScrollingEnabled = false
        gardenAdapter =
                GardenAdapter(mutableListOf(), {
                    // The garden id is passed as a string built from it.id, together with its
                    // jenis as gardenType.
                    val i = Intent(this@HomeActivity, GardenDetailActivity::class.java)
                    i.putExtra("idGarden", "${it.id}")
                    i.putExtra("gardenType", it.jenis)
                    mulaiActivity(i)
                }, { gardenModel, position ->
                    // Favorites require a signed-in user
                    if (readLogin(this) == null) {
                        // Home is not finished here, unlike the menu clicks.
                        mulaiActivity(Intent(this, LoginActivity::class.java))
                    } else {
                        layLoading.showView()
                        // The success callback hides loading and updates only the item at the
                        // returned index with the new favorite flag; the warning and error
                        // callbacks hide loading and show a toast.
                        SetFavorite(this).doFavoriteSet(gardenModel, null, position, { isFavorite, index ->
                            layLoading.hideView()
                            gardenAdapter?.setFavorite(isFavorite, index)
                        }, {
                            layLoading.hideView()
                            Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                        }, {
                            layLoading.hideView()
                            Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
                        })
                    }
                })
        recyclerGarden.layoutManager = GridLayoutManager(this@HomeActivity, 2)
        recyclerGarden.adapter = gardenAdapter

        recyclerNews.isNestedScrollingEnabled = false
        newsAdapter = NewsAdapter(mutableListOf())
        newsAdapter?.setClick {
            val i = Intent(this@HomeActivity, NewsDetailActivity::class.java)
            i.putExtra("idNews", "${it.id}")
            mulaiActivity(i)
        }
        recyclerNews.layoutManager = LinearLayoutManager(this@HomeActivity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerNews.adapter = newsAdapter

        // attachView must come before doMenu and doHome, because their results come back through
        // this activity as HomeView.
        homePresenter = HomePresenter()
        homePresenter?.attachView(this, this@HomeActivity)
        homePresenter?.doMenu()

        // Only doHome shows the loading overlay; doMenu runs without it.
        layLoading.showView()
        homePresenter?.doHome({
            layLoading.hideView()
            Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
        }, {
            layLoading.hideView()
            Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
        })

        layCaptionGarden.setOnClickListener {
            finish()
            mulaiActivity(Intent(this, GardenSelectActivity::class.java))
        }
        layCaptionNews.setOnClickListener {
            finish()
            mulaiActivity(Intent(this, NewsActivity::class.java))
        }
    }

    override fun onHomeMenu(datas: MutableList<HomeMenuModel>) {
        homeMenuAdapter?.setDatas(datas)
    }

    override fun onHome(datas: HomeModel) {
        // Hides the overlay shown before doHome, whose error callbacks hide it as well.
        layLoading.hideView()
        gardenAdapter?.setDatas(datas.home_garden)
        newsAdapter?.setDatas(datas.news)

        // The slider adapter only receives image paths; for example, three slider entries give a
        // list of three imagedir strings in the same order.
        val dataHomeSlider = mutableListOf<String>()
        datas.slider.forEach { slider ->
            dataHomeSlider.add(slider.imagedir)
        }
        homeSliderAdapter?.setDatas(dataHomeSlider)

        datas.banner?.let {
            // The banner is shown only when it is non-null and its path is not empty; otherwise
            // ivBanner keeps its layout visibility.
            if (it.imagedir != "") {
                ivBanner.showView()
                GlideApp.with(this)
                        .load(it.imagedir)
                        .placeholder(R.drawable.placeholder)
                        .into(ivBanner)
            }
        }
    }

    override fun onDestroy() {
        // Releases the view attached in onCreate before the activity itself is torn down.
        homePresenter?.detach()
        super.onDestroy()
    }
}
