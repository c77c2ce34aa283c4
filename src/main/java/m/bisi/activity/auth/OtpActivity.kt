/*
 * Verifies a four-digit OTP for the phone number passed in the launching intent, then sends the
 * user on to another screen. onCreate attaches an OtpPresenter, sets labels in Indonesian or
 * English from the stored language, and starts a two-minute countdown that keeps Resend hidden.
 * Verify passes the shown phone and the entered PIN to the presenter's doOtp; success comes back
 * through onOtp, which opens the page named in the "pageTujuan" extra, or home if there is none.
 * Resend calls doResend, and onResend restarts the countdown. onDestroy detaches the presenter and
 * cancels the timer.
 */
package m.bisi.activity.auth

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_otp.*
import m.bisi.R
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.notification.NotificationActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.activity.transaction.TransactionActivity
import m.bisi.activity.transaction.TransactionDetailActivity
import m.bisi.handleRedirectPageAuth
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

class OtpActivity : AppCompatActivity(), OtpView {
    /**
     * Created and started in onCreate, restarted by onResend and cancelled in onDestroy.
     */
    private var timer: CountDownTimer? = null

    private var presenter: OtpPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        presenter = OtpPresenter()
        // Attaching before any doOtp or doResend call lets the presenter deliver onOtp and
        // onResend back to this activity.
        presenter?.attachView(this, this)

        // The label's text is what doOtp and doResend later send, so the screen shows exactly the
        // number being verified.
        tvPhone.text = intent.getStringExtra(paramIntentPhone)

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, -1)

        // Any stored language other than "id" falls through to English.
        if (readLang(this) == "id") {
            tvCaption.text = "Verifikasi"
            tvVerifikasi.text = "Verifikasi"
            tvCaption1.text = "Masukkan 4 digit kode yang terkirim ke nomor handphone anda"
            tvCaption2.text = "Tidak menerima OTP?"
            tvResend.text = "Kirim Ulang"
        } else {
            tvCaption.text = "Verification"
            tvVerifikasi.text = "Verification"
            tvCaption1.text = "Enter the 4 digit code sent to your mobile number"
            tvCaption2.text = "Didn't receive an OTP?"
            tvResend.text = "Resend"
        }

        // Two-minute countdown with one-second ticks; each tick hides Resend again until it
        // reaches "00:00" or the countdown finishes.
        timer = object : CountDownTimer(120000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, e.g. 95400 ms left gives diff 95, then 1 minute and
                // 35 seconds, shown as "01:35".
                val diff = millisUntilFinished / 1000
                val minutes = (diff / 60).toInt()
                val seconds = (diff % 60).toInt()
                val result = String.format("%02d:%02d", minutes, seconds)
                tvTimer.text = result
                // Resend appears when a tick lands under one second left, or else in onFinish.
                if (result == "00:00") {
                    tvResend.showView()
                } else {
                    tvResend.hideView()
                }
            }

            // Shows Resend even when no tick happened to render "00:00".
            override fun onFinish() { tvResend.showView() }
        }
        timer?.start()

        cardVerifikasi.setOnClickListener {
            // Resets the PIN boxes on every tap, clearing the failed style left by an earlier
            // short entry.
            viewPinInput.setPinBackgroundRes(R.drawable.ic_pinsetup_square_input)
            // Only entries shorter than four characters are stopped here; anything else goes to
            // the presenter.
            if (viewPinInput.value.length < 4) {
                var title = "Information"
                var caption = "Okay"
                var message = "Please fill your OTP code"

                if(readLang(this) == "id") {
                    title = "Informasi"
                    caption = "Oke"
                    message = "Silakan isi kode OTP Anda"
                }

                val builder = AlertDialog.Builder(this)
                val alertDialog = builder.setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(caption) { dialog: DialogInterface?, which: Int ->
                        dialog?.dismiss()
                    }
                    .show()

                alertDialog.subscribeToLifecycleEvents(this)

                // Marks the PIN boxes as failed until the next tap resets them.
                viewPinInput.setPinBackgroundRes(R.drawable.ic_pinsetup_square_input_failed)

            } else {
                // The overlay is hidden again by onFailed, onError or onOtp.
                layLoading.showView()
                presenter?.doOtp(
                    tvPhone.text.toString(),
                    viewPinInput.value,
                    onFailed = {
                        layLoading.hideView()
                        Toasty.warning(this@OtpActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                    },
                    onError = {
                        layLoading.hideView()
                        Toasty.warning(this@OtpActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                    }
                )
            }
        }

        tvResend.setOnClickListener {
            // Blocks repeated taps while a resend is pending; onFailed, onError or onResend make
            // it clickable again.
            tvResend.isClickable = false
            tvResend.text = if(readLang(this) == "id") "Mengirim ulang kode OTP..." else "Resending the OTP code ..."
            presenter?.doResend(
                tvPhone.text.toString(),
                onFailed = {
                    tvResend.isClickable = true
                    tvResend.text = if(readLang(this) == "id") "Kirim Ulang" else "Resend"
                    Toasty.warning(this@OtpActivity, it.message.toString()).show()
                },
                onError = {
                    tvResend.isClickable = true
                    tvResend.text = if(readLang(this) == "id") "Kirim Ulang" else "Resend"
                    Toasty.error(this@OtpActivity, it.message.toString()).show()
                }
            )
        }
    }

    /**
     * Detaching first keeps presenter callbacks away from this activity, and cancelling stops
     * ticks from touching its views after destruction.
     */
    override fun onDestroy() {
        presenter?.detach()
        timer?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Extra keys; the "pageTujuan" value must be one of the simple class names compared in
         * onOtp.
         */
        const val paramActivityTujuan = "pageTujuan"
        const val paramIntentPhone = "phone"
    }

    /**
     * Hides the loading overlay, then picks the next screen from the launching intent.
     */
    override fun onOtp(datas: LoginModel) {
        layLoading.hideView()
        // Only six destination names are recognised; if the extra is present but null or any other
        // value, nothing opens and this screen stays.
        if (intent.hasExtra(paramActivityTujuan)) {
            intent.getStringExtra(paramActivityTujuan)?.let {
                if (it == "StoreDetailActivity") {
                    val intent = Intent(this, StoreDetailActivity::class.java)
                    // The local intent shadows the activity's own, so getIntent() is needed to
                    // pass the original launching intent alongside the new one.
                    handleRedirectPageAuth(this, intent, getIntent())
                    mulaiActivity(intent)
                }

                if (it == "GardenDetailActivity") {
                    val intent = Intent(this, GardenDetailActivity::class.java)
                    handleRedirectPageAuth(this, intent, getIntent())
                    mulaiActivity(intent)
                }

                if (it == "TransactionDetailActivity") {
                    val intent = Intent(this, TransactionDetailActivity::class.java)
                    handleRedirectPageAuth(this, intent, getIntent())
                    mulaiActivity(intent)
                }

                if (it == "TransactionActivity") {
                    val intent = Intent(this, TransactionActivity::class.java)
                    handleRedirectPageAuth(this, intent, getIntent())
                    mulaiActivity(intent)
                }

                if (it == "ForumListActivity") {
                    val intent = Intent(this, ForumListActivity::class.java)
                    handleRedirectPageAuth(this, intent, getIntent())
                    mulaiActivity(intent)
                }

                if (it == "NotificationActivity") {
                    val intent = Intent(this, NotificationActivity::class.java)
                    handleRedirectPageAuth(this, intent, getIntent())
                    mulaiActivity(intent)
                }
            }
        } else {
            // With no destination extra, the user goes to the home screen.
            this.mulaiActivityHome()
        }
    }

    /**
     * Puts Resend back to its idle label and clickable state; cancel then start runs the countdown
     * again from two minutes, so the next tick hides Resend again.
     */
    override fun onResend(datas: LoginModel) {
        tvResend.isClickable = true
        tvResend.text = if(readLang(this) == "id") "Kirim Ulang" else "Resend"
        timer?.cancel()
        timer?.start()
    }

}
