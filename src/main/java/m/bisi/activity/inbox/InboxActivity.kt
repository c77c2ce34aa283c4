/*
 * Lets the user write and send an inbox message to the admin, with every label, hint and message
 * in Indonesian when the stored language is "id" and in English otherwise. The activity is the
 * view for InboxPresenter. Tapping the topic row asks the presenter for topics, which come back
 * through onInboxTopicList and appear in a dialog list. The chosen topic id is kept in tvIdTopik
 * and, after the field checks and a confirmation dialog, is sent with the form through
 * doInboxSubmit. onInboxSubmit then reports success and clears the form. The presenter is attached
 * in onCreate and detached in onDestroy.
 */
package m.bisi.activity.inbox

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_inbox.*
import kotlinx.android.synthetic.main.dialog_searchlist.view.*

import m.bisi.R
import m.bisi.activity.checkout.alamat.LokasiAdapter
import m.bisi.activity.checkout.alamat.LokasiModel
import m.bisi.deleteCountry
import m.bisi.hideView
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

class InboxActivity : AppCompatActivity(), InboxView, SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * These three fields are filled in onInboxTopicList and are replaced each time the topic
     * dialog is built. The search callbacks and the adapter click handler reach the dialog through
     * them.
     */
    private var searchView : SearchView? = null
    private var recyclerViewLokasi : RecyclerView? = null
    private var alertDialog : AlertDialog? = null

    private var presenter: InboxPresenter? = null

    /**
     * Back always goes to mulaiActivityHome instead of using the default back behaviour.
     */
    override fun onBackPressed() { mulaiActivityHome() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inbox)

        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this, 4)
        // Only the exact value "id" picks Indonesian texts. Any other value, null included, falls
        // through to English.
        if (readLang(this) == "id") {
            this.tvCaption.setText("Pilih Topik")
            this.tvCaption1.setText("Kirim Inbox")
            this.tvCaption2.setText("Informasi Kontak")
            this.etNama.setHint("Nama Lengkap")
            this.etJudul.setHint("Judul")
            this.etPesan.setHint("Isi Pesan")
            this.tvCaption3.setText("INBOX akan dibalas oleh admin via e-mail, pastikan alamat e-mail yang anda digunakan valid.")
            this.tvCaption4.text = "Topik Inbox"
            this.tvKirim.text = "Kirim Pesan"
        } else {
            this.tvCaption.setText("Select Topic")
            this.tvCaption1.setText("Send Inbox")
            this.tvCaption2.setText("Contact Information")
            this.etNama.setHint("Fulname")
            this.etJudul.setHint("Title")
            this.etPesan.setHint("Description")
            this.tvCaption3.setText("INBOX will be replied by admin via e-mail, make sure the e-mail address you use is valid.")
            this.tvCaption4.text = "Inbox Topic"
            this.tvKirim.text = "Send Inbox"
        }

        // The presenter is created and attached before the click listeners are set, so that every
        // later tap finds it non-null.
        this.presenter = InboxPresenter()
        this.presenter?.attachView(this,this)

        layTopik.setOnClickListener {
            this.presenter?.let {
                // The loading overlay is hidden again by the error callbacks, or by
                // onInboxTopicList when the request succeeds.
                layLoading.showView()
                it.doInboxTopicList(
                    onError = {
                        layLoading.hideView()
                        Toasty.warning(this, it.message.toString()).show()
                    },
                    onFailed = {
                        layLoading.hideView()
                        Toasty.error(this, it.message.toString()).show()
                    }
                )
            }
        }

        // When readLogin returns null the contact fields stay empty and the user must type them.
        readLogin(this)?.let {
            this.etNama.setText(it.nama)
            this.etEmail.setText(it.email)
            this.etPhone.setText(it.phone)
        }
        cardKirim.setOnClickListener {
            // The checks run in this order, and only the first empty field is reported. The phone
            // is checked on the value returned by deleteCountry, which is the same value that gets
            // submitted. An empty tvIdTopik means no topic has been picked from the dialog yet.
            if (etNama.text.toString().length == 0) { if (readLang(this) == "id") Toasty.error(this, "Masukkan NAMA anda").show() else Toasty.error(this, "type your NAME").show() }
            else if (etEmail.text.toString().length == 0) { if (readLang(this) == "id") Toasty.error(this, "Masukkan EMAIL anda").show() else Toasty.error(this, "type your EMAIL").show() }
            else if (deleteCountry(etPhone.text.toString()).length == 0) { if (readLang(this) == "id") Toasty.error(this, "Masukkan NOMOR HP anda").show() else Toasty.error(this, "type your PHONE NUMBER").show() }
            else if (etJudul.text.toString().length == 0) { if (readLang(this) == "id") Toasty.error(this, "Masukkan JUDUL INBOX anda").show() else Toasty.error(this, "type your INBOX TITLE").show() }
            else if (tvIdTopik.text.toString().length == 0) { if (readLang(this) == "id") Toasty.error(this, "Pilih TOPIK INBOX anda").show() else Toasty.error(this, "Select your INBOX TOPIC").show() }
            else if (etPesan.text.toString().length == 0) { if (readLang(this) == "id") Toasty.error(this, "Masukkan ISI PESAN anda").show() else Toasty.error(this, "type your DESCRIPTION").show() }
            else {
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(if (readLang(this) == "id") "Konfirmasi" else "Confirmation")
                    .setMessage(if (readLang(this) == "id") "Anda yakin ingin MENGIRIM INBOX ini?" else "Are you sure you want to SEND THIS INBOX?")
                    .setPositiveButton(if(readLang(this) == "id") "Kirim" else "Send") { dialogInterface, i ->
                        dialogInterface.dismiss()
                        // When the presenter has already been detached, confirming does nothing.
                        this.presenter?.let {
                            layLoading.showView()
                            // The send card is made unclickable so the form cannot be submitted
                            // twice while a request runs. It becomes clickable again in the error
                            // and failure callbacks, or in onInboxSubmit when OK is pressed.
                            cardKirim.isClickable = false
                            it.doInboxSubmit(
                                name = etNama.text.toString(),
                                email = etEmail.text.toString(),
                                phone  = deleteCountry(etPhone.text.toString()),
                                judul = etJudul.text.toString(),
                                topic_id = tvIdTopik.text.toString(),
                                isi = etPesan.text.toString(),
                                onError = {
                                    layLoading.hideView()
                                    Toasty.warning(this, it.message.toString()).show()
                                    cardKirim.isClickable = true
                                },
                                onFailed = {
                                    layLoading.hideView()
                                    Toasty.error(this, it.message.toString()).show()
                                    cardKirim.isClickable = true
                                }
                            )
                        }
                    }
                    .setNegativeButton(if(readLang(this) == "id") "Batal" else "Cancel") { dialogInterface, i -> dialogInterface.dismiss() }
                    .setIcon(android.R.drawable.ic_dialog_info).show().subscribeToLifecycleEvents(this)
            }
        }
    }

    override fun onDestroy() {
        this.presenter?.detach()
        super.onDestroy()
    }

    /**
     * Builds a fresh dialog from dialog_searchlist on every call. It wires the search view to this
     * activity's query and close callbacks and fills the list with the received topics.
     */
    override fun onInboxTopicList(datas: List<LokasiModel>) {
        layLoading.hideView()
        val alertDialogBuilder = AlertDialog.Builder(this@InboxActivity)
        val view = layoutInflater.inflate(R.layout.dialog_searchlist, null)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = view.searchView
        searchView?.hideView()
        searchView?.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView?.isIconifiedByDefault = false
        searchView?.setOnQueryTextListener(this)
        searchView?.setOnCloseListener(this)
        searchView?.clearFocus()
        // This closes the soft keyboard so that it does not open when the dialog appears.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0)
        recyclerViewLokasi = view.recyclerView
        recyclerViewLokasi?.layoutManager = LinearLayoutManager(this@InboxActivity, LinearLayoutManager.VERTICAL, false)
        // The adapter gets two separate copies of the list. Picking an item writes its name to
        // tvCaption and its id to tvIdTopik, which is the field the submit validation checks.
        val adapter = LokasiAdapter(ArrayList(datas), ArrayList<LokasiModel>(datas)) {
            tvCaption.text = it.name
            tvIdTopik.text = it.id.toString()
            alertDialog?.dismiss()
        }
        recyclerViewLokasi?.adapter = adapter
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setPositiveButton(if (readLang(this) == "id") "Tutup" else "Close", { dialogInterface, i -> alertDialog?.dismiss() })
        // alertDialog is set before show(), so it is non-null by the time the item click or the
        // Close button dismisses it.
        alertDialog = alertDialogBuilder.create()
        alertDialog?.show()
        alertDialog?.subscribeToLifecycleEvents(this)
    }

    /**
     * Called after a successful submit. It hides the loading overlay, and all resetting waits
     * until OK is pressed.
     */
    override fun onInboxSubmit() {
        layLoading.hideView()
        val alert : AlertDialog = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(if(readLang(this) == "id") "Informasi" else "information")
            .setMessage(if(readLang(this) == "id") "Inbox anda berhasil dikirim" else "Inbox has been sent")
            .setPositiveButton("OK") { dialogInterface, i ->
                dialogInterface.dismiss()
                // Pressing OK clears every field, including the name, email and phone that were
                // prefilled from the login. It also puts the topic caption back to its prompt
                // text.
                cardKirim.isClickable = true
                etNama.setText("")
                etEmail.setText("")
                etPhone.setText("")
                tvIdTopik.text = ""
                tvCaption.text = if (readLang(this) == "id") "Pilih Topik" else "Select Topic"
                etJudul.setText("")
                etPesan.setText("")
            }
            .setIcon(android.R.drawable.ic_dialog_info).show()
        alert.subscribeToLifecycleEvents(this)
    }

    /** SEARCH CALLBACK */
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting only clears focus. Filtering already happens as the text changes, and
        // returning false leaves the SearchView's default handling in place.
        searchView?.clearFocus()
        return false
    }
    override fun onQueryTextChange(s: String): Boolean {
        recyclerViewLokasi?.let {
            val adapter: RecyclerView.Adapter<*>? = it.adapter
            if (adapter != null) {
                // The cast assumes the adapter set in onInboxTopicList. An empty query calls
                // filter(""), and typing "ba" calls filter("ba").
                if (TextUtils.isEmpty(s)) { (adapter as LokasiAdapter).filter("") }
                else { (adapter as LokasiAdapter).filter(s) }
            }
        }
        return false
    }
    /**
     * Returning false lets the SearchView carry out its default close behaviour.
     */
    override fun onClose(): Boolean { return false }
}
