/*
 * Shows the CIMB Niaga payment screen for a transaction code passed in the intent. onCreate sets
 * captions by language, shows the loading layer and asks the presenter for the virtual account
 * through doCimbVa. Results come back through the CimbView callbacks. onCimbVa fills in the amount
 * and the grouped account number, wires the copy button, then requests instructions with
 * doPetunjuk. onPetunjuk fills the instruction list. The presenter is attached in onCreate and
 * detached in onDestroy, and every exit path goes through onBackPressed.
 */
package m.bisi.activity.checkout.cimb

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.dmoral.toasty.Toasty
import m.bisi.R
import m.bisi.activity.checkout.CheckoutTransactionModel
import m.bisi.copyText
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.showView

class CimbActivity : AppCompatActivity(), CimbView {
    /**
     * Nullable because it is only created in onCreate; every use goes through a safe call, so
     * calls made after detach or before creation are skipped.
     */
    private var presenter: CimbPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cimbva)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { onBackPressed() }
        // Indonesian captions are used only when readLang returns "id"; any other value, including
        // an unknown one, gets English.
        if (readLang(this) == "id") {
            findViewById<TextView>(R.id.tvCaption).text = "Total Pembayaran"
            findViewById<TextView>(R.id.tvCaption1).text = "No Rekening"
            findViewById<TextView>(R.id.tvCopyRekening).text = "SALIN"
        } else {
            findViewById<TextView>(R.id.tvCaption).text = "Total Price"
            findViewById<TextView>(R.id.tvCaption1).text = "Account Number"
            findViewById<TextView>(R.id.tvCopyRekening).text = "COPY"
        }
        findViewById<ImageView>(R.id.ivFile).hideView()
        findViewById<ImageView>(R.id.ivSend).hideView()
        findViewById<TextView>(R.id.tvTitle).text = "CIMB Niaga"
        // Tapping the payment card leaves the screen the same way the back arrow does.
        findViewById<CardView>(R.id.cardPembayaran).setOnClickListener { onBackPressed() }

        // If the extra is missing, the field shows empty text, and that empty text is what gets
        // sent below.
        findViewById<TextView>(R.id.tvKodeTransaksi).text = intent.getStringExtra(paramIntentIdTransaksi)

        presenter = CimbPresenter()
        presenter?.attachView(this, this)

        findViewById<ConstraintLayout>(R.id.layLoading).showView()

        // The code sent is read back from the TextView rather than the intent. The first callback
        // shows a warning toast and the second an error toast, and both then close the screen.
        presenter?.doCimbVa(findViewById<TextView>(R.id.tvKodeTransaksi).text.toString(), {
            Toasty.warning(this, it.message.toString()).show()
            onBackPressed()
        }, {
            Toasty.error(this, it.message.toString()).show()
            onBackPressed()
        })
    }

    /**
     * The caller receives RESULT_OK with an empty Intent on every exit, including after either
     * failure callback.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onCimbVa(data: CheckoutTransactionModel) {
        // The loading layer is hidden before the null checks, so it clears even when the price or
        // account is missing; in that case nothing else is filled in.
        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        data.price_total?.let { price_total ->
            data.virtual_account?.let { virtual_account ->
                findViewById<TextView>(R.id.tvAmount).text = price_total.toString().formatRupiah()
                val account = StringBuilder("")
                val lenVa = virtual_account.length

                // Group the account number in blocks of four characters
                for (l in 0 until lenVa) {
                    if ((l + 1) % 4 == 0) {
                        account.append(virtual_account[l]).append(" ")
                    } else {
                        account.append(virtual_account[l])
                    }
                }

                findViewById<TextView>(R.id.tvNoRekening).text = account.toString()

                // The copy listener is set only here, so SALIN/COPY does nothing until account
                // data has arrived.
                findViewById<TextView>(R.id.tvCopyRekening).setOnClickListener {
                    val msg = when (readLang(this)) {
                        "id" -> "Nomor rekening telah di salin"
                        else -> "The account number has been copied"
                    }

                    val noRekening = findViewById<TextView>(R.id.tvNoRekening).text.toString()
                    // The grouping spaces are removed, so the clipboard gets the bare account
                    // number.
                    noRekening.replace(" ", "").copyText(this)
                    Toasty.info(this, msg).show()
                }

                // The presenter receives the display strings, meaning the spaced account number
                // and the Rupiah-formatted amount, not the raw values.
                presenter?.doPetunjuk(findViewById<TextView>(R.id.tvNoRekening).text.toString(), findViewById<TextView>(R.id.tvAmount).text.toString())
            }
        }
    }

    override fun onPetunjuk(data: List<CimbPetunjukModel>) {
        findViewById<RecyclerView>(R.id.recyclerPetunjuk).isNestedScrollingEnabled = false
        findViewById<RecyclerView>(R.id.recyclerPetunjuk).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // A new adapter is built on each call over a shallow copy of the list, so the adapter
        // toggles the same model objects.
        findViewById<RecyclerView>(R.id.recyclerPetunjuk).adapter = CimbPetunjukAdapter(ArrayList(data))
    }

    companion object {
        const val paramIntentIdTransaksi = "kodeTransaksi"
        const val codeActivity = 77
    }
}
