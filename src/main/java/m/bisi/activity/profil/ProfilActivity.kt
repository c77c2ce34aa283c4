/*
 * Shows and edits the user's profile: onCreate attaches a ProfilPresenter, sets up the side menu,
 * toolbar and bottom bar, asks the presenter for the profile and starts low-power location
 * updates. The presenter reports back through onProfil, which fills the fields, picks the phone
 * label from verification_status and installs the button listeners. Tapping the image opens a
 * permission-gated picker; the picked bitmap is written as a JPEG under the app's pictures folder
 * and kept in fileProfil. Saving sends the four field texts, that file and the newest fix in
 * mLastLocation to the presenter. Permission prompts go through EasyPermissions, which re-runs the
 * annotated method once its request code is fully granted.
 */
package m.bisi.activity.profil

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.aksamedia.pickimage.bean.PickResult
import com.aksamedia.pickimage.bundle.PickSetup
import com.aksamedia.pickimage.dialog.PickImageDialog
import com.aksamedia.pickimage.listeners.IPickResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_profil.*
import m.bisi.GlideApp
import m.bisi.R
import m.bisi.activity.auth.ChangePhoneActivity
import m.bisi.activity.auth.LoginModel
import m.bisi.library.ImageUtils
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.hideView
import m.bisi.showView
import m.bisi.doLogout
import m.bisi.subscribeToLifecycleEvents
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Request codes keep the two permission flows apart, so a grant for 128 re-runs only pilihGambar
 * and a grant for 129 re-runs only startTrackingLocation.
 */
const  val rc_permissions_image = 128
const  val rc_permissions_location = 129
/**
 * EasyPermissions.hasPermissions needs every entry granted, so the picker opens only when camera,
 * read and write storage are all allowed.
 */
val manifest_image    = arrayOf((Manifest.permission.CAMERA),(Manifest.permission.READ_EXTERNAL_STORAGE),(Manifest.permission.WRITE_EXTERNAL_STORAGE))
/**
 * Both coarse and fine must be granted for haspermissionslocation to return true, even though the
 * later check in startTrackingLocation accepts either one.
 */
val manifest_location = arrayOf((Manifest.permission.ACCESS_COARSE_LOCATION),(Manifest.permission.ACCESS_FINE_LOCATION))

class ProfilActivity : AppCompatActivity(), ProfilView, EasyPermissions.PermissionCallbacks, IPickResult {
    // Kept so onActivityResult can pass camera or gallery results back to the open dialog.
    private var imagePicker: PickImageDialog? = null
    // Stays null until a picked image is saved; simpanData sends whatever it holds, so saving
    // without a new picture passes null.
    private var fileProfil : File? = null
    private var presenter: ProfilPresenter? = null
    private var mFusedLocationClient: FusedLocationProviderClient? =
        null
    // Overwritten by each location update and read by simpanData; null until the first fix arrives
    // or if location permission is never granted.
    private var mLastLocation: Location? = null
    private var mLocationCallback: LocationCallback? = null
    // The default back handling is not called; mulaiActivityHome runs instead.
    override fun onBackPressed() {
        mulaiActivityHome()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profil)
        presenter = ProfilPresenter()
        presenter?.attachView(this, this)
        val context = this
        setupSideMenu(context, drawerLayout)
        setupToolBar(layToolbar, context, drawerLayout)
        setupBottomBar(bottomNavigation, context, -1)
        // Any language value other than "id" falls to the English hint.
        if (readLang(context) == "id") {
            etNama.hint = "Nama Lengkap"
        } else {
            etNama.hint = "Fulname"
        }
        // The profile is requested before location tracking starts, so the form loads even if the
        // location permission prompt appears next.
        bacaData()
        startTrackingLocation()
    }
    // Each text is chosen by readLang at call time, so a language change takes effect the next
    // time the picker is built.
    private fun customize(setup: PickSetup) {
        setup.title = if (readLang(this) == "id") "Pilih Gambar" else "Choose Picture"
        setup.titleColor = Color.parseColor("#00AAB5")
        setup.backgroundColor = Color.parseColor("#FFFFFF")
        setup.progressText = if (readLang(this) == "id") "Sedang memproses" else "Processing image"
        setup.progressTextColor = Color.parseColor("#00AAB5")
        setup.cancelText = if (readLang(this) == "id") "Batal" else "Cancel"
        setup.cancelTextColor = Color.parseColor("#00AAB5")
        setup.buttonTextColor = Color.parseColor("#394546")
        setup.cameraButtonText = if (readLang(this) == "id") "Kamera" else "Camera"
        setup.galleryButtonText = if (readLang(this) == "id") "Galeri" else "Gallery"
        setup.galleryIcon = R.drawable.ic_media
        setup.cameraIcon = R.drawable.ic_camera
    }
    private fun haspermissionsimage(): Boolean {
        return EasyPermissions.hasPermissions(this, *manifest_image)
    }
    // EasyPermissions calls this again after all of rc_permissions_image is granted, so the first
    // tap asks for permission and the picker opens once the grant comes back.
    @AfterPermissionGranted(rc_permissions_image)
    fun pilihGambar() {
        if (haspermissionsimage()) {
            // A fresh PickSetup and dialog are built on every tap, and imagePicker is replaced
            // with the newest one.
            val setup = PickSetup(false)
            customize(setup)
            imagePicker = PickImageDialog.build(setup)
            imagePicker?.show(this)
        } else {
            EasyPermissions.requestPermissions(
                this,
                "Aplikasi ini membutuhkan akses KAMERA dan MEDIA PENYIMPANAN untuk MENGUBAH FOTO PROFIL.",
                rc_permissions_image,
                *manifest_image
            )
        }
    }
    // Like pilihGambar, re-run by EasyPermissions when rc_permissions_location is fully granted,
    // so tracking starts without a second onCreate.
    @AfterPermissionGranted(rc_permissions_location)
    private fun startTrackingLocation() {
        if (haspermissionslocation()) {
            // Asks for a fix about every 10000 ms, accepts them as often as every 5000 ms, and
            // uses low-power priority.
            val locationRequest: LocationRequest = LocationRequest()
            locationRequest.setInterval(10000)
            locationRequest.setFastestInterval(5000)
            locationRequest.priority = LocationRequest.PRIORITY_LOW_POWER
            mFusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this)
            // The loop leaves mLastLocation holding the last entry of each batch, so only the
            // newest location in a delivery is kept.
            mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    for (location in locationResult.locations) {
                        Timber.tag("MapsActivity")
                            .i("Location: " + location.latitude + " " + location.longitude)
                        mLastLocation = location
                    }
                }
            }
            // Registration is skipped only when neither fine nor coarse is granted; reaching here
            // already means both passed hasPermissions.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // Callbacks run on the looper of the calling thread, here the main thread because
            // onCreate calls this.
            mFusedLocationClient?.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper())
        } else {
            // The explanation text follows readLang the same way the screen labels do.
            var descriptionLocation = ""
            if (readLang(this) == "id") {
                descriptionLocation = "Aplikasi ini membutuhkan akses LOKASI anda untuk INFO ALAMAT POSTING pada halaman forum."
            } else {
                descriptionLocation = "This application requires access to your LOCATION for POST ADDRESS INFO on the forum page."
            }
            EasyPermissions.requestPermissions(
                this,
                descriptionLocation,
                rc_permissions_location,
                *manifest_location
            )
        }
    }
    private fun haspermissionslocation(): Boolean {
        return EasyPermissions.hasPermissions(this, *manifest_location)
    }
    /**
     * Updates are started only from onCreate, so they run until the activity is destroyed, also
     * while the picker or another screen is in front.
     */
    override fun onDestroy() {
        // Uses the same callback object that was registered, which is required for the client to
        // find and stop it; both are null when tracking never started, and then nothing is
        // removed.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        super.onDestroy()
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted/onPermissionsDenied
        // and the @AfterPermissionGranted re-runs.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded first so camera and gallery results reach the picker dialog, which then calls
        // onPickResult.
        imagePicker?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // The profile is reloaded whatever resultCode ChangePhoneActivity returned, so the phone
        // field and label reflect the server state.
        if (requestCode == ChangePhoneActivity.codeActivity) {
            bacaData()
        }
    }
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // A plain denial does nothing; only a permanent denial sends the user to app settings,
        // since the system will no longer show the prompt.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }
    // Each pick is saved under a new name built from System.currentTimeMillis(), e.g.
    // 1700000000000.jpg, so earlier picks are not overwritten.
    override fun onPickResult(r: PickResult) {
        if (r.error == null) {
            val mediaStorageDir = File(
                this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "BISI"
            )
            // mkdirs also returns false when the folder already exists, so this log does not by
            // itself mean failure.
            if (!mediaStorageDir.mkdirs()) {
                Timber.tag("pickimage").d("Directory not created")
            }
            // Both branches save to the same folder; the first only tries mkdirs again and logs
            // whether it worked.
            val apiFile = File(mediaStorageDir.absolutePath)
            if (!apiFile.exists()) {
                val isCreated = apiFile.mkdirs()
                Timber.e(isCreated.toString())
                val file = File(apiFile, System.currentTimeMillis().toString() + ".jpg")
                saveBitmap(r.bitmap, file.absolutePath)
            } else {
                val file = File(apiFile, System.currentTimeMillis().toString() + ".jpg")
                saveBitmap(r.bitmap, file.absolutePath)
            }
        } else {
            // The error's message is shown as-is in a long toast, and no file is written.
            Toast.makeText(this, r.error?.message, Toast.LENGTH_LONG).show()
        }

    }
    // A null bitmap is ignored, leaving fileProfil as it was.
    private fun saveBitmap(bitmap: Bitmap?, filePath: String) {
        if (bitmap != null) {
            var fileOutputStream: FileOutputStream? = null
            try {
                fileOutputStream = FileOutputStream(filePath)
                // The full-quality JPEG must be written before getCompressedBitmap is given the
                // same path, so the first compress comes first.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                // fileProfil is set right after the first write, so it points to the saved file
                // even when no compressed bitmap comes back.
                fileProfil = File(filePath)
                val bitmapCompress: Bitmap? = ImageUtils.instant?.getCompressedBitmap(filePath)
                if (bitmapCompress != null) {
                    // The first stream is closed before the path is reopened, and the compressed
                    // bitmap then overwrites the earlier write.
                    fileOutputStream.close()
                    fileOutputStream = FileOutputStream(filePath)
                    bitmapCompress.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                    // The preview updates only when a compressed bitmap was produced; otherwise
                    // the file is saved but ivProfile keeps its old image.
                    GlideApp.with(this).load(fileProfil).placeholder(R.drawable.placeholder).into(
                        ivProfile)
                }
            } catch (e: Exception) {
                // Any failure is only printed; fileProfil may already point to a partly written
                // file.
                e.printStackTrace()
            } finally {
                try {
                    // Closes whichever stream is open last; the first stream was already closed
                    // when a compressed bitmap was written.
                    fileOutputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
    override fun onProfil(datas: LoginModel) {
        // Hides the spinner that bacaData showed, on the success path.
        layLoading.hideView()
        etNama.setText(datas.nama)
        etEmail.setText(datas.email)
        etPhone.setText(datas.phone)
        etKota.setText(datas.kota)
        // Only the exact value "verified" gives the change label; any other status, including
        // null, gives the verification label.
        if (datas.verification_status == "verified") {
            tvPhone.text = if (readLang(this) == "id") "Ubah Nomor HP" else "Change phone number"
        } else {
            tvPhone.text = if (readLang(this) == "id") "Verifikasi nomor HP" else "Phone number verification"
        }
        // With a null imagedir the current ivProfile image stays as it is.
        if (datas.imagedir != null) {
            GlideApp.with(this).load(datas.imagedir).placeholder(R.drawable.placeholder).into(ivProfile)
        }
        // Listeners are set on every onProfil call, so a reload after ChangePhoneActivity replaces
        // them rather than adding more.
        btnKeluar.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val title = if (readLang(this@ProfilActivity) == "id") "Informasi" else "Information"
                val message = if (readLang(this@ProfilActivity) == "id") "Apakah anda ingin KELUAR DARI AKUN ini?" else "Would you like to EXIT THIS ACCOUNT?"
                val buttonSuccess = if (readLang(this@ProfilActivity) == "id") "Iya" else "Yes"
                val buttonFail = if (readLang(this@ProfilActivity) == "id") "Tidak" else "No"
                val dialog = AlertDialog.Builder(this@ProfilActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonSuccess,
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                            // Logout runs only after the confirming button, never on the negative
                            // one.
                            doLogout(this@ProfilActivity)
                        })
                    .setNegativeButton(buttonFail,
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show()
                dialog.subscribeToLifecycleEvents(this@ProfilActivity)
            }
        })
        btnSimpan.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val title = if (readLang(this@ProfilActivity) == "id") "Informasi" else "Information"
                val message = if (readLang(this@ProfilActivity) == "id") "Apakah anda ingin SIMPAN data ini?" else "Do you want to SAVE this data?"
                val buttonSuccess = if (readLang(this@ProfilActivity) == "id") "Iya" else "Yes"
                val buttonFail = if (readLang(this@ProfilActivity) == "id") "Tidak" else "No"
                val dialog = AlertDialog.Builder(this@ProfilActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                        buttonSuccess,
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                            // The save starts only after confirmation and reads the field texts at
                            // that moment, not when the dialog opened.
                            simpanData()
                        })
                    .setNegativeButton(buttonFail,
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show()
                dialog.subscribeToLifecycleEvents(this@ProfilActivity)
            }
        })
        ivProfile.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                pilihGambar()
            }
        })
        tvPhone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@ProfilActivity, ChangePhoneActivity::class.java)
                // Comparing with both languages' unverified labels passes the typed phone only in
                // the unverified case; the verified labels start ChangePhoneActivity without the
                // extra.
                if (tvPhone.text == "Verifikasi nomor HP") {
                    intent.putExtra("phone", "${etPhone.text}")
                } else if (tvPhone.text == "Phone number verification") {
                    intent.putExtra("phone", "${etPhone.text}")
                }
                // The request code brings the return into onActivityResult, which reloads the
                // profile.
                startActivityForResult(intent, ChangePhoneActivity.codeActivity)
            }
        })
    }
    // Does nothing when presenter is null; each failure lambda hides layLoading before its toast,
    // so the spinner never stays up after an error.
    private fun bacaData(){
        presenter?.apply {
            layLoading.showView()
            // The first lambda shows a warning toast and the second an error toast, each with the
            // throwable's message turned into a string.
            doProfilRead({
                layLoading.hideView()
                Toasty.warning(this@ProfilActivity, it.message.toString()).show()
            }, {
                layLoading.hideView()
                Toasty.error(this@ProfilActivity, it.message.toString()).show()
            })
        }
    }
    // Called from the save dialog; shows layLoading and hands the form to the presenter.
    fun simpanData() {
        presenter?.apply {
            layLoading.showView()
            var nama = "${etNama.text}"
            var email = "${etEmail.text}"
            var phone = "${etPhone.text}"
            var kota = "${etKota.text}"
            // mLastLocation and fileProfil may both be null here, when no fix has arrived or no
            // new image was picked, and are passed unchanged.
            doProfilUpdate(nama, email, phone, kota, mLastLocation, fileProfil,  {
                layLoading.hideView()
                Toasty.warning(this@ProfilActivity, it.message.toString()).show()
            }, {
                layLoading.hideView()
                Toasty.error(this@ProfilActivity, it.message.toString()).show()
            })
        }
    }
}
