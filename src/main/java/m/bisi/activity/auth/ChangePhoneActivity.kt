/*
 * Lets the user enter a new mobile number and hands it to ChangePhonePresenter, which calls the
 * server. On success the presenter calls back onChangePhone, which opens OtpPhoneActivity for a
 * result. Labels are set in Indonesian when the saved language is "id" and in English otherwise. A
 * loading overlay is shown before each request and hidden in every callback the presenter invokes.
 * The presenter is attached in onCreate before any click can reach it and is detached in
 * onDestroy.
 */
package m.bisi.activity.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_changephone.*

import m.bisi.R
import m.bisi.deleteCountry
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class ChangePhoneActivity : AppCompatActivity(), ChangePhoneView {

    companion object {
        /**
         * Request code under which callers can start this screen; the extra named by
         * paramIntentPhone carries the current number to prefill.
         */
        const val codeActivity = 18
        const val paramIntentPhone = "phone"
    }

    private var presenter: ChangePhonePresenter? = null

    /* =========================== */
    /* default function            */
    /* =========================== */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changephone)

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, -1)

        if (readLang(this) == "id")
        {
            tvCaption.text = "Ubah Nomor HP"
            tvCaption1.text = "Masukkan nomor handphone yang BARU, dan kita akan mengirim kode OTP"
            etPhone.hint = "Masukkan nomor handphone(82 xxx xxx xxx)"
            tvVerifikasi.text = "Verifikasi"
        }
        else
        {
            tvCaption.text = "Change Mobile Number"
            tvCaption1.text = "Enter a NEW mobile number, and we will send an OTP code"
            etPhone.hint = "Enter your mobile number (82 xxx xxx xxx)"
            tvVerifikasi.text = "Verification"
        }

        // A given number goes through deleteCountry before it fills the field; without the extra
        // the field stays empty and shows its hint.
        intent.getStringExtra(paramIntentPhone)?.let {phone ->
            etPhone.setText(deleteCountry(phone))
        }

        /* initialize presenter */
        presenter = ChangePhonePresenter().also {
            it.attachView(this, this)
        }
        /* ============================= */
        /* event button click            */
        /* ============================= */
        cardVerifikasi.setOnClickListener {
            layLoading.showView()
            // The raw field text is sent as typed; the presenter itself rejects an empty string
            // and adds the country prefix.
            presenter?.doChangePhone(etPhone.text.toString(), onError = {
                layLoading.hideView()
                Toasty.warning(this, it.message.toString()).show()
            }, onFailed = {
                layLoading.hideView()
                Toasty.warning(this, it.message.toString()).show()
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        /* close this screen once the OTP screen confirms the new number */
        if (requestCode == OtpPhoneActivity.codeActivity && resultCode == Activity.RESULT_OK)
            onBackPressed()
    }

    override fun onDestroy() {
        // Detaching first clears the presenter's view, so a success response arriving later no
        // longer opens the OTP screen.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Every exit through here, including the one after the OTP screen returns RESULT_OK, gives
        // the caller RESULT_CANCELED with an empty Intent.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /* ============================================== */
    /* implementation of interface                    */
    /* ============================================== */

    /* interface of ChangePhoneView ============== */

    override fun onChangePhone(datas: LoginModel) {
        layLoading.hideView()
        val intent = Intent(this, OtpPhoneActivity::class.java)
        intent.putExtra("phone", datas.phone)
        // The request code must match the check in onActivityResult.
        startActivityForResult(intent, OtpPhoneActivity.codeActivity)
    }

}
