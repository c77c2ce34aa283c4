/*
 * Shows the login screen: it sets up the side menu, toolbar and bottom bar, then fills the labels
 * in Indonesian when the saved language is "id" and in English otherwise. The typed phone number
 * goes to LoginPresenter.doLogin. A loading layer is shown before each attempt and hidden in
 * either failure callback or in onLogin, which opens OtpActivity. The register link opens
 * RegisterActivity. Both target intents pass through handleRedirectPageAuth together with this
 * activity's own intent before they are started.
 */
package m.bisi.activity.auth

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_login.*

import m.bisi.R
import m.bisi.handleRedirectPageAuth
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class LoginActivity : AppCompatActivity(), LoginView {

    /**
     * Nullable, so every call goes through ?. and does nothing if the presenter is missing.
     */
    var presenter: LoginPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupSideMenu(this,drawerLayout)
        setupToolBar(layToolbar,this,drawerLayout)
        setupBottomBar(bottomNavigation,this,-1)

        // Any other language value, including none, falls through to the English texts.
        if (readLang(this) == "id") {
            tvCaption.text = "Halo, Selamat Datang"
            tvCaption1.text =
                "Masukkan nomor ponsel Anda, kami akan mengirimkan OTP untuk memverifikasi"
            etPhone.hint = "Masukkan nomor handphone(82 xxx xxx xxx)"
            tvMasuk.text = "Masuk"
            tvDaftar.text = "Daftar"
            tvCaption2.text = "Atau"
        } else {
            tvCaption.text = "Hello, welcome"
            tvCaption1.text =
                "Enter your mobile number, we’ll send you an OTP to verify"
            etPhone.hint = "Enter your mobile number (82 xxx xxx xxx)"
            tvMasuk.text = "Login"
            tvDaftar.text = "Register"
            tvCaption2.text = "Or"
        }

        presenter = LoginPresenter(this,this)

        cardMasuk.setOnClickListener {
            layLoading.showView()
            // The raw field text is sent as typed. Each failure callback must hide the loading
            // layer, or it stays over the screen. Each then shows the error's message, which
            // prints "null" when the throwable has none.
            presenter?.doLogin(
                etPhone.text.toString(),
                {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString()).show()
                }, {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString()).show()
                })
        }

        layDaftar.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@LoginActivity,RegisterActivity::class.java)
                handleRedirectPageAuth(this@LoginActivity,intent,this@LoginActivity.intent)
                this@LoginActivity.mulaiActivity(intent)
            }
        })
    }

    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    override fun onLogin(datas: LoginModel) {
        layLoading.hideView()
        val intent = Intent(this, OtpActivity::class.java)
        // The redirect handling runs before the phone extra is added.
        handleRedirectPageAuth(this,intent,getIntent())
        // The number comes from the result model, not from the text field, and is sent under the
        // key "phone".
        intent.putExtra("phone", datas.phone)
        mulaiActivity(intent)
    }
}
