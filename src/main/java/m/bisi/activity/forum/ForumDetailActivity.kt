/*
 * Shows one forum post with its comments, and lets the user like it, add a comment with an
 * optional picture, and get live updates. onCreate puts the forum id into tvId, builds the adapter
 * and presenters (only when a login is stored), requests the post and connects the push channel.
 * onForumDetail writes the forum key into tvForumKey; the comment list, paging and send calls all
 * read that key, so sending is only wired up once the post has arrived. The page counter is shared
 * by the first-page and paging callbacks. A picked image goes through a permission check, the
 * picker dialog, onPickResult, saveBitmap and loadImage, which sets filePosting for the next send.
 */
package m.bisi.activity.forum

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aksamedia.pickimage.bean.PickResult
import com.aksamedia.pickimage.bundle.PickSetup
import com.aksamedia.pickimage.dialog.PickImageDialog
import com.aksamedia.pickimage.listeners.IPickResult

import es.dmoral.toasty.Toasty

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_forum_detail.*

import m.bisi.R
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.hideView
import m.bisi.subscribeToLifecycleEvents
import m.bisi.library.EndlessRecyclerViewScrollListener
import m.bisi.library.ImageUtils
import m.bisi.library.pusher.PusherForumChannelView
import m.bisi.library.pusher.PusherForumConnectionView
import m.bisi.library.pusher.PusherForumEventView
import m.bisi.library.pusher.PusherForumPresenter

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Acts as the view for the post and comment presenters, the receiver of permission results, and
 * the receiver of picker results.
 */
class ForumDetailActivity : AppCompatActivity(), ForumDetailView, ForumKomenView, EasyPermissions.PermissionCallbacks,
    IPickResult {
    private var adapter: ForumDetailAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var presenter: ForumDetailPresenter? = null
    private var pusherForumPresenter: PusherForumPresenter? = null
    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    private var presenterKomen: ForumKomenPresenter? = null
    /**
     * Number of comment pages received so far, used as the index of the next page to request.
     * After the first list response it is 1, so the first scroll load asks for page 1.
     */
    private var page = 0
    private var imagePicker: PickImageDialog? = null
    /**
     * Image to attach to the next comment, or null for none. It is only changed through loadImage.
     */
    private var filePosting: File? = null
    companion object {
        /**
         * Extra holding the forum id. If an extra "from" is also present, the source label shows
         * the notification text.
         */
        const val paramIntentId = "idForum"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forum_detail)
        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, 2)
        if(readLang(this) == "id") etKomentar.hint = "Tulis Disini" else etKomentar.hint = "Type Here"
        // A "data_id" extra is read first; if paramIntentId is also present it overwrites tvId.
        // tvId's text is the id used for the detail request and for filtering push events.
        intent.extras?.let {
            val id = it.getString("data_id")
            id?.let { tvId.text = id
                tvFrom.text = getString(R.string.notif)}
        }
        intent.getStringExtra(paramIntentId)?.let {
            tvId.text = it
            if (intent.hasExtra("from")) {
                tvFrom.text = getString(R.string.notif)
            }else{
                tvFrom.text = getString(R.string.intent)
            }
        }
        // Everything below runs only when a stored login exists; otherwise no adapter, presenter
        // or push connection is created.
        readLogin(this)?.let {
            tvPhone.text = it.phone
            // The adapter's callback builds a new ForumLikePresenter for each like and merges the
            // returned like into the list through addDataLike.
            adapter = ForumDetailAdapter(it.phone, ArrayList()){
                layLoading.showView()
                ForumLikePresenter().apply {
                    attachView(object : ForumLikeView {
                        override fun onForumLike(datas: ForumLikeModel) {
                            layLoading.hideView()
                            adapter?.addDataLike(datas)
                        }
                    },this@ForumDetailActivity)
                }.doForumLike(it.key,
                    onError ={ layLoading.hideView()
                        Toasty.warning(this,  it.message.toString()).show()},
                    onFailed = { layLoading.hideView()
                        Toasty.error(this,  it.message.toString()).show()})
            }
            layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerForumDetail.layoutManager = layoutManager
            recyclerForumDetail.adapter = adapter
            // The presenter is attached before the request so that its result can reach
            // onForumDetail.
            presenter = ForumDetailPresenter().also { it.attachView(this, this) }
            layLoading.showView()
            presenter?.doForumDetail(tvId.text.toString(),
                onError ={ layLoading.hideView()
                    Toasty.warning(this,  it.message.toString()).show()},
                onFailed = { layLoading.hideView()
                    Toasty.error(this,  it.message.toString()).show()})
            ivFile.setOnClickListener { pilihGambar() }
            // An empty path clears the attachment and hides its card.
            ivClose.setOnClickListener{loadImage("")}
            pusherForumPresenter = PusherForumPresenter()
            pusherForumPresenter?.attachView(this, object : PusherForumEventView{
                override fun pusherEventTanggapan(data: ForumKomenModel) {
                    layPusherStatus.hideView()
                    // Only comments by other phones on this forum are inserted at position 1. The
                    // user's own comment is already inserted by onForumKomenAdd.
                    if (data.phone != tvPhone.text && data.forum_id.toString() == tvId.text.toString())adapter?.addData(1,data)
                    return
                }

                // A new-forum event only hides the status banner; nothing is added to this screen.
                override fun pusherEventNew(data: ForumModel) {
                    layPusherStatus.hideView()
                    return
                }

                override fun pusherEventLike(data: ForumLikeModel) {
                    layPusherStatus.hideView()
                    if(data.phone != tvPhone.text && data.forum_id.toString() == tvId.text.toString())adapter?.addDataLike(data)

                }
            },object : PusherForumChannelView{
                override fun pusherOnSubscriptionSucceeded(channelName: String) {
                    layPusherStatus.hideView()
                }
            }, object : PusherForumConnectionView{
                // The status banner shows the message while disconnected or on error, and is
                // hidden by a connect, a subscription or any received event.
                override fun pusherNotConnected(message: String) {
                    layPusherStatus.showView()
                    tvPusherStatus.text = message
                }

                override fun pusherConnected() {
                    layPusherStatus.hideView()
                }

                override fun pusherErrorConnected(message: String, code: String) {
                    layPusherStatus.showView()
                    tvPusherStatus.text = message
                }
            })
            // The channel is opened with the stored login's token.
            pusherForumPresenter?.connectPusher(it.mytoken)
        }
    }

    override fun onDestroy() {
        // presenterKomen is still null if the post never loaded; the safe calls cover that case.
        presenter?.detach()
        presenterKomen?.detach()
        pusherForumPresenter?.detach()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied,
        // and reruns methods annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Camera and gallery results are passed to the picker dialog, which then reports back
        // through onPickResult.
        if (imagePicker != null) imagePicker?.onActivityResult(requestCode,resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Nothing to do here, because the annotation on pilihGambar reruns it once permission is
     * granted.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) { }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Only a permanent denial opens the app settings dialog; an ordinary denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            val settingsDialog = AppSettingsDialog.Builder(this).build()
            settingsDialog.show()
        }
    }

    override fun onPickResult(r: PickResult) {
        if (r.error == null) {
            // Images are stored under the app-specific Pictures/BISI directory. mkdirs returns
            // false when the directory already exists, so the debug log also appears in that
            // normal case.
            val mediaStorageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"BISI")
            if (!mediaStorageDir.mkdirs())Timber.tag("pickimage" ).d("Directory not created")
            val  newfile = File(mediaStorageDir.absolutePath)
            // Both branches write to a file named by the current milliseconds, such as
            // BISI/<millis>.jpg, so each pick gets a new file.
            if (!newfile.exists()) {
                Timber.e(newfile.mkdirs().toString())
                val destination = File(newfile, "${System.currentTimeMillis()}.jpg")
                saveBitmap(r.bitmap,destination.absolutePath)
            } else {
                val destination = File(newfile, "${System.currentTimeMillis()}.jpg")
                saveBitmap(r.bitmap,destination.absolutePath)
            }
        } else Toast.makeText(this, r.error?.message, Toast.LENGTH_LONG).show()
    }

    // Writes the picked image at full quality, then overwrites it with the compressed version
    private fun saveBitmap(bitmap: Bitmap?, path:String){
        // A null bitmap leaves the current attachment unchanged.
        if( bitmap != null){
            try {
                var out: FileOutputStream? = null
                try {
                    out = FileOutputStream(path)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                    // The compressed bitmap is read back from the file just written. If it is
                    // null, the full-quality file remains but loadImage is not called, so nothing
                    // is attached.
                    val bitmapTaken = ImageUtils.instant?.getCompressedBitmap(path)
                    if (bitmapTaken != null){
                        // The first stream is closed before reopening the same path, which
                        // truncates the file before the compressed image is written.
                        out.close()
                        out = FileOutputStream(path)
                        bitmapTaken.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        loadImage(path)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                } finally {
                    try {
                        out?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs again automatically when every permission requested with this code has been granted.
     */
    @AfterPermissionGranted(rc_permissions_image)
    fun pilihGambar(){
        // Without permission, this requests it with a rationale in the user's language; the dialog
        // opens only on a later call.
        if(haspermissionsimage()){
            val setup = PickSetup(false)
            customize(setup)
            imagePicker = PickImageDialog.build(setup)
            imagePicker?.show(this)
        }else{
            val message = if(readLang(this) == "id"){
                "Aplikasi ini membutuhkan akses KAMERA dan MEDIA PENYIMPANAN untuk MENGIRIM GAMBAR komentar forum."
            }else{
                "This app requires CAMERA and STORAGE MEDIA access to SUBMIT PICTURES for forum comments."
            }
            EasyPermissions.requestPermissions(this,message,rc_permissions_image,*manifest_image)
        }
    }
    private fun customize(setup: PickSetup) {
        // Every label is Indonesian when readLang returns "id" and English otherwise. The colours
        // are fixed.
        setup.title = if(readLang(this) == "id") "Pilih Gambar" else "Choose Picture"
        setup.titleColor = Color.parseColor("#00AAB5")
        setup.backgroundColor = Color.parseColor("#FFFFFF")
        setup.progressText = if(readLang(this) == "id")  "Sedang memproses" else "Processing Image"
        setup.progressTextColor = Color.parseColor("#00AAB5")
        setup.cancelText = if(readLang(this) == "id")  "Batal" else "Cancel"
        setup.cancelTextColor = Color.parseColor("#00AAB5")
        setup.buttonTextColor = Color.parseColor("#394546")
        setup.cameraButtonText = if(readLang(this) == "id")  "Kamera" else "Camera"
        setup.galleryButtonText = if(readLang(this) == "id")  "Galeri" else "Gallery"
        setup.galleryIcon = R.drawable.ic_media
        setup.cameraIcon = R.drawable.ic_camera
    }

    /**
     * For an empty path File("").name is empty, so the labels are blank, filePosting becomes null
     * and the card hides. Any other path is attached as is, without checking that the file exists.
     */
    private fun loadImage(url : String){
        tvFilename.text = File(url).name
        tvFilepath.text = url
        if (url == ""){
            filePosting = null
            cardFile.hideView()
        }
        else{
            filePosting = File(url)
            cardFile.showView()
        }
    }

    private fun haspermissionsimage(): Boolean = EasyPermissions.hasPermissions(this, *manifest_image)
    /**
     * The post is placed at position 0. Its key, stored in tvForumKey, drives every later comment
     * request; the first list request uses page, which is still 0.
     */
    override fun onForumDetail(datas: ForumModel) {
        layLoading.hideView()
        tvForumKey.text = datas.key
        adapter?.addData(0,datas)
        presenterKomen = ForumKomenPresenter().also { it.attachView(this, this) }
        layLoading.showView()
        presenterKomen?.doForumKomenList(tvForumKey.text.toString(),page,
            onError ={ layLoading.hideView()
                Toasty.warning(this,  it.message.toString()).show()},
            onFailed = { layLoading.hideView()
                Toasty.error(this,  it.message.toString()).show()})
        // The send button works only after the post has loaded, because this listener is set here.
        ivSend.setOnClickListener{
            val dialog = AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(if(readLang(this) == "id") "Informasi" else "information")
                .setMessage(if(readLang(this) == "id") "Anda yakin ingin mengirim ini?" else "Are you sure you want to send this?")
                .setPositiveButton(if(readLang(this) == "id") "Kirim" else "Send") { i, _ ->
                    i.dismiss()
                    layLoading.showView()
                    // Sends the comment text and filePosting, which is null when no image is
                    // attached.
                    presenterKomen?.doForumKomenAdd(tvForumKey.text.toString(), etKomentar.text.toString(),filePosting,
                        onError ={ layLoading.hideView()
                            Toasty.warning(this,  it.message.toString()).show()},
                        onFailed = { layLoading.hideView()
                            Toasty.error(this, it.message.toString()).show()})
                }
                .setNegativeButton(if(readLang(this) == "id") "Batal" else "Cancel") { i, _ ->
                    i.dismiss()
                }.show()
            dialog.subscribeToLifecycleEvents(this)
        }
    }

    override fun onForumKomenAdd(datas: ForumKomenModel) {
        layLoading.hideView()
        // The new comment goes to position 1, directly under the post. The attachment and text box
        // are then cleared.
        adapter?.addData(1,datas)
        loadImage("")
        etKomentar.setText("")
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
            // toggleSoftInput flips the keyboard state, so a keyboard left open after typing is
            // closed.
            toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }

    }


    override fun onForumKomenList(datas: List<ForumKomenModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        // page is incremented before any scroll load can fire, so the next request asks for the
        // following page.
        page++
        adapter?.addDatas(1,datas)
        // The endless-scroll listener is added only when the response reports more pages. Its own
        // pg argument is ignored in favour of the activity's page counter.
        if(isLoadMore) layoutManager?.let {
            scrollListener = object : EndlessRecyclerViewScrollListener(it) {
                override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                    layLoadingPaging.showView()
                    presenterKomen?.doForumKomenPaging(tvForumKey.text.toString(),page)
                }
            }
            scrollListener?.let { listener -> recyclerForumDetail.addOnScrollListener(listener) }
        }
    }

    override fun onForumKomenPaging(datas: List<ForumKomenModel>, isLoadMore: Boolean) {
        layLoadingPaging.hideView()
        page++
        adapter?.let { it.addDatas(it.itemCount, datas) }
        // When the server reports no more pages, the listener is removed so that scrolling stops
        // requesting pages.
        if(!isLoadMore) scrollListener?.let { recyclerForumDetail.removeOnScrollListener(it) }
    }
}
