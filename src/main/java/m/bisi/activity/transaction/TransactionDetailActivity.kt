/*
 * Shows one transaction's details and lets the user pay for it, cancel it or copy its fields.
 * onCreate reads the transaction id from the launching intent and sends a user who is not logged
 * in to the login screen. Otherwise it sets the captions for the current language and starts two
 * data sources: a presenter request and a Pusher subscription. Both feed onTransactionDetail,
 * which rebinds every view and every click listener from the given TransactionModel. The payment
 * and cancel cards start iPay88, bank virtual-account screens or a cancel request, and request
 * code 79 brings the iPay88 result back to onActivityResult.
 */
package m.bisi.activity.transaction

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_transaction_detail.*

import timber.log.Timber

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.checkout.bca.BcaActivity
import m.bisi.activity.checkout.briva.BrivaActivity
import m.bisi.activity.checkout.cimb.CimbActivity
import m.bisi.activity.checkout.ipay88.Ipay88WebviewActivity
import m.bisi.activity.checkout.ipay88.PaymentModel
import m.bisi.activity.profil.ProfilActivity
import m.bisi.library.pusher.PusherTransaksiChannelView
import m.bisi.library.pusher.PusherTransaksiConnectionView
import m.bisi.library.pusher.PusherTransaksiEventView
import m.bisi.library.pusher.PusherTransaksiPresenter
import m.bisi.copyText
import m.bisi.colorStatus
import m.bisi.deskripsiStatus
import m.bisi.delIdTransaksi
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.prettyTanggal
import m.bisi.readableStatusEn
import m.bisi.readableStatusId
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

class TransactionDetailActivity : AppCompatActivity(),TransactionDetailView {
    companion object {
        /**
         * Sent to LoginActivity as the "pageTujuan" extra when the user must log in first.
         */
        const val paramNamePage = "TransactionDetailActivity"
        /**
         * Extra key for the transaction id; it is both read on launch and forwarded to
         * LoginActivity.
         */
        const val paramIntentId = "idTransaksi"
        /**
         * Only the presence of this extra is checked on launch; its value is never read here.
         */
        const val paramIntentFrom = "from"
    }

    /**
     * Starts empty in onCreate and receives the transaction's product rows in onTransactionDetail.
     */
    private var adapter : TransactionProductAdapter? = null
    private var pusherTransaksiPresenter : PusherTransaksiPresenter? = null
    /**
     * Kept from the latest onTransactionDetail so the confirm-payment click listener can choose
     * the payment route when tapped.
     */
    internal var paymentModel : PaymentModel?=null
    /**
     * Stays null when onCreate returns early for the login redirect, so every use goes through a
     * safe call.
     */
    internal var presenter : TransactionDetailPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_detail)

        val mainActivity: AppCompatActivity = this@TransactionDetailActivity
        val mContext: Context = this@TransactionDetailActivity
        val intentThis = intent


//        from Notification
        val intentData = intentThis.extras
        // A notification puts the id under "data_id"; if the paramIntentId extra is also present,
        // the block below overwrites tvId and tvFrom.
        intentData?.let { origin ->
            val idTransaksi = origin.getString("data_id")
            idTransaksi?.let {
                tvId.text = it
                tvFrom.text = getString(R.string.notif)
            }
        }


//        from another activity
        val idTransaksi = intentThis.getStringExtra(paramIntentId)
        // The label in tvFrom is the notification text whenever paramIntentFrom is present, and
        // the intent text otherwise.
        idTransaksi?.let {
            tvId.text = it
            if (intentThis.hasExtra(paramIntentFrom)) {
                tvFrom.text = getString(R.string.notif)
            }else{
                tvFrom.text = getString(R.string.intent)
            }
        }

        // tvId and tvFrom are filled before this check, so the login screen receives the id and
        // origin label read so far. Returning here skips all presenter and Pusher setup.
        if (readLogin(mContext)==null){
            finish()

            val intent = Intent(mContext, LoginActivity::class.java)
            intent.putExtra("pageTujuan",paramNamePage)
            intent.putExtra(paramIntentId,tvId.text.toString())
            intent.putExtra(paramIntentFrom,tvFrom.text.toString())
            mulaiActivity(intent)

            return
        }

        setupSideMenu(mainActivity, drawerLayout)
        setupToolBar(layToolbar, mainActivity, drawerLayout)
        setupBottomBar(bottomNavigation, mainActivity, 0)


        // Any language value other than "id" gets the English captions. The English branch leaves
        // tvCaption4 untouched.
        if (readLang(mContext) == "id") {
            tvCopyKodeTransaksi.text = "SALIN"
            tvCaption1.text = "No. Pesanan"
            tvCopyAlamat.text = "SALIN"
            tvCopyResi.text = "SALIN"
            tvCopyTotalBayar.text = "SALIN"

            tvCaption2.text = "Alamat Pengiriman"
            tvCaption3.text = "Dikirim Dari"
            tvCaption4.text = "Status Pengiriman"
            tvCaption5.text = "Nomor Resi"
            tvCaption.text = "Metode Pembayaran"
            tvSubtotalCaption.text = "Subtotal untuk Produk"
            tvOngkirCaption.text = "Pengiriman"
            tvOngkirSubsidiCaption.text = "Subsidi Pengiriman"
            tvTotalHarusBayarCaption.text = "Total harus dibayar"
            tvNoPesananCaption.text="No. Pesanan"
            tvWaktuPemesananCaption.text="Waktu Pemesanan"
            tvBatasWaktuCaption.text="Batas Waktu Pemesanan"
            tvWaktuBayarcaption.text="Waktu Pembayaran"

            tvKebijakan.text = "Pesanan tidak dapat dibatalkan jika sudah diakukan pembayaran."
            tvKonfirmasi.text = "Konfirmasi Pembayaran"
            tvBatalkan.text = "Batalkan Pesanan"
        } else {
            tvCopyKodeTransaksi.text = "COPY"
            tvCaption1.text = "Order Number"
            tvCopyAlamat.text = "COPY"
            tvCopyResi.text = "COPY"
            tvCopyTotalBayar.text = "COPY"

            tvCaption2.text = "Shipping Address"
            tvCaption3.text = "Send From"
            tvCaption5.text = "Receipt Number"
            tvCaption.text = "Payment Method"
            tvSubtotalCaption.text = "Subtotal of Products"
            tvOngkirCaption.text = "Shipping"
            tvOngkirSubsidiCaption.text = "Shipping Subsidy"
            tvTotalHarusBayarCaption.text = "Total must be  paid"
            tvNoPesananCaption.text="Order Number"
            tvWaktuPemesananCaption.text="Order Time"
            tvBatasWaktuCaption.text="Order Deadline"
            tvWaktuBayarcaption.text="Payment Time"

            tvKebijakan.text = "Orders cannot be canceled once payment has been made."
            tvKonfirmasi.text = "Payment Confirmation"
            tvBatalkan.text = "Cancelled Order"
        }


        // Nested scrolling is turned off so the product list scrolls with the page instead of
        // inside its own area.
        recyclerCart.apply {
            isNestedScrollingEnabled = false
        }
        recyclerCart.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        adapter = TransactionProductAdapter(arrayListOf())
        // The row click handler is empty, so tapping a product does nothing.
        adapter!!.setClick {
        }
        recyclerCart.adapter = adapter


        // The presenter gets this activity as its TransactionDetailView. The two lambdas only show
        // the failure message, as a warning or an error toast.
        readLogin(mContext)?.let { user ->
            presenter = TransactionDetailPresenter(this, mContext)
            presenter?.let {
                it.doTransactionDetail(tvId.text.toString(),{ data ->
                    Toasty.warning(mContext, data.message.toString()).show()
                },{data ->
                    Toasty.error(mContext, data.message.toString()).show()
                })
            }

            // The three listeners share the layPusherStatus banner. It is hidden on a pushed
            // update, a successful subscription or a connection, and shown with the message on an
            // authentication failure, a disconnect or an error.
            pusherTransaksiPresenter = PusherTransaksiPresenter()
            pusherTransaksiPresenter?.let {
                it.attachView(mContext,object : PusherTransaksiEventView {
                    // A pushed TransactionModel goes through the same full rebind as the
                    // presenter's result, so the screen follows live status changes.
                    override fun pusherEventUpdate(data: TransactionModel) {
                        layPusherStatus.hideView()
                        onTransactionDetail(data)
                    }
                },object : PusherTransaksiChannelView{
                    override fun pusherOnSubscriptionSucceeded(channelName: String) {
                        layPusherStatus.hideView()
                    }

                    override fun pusherOnAuthenticationFailure(message: String) {
                        layPusherStatus.showView()
                        tvPusherStatus.text = message
                    }
                },object : PusherTransaksiConnectionView{
                    override fun pusherConnected() {
                        layPusherStatus.hideView()
                    }

                    override fun pusherNotConnected(message: String) {
                        layPusherStatus.showView()
                        tvPusherStatus.text = message
                    }

                    override fun pusherErrorConnected(message: String, code: String) {
                        layPusherStatus.showView()
                        // The code and the message are joined with no separator, so code "4001"
                        // and message "x" show as "4001x".
                        tvPusherStatus.text = "$code$message"
                    }
                })
            }
            // The user's token and id are passed only after all listeners are attached.
            pusherTransaksiPresenter?.connectPusher(user.mytoken,user.id.toString())
        }
    }

    /**
     * Can run many times, once for the presenter's result and once per Pusher update. Each run
     * overwrites texts, visibility and click listeners, so the listeners always capture the latest
     * data.
     */
    override fun onTransactionDetail(data: TransactionModel) {
        val mContext: Context = this@TransactionDetailActivity
        layLoading.hideView()
        data.detail?.let { it ->
            adapter?.setDatas(it)
        }

        // colorStatus must return a string that Color.parseColor accepts, because parseColor
        // throws on anything else.
        layStatus.setBackgroundColor(Color.parseColor(colorStatus(data.status)))
        tvStatus.text = if (readLang(this) == "id") readableStatusId(data.status)  else readableStatusEn(data.status)
        tvStatusVar.text = data.status
        tvStatusDeskripsi.text = deskripsiStatus(mContext, data.status)

        tvKodeTransaksi.text = data.kode_transaksi
        tvKodeTransaksiVar.text = data.kode_transaksi

        // The address is built only from non-null parts. For example address "Jl A", district "B",
        // city "C" and province "D" give "Jl A\nB, C, D.", and a missing province leaves a
        // trailing ", ".
        var txtAlamat = ""
        data.address?.let {
            txtAlamat += "$it\n"
        }
        data.district?.let {
            txtAlamat += "$it, "
        }
        data.city?.let {
            txtAlamat += "$it, "
        }
        data.province?.let {
            txtAlamat += "$it."
        }
        tvAlamatLengkap.text = txtAlamat

        tvDikirimDari.text = data.origin_city

        // Courier "X", service "Y" and estimate "2" give "X - Y(2)".
        var txtKurir = ""
        data.courier?.let {
            txtKurir += "$it - "
        }
        data.courier_service_name?.let {
            txtKurir += "${it}"
        }
        data.courier_estimate?.let {
            txtKurir += "(${it})"
        }
        tvOngkirLengkap.text = txtKurir

        // A null receipt number leaves the previous text, so after a Pusher update the view can
        // still show an older value.
        data.receipt_number?.let {
            tvNomorResi.text = it
        }


        data.price?.let {
            tvSubtotal.text = it.toString().formatRupiah()
        }


        data.courier_price?.let {
            tvOngkir.text = it.formatRupiah()
        }

        data.price_total?.let {
            tvTotalBayar.text = it.toString().formatRupiah()
            tvTotalBayarVar.text = it.toString().formatRupiah()
        }

        // A null date sets the text to null, which clears the view.
        tvTanggalBeli.text = data.date?.let { it.prettyTanggal("dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss") }
        tvTanggalExp.text = data.dateend?.let { it.prettyTanggal("dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss") }

        if (data.status == "order" || data.status == "cancel"){
            layTanggalBayar.hideView()
        }else{
            layTanggalBayar.hideView()
            data.datepay?.let {
                layTanggalBayar.showView()
                tvTanggalBayar.text = it.prettyTanggal("dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")
            }
        }

        // The subsidy row is hidden first and shown again only for a non-empty subsidy, with a
        // leading minus, so it never keeps a value from an earlier update.
        layPengirimanSubsidi?.hideView()
        data.subsidi_price?.let {
            if (it.isNotEmpty()){
                layPengirimanSubsidi?.showView()
                tvSubsidiOngkir.text = "-"+it.formatRupiah()
            }
        }

        // Only the "order" status gets the cancel and confirm-payment cards. onTransactionRequery
        // may change them again later.
        if (data.status == "order"){
            cardBatalkan.showView()
            cardKonfirmasi.showView()
        }else{
            cardBatalkan.hideView()
            cardKonfirmasi.hideView()
        }

        paymentModel = data.payment
        data.payment?.let {
            it.method?.let { method ->
                tvMetodePembayaran.text = "${method.name}\n${it.payment_method}"
            }

            // Method ids "2" and "5" are the iPay88 route, the same ids the confirm listener
            // checks. For them the payment status is looked up again with the transaction code and
            // an amount string.
            if (it.method_id == "2" || it.method_id == "5"){
                tvMetodePembayaranStatus.showView()
                val mid = data.kode_transaksi
                val priceTotal = data.price_total
                if (mid != null && priceTotal != null){
                    // The amount is the integer total with "00" appended, so a total of 150000 is
                    // sent as "15000000".
                    val total = if ("prod" == "dev") "300000" else priceTotal.toInt().toString()+"00"
                    Timber.tag("totalbayar").e("${priceTotal.toInt()}00")
                    // The lambda writes the response message into the status text.
                    // onTransactionRequery can also set it.
                    presenter?.doTransactionRequery(mid,total){ response ->
                        tvMetodePembayaranStatus.text = response.message.toString()
                    }
                }
            }else{
                tvMetodePembayaranStatus.hideView()
            }
        }
        // Reattaches the card listeners on every update so they use the new paymentModel.
        setActionButtonBottom()



        tvCopyKodeTransaksi.setOnClickListener {
            tvKodeTransaksi.text.toString().copyText(this)
            Toasty.info(mContext, if (readLang(mContext)=="id") "Kode transaksi telah di salin" else "Transaction code has been copied").show()
        }
        tvCopyAlamat.setOnClickListener {
            tvAlamatLengkap.text.toString().copyText(this)
            Toasty.info(mContext, if (readLang(mContext)=="id") "Alamat telah di salin" else "The address has been copied").show()
        }
        tvCopyResi.setOnClickListener {
            // Both a null and an empty receipt number give the same "not available" error toast.
            if (data.receipt_number != null) {
                data.receipt_number?.let { receipt ->
                    if (receipt != "") {
                        receipt.copyText(this)
                        Toasty.info(mContext, if (readLang(mContext)=="id") "Nomor resi telah di salin" else "The receipt number has been copied").show()
                    }else{
                        Toasty.error(mContext, if (readLang(mContext)=="id") "Nomor resi belum tersedia" else "Receipt number not available").show()
                    }
                }
            }else{
                Toasty.error(mContext, if (readLang(mContext)=="id") "Nomor resi belum tersedia" else "Receipt number not available").show()
            }
        }
        tvCopyTotalBayar.setOnClickListener {
            // Copies a digits-only amount by removing "R", "p", dots, commas and spaces, so a
            // display text such as "Rp 150.000" becomes "150000".
            tvTotalBayar.text.toString().replace("R","").replace("p","").replace(".","").replace(",","").replace(" ","").copyText(this)
            Toasty.info(mContext, if (readLang(mContext)=="id") "Total bayar telah di salin" else "The total payment has been copied").show()
        }


    }

    /**
     * A successful requery hides both cards. A failed one shows them unless the displayed status
     * is "cancel". The message replaces the payment status text either way.
     */
    override fun onTransactionRequery(isSuccess: Boolean, message: String) {
        if (isSuccess){
            cardBatalkan.hideView()
            cardKonfirmasi.hideView()
        }else{
            if (tvStatusVar.text == "cancel"){
                cardBatalkan.hideView()
                cardKonfirmasi.hideView()
            }else{
                cardBatalkan.showView()
                cardKonfirmasi.showView()
            }
        }
        tvMetodePembayaranStatus.text = message
        setActionButtonBottom()
    }

    /**
     * The amount is the displayed total with the same characters removed and "00" appended, so "Rp
     * 150.000" becomes "15000000". Request code 79 is the one onActivityResult checks.
     */
    fun startPaymentIpay(paymentModel: PaymentModel){
        val mContext: Context = this@TransactionDetailActivity
        val intent = Intent(mContext, Ipay88WebviewActivity::class.java)
        intent.putExtra("idTransaksi", tvKodeTransaksi.text.toString())
        intent.putExtra("amount", tvTotalBayar.text.toString().replace("R","").replace("p","").replace(".","").replace(",","").replace(" ","")+"00")
        intent.putExtra("paymentId", paymentModel.payment_id)
        startActivityForResult(intent,79)
    }

    /**
     * Sets the click actions for the confirm-payment and cancel cards; the confirm action reads
     * paymentModel when tapped. Tapping does nothing while paymentModel is null.
     */
    private fun setActionButtonBottom(){
        cardKonfirmasi.setOnClickListener {
            val mContext: Context = this@TransactionDetailActivity
            paymentModel?.let {
                // The iPay88 route needs both a name and an email on the stored user. If either is
                // null, a dialog offers to open the profile screen.
                if (it.method_id == "2" || it.method_id == "5"){
                    readLogin(mContext)?.let { user ->
                        if (user.nama != null && user.email !=null){
                            startPaymentIpay(it)
                        }else{
                            AlertDialog.Builder(mContext)
                                    .setTitle(if (readLang(mContext)=="id") "Terjadi Kesalahan" else "Exception")
                                    .setMessage(if (readLang(mContext)=="id") "Harap lengkapi NAMA LENGKAP atau ALAMAT EMAIL anda di Profil. Lengkapi sekarang?" else "Please complete your FULL NAME or EMAIL ADDRESS in your Profile. Complete now?")
                                    .setPositiveButton(if (readLang(mContext)=="id") "Iya" else "Yes") { dialog, _ ->
                                        dialog.dismiss()
                                        val intent = Intent(this@TransactionDetailActivity, ProfilActivity::class.java)
                                        // NEW_TASK with CLEAR_TASK starts the profile screen in a
                                        // fresh task, clearing the existing one, this screen
                                        // included.
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                    }
                                    .setNegativeButton(if (readLang(mContext)=="id") "Tidak" else "No") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show()
                                    .subscribeToLifecycleEvents(this@TransactionDetailActivity)
                        }
                    }
                }else{

                    /*BRI Virtual*/
                    val paymentId = it.payment_id
                    // Payment ids "200", "100" and "300" each open their own bank screen with the
                    // transaction code, and then delIdTransaksi is called. Any other id does
                    // nothing.
                    if (paymentId == "200"){
                        val intent = Intent(mContext, BrivaActivity::class.java)
                        intent.putExtra("kodeTransaksi", tvKodeTransaksi.text.toString())
                        startActivityForResult(intent,BrivaActivity.codeActivity)
                        delIdTransaksi(mContext)
                    }

                    /*BCA Virtual */
                    if (paymentId == "100"){
                        val intent = Intent(mContext, BcaActivity::class.java)
                        intent.putExtra("kodeTransaksi", tvKodeTransaksi.text.toString())
                        startActivityForResult(intent,BcaActivity.codeActivity)
                        delIdTransaksi(mContext)
                    }

                    /*CIMB Virtual */
                    if (paymentId == "300"){
                        val intent = Intent(mContext, CimbActivity::class.java)
                        intent.putExtra("kodeTransaksi", tvKodeTransaksi.text.toString())
                        startActivityForResult(intent,CimbActivity.codeActivity)
                        delIdTransaksi(mContext)
                    }
                }

            }
        }
        // The cancel request uses the id in tvId, not the transaction code. Both callbacks hide
        // the loading overlay and show the message as a toast.
        cardBatalkan.setOnClickListener {
            val mContext: Context = this@TransactionDetailActivity
            AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(if (readLang(mContext)=="id") "Konfirmasi" else "Confirmation")
                    .setMessage(if (readLang(mContext)=="id") "Anda yakin ingin MEMBATALKAN TRANSAKSI ini?" else "Are you sure you want to CANCEL this TRANSACTION?")
                    .setPositiveButton(if (readLang(mContext)=="id") "Batalkan Transaksi" else "Cancel Transactions") { dialog, _ ->
                        dialog.dismiss()
                        layLoading.showView()
                        presenter?.doTransactionCancel(tvId.text.toString(),{ data ->
                            layLoading.hideView()
                            Toasty.warning(mContext, data.message.toString()).show()
                        },{ data ->
                            layLoading.hideView()
                            Toasty.error(mContext, data.message.toString()).show()
                        })
                    }
                    .setNegativeButton(if (readLang(mContext)=="id") "Tutup" else "Close") { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show()
                    .subscribeToLifecycleEvents(this@TransactionDetailActivity)
        }
    }



    /**
     * Suppresses the deprecation warning for overriding onActivityResult.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 79 (iPay88) with RESULT_OK gets a reply here, a success dialog that
        // cannot be dismissed by cancelling. Other results, including those from the bank screens,
        // are ignored.
        if (requestCode == 79){
            if (resultCode == Activity.RESULT_OK){
                val mContext: Context = this@TransactionDetailActivity
                AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(if (readLang(mContext) == "id") "Transaksi Berhasil" else "Transaction Success")
                    .setMessage(if (readLang(mContext) == "id") "Proses pembayaran anda berhasil." else "Your payment process is successful")
                    .setCancelable(false)
                    .setPositiveButton("Oke") { dialog, _ ->
                        dialog.dismiss()
                    }.show()
                    .subscribeToLifecycleEvents(this@TransactionDetailActivity)
            }
        }
    }

    override fun onDestroy() {
        // Both presenters are detached before super.onDestroy(); they are null after the early
        // login redirect, so the safe calls skip them.
        presenter?.detach()
        pusherTransaksiPresenter?.detach()
        super.onDestroy()
    }
}
