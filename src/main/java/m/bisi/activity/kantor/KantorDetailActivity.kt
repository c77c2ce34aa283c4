/*
 * Shows one marketing office's details, passed in as intent extras, and lets the user phone it.
 * onCreate wires the call button, titles the toolbar by the language readLang returns, then fills
 * an HTML WebView, an image and three text views from the extras. A call tap copies the shown
 * phone text into telepon and goes through requestPermissions, which places an ACTION_CALL only
 * while CALL_PHONE is held. Otherwise EasyPermissions asks, gets the answer through
 * onRequestPermissionsResult, and reruns the annotated method after a grant.
 */
package m.bisi.activity.kantor

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import es.dmoral.toasty.Toasty

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.setupToolbarDetail

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class KantorDetailActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    companion object {
        private const val RC_CALL_PHONE: Int = 505
        private val PERMISSIONS = arrayOf(Manifest.permission.CALL_PHONE)
    }

    /**
     * Keeps the number between the button tap and a call that may only happen after the permission
     * dialog returns.
     */
    private var telepon: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_detilkantor)
        inisialisasi()

        var jdl_toolbar = ""
        // Any language code other than "id" falls back to the English title.
        if (readLang(this) == "id") {
            jdl_toolbar = "Detail Kantor Marketing"
        } else {
            jdl_toolbar = "Marketing Office Details"
        }
        val lay_toolbar = findViewById<RelativeLayout>(R.id.layToolbar)
        setupToolbarDetail(lay_toolbar, jdl_toolbar, {
            onBackPressed()
        })

        isiData()
    }

    private fun isiData() {
        val det_kantor = intent.getStringExtra("detail_kantor")
        // Without the HTML extra, nothing is loaded into the WebView.
        if (det_kantor != null) {
            val mWebView = findViewById<WebView>(R.id.wvDetailKantor)
            mWebView.loadDataWithBaseURL("", det_kantor, "text/html", "UTF-8", "")
        }
        val img_kantor = intent.getStringExtra("gambar_kantor")
        GlideApp.with(this)
            .load(img_kantor)
            .placeholder(R.drawable.placeholder)
            .into(findViewById<ImageView>(R.id.ivKantor))
        val nama_kantor = findViewById<TextView>(R.id.tvNamaKantor)
        nama_kantor.text = intent.getStringExtra("nama_kantor")
        val daerah_kantor = findViewById<TextView>(R.id.tvDaerahKantor)
        daerah_kantor.text = intent.getStringExtra("daerah_kantor")
        val phone_kantor = findViewById<TextView>(R.id.tvPhoneKantor)
        phone_kantor.text = intent.getStringExtra("phone_kantor")
    }

    private fun inisialisasi() {
        val fab_telepon = findViewById<FloatingActionButton>(R.id.fabPhone)
        fab_telepon.setOnClickListener {
            val phone_kantor = findViewById<TextView>(R.id.tvPhoneKantor)
            // Reads the view rather than the intent, so the number is whatever isiData put there.
            telepon = phone_kantor.text.toString()
            requestPermissions()
        }
    }

    override fun onBackPressed() {
        val mWebView = findViewById<WebView>(R.id.wvDetailKantor)
        // Blanks the page before finishing. super is not called, so this method, which the toolbar
        // back button also uses, is the only back handling.
        mWebView.loadData("", "text/html; charset=utf-8", "UTF-8")

        finish()
    }

    private fun hasPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *PERMISSIONS)
    }

    @AfterPermissionGranted(RC_CALL_PHONE)
    fun requestPermissions() {
        if (hasPermissions()) {
            try {
                val intent = Intent(Intent.ACTION_CALL)
                // Spaces are stripped before encoding, so "0361 123 456" becomes "tel:0361123456".
                intent.data = Uri.parse("tel:" + Uri.encode(telepon.replace(" ", "")))
                this@KantorDetailActivity.mulaiActivity(intent)
            } catch (e: Exception) {
                // Any failure to start the call is only reported in a toast and is not retried.
                Toasty.error(this@KantorDetailActivity, "Error: $e").show()
            }
        } else {
            var pesan = ""
            if (readLang(this) == "id") {
                pesan = "Aplikasi harus akses PANGGILAN TELEPON, untuk langsung menelfon nomor toko."
            } else {
                pesan = "The application must access PHONE CALLS, to directly call the store number."
            }
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this,
                pesan,
                RC_CALL_PHONE,
                *PERMISSIONS
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a "don't ask again" denial opens the settings dialog. A plain denial does nothing,
        // so the next tap asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    /**
     * Left empty because the grant is handled when EasyPermissions reruns the annotated
     * requestPermissions.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

}
