/*
 * Shows a paged list of stores that can be filtered by province and then by city, and lets the
 * user reach a store by WhatsApp, phone call or map. onCreate wires the list and a TokoPresenter
 * and makes the first load. The presenter answers through the TokoView callbacks: onProvince and
 * onCity open a searchable picker dialog, and onTokoList and onTokoPaging fill the list. The
 * current filter lives in the id and caption text views. The page field counts finished loads, so
 * each paging request asks for the next page. Calling needs CALL_PHONE, which EasyPermissions
 * requests while the chosen number waits in telepon.
 */
package m.bisi.activity.alamattoko

import android.Manifest
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_toko.*

import m.bisi.R
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.setupBottomBar
import m.bisi.readLang
import m.bisi.mulaiActivityHome
import m.bisi.mulaiActivity
import m.bisi.hideView
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents
import m.bisi.library.EndlessRecyclerViewScrollListener

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class TokoActivity : AppCompatActivity(), TokoView, SearchView.OnQueryTextListener,
                        SearchView.OnCloseListener, EasyPermissions.PermissionCallbacks {

    companion object {
        private const val RC_CALL_PHONE = 505
        private val PERMISSIONS = arrayOf(Manifest.permission.CALL_PHONE)
    }

    /**
     * Attached in onCreate and detached in onDestroy, so it only calls back into this activity
     * while the activity is alive.
     */
    internal var presenter: TokoPresenter? = null
    private var adapter: TokoAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Holds the endless-scroll listener now on recyclerToko, so onTokoList and onTokoPaging can
     * take it off again.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    /**
     * These three fields point at the most recently opened picker dialog; onQueryTextChange
     * filters through recyclerViewLokasi, and the pick handlers dismiss alertDialog.
     */
    private var searchView: SearchView? = null
    private var recyclerViewLokasi: RecyclerView? = null
    private var alertDialog: AlertDialog? = null

    /**
     * Next page to request: bacaData resets it to 0 and each list or paging callback adds one, so
     * after the first load it is 1 and the first scroll asks for page 1.
     */
    private var page: Int = 0
    /**
     * The number picked in showPhone is kept here because requestPermissions takes no arguments
     * and may run later, after the grant.
     */
    private var telepon: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toko)

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, -1)

        // Any language value other than "id" falls back to English text.
        if (readLang(this) == "id") {
            tvCaption.text = "Daftar Toko"
            tvCaptionProvinsi.text = "Pilih Provinsi"
            tvCaptionKota.text = "Pilih Kota"
        } else {
            tvCaption.text = "Store List"
            tvCaptionProvinsi.text = "Select province"
            tvCaptionKota.text = "Select city"
        }

        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerToko.layoutManager = layoutManager

        adapter = TokoAdapter(ArrayList(), { showWhatsApp(it) }, { showPhone(it) }, { showMap(it) })
        recyclerToko.adapter = adapter

        presenter = TokoPresenter()
        presenter?.attachView(this, this)

        // The first load uses whatever the id views hold at start; an empty id makes bacaData send
        // an empty filter.
        bacaData(tvIdProvinsi.text.toString(), tvCaptionProvinsi.text.toString(),
            tvIdKota.text.toString(), tvCaptionKota.text.toString())

        cardKota.setOnClickListener {
            // A city list needs a province id, and an empty tvIdProvinsi means no province has
            // been picked yet.
            if (tvIdProvinsi.text == "") {
                if (readLang(this) == "id") {
                    Toasty.warning(this, "Harap pilih PROVINSI").show()
                } else {
                    Toasty.warning(this, "Select province please").show()
                }
            } else {
                layLoading.showView()
                // The id text comes from it.id.toString() in onProvince, so it parses back to the
                // Int id. Both failure lambdas hide the loader, and a success arrives in onCity.
                presenter?.doCity(tvIdProvinsi.text.toString().toInt(), {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString(), Toasty.LENGTH_LONG).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(this, it.message.toString(), Toasty.LENGTH_LONG).show()
                })
            }
        }

        cardProvinsi.setOnClickListener {
            layLoading.showView()
            presenter?.doProvince({
                layLoading.hideView()
                Toasty.warning(this, it.message.toString(), Toasty.LENGTH_LONG).show()
            }, {
                layLoading.hideView()
                Toasty.error(this, it.message.toString(), Toasty.LENGTH_LONG).show()
            })
        }
    }

    override fun onDestroy() {
        // Detaching before super releases the presenter's hold on this view before the activity is
        // torn down.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back always goes to mulaiActivityHome instead of the default finish.
        mulaiActivityHome()
    }

    /**
     * Picking a province updates its caption and id, clears the city because it belonged to the
     * old province, reloads from page 0 and closes the dialog.
     */
    override fun onProvince(datas: List<LokasiModel>) {

        layLoading.hideView()

        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_searchlist, null)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = dialogView.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        // Clearing focus and hiding the soft input keep the keyboard from covering the list as
        // soon as the dialog opens.
        searchView?.clearFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)

        recyclerViewLokasi = dialogView.findViewById(R.id.recyclerView)
        recyclerViewLokasi?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter is given two separate copies of the list, so filtering never changes the
        // datas passed in by the presenter.
        val adap = LokasiAdapter(ArrayList(datas), ArrayList(datas)) {
            tvCaptionProvinsi.text = it.ucword
            tvIdProvinsi.text = it.id.toString()

            if (readLang(this) == "id") {
                tvCaptionKota.text = "Pilih Kota"
                // An empty tvIdKota makes bacaData send an empty city filter.
                tvIdKota.text = ""
            } else {
                tvCaptionKota.text = "Select City"
                tvIdKota.text = ""
            }

            bacaData(tvIdProvinsi.text.toString(), tvCaptionProvinsi.text.toString(),
                tvIdKota.text.toString(), tvCaptionKota.text.toString())
            alertDialog?.dismiss()
        }
        recyclerViewLokasi?.adapter = adap

        builder.setView(dialogView)
        builder.setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close") {
                dialog, _ -> alertDialog?.dismiss()
        }
        // The dialog is kept in a field because the item lambda above and the Close button both
        // need to dismiss it.
        alertDialog = builder.create()
        alertDialog?.show()
        alertDialog?.let { subscribeToLifecycleEvents(it, this) }
    }

    /**
     * Works like onProvince, except a pick sets only the city and keeps the chosen province.
     */
    override fun onCity(datas: List<LokasiModel>) {

        layLoading.hideView()

        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_searchlist, null)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = dialogView.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        searchView?.clearFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)

        recyclerViewLokasi = dialogView.findViewById(R.id.recyclerView)
        recyclerViewLokasi?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adap = LokasiAdapter(ArrayList(datas), ArrayList(datas)) {
            tvCaptionKota.text = it.ucword
            tvIdKota.text = it.id.toString()

            bacaData(tvIdProvinsi.text.toString(), tvCaptionProvinsi.text.toString(),
                tvIdKota.text.toString(), tvCaptionKota.text.toString())
            alertDialog?.dismiss()
        }
        recyclerViewLokasi?.adapter = adap

        builder.setView(dialogView)
        builder.setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close") {
                dialog, _ -> alertDialog?.dismiss()
        }
        alertDialog = builder.create()
        alertDialog?.show()
        alertDialog?.let { subscribeToLifecycleEvents(it, this) }
    }

    /**
     * Replaces the whole list with the first page of a fresh query.
     */
    override fun onTokoList(datas: List<TokoModel>, isLoadMore: Boolean) {
        layLoading.hideView()
        page++

        adapter?.setDatas(datas)

        // The old list's listener goes first. A new one is attached only when the server reports
        // more data; otherwise the list stays a single page.
        scrollListener?.let { old -> recyclerToko.removeOnScrollListener(old) }
        if (isLoadMore) {
            layoutManager?.let {
                // The listener's own pg count is ignored; pagingData requests the activity's page
                // field instead.
                scrollListener = object : EndlessRecyclerViewScrollListener(it) {
                    override fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView) {
                        layLoadingPaging.showView()
                        pagingData(tvIdProvinsi.text.toString(), tvCaptionProvinsi.text.toString(),
                            tvIdKota.text.toString(), tvCaptionKota.text.toString())
                    }
                }
                scrollListener?.let { recyclerToko.addOnScrollListener(it) }
            }
        }
    }

    /**
     * Appends the next page. When the server reports no more data, the scroll listener is removed
     * so further scrolling sends no requests.
     */
    override fun onTokoPaging(datas: List<TokoModel>, isLoadMore: Boolean) {

        layLoadingPaging.hideView()
        page++

        adapter?.addDatas(datas)
        if (!isLoadMore) {
            scrollListener?.let { recyclerToko.removeOnScrollListener(it) }
        }
    }

    /**
     * Submitting only drops focus, and so the keyboard; returning false leaves the default
     * SearchView handling in place.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        searchView?.clearFocus()
        return false
    }

    /**
     * Each keystroke filters whichever picker list is open, and an empty query passes "" to
     * filter.
     */
    override fun onQueryTextChange(s: String): Boolean {
        recyclerViewLokasi?.adapter?.let {
            if (TextUtils.isEmpty(s)) {
                (it as LokasiAdapter).filter("")
            } else {
                (it as LokasiAdapter).filter(s)
            }
        }
        return false
    }

    override fun onClose(): Boolean {
        return false
    }

    /**
     * Starts a fresh query from page 0. Each filter is sent as "id-caption", for example id "12"
     * with caption "Jawa" becomes "12-Jawa", or "" when no id is set. Results arrive in
     * onTokoList.
     */
    private fun bacaData(idProv: String, prov: String, idCity: String, city: String) {
        page = 0

        val prv = if (idProv == "") "" else "$idProv-$prov"
        val cty = if (idCity == "") "" else "$idCity-$city"

        layLoading.showView()
        presenter?.doTokoList(page, prv, cty, {
            layLoading.hideView()
            Toasty.warning(this, it.message.toString()).show()
        }, {
            layLoading.hideView()
            Toasty.error(this, it.message.toString()).show()
        })
    }

    /**
     * Uses the same filter format, but keeps the current page and passes no failure callbacks. The
     * paging loader is hidden in onTokoPaging.
     */
    internal fun pagingData(idProv: String, prov: String, idCity: String, city: String) {
        val prv = if (idProv == "") "" else "$idProv-$prov"
        val cty = if (idCity == "") "" else "$idCity-$city"
        layLoadingPaging.showView()
        presenter?.doTokoPaging(page, prv, cty)
    }

    private fun showWhatsApp(data: TokoModel) {
        data.whatsapp?.let {
            val postLink = "https://wa.me/${it.replace(" ", "")}"
            val browse = Intent(Intent.ACTION_VIEW).setData(Uri.parse(postLink))
            mulaiActivity(browse)
        }
    }

    private fun showPhone(data: TokoModel) {
        // A store with no phone number does nothing.
        data.phone?.let {
            telepon = it
            requestPermissions()
        }
    }

    private fun showMap(data: TokoModel) {
        // Builds a geo URI centred on the coordinates, with a query that labels the pin with the
        // store name in parentheses.
        val gmmIntentUri = Uri.parse("geo:${data.latitude},${data.longitude}?q=${data.latitude},${data.longitude}(${data.name})")
        mulaiActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
    }

    private fun hasPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *PERMISSIONS)
    }

    /**
     * Called with no arguments both from showPhone and, through the annotation, again by
     * EasyPermissions once RC_CALL_PHONE is granted, so the number to dial must already be in
     * telepon.
     */
    @AfterPermissionGranted(RC_CALL_PHONE)
    fun requestPermissions() {
        // Once permission is held, this dials at once with ACTION_CALL. The number has its spaces
        // removed and is URI-encoded, and any exception is shown as a toast instead of being
        // thrown.
        if (hasPermissions()) {
            try {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:" + Uri.encode(telepon.replace(" ", "")))
                mulaiActivity(intent)
            } catch (e : Exception) {
                Toasty.error(this, "Error: $e").show()
            }
        } else {
            var rationale: String
            if (readLang(this) == "id") {
                rationale = "Aplikasi harus akses PANGGILAN TELEPON, untuk langsung menelfon nomor toko."
            } else {
                rationale = "The application must access PHONE CALLS, to directly call the store number."
            }

            // If the user grants the request, EasyPermissions calls this annotated method again,
            // and it then takes the dialing branch.
            EasyPermissions.requestPermissions(this, rationale, RC_CALL_PHONE, *PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and run the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }
}
