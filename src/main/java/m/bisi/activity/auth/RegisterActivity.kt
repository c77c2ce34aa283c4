/*
 * Registration screen: onCreate builds the layout, a RegisterPresenter bound to this activity, the
 * side menu, the toolbar and the bottom bar, then sets the labels for the chosen language. Tapping
 * the register card shows a loading overlay and sends the typed name and phone to the presenter.
 * Either failure callback hides the overlay and shows a warning toast. Success arrives in
 * onRegister, which hides the overlay and opens OtpActivity. The login link opens LoginActivity
 * instead, and onDestroy detaches the presenter.
 */
package m.bisi.activity.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.handleRedirectPageAuth
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class RegisterActivity : AppCompatActivity(), RegisterView {

    private var presenter: RegisterPresenter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        presenter = RegisterPresenter()
        presenter?.attachView(this,this)
        setupSideMenu(this, findViewById(R.id.drawerLayout))
        setupToolBar(findViewById(R.id.layToolbar),this, findViewById(R.id.drawerLayout))
        setupBottomBar(findViewById(R.id.bottomNavigation),this,-1)
        // Only the exact value "id" picks the first set of texts, and any other value gives the
        // English ones.
        if(readLang(this)=="id"){
            findViewById<TextView>(R.id.tvCaption).text="Halo, Selamat Datang"
            findViewById<TextView>(R.id.tvCaption1).text="Masukkan nomor ponsel Anda, kami akan mengirimkan OTP untuk memverifikasi"
            findViewById<EditText>(R.id.etPhone).hint="Masukkan nomor handphone(82 xxx xxx xxx)"
            findViewById<TextView>(R.id.tvNamaLengkap).text="Nama Lengkap"
            findViewById<TextView>(R.id.tvRegister).text="Daftar"
            findViewById<TextView>(R.id.tvAtau).text="Atau"
            findViewById<TextView>(R.id.tvMasuk).text="Masuk"
        }
        else{
            findViewById<TextView>(R.id.tvCaption).text="Hello, welcome"
            findViewById<TextView>(R.id.tvCaption1).text="Enter your mobile number, we\u2019ll send you an OTP to verify"
            findViewById<EditText>(R.id.etPhone).hint="Enter your mobile number (82 xxx xxx xxx)"
            findViewById<TextView>(R.id.tvNamaLengkap).text="Full Name"
            findViewById<TextView>(R.id.tvRegister).text="Register"
            findViewById<TextView>(R.id.tvAtau).text="Or"
            findViewById<TextView>(R.id.tvMasuk).text="Login"
        }

        findViewById<CardView>(R.id.cardRegister).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {

                findViewById<View>(R.id.layLoading).showView()
                // Both fields are read as plain strings at tap time. The overlay stays visible
                // until one of the two lambdas or onRegister hides it.
                presenter?.doRegister(findViewById<EditText>(R.id.etNama).text.toString(),findViewById<EditText>(R.id.etPhone).text.toString(),{
                    findViewById<View>(R.id.layLoading).hideView()
                    Toasty.warning(this@RegisterActivity,it.message.toString()).show()
                },{
                    findViewById<View>(R.id.layLoading).hideView()
                    Toasty.warning(this@RegisterActivity,it.message.toString()).show()
                })
            }

        })

        findViewById<LinearLayout>(R.id.layMasuk).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val intent =Intent(this@RegisterActivity,LoginActivity::class.java)
                // handleRedirectPageAuth gets the new intent together with this activity's
                // launching intent before the new screen starts. onRegister repeats the same call
                // for OtpActivity.
                handleRedirectPageAuth(this@RegisterActivity,intent,this@RegisterActivity.getIntent())
                this@RegisterActivity.mulaiActivity(intent)
            }

        })
    }

    /**
     * Hides the overlay shown by the register tap, then passes the returned phone to OtpActivity
     * under the "phone" key.
     */
    override fun onRegister(datas: LoginModel) {
        findViewById<View>(R.id.layLoading).hideView()
        val intent =Intent(this,OtpActivity::class.java)
        handleRedirectPageAuth(this@RegisterActivity,intent,this@RegisterActivity.getIntent())

        intent.putExtra("phone",datas.phone)

        mulaiActivity(intent)
    }

    override fun onDestroy() {
        // The presenter is detached first, before the activity's own teardown.
        presenter?.detach()
        super.onDestroy()
    }

}
