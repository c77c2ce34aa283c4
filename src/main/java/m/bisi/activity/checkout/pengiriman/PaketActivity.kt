/*
 * Shows the delivery packages available for a transaction and courier, and returns the one the
 * user taps to the activity that started it. The transaction code and courier id arrive as intent
 * extras and are shown on screen. They are then read back from those views to request packages
 * from PaketPresenter. A loading layout stays visible until the packages arrive or an error or
 * failure message is toasted.
 */
package m.bisi.activity.checkout.pengiriman

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_pengiriman_paket.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class PaketActivity : AppCompatActivity(), PaketView {

    private var presenter: PaketPresenter? = null
    private var adapter: PaketAdapter? = null

    companion object {
        /**
         * These are the extra keys a caller uses to pass the transaction code and courier id, and
         * to read the chosen package from the result.
         */
        const val paramKodeTransaksi = "paramKodeTransaksi"
        const val paramCourierId = "paramKurirId"
        const val codeActivity = 17
        const val nameIntent = "modelPaket"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pengiriman_paket)
        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, -1)
        tvKodeTransaksi.text = intent.getStringExtra(paramKodeTransaksi)
        tvCourierId.text = intent.getStringExtra(paramCourierId)
        // A tap finishes with RESULT_OK and puts the tapped PaketModel under nameIntent.
        adapter = PaketAdapter(mutableListOf()) {
            val intent = Intent()
            intent.putExtra(nameIntent, it)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        recyclerPengiriman.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerPengiriman.adapter = adapter
        presenter = PaketPresenter()
        presenter?.attachView(this, this)
        layLoading.showView()
        presenter?.doPaket(
            tvKodeTransaksi.text.toString(),
            tvCourierId.text.toString(),
            onError = {
                layLoading.hideView()
                Toasty.warning(this, it.message.toString()).show()
            },
            onFailed = {
                layLoading.hideView()
                Toasty.error(this, it.message.toString()).show()
            })
    }

    override fun onPaket(datas: List<PaketModel>) {
        layLoading.hideView()
        adapter?.setDatas(datas)
    }

    /**
     * Back always ends with RESULT_CANCELED and an empty intent, so the caller can tell that no
     * package was picked.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }
}
