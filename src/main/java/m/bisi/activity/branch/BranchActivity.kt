/*
 * Shows branch offices from BranchPresenter in a RecyclerView, with per-row actions to open a map,
 * place a call, or share. onCreate sets up the drawer, toolbar, bottom bar and caption, then
 * initLoad wires the adapter's click lambdas and starts the load behind a loading panel. Calling
 * needs CALL_PHONE: the tapped row's number is kept in telepon, and requestPermissions either
 * dials at once or asks through EasyPermissions, which reruns it after a grant. Results arrive
 * through onBranchList or the two error lambdas, and each path hides the loading panel.
 */
package m.bisi.activity.branch

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_branch.*
import m.bisi.R
import m.bisi.fromHtml
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class BranchActivity : AppCompatActivity(), BranchView, EasyPermissions.PermissionCallbacks {
    private var adapter : BranchAdapter? = null
    /**
     * Created in initLoad and attached with this activity as both view and Context.
     */
    private var presenter : BranchPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_branch)

        val activity = this

        // navigation drawer
        setupSideMenu(activity, activity.drawerLayout)

        //toolbar
        setupToolBar(activity.layToolbar, activity, activity.drawerLayout)

        //bottom bar
        setupBottomBar(activity.bottomNavigation, activity, -1)

        // Only an exact "id" result gives the Indonesian caption; any other value gives English.
        if (readLang(this)=="id") activity.tvCaption.text="Kantor Cabang" else activity.tvCaption.text="Branch Office"


        initLoad() // load view model
    }

    /**
     * Replaces the adapter's data with the loaded list.
     */
    override fun onBranchList(datas: List<BranchModel>) {
        layLoading.hideView() // hide loading panel
        adapter?.setDatas(datas)
    }

    override fun onBackPressed() { mulaiActivityHome() }

    // easy permission
    companion object { private val PERMISSIONS = arrayOf(Manifest.permission.CALL_PHONE); private const val RC_CALL_PHONE = 505 }
    /**
     * Holds the number from the last tapped call button, which requestPermissions reads, including
     * when it is rerun after a grant.
     */
    private var telepon = ""
    private fun hasPermissions(): Boolean { return EasyPermissions.hasPermissions(this, *PERMISSIONS) }

    /**
     * EasyPermissions reruns this once the RC_CALL_PHONE request is granted, so the call goes ahead
     * without another tap.
     */
    @AfterPermissionGranted(value = RC_CALL_PHONE)
    fun requestPermissions() {
        if (hasPermissions()) {
            // Spaces are stripped, then the number is encoded, so "0341 123" becomes
            // "tel:0341123"; a failure to start the call shows an error toast instead of crashing.
            try { mulaiActivity(Intent(Intent.ACTION_CALL).apply { data = Uri.parse("tel:${Uri.encode(telepon.replace(" ", ""))}") }) }
            catch (e: Exception) { Toasty.error(this,"Error: $e").show() }
        }
        else EasyPermissions.requestPermissions(this, "Aplikasi harus akses PANGGILAN TELEPON, untuk langsung menelfon nomor kantor cabang." , RC_CALL_PHONE, *PERMISSIONS) }

    private fun initLoad(){
        // The three lambdas follow the adapter's constructor order and are marked by their own
        // comments as the map, call and share handlers.
        adapter = BranchAdapter(ArrayList(), // menambahkan model dan onClick
                { data -> //click map
                    val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${data.lat},${data.lng}?q=${data.lat},${data.lng}(${data.judul})"))
                    // For lat -7.9, lng 112.6 and judul "X", the URI is
                    // "geo:-7.9,112.6?q=-7.9,112.6(X)", which centers the map on the office and
                    // labels the pin.
                    mulaiActivity(mapIntent) },
                {data->
                    telepon = data.telepon // nomor telepon
                    // telepon must be set first because requestPermissions reads the field rather
                    // than taking an argument.
                    requestPermissions() }, // request permission
                {d-> // button share
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // detail is passed through fromHtml so markup does not appear in the
                        // shared text.
                        type = "text/plain";putExtra(Intent.EXTRA_TEXT, "${d.judul}\nAlamat :${d.detail.fromHtml()}\nTelpon/fax :${d.telepon}\nhttps://play.google.com/store/apps/details?id=m.bisi")
                    }
                    // The chooser lets the user pick the target app each time instead of using a
                    // default.
                    val shareIntent = Intent.createChooser(sendIntent, "Share")
                    mulaiActivity(shareIntent)
                } )

        // recycler view
        recyclerBranch.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        recyclerBranch.adapter = adapter

        // attach to mvp
        presenter = BranchPresenter().apply { attachView(this@BranchActivity, this@BranchActivity) }
        // The panel stays visible until one of the three presenter results hides it.
        layLoading.showView()  // show loading panel
        // do presenter
        presenter?.doBranch(
                {
                    // The first lambda shows a warning toast and the second an error toast, each
                    // with the model's message.
                    layLoading.hideView() // hide loading panel
                    Toasty.warning(this, "${it.message}").show() }
                , {
            layLoading.hideView() // hide loading panel
            Toasty.error(this, "${it.message}").show() })
    }


    //Manage Permissions Callbacks
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions dispatch to the granted/denied callbacks and to the
        // @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Once a permission is permanently denied, the system no longer prompts, so the only
        // option left is the app settings screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) { AppSettingsDialog.Builder(this).build().show() } }

    /**
     * Left empty because the annotated requestPermissions already places the call after a grant.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) { }
}
