/*
 * Collects a new delivery address: the user picks a province, then a city, then a district from
 * lists fetched by LokasiPresenter, types a title and full address, and submits through
 * AlamatAddPresenter. Both presenters report back by calling this activity's view methods, such as
 * onProvince, onCity, onDistrict and onAlamatAdd. The chosen ids are kept as text in tvIdProvinsi,
 * tvIdKota and tvIdKecamatan, and the chosen names in the matching caption views. Each level must
 * be picked before the next, and picking a higher level clears the levels below it. On a
 * successful save, the saved model goes back to the caller with RESULT_OK and the screen closes.
 */
package m.bisi.activity.checkout.alamat

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_alamat_add.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

/**
 * Implements both presenters' view interfaces so they can deliver results here, and the SearchView
 * listeners so typing in a location dialog filters that dialog's list.
 */
class AlamatAddActivity : AppCompatActivity(), AlamatAddView, LokasiView, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Created and attached in onCreate and detached in onDestroy, like lokasiPresenter.
     */
    internal var presenter: AlamatAddPresenter? = null
    /**
     * This and recyclerViewLokasi are overwritten each time a location dialog opens, so
     * onQueryTextChange always filters the list of the newest dialog.
     */
    private var searchView: SearchView? = null
    private var recyclerViewLokasi: RecyclerView? = null
    internal var lokasiPresenter: LokasiPresenter? = null
    /**
     * The item-click lambdas and the Close button dismiss through this field, so they act on
     * whichever dialog was assigned last.
     */
    private var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alamat_add)
        val act = this
        setupSideMenu(act, drawerLayout)
        setupToolBar(layToolbar, act, drawerLayout)
        setupBottomBar(bottomNavigation, act, -1)

        // A stored language of "id" selects the Indonesian labels; any other value falls back to
        // English.
        if (readLang(act) == "id") {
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
        }

        val ctx = this
        presenter = AlamatAddPresenter()
        presenter?.attachView(ctx, act)
        lokasiPresenter = LokasiPresenter()
        lokasiPresenter?.attachView(ctx, act)

        // Shows the loading overlay before the request; on success onProvince hides it, and either
        // failure callback hides it and shows a toast with the message of the value passed in.
        etAlamatProvinsi.setOnClickListener {
            layLoading.showView()
            lokasiPresenter?.doProvince({
                layLoading.hideView()
                Toasty.warning(ctx, it.message.toString(), Toast.LENGTH_LONG).show()
            }, {
                layLoading.hideView()
                Toasty.error(ctx, it.message.toString(), Toast.LENGTH_LONG).show()
            })
        }

        etAlamatKota.setOnClickListener {
            // Empty id text means no province has been chosen yet, either initially or since
            // nothing was selected.
            if (tvIdProvinsi.text == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Harap pilih PROVINSI").show()
                } else {
                    Toasty.warning(ctx, "Please select PROVINCE").show()
                }
            } else {
                layLoading.showView()
                // The id text is only ever set from it.id.toString() in onProvince, so "12" parses
                // back to 12 here.
                lokasiPresenter?.doCity(tvIdProvinsi.text.toString().toInt(), {
                    layLoading.hideView()
                    Toasty.warning(ctx, it.message.toString(), Toast.LENGTH_LONG).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(ctx, it.message.toString(), Toast.LENGTH_LONG).show()
                })
            }
        }

        etAlamatKecamatan.setOnClickListener {
            // A city id is required first, and it is cleared whenever a new province is picked.
            if (tvIdKota.text == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Harap pilih KABUPATEN/KOTA").show()
                } else {
                    Toasty.warning(ctx, "Please select CITY").show()
                }
            } else {
                layLoading.showView()
                lokasiPresenter?.doDistrict(tvIdKota.text.toString().toInt(), {
                    layLoading.hideView()
                    Toasty.warning(ctx, it.message.toString(), Toast.LENGTH_LONG).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(ctx, it.message.toString(), Toast.LENGTH_LONG).show()
                })
            }
        }

        // Checks run in a fixed order (province, city, district, title, full address), and only
        // the first missing field gets a warning before the handler stops.
        cardPrimary.setOnClickListener {
            if (tvIdProvinsi.text == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Harap pilih PROVINSI").show()
                } else {
                    Toasty.warning(ctx, "Please select PROVINCE").show()
                }
            } else if (tvIdKota.text == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Harap pilih KABUPATEN/KOTA").show()
                } else {
                    Toasty.warning(ctx, "Please select CITY").show()
                }
            } else if (tvIdKecamatan.text == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Harap pilih KECAMATAN").show()
                } else {
                    Toasty.warning(ctx, "Please select DISTRICT").show()
                }
            } else if (etJudulAlamat.text.toString() == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Masukkan JUDUL ALAMAT").show()
                } else {
                    Toasty.warning(ctx, "Enter the ADDRESS TITLE").show()
                }
            } else if (etAlamatLengkap.text.toString() == "") {
                if (readLang(act) == "id") {
                    Toasty.warning(ctx, "Masukkan ALAMAT LENGKAP").show()
                } else {
                    Toasty.warning(ctx, "Enter FULL ADDRESS").show()
                }
            } else {
                val pJudul = etJudulAlamat.text.toString()
                val pAlamat = etAlamatLengkap.text.toString()
                // The primary flag is sent as the string "1" when the switch is on, otherwise "0".
                var pPrimary = "0"
                if (switchUtama.isChecked) {
                    pPrimary = "1"
                }
                val pIdProvinsi = tvIdProvinsi.text.toString()
                val pProvinsi = tvCaptionProvinsi.text.toString()
                val pIdKota = tvIdKota.text.toString()
                val pKota = tvCaptionKota.text.toString()
                val pIdKecamatan = tvIdKecamatan.text.toString()
                val pKecamatan = tvCaptionKecamatan.text.toString()

                // Id 0 marks a record that has not been saved yet; the names come from the caption
                // views set when each list item was picked.
                val model = AlamatModel(0, pJudul, pAlamat, pPrimary, pIdProvinsi, pProvinsi,
                        pIdKota, pKota, pIdKecamatan, pKecamatan)
                // The overlay stays up until onAlamatAdd or one of the two failure callbacks hides
                // it.
                layLoading.showView()
                presenter?.doAlamatAdd(model, {
                    layLoading.hideView()
                    Toasty.warning(ctx, it.message.toString()).show()
                }, {
                    layLoading.hideView()
                    Toasty.error(ctx, it.message.toString()).show()
                })
            }
        }
    }

    /**
     * nameIntent is the extra key under which onAlamatAdd returns the saved model; codeActivity is
     * not read anywhere in this class.
     */
    companion object {
        const val codeActivity = 14
        const val nameIntent = "modelAlamat"
    }

    /**
     * Leaving with back always reports RESULT_CANCELED with an empty Intent, so the caller
     * receives no model.
     */
    public override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    /**
     * Clearing focus drops the keyboard; returning false leaves the SearchView's default submit
     * handling in place.
     */
    override fun onQueryTextSubmit(txt: String?): Boolean {
        searchView?.clearFocus()
        return false
    }

    /**
     * Narrows the open dialog's list as the user types; nothing happens if no dialog has been
     * built yet or its list has no adapter.
     */
    override fun onQueryTextChange(txt: String): Boolean {
        val recycler = recyclerViewLokasi
        if (recycler != null) {
            val adapter = recycler.adapter
            if (adapter != null) {
                // Empty text is passed as "" explicitly.
                if (TextUtils.isEmpty(txt)) {
                    (adapter as LokasiAdapter).filter("")
                } else {
                    (adapter as LokasiAdapter).filter(txt)
                }
            }
        }
        // Returning false leaves the SearchView's default handling of the change in place.
        return false
    }

    /**
     * Returning false keeps the SearchView's default close behaviour.
     */
    override fun onClose(): Boolean {
        return false
    }

    /**
     * Success path for saving: hands the model back under nameIntent with RESULT_OK and ends the
     * activity.
     */
    override fun onAlamatAdd(datas: AlamatModel) {
        layLoading.hideView()
        val ret = Intent()
        ret.putExtra(nameIntent, datas)
        setResult(Activity.RESULT_OK, ret)
        finish()
    }

    /**
     * Builds a searchable pick-list dialog from the fetched provinces; onCity and onDistrict build
     * the same dialog and differ only in what a pick writes back.
     */
    override fun onProvince(datas: List<LokasiModel>) {
        layLoading.hideView()
        val ctx = this
        val ab = AlertDialog.Builder(ctx)
        val view = this.layoutInflater.inflate(R.layout.dialog_searchlist, null)
        val sm = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = view.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(sm.getSearchableInfo(componentName))
        searchView?.isIconifiedByDefault = false
        searchView?.setOnQueryTextListener(ctx)
        searchView?.setOnCloseListener(ctx)
        // Clearing focus and hiding the soft keyboard lets the dialog open showing the list rather
        // than a keyboard.
        searchView?.clearFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)
        // The layout manager is attached only when the inflated dialog actually contains the list
        // view.
        recyclerViewLokasi = view.findViewById(R.id.recyclerView)
        if (recyclerViewLokasi != null) {
            val layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            recyclerViewLokasi?.layoutManager = layoutManager
        }
        // The adapter receives two separate copies of the list, so filtering one does not alter
        // the fetched data.
        val adapter = LokasiAdapter(datas.toMutableList(), datas.toMutableList()) {
            tvCaptionProvinsi.text = it.name
            tvIdProvinsi.text = it.id.toString()
            // Picking a province resets the city and district to their prompts and empty ids, so
            // the old lower choices cannot be submitted with the new province.
            tvCaptionKota.text = if (readLang(this) == "id") "Pilih Kabupaten/Kota" else "Select City"
            tvIdKota.text = ""
            tvCaptionKecamatan.text = if (readLang(this) == "id") "Pilih Kecamatan" else "Select District"
            tvIdKecamatan.text = ""
            alertDialog?.dismiss()
        }
        recyclerViewLokasi?.adapter = adapter

        // The Close button only dismisses the dialog; the current selection is left unchanged.
        ab.setView(view)
        ab.setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close") { _, _ ->
            alertDialog?.dismiss()
        }
        alertDialog = ab.create()
        alertDialog?.show()
        // Registers the dialog with this activity through subscribeToLifecycleEvents.
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * Same dialog as onProvince, listing the cities of the chosen province.
     */
    override fun onCity(datas: List<LokasiModel>) {
        layLoading.hideView()
        val ctx = this
        val ab = AlertDialog.Builder(ctx)
        val view = this.layoutInflater.inflate(R.layout.dialog_searchlist, null)
        val sm = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = view.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(sm.getSearchableInfo(componentName))
        searchView?.isIconifiedByDefault = false
        searchView?.setOnQueryTextListener(ctx)
        searchView?.setOnCloseListener(ctx)
        searchView?.clearFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)
        recyclerViewLokasi = view.findViewById(R.id.recyclerView)
        if (recyclerViewLokasi != null) {
            val layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            recyclerViewLokasi?.layoutManager = layoutManager
        }
        val adapter = LokasiAdapter(datas.toMutableList(), datas.toMutableList()) {
            tvCaptionKota.text = it.name
            tvIdKota.text = it.id.toString()
            // A new city clears only the district; the province stays as it was.
            tvCaptionKecamatan.text = if (readLang(this) == "id") "Pilih Kecamatan" else "Select District"
            tvIdKecamatan.text = ""
            alertDialog?.dismiss()
        }
        recyclerViewLokasi?.adapter = adapter

        ab.setView(view)
        ab.setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close") { _, _ ->
            alertDialog?.dismiss()
        }
        alertDialog = ab.create()
        alertDialog?.show()
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * Same dialog again, listing the districts of the chosen city.
     */
    override fun onDistrict(datas: List<LokasiModel>) {
        layLoading.hideView()
        val ctx = this
        val ab = AlertDialog.Builder(ctx)
        val view = this.layoutInflater.inflate(R.layout.dialog_searchlist, null)
        val sm = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = view.findViewById(R.id.searchView)
        searchView?.setSearchableInfo(sm.getSearchableInfo(componentName))
        searchView?.isIconifiedByDefault = false
        searchView?.setOnQueryTextListener(ctx)
        searchView?.setOnCloseListener(ctx)
        searchView?.clearFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)
        recyclerViewLokasi = view.findViewById(R.id.recyclerView)
        if (recyclerViewLokasi != null) {
            val layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            recyclerViewLokasi?.layoutManager = layoutManager
        }
        val adapter = LokasiAdapter(datas.toMutableList(), datas.toMutableList()) {
            // District is the last level, so a pick only records its own name and id.
            tvCaptionKecamatan.text = it.name
            tvIdKecamatan.text = it.id.toString()
            alertDialog?.dismiss()
        }
        recyclerViewLokasi?.adapter = adapter

        ab.setView(view)
        ab.setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close") { _, _ ->
            alertDialog?.dismiss()
        }
        alertDialog = ab.create()
        alertDialog?.show()
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * Both presenters are detached before the activity is torn down.
     */
    override fun onDestroy() {
        presenter?.detach()
        lokasiPresenter?.detach()
        super.onDestroy()
    }
}
