/*
 * Shows a screen where the user enters a four-digit code sent to the phone number passed in the
 * intent, and lets them ask for a new code after a two-minute countdown. The activity attaches
 * itself to an OtpPresenter in onCreate. The Verification card sends the phone number and the
 * entered code to doOtp, and the Resend label sends the phone number to doResend. A successful
 * check comes back through onOtp, which returns RESULT_OK, and a successful resend comes back
 * through onResend, which restarts the countdown. The two lambdas passed with each call restore
 * the controls and show the message as a toast. Labels are Indonesian when readLang returns "id"
 * and English otherwise.
 */
package m.bisi.activity.auth

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.library.Pinview
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.hideView
import m.bisi.subscribeToLifecycleEvents

class OtpPhoneActivity : AppCompatActivity(), OtpView {
    /**
     * Created in onCreate and detached in onDestroy; every call goes through ?., so nothing
     * happens while it is null.
     */
    var presenter : OtpPresenter?   = null
    /**
     * Kept as a field so onResend can restart the same countdown and onDestroy can cancel it.
     */
    private var timer               : CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        presenter                   = OtpPresenter()
        presenter?.attachView(this,this)

        // The phone number is read back from this view's text for both doOtp and doResend.
        findViewById<TextView>(R.id.tvPhone).text   = intent.getStringExtra(paramIntentPhone)

        setupSideMenu(this,findViewById(R.id.drawerLayout))
        setupToolBar(findViewById(R.id.layToolbar),this,findViewById(R.id.drawerLayout))
        setupBottomBar(findViewById(R.id.bottomNavigation),this,-1)

        if(readLang(this).equals("id")){
            findViewById<TextView>(R.id.tvCaption).text = "Verifikasi"
            findViewById<TextView>(R.id.tvVerifikasi).text = "Verifikasi"
            findViewById<TextView>(R.id.tvCaption1).text = "Masukkan 4 digit kode yang terkirim ke nomor handphone anda"
            findViewById<TextView>(R.id.tvCaption2).text = "Tidak menerima OTP?"
            findViewById<TextView>(R.id.tvResend).text = "Kirim Ulang"
        }else{
            findViewById<TextView>(R.id.tvCaption).text = "Verification"
            findViewById<TextView>(R.id.tvVerifikasi).text = "Verification"
            findViewById<TextView>(R.id.tvCaption1).text = "Enter the 4 digit code sent to your mobile number"
            findViewById<TextView>(R.id.tvCaption2).text = "Didn't receive an OTP?"
            findViewById<TextView>(R.id.tvResend).text = "Resend"
        }

        // Runs for 120000 ms and ticks every 1000 ms, updating tvTimer each second.
        timer = object : CountDownTimer(120000,1000){
            override fun onTick(millisUntilFinished: Long) {
                // Remaining milliseconds are cut to whole seconds by integer division, then split
                // into minutes and seconds. For example, 95400 ms becomes 95 s and is shown as
                // "01:35".
                val timeText = String.format("%02d:%02d",(millisUntilFinished/1000).toInt() / 60,(millisUntilFinished/1000).toInt() % 60)
                findViewById<TextView>(R.id.tvTimer).text = timeText

                // Resend is shown while the timer text reads "00:00" (and in onFinish) and is
                // hidden on every other tick.
                if(timeText == "00:00"){
                    findViewById<TextView>(R.id.tvResend).showView()
                }else{
                    findViewById<TextView>(R.id.tvResend).hideView()
                }
            }
            override fun onFinish() {
                findViewById<TextView>(R.id.tvResend).showView()
            }
        }.start()

        findViewById<CardView>(R.id.cardVerifikasi).setOnClickListener {
            // Resets the pins to the normal background on every tap, which clears any failed style
            // left from the previous attempt.
            findViewById<Pinview>(R.id.viewPinInput).setPinBackgroundRes(R.drawable.ic_pinsetup_square_input)
            // Fewer than four characters opens a dialog and marks the pins as failed; only a full
            // entry reaches the presenter.
            if(findViewById<Pinview>(R.id.viewPinInput).value.length < 4){

                var title = ""
                var conten = ""
                var btnOkay =""

                if(readLang(this).equals("id")){
                    title   = "Informasi"
                    btnOkay = "Oke"
                    conten  = "Silakan isi kode OTP Anda"
                }else{
                    title   = "Information"
                    btnOkay = "Okay"
                    conten  = "Please fill your OTP code"
                }

                var alertDialog = AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(title)
                    .setMessage(conten)
                    .setPositiveButton(btnOkay, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })
                    .show()

                alertDialog.subscribeToLifecycleEvents(this)

                findViewById<Pinview>(R.id.viewPinInput).setPinBackgroundRes(R.drawable.ic_pinsetup_square_input_failed)
            }else{
                // The loading overlay stays up until onOtp or one of the two lambdas hides it.
                findViewById<ConstraintLayout>(R.id.layLoading).showView()
                presenter?.doOtp(findViewById<TextView>(R.id.tvPhone).text.toString(),findViewById<Pinview>(R.id.viewPinInput).value,{

                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                },{
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()

                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                })
            }
        }

        findViewById<TextView>(R.id.tvResend).setOnClickListener {
            // Makes the label unclickable so a second resend can't start while one is pending.
            // onResend and both lambdas make it clickable again and restore its label.
            findViewById<TextView>(R.id.tvResend).isClickable = false
            findViewById<TextView>(R.id.tvResend).text   = if(readLang(this).equals("id")){ "Mengirim ulang kode OTP..." }else{ "Resending the OTP code ..." }
            presenter?.doResend(findViewById<TextView>(R.id.tvPhone).text.toString(),{
                findViewById<TextView>(R.id.tvResend).isClickable = true
                findViewById<TextView>(R.id.tvResend).text   = if(readLang(this).equals("id")){ "Kirim Ulang" }else{ "Resend" }

                Toasty.warning(this, it.message.toString()).show()
            },{
                findViewById<TextView>(R.id.tvResend).isClickable = true
                findViewById<TextView>(R.id.tvResend).text   = if(readLang(this).equals("id")){ "Kirim Ulang" }else{ "Resend" }

                Toasty.error(this, it.message.toString()).show()
            })
        }
    }

    override fun onDestroy() {
        // The presenter is detached and the countdown stopped before the activity is torn down.
        presenter?.detach()
        timer?.cancel()
        super.onDestroy()
    }

    /**
     * Hides the loading overlay, returns RESULT_OK with an empty intent to the caller and closes
     * the screen.
     */
    override fun onOtp(datas: LoginModel) {
        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        setResult(RESULT_OK,Intent())
        finish()
    }

    /**
     * Back always reports RESULT_CANCELED with an empty intent to the caller and closes the
     * screen.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED,Intent())
        finish()
    }

    override fun onResend(datas: LoginModel) {
        findViewById<TextView>(R.id.tvResend).isClickable = true
        findViewById<TextView>(R.id.tvResend).text   = if(readLang(this).equals("id")){ "Kirim Ulang" }else{ "Resend" }

        // Cancel then start begins a fresh 120000 ms run, so the next tick hides Resend again
        // until the timer reaches zero.
        timer?.cancel()
        timer?.start()
    }

    companion object{
        /**
         * Key of the intent extra that onCreate reads into tvPhone.
         */
        const val paramIntentPhone      = "phone"
        const val codeActivity          = 34
    }
}
