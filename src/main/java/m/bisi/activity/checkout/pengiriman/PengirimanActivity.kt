/*
 * Lists couriers for the transaction code it receives, then chains to PaketActivity to pick a
 * package for the tapped courier. The tapped courier is stored as JSON in tvModelPengiriman while
 * PaketActivity is open. When PaketActivity returns RESULT_OK with a PaketModel, the courier is
 * rebuilt from that JSON and both models are returned to the caller. The back button always
 * finishes with RESULT_CANCELED. Any other result from PaketActivity leaves this list open so
 * another courier can be picked.
 */
package m.bisi.activity.checkout.pengiriman

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_pengiriman.*
import m.bisi.R
import m.bisi.hideView
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class PengirimanActivity : AppCompatActivity(), PengirimanView {
    private var presenter: PengirimanPresenter? = null
    private var adapter: PengirimanAdapter? = null
    companion object {
        const val codeActivity = 16
        const val paramKodeTransaksi = "paramKodeTransaksi"
        /**
         * This is the extra key under which the chosen PengirimanModel is returned in the result
         * intent.
         */
        const val nameIntent = "modelPengiriman"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pengiriman)
        setupSideMenu(this, drawerLayout); setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, -1)
        // This text view is the single source of the transaction code for both the courier request
        // and the PaketActivity extras.
        tvKodeTransaksi.text = intent.getStringExtra(paramKodeTransaksi)
        adapter = PengirimanAdapter(arrayListOf()) {
            // The chosen courier is kept as JSON until the package screen returns
            tvModelPengiriman.text = Gson().toJson(it)
            val intentPaket = Intent(this@PengirimanActivity, PaketActivity::class.java)
            intentPaket.putExtra(PaketActivity.paramKodeTransaksi, tvKodeTransaksi.text.toString())
            intentPaket.putExtra(PaketActivity.paramCourierId, it.id.toString())
            startActivityForResult(intentPaket, PaketActivity.codeActivity)
        }
        recyclerPengiriman.layoutManager = LinearLayoutManager(
            this@PengirimanActivity, RecyclerView.VERTICAL, false)
        recyclerPengiriman.adapter = adapter
        presenter = PengirimanPresenter(); presenter?.attachView(this@PengirimanActivity, this@PengirimanActivity)
        // The loading overlay is shown before the request and hidden by onPengiriman or by either
        // callback. The first callback shows a warning toast and the second an error toast.
        layLoading.showView(); presenter?.doPengiriman(
            tvKodeTransaksi.text.toString(),
            { layLoading.hideView(); Toasty.warning(this@PengirimanActivity, it.message.toString()).show()
            },
            { layLoading.hideView(); Toasty.error(this@PengirimanActivity, it.message.toString()).show()
            })
    }
    override fun onPengiriman(datas: MutableList<PengirimanModel>) {
        layLoading.hideView()
        adapter?.setDatas(datas)
    }
    override fun onBackPressed() {
        setResult(RESULT_CANCELED, Intent()); finish()
    }
    override fun onDestroy() {
        presenter?.detach(); super.onDestroy()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three conditions must hold. A cancelled or empty result does nothing, so the courier
        // list stays on screen.
        if (requestCode == PaketActivity.codeActivity && resultCode == RESULT_OK && data != null) {
            val modelPaket = data.getParcelableExtra<PaketModel>(PaketActivity.nameIntent)
            modelPaket?.let { resultPaket ->
                val resultIntent = Intent()
                val type = object : TypeToken<PengirimanModel>() {}.type
                // This relies on the click handler having written the courier as JSON. For
                // example, tapping a courier with id 3 stores its JSON here, and Gson turns it
                // back into an equal PengirimanModel.
                val resultPengiriman: PengirimanModel = Gson().fromJson(tvModelPengiriman.text.toString(), type)
                resultIntent.putExtra(nameIntent, resultPengiriman)
                resultIntent.putExtra(PaketActivity.nameIntent, resultPaket)
                setResult(RESULT_OK, resultIntent); finish()
            }
        }
    }
}
