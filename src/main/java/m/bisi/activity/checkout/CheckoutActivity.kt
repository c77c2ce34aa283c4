/*
 * Drives the checkout screen: it loads the order and cart, lets the user pick a delivery address,
 * an origin ("Dikirim Dari"), a courier and package, and a payment method, then hands off to a
 * payment activity. onCreate asks CheckoutNextPresenter for the order, and onCheckoutNext renders
 * it, wires the click handlers and loads addresses through AlamatPresenter. Each choice is stored
 * as JSON in a tvModel* TextView, and an empty text means "not chosen yet". Every change calls
 * processCheckout, which reads all five stored models back and sends them to doCheckoutProcess.
 * The reply arrives in onCheckoutProcess, which redraws the totals.
 */
package m.bisi.activity.checkout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.readIdTransaksi
import m.bisi.delIdTransaksi
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents
import m.bisi.activity.cart.CartModel
import m.bisi.activity.checkout.alamat.AlamatActivity
import m.bisi.activity.checkout.alamat.AlamatModel
import m.bisi.activity.checkout.alamat.AlamatPresenter
import m.bisi.activity.checkout.alamat.AlamatView
import m.bisi.activity.checkout.bca.BcaActivity
import m.bisi.activity.checkout.briva.BrivaActivity
import m.bisi.activity.checkout.cimb.CimbActivity
import m.bisi.activity.checkout.ipay88.Ipay88WebviewActivity
import m.bisi.activity.checkout.ipay88.MethodPaymentAdapter
import m.bisi.activity.checkout.ipay88.MethodPaymentPresenter
import m.bisi.activity.checkout.ipay88.MethodPaymentView
import m.bisi.activity.checkout.ipay88.PaymentModel
import m.bisi.activity.checkout.pengiriman.PaketActivity
import m.bisi.activity.checkout.pengiriman.PaketModel
import m.bisi.activity.checkout.pengiriman.PengirimanActivity
import m.bisi.activity.checkout.pengiriman.PengirimanModel
import m.bisi.activity.profil.ProfilActivity
import m.bisi.activity.transaction.TransactionActivity

/**
 * Acts as the view for two presenters: CheckoutNextPresenter reports through onCheckoutNext and
 * onCheckoutProcess, and AlamatPresenter reports through onAlamats. Results from the address,
 * courier, bank and webview activities come back through onActivityResult.
 */
class CheckoutActivity : AppCompatActivity(), CheckoutNextView, AlamatView {

    /**
     * Created in onCreate and used later by processCheckout, so every checkout recalculation goes
     * through this one instance until onDestroy detaches it.
     */
    private var presenter: CheckoutNextPresenter? = null
    /**
     * Holds the payment-method dialog most recently built by showMethodPaymentDialog, so the
     * adapter's click handler and the Close button can dismiss it.
     */
    private var alertDialog: AlertDialog? = null
    private var adapter: CheckoutReviewAdapter? = null
    private var alamatPresenter: AlamatPresenter? = null
    /**
     * Holds the PURCHASE analytics bundle that processCheckout last built while the cart had
     * items; logPurchase sends it when a payment activity is started, and sends nothing while it
     * is null.
     */
    private var purchaseBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        setupSideMenu(this@CheckoutActivity, findViewById(R.id.drawerLayout))
        setupToolBar(findViewById(R.id.layToolbar), this@CheckoutActivity, findViewById(R.id.drawerLayout))
        setupBottomBar(findViewById(R.id.bottomNavigation), this@CheckoutActivity, 0)

        // Only the exact code "id" selects the Indonesian labels; any other value, including an
        // unset one, falls through to the English labels.
        if (readLang(this) == "id") {
            findViewById<TextView>(R.id.tvAlamatPengiriman).text = "Alamat Pengiriman"
            findViewById<TextView>(R.id.tvAlamatLengkap).text = "Pilih Alamat Pengiriman"
            findViewById<TextView>(R.id.tvPilihAlamat).text = "PILIH"
            findViewById<TextView>(R.id.tvPilihMetode).text = "PILIH"
            findViewById<TextView>(R.id.tvMetodePembayaran).text = "Pilih Metode Pembayaran"
            findViewById<TextView>(R.id.tvMetodePembayaranLengkap).text = "Pilih Metode Pembayaran"
            findViewById<TextView>(R.id.tvCaption1).text = "Keranjang Belanja"
            findViewById<TextView>(R.id.tvCaption2).text = "Dikirim Dari"
            findViewById<TextView>(R.id.tvCaption3).text = "Pilih Kurir"
            findViewById<TextView>(R.id.tvKurir).text = "Biaya Jasa Pengiriman"
            findViewById<TextView>(R.id.tvOngkir).text = "Pilih paket & jasa pengiriman"
            findViewById<TextView>(R.id.tvOngkirSubsidiCaption).text = "Subsidi Pengiriman"
            findViewById<TextView>(R.id.tvCaption4).text = "Rincian Harga"
            findViewById<TextView>(R.id.tvTotalHargaBarang).text = "Total Harga Barang"
            findViewById<TextView>(R.id.tvOngkosKirim).text = "Ongkos Kirim"
            findViewById<TextView>(R.id.tvTotalPembayaran).text = "Total Pembayaran"
            findViewById<TextView>(R.id.tvPembayaran).text = "Selesaikan Pembayaran"
        } else {
            findViewById<TextView>(R.id.tvAlamatPengiriman).text = "Shipping Address"
            findViewById<TextView>(R.id.tvAlamatLengkap).text = "Select Shipping Address"
            findViewById<TextView>(R.id.tvPilihAlamat).text = "CHOOSE"
            findViewById<TextView>(R.id.tvPilihMetode).text = "CHOOSE"
            findViewById<TextView>(R.id.tvMetodePembayaran).text = "Select Payment Method"
            findViewById<TextView>(R.id.tvMetodePembayaranLengkap).text = "Select Payment Method"
            findViewById<TextView>(R.id.tvCaption1).text = "Shopping Cart"
            findViewById<TextView>(R.id.tvCaption2).text = "Send from"
            findViewById<TextView>(R.id.tvCaption3).text = "Select Courier"
            findViewById<TextView>(R.id.tvKurir).text = "Shipping Service Fee"
            findViewById<TextView>(R.id.tvOngkir).text = "Choose package & delivery service"
            findViewById<TextView>(R.id.tvOngkirSubsidiCaption).text = "Shipping Subsidy"
            findViewById<TextView>(R.id.tvCaption4).text = "Pricing Details"
            findViewById<TextView>(R.id.tvTotalHargaBarang).text = "Total Item Price"
            findViewById<TextView>(R.id.tvOngkosKirim).text = "Courier Fee"
            findViewById<TextView>(R.id.tvTotalPembayaran).text = "Total Price"
            findViewById<TextView>(R.id.tvPembayaran).text = "Complete Pembayaran"
        }

        // render cart
        findViewById<RecyclerView>(R.id.recyclerCart).isNestedScrollingEnabled = false
        // Nested scrolling is turned off above so the list scrolls with the surrounding layout
        // rather than on its own.
        findViewById<RecyclerView>(R.id.recyclerCart).layoutManager = LinearLayoutManager(this@CheckoutActivity, RecyclerView.VERTICAL, false)
        // The adapter starts empty and gets its rows only when onCheckoutNext calls setDatas.
        // renderCartAnalytics and processCheckout read its data, so before that point analytics
        // carry no item list.
        adapter = CheckoutReviewAdapter(mutableListOf()) {}
        findViewById<RecyclerView>(R.id.recyclerCart).adapter = adapter
        presenter = CheckoutNextPresenter()
        presenter?.attachView(this, this)
        findViewById<View>(R.id.layLoading).showView()
        // Of the two callbacks, the first shows a warning toast and the second an error toast, and
        // both hide the loading overlay. On success the presenter calls onCheckoutNext, which
        // hides the overlay itself.
        presenter?.doCheckoutNext(
            {
                findViewById<View>(R.id.layLoading).hideView()
                Toasty.warning(this@CheckoutActivity, it.message.toString(), Toast.LENGTH_LONG).show()
            }, {
                findViewById<View>(R.id.layLoading).hideView()
                Toasty.error(this@CheckoutActivity, it.message.toString(), Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * Both presenters are detached before super.onDestroy so that neither reports back to a
     * destroyed activity. alamatPresenter stays null if onCheckoutNext never ran, and the safe
     * call then does nothing.
     */
    override fun onDestroy() {
        alamatPresenter?.detach()
        presenter?.detach()
        super.onDestroy()
    }

    /**
     * Runs once the order has loaded. It renders the transaction, the cart rows and the origin
     * radio buttons, registers the four click handlers, and then starts the address load, whose
     * result goes to onAlamats.
     */
    override fun onCheckoutNext(datas: CheckoutModel) {
        findViewById<View>(R.id.layLoading).hideView()
        // show transaction
        renderTransaction(datas.transaction)
        // show cart
        adapter?.setDatas(datas.cart)
        // render Dikirim Dari
        renderPengiriman(datas.dikirim)
        // when alamat clicked
        findViewById<TextView>(R.id.tvPilihAlamat).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mIntent = Intent(this@CheckoutActivity, AlamatActivity::class.java)
                // Passes the JSON of the currently chosen address, or an empty string if none is
                // chosen, to AlamatActivity; the picked address comes back in onActivityResult.
                mIntent.putExtra(AlamatActivity.paramIntent, findViewById<TextView>(R.id.tvModelAlamat).text.toString())
                startActivityForResult(mIntent, AlamatActivity.codeActivity)
            }
        })
        // when method clicked
        findViewById<TextView>(R.id.tvPilihMetode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each tap builds its own MethodPaymentPresenter. On success it hides the overlay,
                // opens the dialog and detaches itself; the two failure callbacks only hide the
                // overlay and show a toast.
                val presenter = MethodPaymentPresenter()
                presenter.attachView(object : MethodPaymentView {
                    override fun onMethodPayment(datas: List<PaymentModel>) {
                        findViewById<View>(R.id.layLoading).hideView()
                        showMethodPaymentDialog(datas)
                        presenter.detach()
                    }
                }, this@CheckoutActivity)
                findViewById<View>(R.id.layLoading).showView()
                presenter.doMethodPayment(
                    {
                        findViewById<View>(R.id.layLoading).hideView()
                        Toasty.warning(this@CheckoutActivity, it.message.toString()).show()
                    }, {
                        findViewById<View>(R.id.layLoading).hideView()
                        Toasty.error(this@CheckoutActivity, it.message.toString()).show()
                    }
                )
            }
        })
        // when kurir clicked
        findViewById<CardView>(R.id.cardKurir).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mIntent = Intent(this@CheckoutActivity, PengirimanActivity::class.java)
                // The courier screen gets the transaction code that renderTransaction wrote into
                // tvKodeTransaksi; its result, which carries both a courier and a package, is
                // handled in onActivityResult.
                mIntent.putExtra(PengirimanActivity.paramKodeTransaksi, findViewById<TextView>(R.id.tvKodeTransaksi).text.toString())
                startActivityForResult(mIntent, PengirimanActivity.codeActivity)
            }
        })
        // when checkout clicked
        findViewById<CardView>(R.id.cardPembayaran).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                when {
                    // The checks run in order, and the first empty model field decides which toast
                    // appears. Payment starts only when address, origin, courier, package and
                    // payment method are all set.
                    findViewById<TextView>(R.id.tvModelAlamat).text == "" -> Toasty.error(this@CheckoutActivity, "Pilih Alamat Pengiriman").show()
                    findViewById<TextView>(R.id.tvModelDikirimDari).text == "" -> Toasty.error(this@CheckoutActivity, "Pilih \"Dikirim Dari\"").show()
                    findViewById<TextView>(R.id.tvModelPengiriman).text == "" -> Toasty.error(this@CheckoutActivity, "Pilih Kurir Pengiriman").show()
                    findViewById<TextView>(R.id.tvModelPaket).text == "" -> Toasty.error(this@CheckoutActivity, "Pilih Jenis Paket Pengiriman").show()
                    findViewById<TextView>(R.id.tvModelPayment).text == "" -> Toasty.error(this@CheckoutActivity, "Pilih Metode Pembayaran").show()
                    else -> {
                        // tvModelPayment holds the JSON written by showMethodPaymentDialog, so
                        // this parse restores the PaymentModel the user picked.
                        val model = Gson().fromJson<PaymentModel>(findViewById<TextView>(R.id.tvModelPayment).text.toString(), object : TypeToken<PaymentModel>() {}.type)
                        // A method_id of "2" or "5" goes to the webview payment flow, which first
                        // needs the stored login to carry both a name and an email. If readLogin
                        // returns null, the tap does nothing.
                        if (model.method_id == "2" || model.method_id == "5") {
                            val loginModel = readLogin(this@CheckoutActivity)
                            if (loginModel != null) {
                                // Only a missing name or email triggers the prompt; fields that
                                // are present but empty pass through to startPaymentIpay.
                                if (loginModel.nama == null ||
                                    loginModel.email == null
                                ) {
                                    AlertDialog.Builder(this@CheckoutActivity)
                                        .setTitle("Terjadi Kesalahan")
                                        .setMessage("Harap lengkapi NAMA LENGKAP atau ALAMAT EMAIL anda di Profil. Lengkapi sekarang?")
                                        .setPositiveButton("Iya") { dialog, _ ->
                                            dialog.dismiss()
                                            val mIntent = Intent(this@CheckoutActivity, ProfilActivity::class.java)
                                            // These flags clear the current task, so this checkout
                                            // screen is gone once the profile screen opens.
                                            mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            startActivity(mIntent)
                                        }
                                        .setNegativeButton("Tidak") { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show()
                                        .subscribeToLifecycleEvents(this@CheckoutActivity)
                                } else {
                                    startPaymentIpay(model)
                                }
                            }
                        } else {
                            // Any other payment_id that matches none of the three checks below
                            // starts no activity and logs nothing.
                            if (model.payment_id == "200") { // BRI
                                val mIntent = Intent(this@CheckoutActivity, BrivaActivity::class.java)
                                // readIdTransaksi runs while the intent is being built, before
                                // delIdTransaksi clears the stored id two lines below, so the
                                // started activity still receives the id.
                                mIntent.putExtra(BrivaActivity.paramIntentIdTransaksi, readIdTransaksi(this@CheckoutActivity))
                                startActivityForResult(mIntent, BrivaActivity.codeActivity)
                                logPurchase()
                                delIdTransaksi(this@CheckoutActivity)
                            }
                            if (model.payment_id == "100") { // BCA
                                val mIntent = Intent(this@CheckoutActivity, BcaActivity::class.java)
                                mIntent.putExtra(BcaActivity.paramIntentIdTransaksi, readIdTransaksi(this@CheckoutActivity))
                                startActivityForResult(mIntent, BcaActivity.codeActivity)
                                logPurchase()
                                delIdTransaksi(this@CheckoutActivity)
                            }
                            if (model.payment_id == "300") { // CIMB
                                val mIntent = Intent(this@CheckoutActivity, CimbActivity::class.java)
                                mIntent.putExtra(CimbActivity.paramIntentIdTransaksi, readIdTransaksi(this@CheckoutActivity))
                                startActivityForResult(mIntent, CimbActivity.codeActivity)
                                logPurchase()
                                delIdTransaksi(this@CheckoutActivity)
                            }
                        }
                    }
                }
            }
        })
        // render address
        alamatPresenter = AlamatPresenter()
        alamatPresenter?.attachView(this, this)
        findViewById<View>(R.id.layLoading).showView()
        alamatPresenter?.doAlamats(
            {
                findViewById<View>(R.id.layLoading).hideView()
                Toasty.warning(this@CheckoutActivity, it.message.toString()).show()
            }, {
                findViewById<View>(R.id.layLoading).hideView()
                Toasty.error(this@CheckoutActivity, it.message.toString()).show()
            }
        )
    }

    /**
     * Starts the webview payment with the stored transaction id, the total as a digit string, and
     * the chosen payment_id. It then logs the purchase and clears the stored transaction id, in
     * the same order as the bank branches.
     */
    fun startPaymentIpay(paymentModel: PaymentModel) {
        val mIntent = Intent(this@CheckoutActivity, Ipay88WebviewActivity::class.java)
        mIntent.putExtra("idTransaksi", readIdTransaksi(this))
        // Strips "R", "p", dots, commas and spaces from the displayed total and appends "00". If
        // the field reads "Rp. 150.000", the extra becomes "15000000", and the literal "Rp. 0"
        // becomes "000".
        mIntent.putExtra(
            "amount",
            findViewById<TextView>(R.id.tvTotalBayar).text.toString().replace("R", "").replace("p", "")
                .replace(".", "").replace(",", "").replace(" ", "") + "00"
        )
        mIntent.putExtra("paymentId", paymentModel.payment_id)
        // Request code 79 is matched in onActivityResult, which then moves on to
        // TransactionActivity.
        startActivityForResult(mIntent, 79)
        logPurchase()
        delIdTransaksi(this)
    }

    /**
     * Sets the transaction code and subtotal on every call, but rewrites the grand total and
     * shipping fee only after a package has been chosen. A null price leaves the "Rp. 0"
     * placeholder set just before it.
     */
    private fun renderTransaction(transaction: CheckoutTransactionModel) {
        findViewById<TextView>(R.id.tvKodeTransaksi).text = transaction.kode_transaksi
        transaction.price?.let { findViewById<TextView>(R.id.tvSubtotal).text = it.toString().formatRupiah() }
        // Before any package is chosen, the total and shipping fields keep whatever text they
        // already had.
        if (findViewById<TextView>(R.id.tvModelPaket).text != "") {
            findViewById<TextView>(R.id.tvTotalBayar).text = "Rp. 0"
            transaction.price_total?.let { findViewById<TextView>(R.id.tvTotalBayar).text = it.toString().formatRupiah() }
            findViewById<TextView>(R.id.tvTotalOngkir).text = "Rp. 0"
            transaction.courier_price?.let { findViewById<TextView>(R.id.tvTotalOngkir).text = it.toString().formatRupiah() }
        }
        // The subsidy row is hidden first and shown again only for a non-null, non-empty
        // subsidi_price, so a reply without a subsidy clears an earlier one. The amount is shown
        // with a leading minus sign.
        findViewById<View>(R.id.layPengirimanSubsidi).hideView()
        val subsidiPrice = transaction.subsidi_price
        if (subsidiPrice != null &&
            subsidiPrice.length > 0
        ) {
            findViewById<View>(R.id.layPengirimanSubsidi).showView()
            findViewById<TextView>(R.id.tvSubsidiOngkir).text = "-${subsidiPrice.formatRupiah()}"
        }
    }

    /**
     * Shows the payment methods from MethodPaymentPresenter in a dialog. Picking one stores it,
     * logs add_payment_info and recalculates the order through processCheckout.
     */
    fun showMethodPaymentDialog(datas: List<PaymentModel>) {
        val mAlert = AlertDialog.Builder(this@CheckoutActivity)
        val mView = layoutInflater.inflate(R.layout.dialog_paymentmethod, null)
        // The shown name goes into tvMetodePembayaranLengkap, and the full model is serialised
        // into tvModelPayment for the checkout button and processCheckout to read.
        val adapter = MethodPaymentAdapter(mutableListOf()) {
            findViewById<TextView>(R.id.tvMetodePembayaranLengkap).text = it.payment_method
            findViewById<TextView>(R.id.tvModelPayment).text = Gson().toJson(it)
            val mBundle = Bundle()
            mBundle.putString("currency", "IDR")
            mBundle.putDouble(
                "value", findViewById<TextView>(R.id.tvTotalBayar).text.toString()
                    .replace("R", "").replace("p", "").replace(".", "").replace(",", "")
                    .replace(" ", "")
                    .toDouble()
            )
            mBundle.putString("payment_type", it.payment_method)
            val cartAdapter = this@CheckoutActivity.adapter
            // add_payment_info is logged only when the cart adapter exists and has rows; with an
            // empty cart the method is still stored and the dialog still closes.
            if (cartAdapter != null && cartAdapter.data.isNotEmpty()) {
                val parcelableItems: ArrayList<Parcelable> = renderCartAnalytics(cartAdapter.data)
                mBundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, parcelableItems)
                FirebaseAnalytics.getInstance(this@CheckoutActivity).logEvent("add_payment_info", mBundle)
            }
            alertDialog?.dismiss()
            processCheckout()
        }
        mView.findViewById<RecyclerView>(R.id.recyclerMethod).layoutManager = LinearLayoutManager(
            this@CheckoutActivity,
            RecyclerView.VERTICAL, false
        )
        mView.findViewById<RecyclerView>(R.id.recyclerMethod).adapter = adapter
        adapter.setDatas(datas)
        mAlert.setView(mView)
        mAlert.setPositiveButton("Close") { _, _ ->
            alertDialog?.dismiss()
        }
        // Kept in alertDialog so the item click above and the Close button dismiss this same
        // instance.
        alertDialog = mAlert.create()
        alertDialog?.show()
        alertDialog?.let { it.subscribeToLifecycleEvents(this) }
    }

    /**
     * Receives the result of doCheckoutProcess and redraws the totals. Whether the totals are
     * rewritten depends on tvModelPaket, as renderTransaction checks.
     */
    override fun onCheckoutProcess(datas: CheckoutTransactionModel) {
        findViewById<View>(R.id.layLoading).hideView()
        renderTransaction(datas)
    }

    /**
     * Each request code is checked on its own, so the branches below do not exclude one another.
     * The address and courier branches also need RESULT_OK and a non-null intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AlamatActivity.codeActivity &&
            resultCode == Activity.RESULT_OK &&
            data != null
        ) {
            // A missing parcelable is ignored, which leaves any earlier address in place.
            val model = data.getParcelableExtra<AlamatModel>(AlamatActivity.nameIntent)
            if (model != null) {
                renderAlamat(model)
            }
        }
        if (requestCode == PengirimanActivity.codeActivity &&
            resultCode == Activity.RESULT_OK &&
            data != null
        ) {
            // The same result intent carries the courier under PengirimanActivity.nameIntent and
            // the package under PaketActivity.nameIntent. A missing extra is serialised as JSON
            // "null", which is not an empty text.
            val modelPengiriman = data.getParcelableExtra<PengirimanModel>(PengirimanActivity.nameIntent)
            findViewById<TextView>(R.id.tvModelPengiriman).text = Gson().toJson(modelPengiriman)
            // Builds a label such as "JNE - REG - 2 hari". An empty day becomes "0", and a missing
            // model prints "null" in its part.
            var kurirPaket = "${modelPengiriman?.name} - "
            val durationDay: String?
            val paketModel = data.getParcelableExtra<PaketModel>(PaketActivity.nameIntent)
            durationDay = if (paketModel?.day == "") {
                "0"
            } else {
                paketModel?.day
            }
            findViewById<TextView>(R.id.tvModelPaket).text = Gson().toJson(paketModel)
            kurirPaket += "${paketModel?.name} - "
            kurirPaket += "$durationDay hari"
            findViewById<TextView>(R.id.tvKurir).text = kurirPaket
            // The shipping fee label shows only the package price; the grand total changes later,
            // when processCheckout's reply reaches renderTransaction.
            findViewById<TextView>(R.id.tvOngkir).text = paketModel?.price?.toString()?.let { it.formatRupiah() }
            val mBundle = Bundle()
            mBundle.putString("currency", "IDR")
            mBundle.putDouble(
                "value", findViewById<TextView>(R.id.tvTotalBayar).text.toString()
                    .replace("R", "").replace("p", "").replace(".", "").replace(",", "")
                    .replace(" ", "")
                    .toDouble()
            )
            // SHIPPING is added only when the package extra is present; SHIPPING_TIER is put
            // either way and may be null.
            if (paketModel != null) {
                mBundle.putDouble(FirebaseAnalytics.Param.SHIPPING, paketModel.price.toDouble())
            }
            mBundle.putString(FirebaseAnalytics.Param.SHIPPING_TIER, paketModel?.name)
            // add_shipping_info is logged only while the cart has rows, but processCheckout below
            // runs in either case.
            if (adapter?.data?.isNotEmpty() == true) {
                val parcelableItems: ArrayList<Parcelable> = renderCartAnalytics(adapter!!.data)
                mBundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, parcelableItems)
                FirebaseAnalytics.getInstance(this@CheckoutActivity).logEvent("add_shipping_info", mBundle)
            }
            processCheckout()
        }
        // ipay88
        if (requestCode == 79) {
            val mIntent = Intent(this@CheckoutActivity, TransactionActivity::class.java)
            mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            if (resultCode == Activity.RESULT_OK) {
                AlertDialog.Builder(this@CheckoutActivity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Transaksi Berhasil")
                    .setMessage("Proses pembayaran anda berhasil.")
                    .setCancelable(false)
                    .setPositiveButton("Oke") { dialog, _ ->
                        dialog.dismiss()
                        mulaiActivity(mIntent)
                    }.show()
                    .subscribeToLifecycleEvents(this@CheckoutActivity)
            } else {
                mulaiActivity(mIntent)
            }
        }
        // Opens the transaction list in a cleared task whatever result the Briva screen returns.
        if (requestCode == BrivaActivity.codeActivity) {
            val mIntent = Intent(this, TransactionActivity::class.java)
            mIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            mulaiActivity(mIntent)
        }
    }

    /**
     * Sends the bundle most recently stored by processCheckout. If no call has stored one yet,
     * nothing is logged.
     */
    private fun logPurchase() {
        purchaseBundle?.let { FirebaseAnalytics.getInstance(this@CheckoutActivity).logEvent(FirebaseAnalytics.Event.PURCHASE, it) }
    }

    /**
     * Turns each cart row into an analytics item bundle, copying the product id, name, category
     * and variant and, when present, the publish price and quantity. The list comes back in cart
     * order.
     */
    private fun renderCartAnalytics(datas: MutableList<CartModel>): ArrayList<Parcelable> {
        val analyticsItems = ArrayList<Parcelable>()
        datas.forEach { cart ->
            val mBundle = Bundle()
            mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, cart.product.id.toString())
            mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cart.product.nama)
            // The category is skipped when the product has no category or the category has no
            // name.
            cart.product.product_category?.nama.let {
                if (it != null) {
                    mBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it)
                }
            }
            mBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, cart.from)
            cart.product.harga_publish.let {
                if (it != null) {
                    mBundle.putDouble(FirebaseAnalytics.Param.PRICE, it.toDouble())
                }
            }
            // The item is copied before the quantity is added, and only the copy with the quantity
            // goes into the list.
            val bundleTemp = Bundle(mBundle)
            bundleTemp.putLong(FirebaseAnalytics.Param.QUANTITY, cart.qty.toLong())
            cart.product.harga_publish.let {
                if (it != null) {
                    cart.qty * it.toDouble()
                }
            }
            analyticsItems.add(bundleTemp)
        }
        return analyticsItems
    }

    /**
     * Adds one radio button per origin and checks the first one, which stores its model in
     * tvModelDikirimDari. The change listener is attached only after that default check, so the
     * default does not trigger processCheckout.
     */
    private fun renderPengiriman(datas: List<DikirimModel>) {
        // The listener below looks models up in this copy, so later changes to the caller's list
        // do not affect it.
        val datasTemp = ArrayList<DikirimModel>(datas)
        datasTemp.forEachIndexed { index, item ->
            val radioButton = LayoutInflater.from(this@CheckoutActivity)
                .inflate(R.layout.tmplt_dikirim_dari, findViewById(R.id.radioGroup), false) as RadioButton
            // The button id comes from the model's id. RadioGroup tracks the checked button by
            // this id, so two origins with the same id would clash.
            radioButton.id = item.id
            radioButton.tag = "radioButton$index"
            radioButton.text = item.kabupaten_name
            radioButton.isChecked = false
            findViewById<RadioGroup>(R.id.radioGroup).addView(radioButton)
        }
        if (datasTemp.isNotEmpty()) {
            // The tag "radioButton0" marks the first button added, so the first origin in the list
            // is the default choice.
            val defaultRadioButton = findViewById<RadioGroup>(R.id.radioGroup).findViewWithTag<RadioButton>("radioButton0")
            defaultRadioButton.isChecked = true
            val radioValue = findViewById<RadioGroup>(R.id.radioGroup).findViewById<View>(findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId) as RadioButton
            val checkedValue = radioValue.text.toString()
            // Models are matched by kabupaten_name. If two origins share a name, findLast returns
            // the later one.
            val activeModel = datasTemp.findLast { it.kabupaten_name == checkedValue }
            if (activeModel != null) {
                findViewById<TextView>(R.id.tvModelDikirimDari).text = Gson().toJson(activeModel)
            }
            // Runs on each later change of origin and stores the new model. Courier, package and
            // totals are reset before the order is recalculated.
            findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { group, _ ->
                val childRadioButton = group.findViewById<View>(group.checkedRadioButtonId) as RadioButton
                val activeRadioValue = childRadioButton.text.toString()
                val activeModel2 = datasTemp.findLast { it.kabupaten_name == activeRadioValue }
                if (activeModel2 != null) {
                    findViewById<TextView>(R.id.tvModelDikirimDari).text = Gson().toJson(activeModel2)
                    // The courier and package are cleared because they were picked for the
                    // previous origin; the checkout button then asks for them again.
                    findViewById<TextView>(R.id.tvModelPengiriman).text = ""
                    findViewById<TextView>(R.id.tvModelPaket).text = ""
                    findViewById<TextView>(R.id.tvTotalBayar).text = "Rp. 0"
                    findViewById<TextView>(R.id.tvTotalOngkir).text = "Rp. 0"
                    findViewById<TextView>(R.id.tvKurir).text = "Biaya Jasa Pengiriman"
                    findViewById<TextView>(R.id.tvOngkir).text = "Pilih paket & jasa pengiriman"
                    processCheckout()
                }
            }
        }
    }

    /**
     * Stores the address as JSON for processCheckout and for AlamatActivity's next launch, shows
     * its text, and recalculates the order right away.
     */
    private fun renderAlamat(data: AlamatModel) {
        findViewById<TextView>(R.id.tvModelAlamat).text = Gson().toJson(data)
        findViewById<TextView>(R.id.tvAlamatLengkap).text = data.alamat
        processCheckout()
    }

    /**
     * Auto-selects the last address whose utama is "1". If none matches, no address is chosen and
     * the checkout button asks for one.
     */
    override fun onAlamats(datas: List<AlamatModel>) {
        findViewById<View>(R.id.layLoading).hideView()
        datas.findLast { it.utama == "1" }?.let {
            renderAlamat(
                it
            )
        }
    }

    /**
     * Parses each stored model, leaving null where its field is empty, and sends them with the
     * transaction code to doCheckoutProcess. The reply arrives in onCheckoutProcess.
     */
    private fun processCheckout() {
        // An empty text stands for "not chosen"; otherwise the text is the JSON written when that
        // choice was made.
        val alamatModel = if (findViewById<TextView>(R.id.tvModelAlamat).text != "") {
            Gson().fromJson<AlamatModel>(
                findViewById<TextView>(R.id.tvModelAlamat).text.toString(),
                object : TypeToken<AlamatModel>() {}.type
            )
        } else {
            null
        }
        val pengirimanModel = if (findViewById<TextView>(R.id.tvModelDikirimDari).text != "") {
            Gson().fromJson<DikirimModel>(
                findViewById<TextView>(R.id.tvModelDikirimDari).text.toString(),
                object : TypeToken<DikirimModel>() {}.type
            )
        } else {
            null
        }
        val kurirModel = if (findViewById<TextView>(R.id.tvModelPengiriman).text != "") {
            Gson().fromJson<PengirimanModel>(
                findViewById<TextView>(R.id.tvModelPengiriman).text.toString(),
                object : TypeToken<PengirimanModel>() {}.type
            )
        } else {
            null
        }
        val paketModel = if (findViewById<TextView>(R.id.tvModelPaket).text != "") {
            Gson().fromJson<PaketModel>(
                findViewById<TextView>(R.id.tvModelPaket).text.toString(),
                object : TypeToken<PaketModel>() {}.type
            )
        } else {
            null
        }
        val paymentModel = if (findViewById<TextView>(R.id.tvModelPayment).text != "") {
            Gson().fromJson<PaymentModel>(
                findViewById<TextView>(R.id.tvModelPayment).text.toString(),
                object : TypeToken<PaymentModel>() {}.type
            )
        } else {
            null
        }
        // The PURCHASE event is built on every call while the cart has items, and logged by
        // logPurchase once the order goes to payment.
        val mBundle = Bundle()
        // The transaction code comes from tvKodeTransaksi, which renderTransaction set; value uses
        // the same digit stripping as the other analytics events.
        mBundle.putString("transaction_id", findViewById<TextView>(R.id.tvKodeTransaksi).text.toString())
        mBundle.putString("currency", "IDR")
        mBundle.putDouble(
            FirebaseAnalytics.Param.VALUE, findViewById<TextView>(R.id.tvTotalBayar).text.toString()
                .replace("R", "").replace("p", "").replace(".", "").replace(",", "")
                .replace(" ", "")
                .toDouble()
        )
        if (paketModel != null) {
            mBundle.putDouble(FirebaseAnalytics.Param.SHIPPING, paketModel.price.toDouble())
        }
        // With an empty cart the bundle is dropped, and purchaseBundle keeps whatever an earlier
        // call stored.
        if (adapter?.data?.isNotEmpty() == true) {
            val parcelableItems: ArrayList<Parcelable> = renderCartAnalytics(adapter!!.data)
            mBundle.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, parcelableItems)
            purchaseBundle = mBundle
        }
        findViewById<View>(R.id.layLoading).showView()
        // Of the two callbacks, the first shows a warning toast and the second an error toast, and
        // both hide the loading overlay shown just above.
        presenter?.doCheckoutProcess(
            findViewById<TextView>(R.id.tvKodeTransaksi).text.toString(),
            alamatModel,
            pengirimanModel,
            kurirModel,
            paketModel,
            paymentModel,
            {
                findViewById<View>(R.id.layLoading).hideView()
                Toasty.warning(this@CheckoutActivity, it.message.toString()).show()
            }, {
                findViewById<View>(R.id.layLoading).hideView()
                Toasty.error(this@CheckoutActivity, it.message.toString()).show()
            }
        )
    }
}
