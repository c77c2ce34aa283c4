/*
 * Screen for writing a new forum post: it loads the room list through ForumNewPresenter, lets the
 * user pick a room, an optional picture and a text, and hands them over together with the latest
 * device location. Location updates and the image picker each sit behind an EasyPermissions
 * request whose code, via @AfterPermissionGranted, re-runs the guarded method after a grant.
 * Picked images are saved as a JPEG under the app's external Pictures folder and kept in
 * filePosting, and location fixes land in mLastLocation. ivSend passes room id, text, location and
 * file to the presenter, and onForumSent returns the created ForumModel to the caller under
 * paramName.
 */
package m.bisi.activity.forum

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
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

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.hideView
import m.bisi.library.ImageUtils
import m.bisi.readLang
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

const val rc_permissions_image = 124
const val rc_permissions_location = 125
/**
 * Spread with * into hasPermissions and requestPermissions; hasPermissions is true only when every
 * entry is granted.
 */
val manifest_image: Array<String> =
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
/**
 * Both coarse and fine location must be granted for haspermissionslocation to return true.
 */
val manifest_location: Array<String> =
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

class ForumNewActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks, IPickResult, ForumNewView {
    // Built in pilihGambar once permissions are present; onActivityResult forwards results to it.
    private var imagePicker: PickImageDialog? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mLocationCallback: LocationCallback? = null
    // Overwritten by every fix the location callback receives and read when ivSend is tapped; it
    // stays null until the first fix and is passed to doForumSent as it is, null included.
    var mLastLocation: Location? = null
    // The room picker built in onForumRoom; row taps and cancel dismiss it through this field.
    private var alertDialogObject: AlertDialog?=null

    // Set by saveBitmap to the saved JPEG; null until a picture has been written, and passed to
    // doForumSent either way.
    var filePosting: File? = null
    // Created and attached in onCreate, detached in onDestroy; ivSend does nothing while it is
    // null.
    var presenter: ForumNewPresenter? = null

    companion object {
        const val codeActivity = 21
        /**
         * Intent extra key under which onForumSent returns the posted ForumModel.
         */
        const val paramName = "forumModel"
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_forum_new)

        val context: Context = this@ForumNewActivity
        val etPosting = findViewById<EditText>(R.id.etPosting)
        // Only "id" selects Indonesian text; any other value returned by readLang gets English.
        when (readLang(context)) {
            "id" -> {
                etPosting.hint = "Tulis pertanyaan anda disini"
            }
            else -> {
                etPosting.hint = "Write your questions here"
            }
        }

        // Installs the click listeners; they look views up at tap time, so they read the current
        // room id and text.
        inisialisasi()

        presenter = ForumNewPresenter()
        // Attached before doForumRoom is called, so the presenter has this view and context when
        // that request starts.
        presenter!!.attachView(this@ForumNewActivity, context)

        // Each lambda gets an object with a message, hides layLoading and shows that message, the
        // first as a warning toast and the second as an error toast; the room list itself is
        // handled in onForumRoom.
        presenter!!.doForumRoom({
            val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
            layLoading.hideView()
            Toasty.warning(this@ForumNewActivity, it.message.toString()).show()
        }, {
            val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
            layLoading.hideView()
            Toasty.error(this@ForumNewActivity, it.message.toString()).show()
        })


        // Either starts location updates now or asks for location permission; after a grant the
        // annotation runs it again.
        startTrackingLocation()
    }

    @SuppressLint("SetTextI18n")
    private fun inisialisasi() {
        val ivFile = findViewById<ImageView>(R.id.ivFile)
        ivFile.setOnClickListener {
            pilihGambar()
        }

        val ivBack = findViewById<ImageView>(R.id.ivBack)
        // finish() without setResult leaves the caller with the default RESULT_CANCELED, matching
        // onBackPressed.
        ivBack.setOnClickListener {
            this@ForumNewActivity.finish()
        }

        val ivSend = findViewById<ImageView>(R.id.ivSend)
        // Shows layLoading, then sends the room id, the text, mLastLocation and filePosting; the
        // room id is whatever text onForumRoom last copied into tvIdRoom. The two lambdas mirror
        // the ones in onCreate, hiding layLoading and showing a warning or an error toast.
        ivSend.setOnClickListener {
            if(presenter != null) {
                val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
                layLoading.showView()
                val tvIdRoom = findViewById<TextView>(R.id.tvIdRoom)
                val idRoomChat = tvIdRoom.text.toString()
                val etPosting = findViewById<EditText>(R.id.etPosting)
                val strPosting = etPosting.text.toString()
                presenter!!.doForumSent(idRoomChat, strPosting, mLastLocation, filePosting, {
                    val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
                    layLoading.hideView()
                    Toasty.warning(this@ForumNewActivity, it.message.toString()).show()
                }, {
                    val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
                    layLoading.hideView()
                    Toasty.error(this@ForumNewActivity, it.message.toString()).show()
                })
            }
        }

    }

    /**
     * rc_permissions_location must match the request code passed to requestPermissions below.
     * EasyPermissions calls this method again once every permission for that code is granted.
     */
    @AfterPermissionGranted(rc_permissions_location)
    private fun startTrackingLocation() {
        if (haspermissionslocation()) {
            // Asks for a fix every 10 s, accepts them as often as every 5 s, at low-power
            // priority.
            val mLocationRequest = LocationRequest()
            mLocationRequest.interval = 10000
            mLocationRequest.fastestInterval = 5000
            mLocationRequest.priority = LocationRequest.PRIORITY_LOW_POWER
            mFusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this@ForumNewActivity)
            // A batch may hold several locations; the loop leaves mLastLocation on the last one.
            mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    for (location in locationResult.locations) {
                        Timber.tag("MapsActivity").i(
                            "Location: ${location.latitude} ${location.longitude}"
                        )
                        mLastLocation = location
                    }
                }
            }
            // haspermissionslocation needs both permissions, while this check lets updates start
            // when either one is granted; with neither it returns without requesting updates.
            if (ActivityCompat.checkSelfPermission(
                    this@ForumNewActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    this@ForumNewActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Callbacks run on the looper of the calling thread, which here is the main thread.
            mFusedLocationClient?.requestLocationUpdates(
                mLocationRequest,this@ForumNewActivity.mLocationCallback,
                Looper.myLooper()
            )
        } else {
            val context: Context = this@ForumNewActivity
            val msg = when (readLang(context)) {
                "id" -> {
                    "Aplikasi ini membutuhkan akses LOKASI anda untuk INFO ALAMAT POSTING pada halaman forum."
                }
                else -> {
                    "This application requires access to your LOCATION for POST ADDRESS INFO on the forum page."
                }
            }
            // Shows msg as the rationale when needed; the user's answer comes back through
            // onRequestPermissionsResult.
            EasyPermissions.requestPermissions(
                this,
                msg, rc_permissions_location,
                *manifest_location
            )
        }
    }

    private fun haspermissionslocation(): Boolean {
        return EasyPermissions.hasPermissions(
            this@ForumNewActivity,
            *manifest_location
        )
    }

    // Applies language-dependent title, progress, cancel and button texts, plus fixed colours and
    // icons, to the picker setup.
    private fun customize(setup: PickSetup) {
        val context: Context = this@ForumNewActivity
        when (readLang(context)) {
            "id" -> {
                setup.title = "Pilih Gambar"
            }
            else -> {
                setup.title = "Choose Picture"
            }
        }
        setup.titleColor = Color.parseColor("#00AAB5")
        setup.setBackgroundColor(Color.parseColor("#FFFFFF"))
        when (readLang(context)) {
            "id" -> {
                setup.progressText = "Sedang memproses"
            }
            else -> {
                setup.progressText = "Processing Image"
            }
        }
        setup.progressTextColor = Color.parseColor("#00AAB5")
        when (readLang(context)) {
            "id" -> {
                setup.cancelText = "Batal"
            }
            else -> {
                setup.cancelText = "Cancel"
            }
        }
        setup.cancelTextColor = Color.parseColor("#00AAB5")
        setup.buttonTextColor = Color.parseColor("#394546")
        when (readLang(context)) {
            "id" -> {
                setup.cameraButtonText = "Kamera"
            }
            else -> {
                setup.cameraButtonText = "Camera"
            }
        }
        when (readLang(context)) {
            "id" -> {
                setup.galleryButtonText = "Galeri"
            }
            else -> {
                setup.galleryButtonText = "Gallery"
            }
        }
        setup.galleryIcon = R.drawable.ic_media
        setup.cameraIcon = R.drawable.ic_camera
    }

    private fun haspermissionsimage(): Boolean {
        return EasyPermissions.hasPermissions(this@ForumNewActivity, *manifest_image)
    }

    /**
     * rc_permissions_image links this method to the camera/storage request below. After a grant
     * EasyPermissions calls it again, so the picker opens without a second tap.
     */
    @AfterPermissionGranted(rc_permissions_image)
    fun pilihGambar() {
        if (haspermissionsimage()) {
            // customize must run on setup before build, since the dialog is built from this setup.
            val setup = PickSetup(false)
            customize(setup)
            imagePicker = PickImageDialog.build(setup)
            imagePicker?.show(this@ForumNewActivity)
        } else {
            val context: Context = this@ForumNewActivity
            val msg = when (readLang(context)) {
                "id" -> {
                    "Aplikasi ini membutuhkan akses KAMERA dan MEDIA PENYIMPANAN untuk MENGIRIM GAMBAR postingan forum."
                }
                else -> {
                    "This app requires CAMERA and STORAGE MEDIA access to SEND PICTURES of forum posts."
                }
            }
            EasyPermissions.requestPermissions(
                this,
                msg, rc_permissions_image,
                *manifest_image
            )
        }
    }

    override fun onStop() {
        // Both fields are set together in the granted branch of startTrackingLocation, so when the
        // client is null nothing is removed.
        mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // EasyPermissions learns the outcome, and fires onPermissionsGranted, onPermissionsDenied
        // and the @AfterPermissionGranted methods, only through this forwarding.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(
            requestCode, permissions, grantResults, this
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker dialog gets camera and gallery results only through this forwarding.
        // imagePicker is null until the picker has been opened once.
        if (imagePicker != null) {
            imagePicker!!.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Left empty: running the guarded action again is handled by the @AfterPermissionGranted
    // methods.
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Only when some permission is permanently denied does it open the app settings dialog; an
        // ordinary denial does nothing, and the next tap or screen start asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show();
        }
    }

    override fun onPickResult(r: PickResult) {
        // On success the bitmap is saved in a BISI subfolder of the app's external Pictures
        // folder, named by the current time in milliseconds plus .jpg; on error its message is
        // shown in a long toast.
        if (r.error == null) {
            val direktori = File(
                this@ForumNewActivity
                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "BISI"
            )

            // mkdirs also returns false when the folder already exists, so this line is logged on
            // every pick after the first.
            if (!direktori.mkdirs()) {
                Timber.tag("pickimage").d("Directory not created")
            }

            val mediaStorageDir = File(direktori.absolutePath)
            // Both branches build the same timestamped file name and hand it to saveBitmap; the
            // first only tries mkdirs once more and logs its result.
            if (!mediaStorageDir.exists()) {
                Timber.e(mediaStorageDir.mkdirs().toString())
                val mediaFile = File(
                    mediaStorageDir,
                    System.currentTimeMillis().toString() + ".jpg"
                )
                saveBitmap(r.bitmap, mediaFile.absolutePath)
            } else {
                val mediaFile = File(
                    mediaStorageDir,
                    System.currentTimeMillis().toString() + ".jpg"
                )
                saveBitmap(r.bitmap, mediaFile.absolutePath)
            }
        } else {
            Toast.makeText(this@ForumNewActivity, r.error?.message, Toast.LENGTH_LONG).show()
        }
    }


    // Writes the bitmap at JPEG quality 100 to path and points filePosting at it, then asks
    // ImageUtils.instant for a bitmap from that file; if one comes back, it is written over the
    // same path and Glide shows the file in ivPosting. Without that second bitmap the file stays
    // saved but no preview is loaded. A null bitmap does nothing.
    private fun saveBitmap(bitmap: Bitmap?, path: String) {
        if (bitmap != null) {
            var out: FileOutputStream? = null
            var tempPhotoImage: Bitmap? = null

            try {

                out = FileOutputStream(path)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                // filePosting changes before the second write, so if a later step throws it still
                // points at the file written so far.
                filePosting = File(path)

                tempPhotoImage = ImageUtils.instant?.getCompressedBitmap(path)

                if (tempPhotoImage != null) {
                    out = FileOutputStream(path)
                    tempPhotoImage.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    GlideApp.with(this@ForumNewActivity)
                        .load(filePosting)
                        .placeholder(R.drawable.placeholder)
                        .into(findViewById<ImageView>(R.id.ivPosting))
                }

            } catch (e: Exception) {
                // Any failure is only printed; the user gets no message.
                e.printStackTrace()

            } finally {
                // Runs on success and failure alike and closes out if a stream was opened.
                try {
                    if (out != null) {
                        out.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onDestroy() {
        // The presenter is detached before the activity is torn down.
        presenter?.detach()
        super.onDestroy()
    }

    /**
     * Builds the room picker. Tapping a row copies its txtlist text into tvCaptionRoom and its
     * hidden txtid text into tvIdRoom, which ivSend reads as the room id.
     */
    override fun onForumRoom(datas: List<ForumRoomModel>) {
        // The room list has arrived, so the loading layer is hidden.
        val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
        layLoading.hideView()

        val context: Context = this@ForumNewActivity
        val dialogBuilder = AlertDialog.Builder(context)
        val inflater: LayoutInflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.custom_dialog_list, null)

        val dialogHeader: TextView = dialogView.findViewById(R.id.header_dialog)
        when (readLang(context)) {
            "id" -> {
                dialogHeader.text = "Daftar Room Chat"
            }
            else -> {
                dialogHeader.text = "List Room Chat"
            }
        }

        // Rows come from ForumNewRoomAdapter; the click handler reads their txtlist and txtid
        // views, so the row layout must contain both.
        val roomAdapter = ForumNewRoomAdapter(this@ForumNewActivity, datas)
        dialogView.findViewById<ListView>(R.id.list).adapter = roomAdapter

        dialogView.findViewById<ListView>(R.id.list).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val tvCaption: TextView = view.findViewById(R.id.txtlist)
                val tvHiddenID: TextView = view.findViewById(R.id.txtid)

                val tvCaptionRoom = findViewById<TextView>(R.id.tvCaptionRoom)
                tvCaptionRoom.text = tvCaption.text.toString()
                val tvIdRoom = findViewById<TextView>(R.id.tvIdRoom)
                tvIdRoom.text = tvHiddenID.text.toString()

                if(alertDialogObject != null) {
                    alertDialogObject!!.dismiss()
                }
            }

        // Cancelling with back or an outside touch also goes through alertDialogObject and leaves
        // tvIdRoom unchanged.
        dialogBuilder.setCancelable(true)
        dialogBuilder.setOnCancelListener {
            if(alertDialogObject != null) {
                alertDialogObject!!.dismiss()
            }
        }

        dialogBuilder.setView(dialogView)
        // Stored before show so the row click and cancel handlers can dismiss it.
        alertDialogObject = dialogBuilder.create()
        alertDialogObject?.show()
        alertDialogObject?.subscribeToLifecycleEvents(this@ForumNewActivity)
    }

    override fun onBackPressed() {
        // Back does not call super; it returns RESULT_CANCELED with an empty Intent and finishes.
        val data = Intent()
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    override fun onForumSent(datas: ForumModel) {
        // The send request has finished, so the loading layer shown by ivSend is hidden.
        val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
        layLoading.hideView()

        val context: Context = this@ForumNewActivity

        val title = when (readLang(context)) {
            "id" -> {
                "Informasi"
            }
            else -> {
                "Information"
            }
        }
        val msg = when (readLang(context)) {
            "id" -> {
                "Postingan anda telah terkirim"
            }
            else -> {
                "Your post has been sent"
            }
        }

        // Only the Oke button finishes the screen with RESULT_OK; dismissing the dialog any other
        // way leaves the user on this screen.
        val dialog = AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("Oke") { d, _ ->
                d.dismiss()
                // datas goes into the Intent through ForumModel's Parcelable implementation.
                val data = Intent()
                // The caller reads the post back under paramName.
                data.putExtra(paramName, datas)
                setResult(Activity.RESULT_OK, data)
                this@ForumNewActivity.finish()
            }
            .show()
        dialog.subscribeToLifecycleEvents(this@ForumNewActivity)
    }
}
