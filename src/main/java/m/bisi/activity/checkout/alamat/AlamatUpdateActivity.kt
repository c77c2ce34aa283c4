/*
 * Shows an edit form for one saved address and returns the saved result to the activity that
 * opened it. The address is identified by an id passed in the launching intent. onCreate sets the
 * labels from readLang, attaches two presenters, wires the click handlers, and finally asks
 * AlamatUpdatePresenter to load the record, which onAlamatEdit copies into the form. Province,
 * city and district are picked in that order: each click asks LokasiPresenter for a list, and
 * onProvince, onCity or onDistrict shows a searchable dialog whose pick writes a name and an id
 * into the form. Saving checks the fields, builds an AlamatModel and finishes with RESULT_OK in
 * onAlamatUpdate.
 */
package m.bisi.activity.checkout.alamat

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_alamat_update.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

/**
 * Acts as the view for both presenters, receiving their results through the AlamatUpdateView and
 * LokasiView callbacks. It also listens to the search box of whichever location dialog is open.
 */
class AlamatUpdateActivity : AppCompatActivity(), AlamatUpdateView, LokasiView, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Replaced each time a location dialog is built, so it always points at the search box of the
     * latest dialog.
     */
    private var searchView: SearchView? = null
    /**
     * Holds the latest location dialog so that a list pick or the Close button can dismiss it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Replaced with each new dialog's list, and read by onQueryTextChange to find the adapter to
     * filter.
     */
    private var recyclerViewLokasi: RecyclerView? = null

    var presenter: AlamatUpdatePresenter? = null
    var lokasiPresenter: LokasiPresenter? = null

    companion object {
        const val codeActivity = 15
        /**
         * Extra key under which onAlamatUpdate returns the saved AlamatModel to the caller.
         */
        const val nameIntent = "modelAlamat"
        /**
         * Extra key the caller must set to the address id, as a String.
         */
        const val nameId = "idAlamat"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alamat_update)

        // tvId keeps the address id for the whole screen. It is sent as a String to doAlamatEdit
        // and parsed with toInt() when saving.
        tvId.text = intent.getStringExtra(nameId)

        setupSideMenu(this, drawerLayout)

        setupToolBar(layToolbar, this, drawerLayout)

        setupBottomBar(bottomNavigation, this, -1)

        // Only the language code "id" selects the Indonesian labels; every other value falls
        // through to English.
        if (readLang(this) == "id") {
            tvCaption.text = "Judul Alamat"
            etJudulAlamat.hint = "Rumah, Kantor, Apartemen"

            tvCaption1.text = "Provinsi"
            tvCaptionProvinsi.text = "Pilih Provinsi"
            tvCaption2.text = "Kota/Kabupaten"
            tvCaptionKota.text = "Pilih Kabupaten/Kota"
            tvCaption3.text = "Kecamatan"
            tvCaptionKecamatan.text = "Pilih Kecamatan"

            tvCaption4.text = "Alamat Lengkap"
            etAlamatLengkap.hint = "Alamat Lengkap"
            switchUtama.text = "Jadikan sebagai alamat Utama"

            tvSecondary.text = "Batalkan"
            tvPrimary.text = "Simpan Alamat"
        } else {
            tvCaption.text = "Address Title"
            etJudulAlamat.hint = "Home, Office, Apartment"

            tvCaption1.text = "Province"
            tvCaptionProvinsi.text = "Select Province"
            tvCaption2.text = "City"
            tvCaptionKota.text = "Select City"
            tvCaption3.text = "District"
            tvCaptionKecamatan.text = "Select District"

            tvCaption4.text = "Full Address"
            etAlamatLengkap.hint = "Full Address"
            switchUtama.text = "Set as Primary address"

            tvSecondary.text = "Cancel"
            tvPrimary.text = "Save Address"
        }

        // Both presenters get this activity as context and as view before any request is made.
        // onDestroy detaches them again.
        presenter = AlamatUpdatePresenter()
        presenter?.attachView(this, this)

        lokasiPresenter = LokasiPresenter()
        lokasiPresenter?.attachView(this, this)

        // The loading overlay is shown before each request and hidden in both failure callbacks.
        // On success it is hidden in the matching on* view method, so it is never left visible
        // whichever way a request ends.
        etAlamatProvinsi.setOnClickListener {

            layLoading.showView()

            // The first lambda reports a failure as a warning toast and the second as an error
            // toast. Both show the exception message.
            lokasiPresenter?.doProvince(
                {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                },
                {
                    layLoading.hideView()
                    Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
                }
            )
        }

        // City lists depend on the chosen province, so the click is refused while tvIdProvinsi is
        // empty. An empty id TextView is how the form marks a level as not chosen.
        etAlamatKota.setOnClickListener {

            if ( tvIdProvinsi.text  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Harap pilih PROVINSI").show()
                } else {
                    Toasty.warning(this, "Please select PROVINCE").show()
                }
                return@setOnClickListener
            }

            layLoading.showView()

            // The province id is stored as text and parsed back to Int here. For example, a pick
            // with id 12 is held as "12" and sent as 12.
            lokasiPresenter?.doCity(
                tvIdProvinsi.text.toString().toInt(),
                {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                },
                {
                    layLoading.hideView()
                    Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
                }
            )
        }

        // Same guard as the city picker, one level down: a district list needs a chosen city id.
        etAlamatKecamatan.setOnClickListener {

            if ( tvIdKota.text  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Harap pilih KABUPATEN/KOTA").show()
                } else {
                    Toasty.warning(this, "Please select CITY").show()
                }
                return@setOnClickListener
            }

            layLoading.showView()

            lokasiPresenter?.doDistrict(
                tvIdKota.text.toString().toInt(),
                {
                    layLoading.hideView()
                    Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
                },
                {
                    layLoading.hideView()
                    Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
                }
            )
        }

        // The checks run in order province, city, district, title, full address. Only the first
        // missing field is reported before returning, so the user fixes one field at a time.
        cardPrimary.setOnClickListener {

            if ( tvIdProvinsi.text  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Harap pilih PROVINSI").show()
                } else {
                    Toasty.warning(this, "Please select PROVINCE").show()
                }
                return@setOnClickListener
            }

            if ( tvIdKota.text  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Harap pilih KABUPATEN/KOTA").show()
                } else {
                    Toasty.warning(this, "Please select CITY").show()
                }
                return@setOnClickListener
            }

            if ( tvIdKecamatan.text  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Harap pilih KECAMATAN").show()
                } else {
                    Toasty.warning(this, "Please select DISTRICT").show()
                }
                return@setOnClickListener
            }

            if ( etJudulAlamat.text.toString()  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Masukkan JUDUL ALAMAT").show()
                } else {
                    Toasty.warning(this, "Enter the ADDRESS TITLE").show()
                }
                return@setOnClickListener
            }

            if ( etAlamatLengkap.text.toString()  == "") {
                if (readLang(this) == "id" ) {
                    Toasty.warning(this, "Masukkan ALAMAT LENGKAP").show()
                } else {
                    Toasty.warning(this, "Enter FULL ADDRESS").show()
                }
                return@setOnClickListener
            }

            // The switch state is sent as the String "1" or "0", the same encoding onAlamatEdit
            // reads back into the switch. Ids and display names are sent as the text currently
            // held in the id and caption views.
            val datas = AlamatModel(
                tvId.text.toString().toInt(),
                etJudulAlamat.text.toString(),
                etAlamatLengkap.text.toString(),
                if (switchUtama.isChecked) "1" else "0",

                tvIdProvinsi.text.toString(),
                tvCaptionProvinsi.text.toString(),

                tvIdKota.text.toString(),
                tvCaptionKota.text.toString(),

                tvIdKecamatan.text.toString(),
                tvCaptionKecamatan.text.toString()
            )

            layLoading.showView()

            presenter?.doAlamatUpdate(
                datas,
                {
                    layLoading.hideView()
                    Toasty.warning(this@AlamatUpdateActivity, it.message.toString()).show()
                },
                {
                    layLoading.hideView()
                    Toasty.error(this@AlamatUpdateActivity, it.message.toString()).show()
                }
            )
        }

        // Cancel goes through onBackPressed, so it returns the same RESULT_CANCELED as the system
        // back key.
        cardSecondary.setOnClickListener {
            onBackPressed()
        }

        // Loads the existing address as the last step of onCreate, after all handlers and
        // presenters are ready. onAlamatEdit then fills the form.
        layLoading.showView()

        presenter?.doAlamatEdit(
            tvId.text.toString(),
            {
                layLoading.hideView()
                Toasty.warning(this, it.message.toString(), Toast.LENGTH_LONG).show()
            },
            {
                layLoading.hideView()
                Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * Always finishes with RESULT_CANCELED and an empty Intent, so the caller receives no
     * nameIntent extra.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Fills the hidden id views and the captions together, so a loaded address passes the save
     * checks without being picked again.
     */
    override fun onAlamatEdit(datas: AlamatModel) {

        layLoading.hideView()

        etJudulAlamat.setText(datas.judul)

        tvIdProvinsi.text = datas.province_id
        tvCaptionProvinsi.text = datas.province_name

        tvIdKota.text = datas.kabupaten_id
        tvCaptionKota.text = datas.kabupaten_name

        tvIdKecamatan.text = datas.kecamatan_id
        tvCaptionKecamatan.text = datas.kecamatan_name

        etAlamatLengkap.setText(datas.alamat)

        switchUtama.isChecked = datas.utama == "1"
    }

    /**
     * Passes the model returned by the presenter back to the caller under nameIntent. The result
     * is RESULT_OK.
     */
    override fun onAlamatUpdate(datas: AlamatModel) {
        layLoading.hideView()

        val intent = Intent()
        intent.putExtra(nameIntent, datas)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Builds a dialog with a search box and a list from dialog_searchlist. It stores the search
     * box and list in fields so the query callbacks can reach the adapter.
     */
    override fun onProvince(datas: List<LokasiModel>) {

        layLoading.hideView()

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_searchlist, null)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = dialogView.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        // Focus is cleared and the keyboard hidden, so the dialog opens on the list rather than on
        // typing.
        searchView?.clearFocus()

        val inputMethodManager = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchView?.windowToken, 0)

        recyclerViewLokasi = dialogView.findViewById(R.id.recyclerView)
        recyclerViewLokasi?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Two separate copies of the list are given to the adapter. A pick stores the province and
        // resets city and district to their prompt text and empty ids, so a city or district from
        // another province cannot remain selected.
        val adapter = LokasiAdapter(ArrayList(datas), ArrayList(datas)) {
            tvCaptionProvinsi.text = it.name
            tvIdProvinsi.text = it.id.toString()

            tvCaptionKota.text = if (readLang(this) == "id") "Pilih Kabupaten/Kota" else "Select City"
            tvIdKota.text = ""

            tvCaptionKecamatan.text = if (readLang(this) == "id") "Pilih Kecamatan" else "Select District"
            tvIdKecamatan.text = ""

            alertDialog?.dismiss()
        }

        recyclerViewLokasi?.adapter = adapter

        builder.setView(dialogView)
            .setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close", DialogInterface.OnClickListener { dialog, id ->
                alertDialog?.dismiss()
            })

        alertDialog = builder.create()
        alertDialog?.show()
        // Stays tied to this activity through subscribeToLifecycleEvents after being shown.
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * Same dialog as onProvince. A pick stores the city and resets only the district, leaving the
     * province unchanged.
     */
    override fun onCity(datas: List<LokasiModel>) {

        layLoading.hideView()

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_searchlist, null)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = dialogView.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        searchView?.clearFocus()

        val inputMethodManager = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchView?.windowToken, 0)

        recyclerViewLokasi = dialogView.findViewById(R.id.recyclerView)
        recyclerViewLokasi?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val adapter = LokasiAdapter(ArrayList(datas), ArrayList(datas)) {
            tvCaptionKota.text = it.name
            tvIdKota.text = it.id.toString()

            tvCaptionKecamatan.text = if (readLang(this) == "id") "Pilih Kecamatan" else "Select District"
            tvIdKecamatan.text = ""

            alertDialog?.dismiss()
        }

        recyclerViewLokasi?.adapter = adapter

        builder.setView(dialogView)
            .setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close", DialogInterface.OnClickListener { dialog, id ->
                alertDialog?.dismiss()
            })

        alertDialog = builder.create()
        alertDialog?.show()
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * Same dialog again. Picking a district is the last level, so no other field is reset.
     */
    override fun onDistrict(datas: List<LokasiModel>) {

        layLoading.hideView()

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_searchlist, null)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = dialogView.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.setIconifiedByDefault(false)
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        searchView?.clearFocus()

        val inputMethodManager = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(searchView?.windowToken, 0)

        recyclerViewLokasi = dialogView.findViewById(R.id.recyclerView)
        recyclerViewLokasi?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val adapter = LokasiAdapter(ArrayList(datas), ArrayList(datas)) {
            tvCaptionKecamatan.text = it.name
            tvIdKecamatan.text = it.id.toString()

            alertDialog?.dismiss()
        }

        recyclerViewLokasi?.adapter = adapter

        builder.setView(dialogView)
            .setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close", DialogInterface.OnClickListener { dialog, id ->
                alertDialog?.dismiss()
            })

        alertDialog = builder.create()
        alertDialog?.show()
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * The presenters are detached before super.onDestroy, so they stop using this activity as
     * their view.
     */
    override fun onDestroy() {
        presenter?.detach()
        lokasiPresenter?.detach()
        super.onDestroy()
    }

    /**
     * Returning false leaves the default SearchView submit handling in place after the focus is
     * cleared.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        searchView?.clearFocus()
        return false
    }

    /**
     * Filters the adapter of the most recently shown dialog. An empty query is passed as "", so
     * clearing the box calls filter("").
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

    /**
     * Returning false keeps the default SearchView close behaviour.
     */
    override fun onClose(): Boolean {
        return false
    }
}
