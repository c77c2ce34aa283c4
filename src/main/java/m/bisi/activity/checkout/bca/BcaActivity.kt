/*
 * Shows the payment screen for a BCA virtual account. The transaction code arrives as an Intent
 * extra, is shown in tvKodeTransaksi and is passed to BcaPresenter.doBcaVa while the loading
 * layout is visible. The presenter answers through the BcaView callbacks. onBcaVa fills in the
 * amount and the grouped account number, then asks for instructions with doPetunjuk, and that
 * result arrives in onPetunjuk. The presenter is attached in onCreate before any request and
 * detached in onDestroy.
 */
package m.bisi.activity.checkout.bca

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_bcava.*

import m.bisi.R
import m.bisi.activity.checkout.CheckoutTransactionModel
import m.bisi.copyText
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.showView

class BcaActivity : AppCompatActivity(), BcaView {

    private var presenter: BcaPresenter? = null

    companion object {
        const val codeActivity = 77
        const val paramIntentIdTransaksi = "kodeTransaksi"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bcava)

        // Captions follow the language stored by readLang, and any value other than "id" falls
        // back to English.
        if (readLang(this) == "id") {
            tvCaption.text = "Total Pembayaran"
            tvCaption1.text = "No Rekening"
            tvCopyRekening.text = "SALIN"
        } else {
            tvCaption.text = "Total Price"
            tvCaption1.text = "Account Number"
            tvCopyRekening.text = "COPY"
        }

        ivBack.setOnClickListener { onBackPressed() }
        ivFile.hideView()
        ivSend.hideView()
        tvTitle.text = "BCA Virtual Account"
        cardPembayaran.setOnClickListener { onBackPressed() }
        // doBcaVa below reads the code back from this view rather than from the Intent.
        tvKodeTransaksi.text = intent.getStringExtra(paramIntentIdTransaksi)

        this.presenter = BcaPresenter()
        this.presenter?.attachView(this, this)
        layLoading.showView()
        // Each of the two lambdas shows the received message as a toast, a warning and an error
        // respectively, and then closes the screen.
        this.presenter?.doBcaVa(tvKodeTransaksi.text.toString(), {
            Toasty.warning(this, it.message.toString()).show()
            onBackPressed()
        }, {
            Toasty.error(this, it.message.toString()).show()
            onBackPressed()
        })
    }

    /**
     * Every exit, including the two lambdas in onCreate, returns RESULT_OK with an empty Intent to
     * the caller.
     */
    override fun onBackPressed() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    override fun onDestroy() {
        this.presenter?.detach()
        super.onDestroy()
    }

    override fun onBcaVa(data: CheckoutTransactionModel) {
        layLoading.hideView()
        // When price_total or virtual_account is null, only the loader is hidden, so amount,
        // account number and instructions stay empty.
        if (data.price_total != null) {
            val amount = data.price_total!!
            if (data.virtual_account != null) {
                var groupedRekening = ""

                tvAmount.text = amount.toString().formatRupiah()
                // Group the account number into blocks of four characters
                for (i in data.virtual_account!!.indices) {
                    // Every fourth character gets a trailing space, so "1234567890" becomes "1234
                    // 5678 90", and an eight-character number ends with a space.
                    if ((i + 1) % 4 == 0)
                        groupedRekening += "${data.virtual_account!![i]} "
                    else
                        groupedRekening += data.virtual_account!![i]
                }

                tvNoRekening.text = groupedRekening

                tvCopyRekening.setOnClickListener {
                    // The spaces added by the grouping are stripped, so the clipboard holds the
                    // plain number.
                    tvNoRekening.text.toString().replace(" ", "").copyText(this)
                    var caption = ""
                    if (readLang(this) == "id")
                        caption = "Nomor rekening telah di salin"
                    else
                        caption = "The account number has been copied"
                    Toasty.info(this, caption).show()
                }
                // Passes the grouped, spaced number and the Rupiah-formatted amount rather than
                // the raw values.
                presenter?.doPetunjuk(tvNoRekening.text.toString(), tvAmount.text.toString())
            }
        }
    }

    /**
     * Nested scrolling is turned off, and each instruction group becomes one expandable row of
     * BcaPetunjukAdapter.
     */
    override fun onPetunjuk(data: List<BcaPetunjukModel>) {
        recyclerPetunjuk.isNestedScrollingEnabled = false
        recyclerPetunjuk.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerPetunjuk.adapter = BcaPetunjukAdapter(data.toMutableList())
    }
}
