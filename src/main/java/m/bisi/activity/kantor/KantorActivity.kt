/*
 * Shows a list of office areas and opens a detail screen for the one tapped. On creation it builds
 * the menus and an empty adapter, attaches a KantorPresenter, shows the loading layout and asks
 * for the offices. onKantor later hides the loading layout and fills the list.
 */
package m.bisi.activity.kantor

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_kantor.*
import m.bisi.R
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar

class KantorActivity : AppCompatActivity(), KantorView {

    private var presenter : KantorPresenter? = null
    private var adapter : KantorAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kantor)

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, -1)

        // Each tap packs the chosen office's fields into extras under fixed string keys, so the
        // next screen receives plain values rather than the model itself.
        adapter = KantorAdapter(arrayListOf()){
            val intent = Intent(this, KantorDetailActivity::class.java)
            intent.putExtra("detail_kantor", it.detail_office)
            intent.putExtra("gambar_kantor", it.image_office)
            intent.putExtra("nama_kantor", it.judul_office)
            intent.putExtra("daerah_kantor", it.area_office)
            intent.putExtra("phone_kantor", it.telepon_office)
            intent.putExtra("email_kantor", it.email_office)
            mulaiActivity(intent)
        }
        recyclerKantor.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerKantor.adapter = adapter

        presenter = KantorPresenter()
        presenter?.attachView(this, this)

        layLoading.visibility = ConstraintLayout.VISIBLE
        presenter?.doKantor()
    }

    override fun onKantor(datas: List<KantorModel>) {
        // Wrapped in runOnUiThread so the view changes run on the main thread, whichever thread
        // the presenter calls from.
        runOnUiThread {
            layLoading.visibility = ConstraintLayout.GONE
            adapter?.setDatas(datas)
        }
    }

    /**
     * Back always goes to mulaiActivityHome instead of the default finish.
     */
    override fun onBackPressed() {
        mulaiActivityHome()
    }
}
