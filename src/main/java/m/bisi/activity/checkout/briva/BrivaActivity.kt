/*
 * Shows the payment details for a BRI virtual account transaction, whose code arrives as an intent
 * extra. onCreate sets the labels for the chosen language, shows the loading layer and asks the
 * presenter for a token. The presenter's onToken callback then requests the account data for that
 * code. onBriva shows the amount and the grouped account number, then asks for payment
 * instructions, which onPetunjuk puts into the list. Every failure toast, error dialog and back
 * action ends in onBackPressed, which closes the screen with RESULT_OK.
 */
package m.bisi.activity.checkout.briva

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_briva.*
import m.bisi.R
import m.bisi.copyText
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

class BrivaActivity : AppCompatActivity(), BrivaView {

    companion object {
        /**
         * Intent extra key for the transaction code; if it is absent, the code view is left empty
         * and that empty text is what gets sent to doBriva.
         */
        const val paramIntentIdTransaksi = "kodeTransaksi"
        const val codeActivity = 77
    }

    /**
     * Created in onCreate and detached in onDestroy; the safe calls make every presenter request a
     * no-op while it is null.
     */
    private var presenter: BrivaPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_briva)

        // Language
        if (readLang(this) == "id") {
            tvCaption.text = "Total Pembayaran"
            tvCaption1.text = "No Rekening"
            tvCopyRekening.text = "SALIN"
        } else {
            tvCaption.text = "Total Price"
            tvCaption1.text = "Account Number"
            tvCopyRekening.text = "COPY"
        }

        // Init
        ivBack.setOnClickListener {
            onBackPressed()
        }
        ivFile.hideView()
        ivSend.hideView()

        tvTitle.text = "BRI Virtual Account- BRIVA"

        cardPembayaran.setOnClickListener {
            onBackPressed()
        }

        tvKodeTransaksi.text = intent.getStringExtra(paramIntentIdTransaksi)

        // Token
        presenter = BrivaPresenter()
        presenter?.attachView(this,this)

        // Stays visible until onBriva hides it; failure paths close the screen instead.
        layLoading.showView()
        // The first callback shows a warning toast and the second an error toast; both close the
        // screen.
        presenter?.doToken({
            Toasty.warning(this,it.message.toString()).show()
            onBackPressed()
        },{
            Toasty.error(this,it.message.toString()).show()
            onBackPressed()
        })
    }

    override fun onBackPressed() {
        // The result is always RESULT_OK with an empty intent, whether or not the account data
        // loaded, so the caller cannot tell the outcome from the result code.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onToken() {
        // Briva
        presenter?.doBriva(tvKodeTransaksi.text.toString(),{
            Toasty.warning(this,it.message.toString()).show()
            onBackPressed()
        },{
            Toasty.error(this,it.message.toString()).show()
            onBackPressed()
        })
    }

    override fun onBriva(data: BrivaModel) {
        // UI
        layLoading.hideView()

        // A null response code, or a "00" code with null data, leaves the screen blank with the
        // loading layer already hidden.
        if (data.responseCode != null) {
            when (data.responseCode) {
                "00" -> {
                    if (data.data != null) {

                        // Amount
                        tvAmount.text = data.data!!.amount.formatRupiah() // Rp.
                        val stringBuilder = StringBuilder("");
                        // No Rekening, grouped in blocks of four
                        for (i in data.data!!.custCode.indices) {
                            // A space follows every fourth character, e.g. custCode "123456789"
                            // becomes "1234 5678 9".
                            if ((i+1)%4 == 0) {
                                stringBuilder.append(data.data!!.custCode[i])
                                stringBuilder.append(" ")
                            } else {
                                stringBuilder.append(data.data!!.custCode[i])
                            }
                        }
                        tvNoRekening.text = data.data!!.brivaNo+" "+stringBuilder

                        // Copy Rekening
                        tvCopyRekening.setOnClickListener {
                            // Removing all spaces copies brivaNo and custCode joined as one
                            // unbroken number.
                            tvNoRekening.text.toString().replace(" ","").copyText(this)
                            if (readLang(this) == "id") {
                                Toasty.info(this,"Nomor rekening telah di salin").show()
                            } else {
                                Toasty.info(this,"The account number has been copied").show()
                            }
                        }

                        // Petunjuk
                        presenter?.doPetunjuk(tvNoRekening.text.toString(),data.data!!.amount)

                    }
                }
                else -> {
                    val title = if (readLang(this) == "id") {
                        "Terjadi Kesalahan"
                    } else {
                        "Exception"
                    }
                    val positiveButton = if (readLang(this) == "id") {
                        "Iya"
                    } else {
                        "Yes"
                    }

                    // Any code other than "00" shows errDesc in a dialog, and confirming it closes
                    // the screen.
                    val alertDialog = AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(data.errDesc)
                            .setPositiveButton(positiveButton) { dialog, _ ->
                                dialog.dismiss()
                                onBackPressed()
                            }
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show()
                    alertDialog.subscribeToLifecycleEvents(this)
                }
            }
        }
    }

    override fun onPetunjuk(data: List<BrivaPetunjukModel>) {
        // List Petunjuk
        recyclerPetunjuk.isNestedScrollingEnabled = false
        recyclerPetunjuk.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The instructions are copied into a new ArrayList before they reach the adapter.
        recyclerPetunjuk.adapter = BrivaPetunjukAdapter(ArrayList<BrivaPetunjukModel>(data))
    }

}
