/*
 * Shows the saved addresses in a list and returns the one the user picks to the calling screen as
 * an activity result. onCreate builds the adapter with three row callbacks (select, edit, delete),
 * attaches a list presenter and a delete presenter, and starts loading. The presenters answer
 * through onAlamats and onAlamatDelete, or through the warning and error lambdas passed with each
 * request. Added and edited addresses come back through onActivityResult. The JSON of the address
 * already in use sits in a hidden TextView, which the delete guard, the back handler and the edit
 * result handler all read.
 */
package m.bisi.activity.checkout.alamat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import es.dmoral.toasty.Toasty
import m.bisi.R
import m.bisi.hideView
import m.bisi.http.ResponseMessageModel
import m.bisi.library.CustomDrawerLayout
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView
import m.bisi.subscribeToLifecycleEvents

class AlamatActivity : AppCompatActivity(), AlamatView, AlamatDeleteView {
    /**
     * Starts empty and is filled by onAlamats, then patched in place by add, update and delete
     * results.
     */
    private var adapter: AlamatAdapter? = null
    private var presenter: AlamatPresenter? = null
    internal var presenterDel: AlamatDeletePresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alamat)
        val drawerLayout: CustomDrawerLayout = findViewById(R.id.drawerLayout)
        setupSideMenu(this@AlamatActivity, drawerLayout)
        val lay: LinearLayout = findViewById(R.id.layToolbar)
        setupToolBar(lay, this@AlamatActivity, drawerLayout)
        val bottomNavigationView: BottomNavigationView = findViewById(R.id.bottomNavigation)
        setupBottomBar(bottomNavigationView, this@AlamatActivity, -1)

        // Holds the JSON of the address currently in use, if any
        val tvModelAlamat: TextView = findViewById(R.id.tvModelAlamat)
        // The caller passes the in-use address as an AlamatModel JSON string. If the extra is
        // absent, setText(null) leaves the view empty, and every later check treats "" as no
        // address in use.
        tvModelAlamat.text = this.intent.getStringExtra(paramIntent)
        // The callbacks run in the order select, edit, delete. The delete callback captures the
        // hidden view so it can compare ids against the in-use address.
        adapter = AlamatAdapter(mutableListOf(), { datas -> selectAlamat(datas) }, { datas -> openAlamatUpdate(datas) }, { datas -> requestDeleteAlamat(datas, tvModelAlamat) })
        val recyclerAlamat: RecyclerView = findViewById(R.id.recyclerAlamat)
        recyclerAlamat.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerAlamat.adapter = adapter

        presenter = AlamatPresenter()
        presenter?.attachView(this, this)
        presenterDel = AlamatDeletePresenter()
        presenterDel?.attachView(this, this)

        // The overlay stays up until onAlamats succeeds or the warning or error lambda hides it.
        // Every request path must end in one of these, or the overlay never goes away.
        val layLoading: ConstraintLayout = findViewById(R.id.layLoading)
        layLoading.showView()
        presenter?.doAlamats(
            { p -> showWarning(p, layLoading) },
            { p -> showError(p, layLoading) })

        val fabAdd: FloatingActionButton = findViewById(R.id.fabAdd)
        fabAdd.setOnClickListener {
            val myIntent =
                Intent(this@AlamatActivity, AlamatAddActivity::class.java)
            // A saved address comes back in onActivityResult under nameIntent and is appended to
            // the list without a reload.
            this@AlamatActivity.startActivityForResult(myIntent, AlamatAddActivity.codeActivity)
        }
    }

    private fun showWarning(response: ResponseMessageModel, layLoading: ConstraintLayout) {
        layLoading.hideView()
        Toasty.warning(this@AlamatActivity, response.message.toString()).show()
    }

    private fun showError(response: ResponseMessageModel, layLoading: ConstraintLayout) {
        layLoading.hideView()
        Toasty.error(this@AlamatActivity, response.message.toString()).show()
    }

    private fun selectAlamat(
        alamat: AlamatModel
    ) {
        // The chosen model goes back under nameIntent with RESULT_OK. The same key is used for the
        // child results in onActivityResult, so callers and children must agree on it.
        val result = Intent()
        result.putExtra(nameIntent, alamat)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    private fun openAlamatUpdate(alamat: AlamatModel) {
        val myIntent = Intent(this@AlamatActivity, AlamatUpdateActivity::class.java)
        myIntent.putExtra(AlamatUpdateActivity.nameId, alamat.id.toString())
        this@AlamatActivity.startActivityForResult(myIntent, AlamatUpdateActivity.codeActivity)
    }

    /**
     * Blocks deletion of the address the caller is using, matched by id. For example, if the
     * in-use id is 5, deleting row 5 shows a warning and deleting row 7 opens the confirmation.
     * With no address in use, every row goes straight to confirmation.
     */
    private fun requestDeleteAlamat(
        alamat: AlamatModel,
        tvModelAlamat: TextView
    ) {
        if (tvModelAlamat.text.toString() != "") {

            val gson = Gson()
            val data: AlamatModel = gson.fromJson(
                tvModelAlamat.text.toString(),
                object : TypeToken<AlamatModel>() {}.type
            )
            if (data.id == alamat.id) {
                // Only the language code "id" gets Indonesian text; any other value falls back to
                // English.
                if (readLang(this@AlamatActivity) == "id") {
                    Toasty.warning(
                        this@AlamatActivity,
                        "Alamat sudah di pakai. Silahkan pilih ALAMAT yang lain.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                } else {

                    Toasty.warning(
                        this@AlamatActivity,
                        "The address is already in use. Please select another ADDRESS.",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else {
                deleteAlamat(alamat)
            }
        } else {
            deleteAlamat(alamat)
        }
    }

    /**
     * Only the positive button sends the request. The row is removed later, in onAlamatDelete,
     * once the presenter reports success, so a failed delete leaves the list unchanged.
     */
    private fun deleteAlamat(alamat: AlamatModel) {
        val title: String
        val message: String
        val textNegative: String
        if (readLang(this@AlamatActivity) == "id") {
            title = "Informasi"
            message = "Anda yakin ingin menghapus ALAMAT ini?"
            textNegative = "Batal"
        } else {
            title = "Information"
            message = "Are you sure you want to delete this ADDRESS?"
            textNegative = "Cancel"
        }
        val dialog: AlertDialog = AlertDialog.Builder(this@AlamatActivity)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Oke", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                    // The overlay is looked up again here because this listener has no reference
                    // to the one created in onCreate.
                    val layLoading: ConstraintLayout = findViewById(R.id.layLoading)
                    layLoading.showView()
                    presenterDel?.doAlamatDelete(alamat,
                        { p -> showWarning(p, layLoading) },
                        { p -> showError(p, layLoading) })

                }
            })
            .setNegativeButton(textNegative, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                }

            })
            .show()
        dialog.subscribeToLifecycleEvents(this@AlamatActivity)
    }

    /**
     * Replaces the whole list with the loaded data and clears the overlay shown in onCreate.
     */
    override fun onAlamats(datas: List<AlamatModel>) {
        val layLoading: ConstraintLayout = findViewById(R.id.layLoading)
        layLoading.hideView()
        adapter?.setDatas(datas)
    }

    /**
     * Back does not simply cancel. If an address is in use, that address is returned with
     * RESULT_OK, so the caller keeps a valid model, including any edits synced in
     * onActivityResult. It returns RESULT_CANCELED only when the hidden view is empty.
     */
    override fun onBackPressed() {
        val tvModelAlamat: TextView = findViewById(R.id.tvModelAlamat)
        if (tvModelAlamat.text == "") {
            val result = Intent()
            setResult(Activity.RESULT_CANCELED, result)
            finish()
        } else {
            val gson = Gson()
            val data: AlamatModel = gson.fromJson(
                tvModelAlamat.text.toString(),
                object : TypeToken<AlamatModel>() {}.type
            )
            val result = Intent()
            result.putExtra(nameIntent, data)
            setResult(Activity.RESULT_OK, result)
            finish()
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignored when the result is cancelled or the extra is missing, so the list changes only
        // when a model actually arrives.
        if (requestCode == AlamatAddActivity.codeActivity && resultCode == Activity.RESULT_OK && data != null) {
            val mdl = data.getParcelableExtra<AlamatModel>(nameIntent) ?: return
            adapter?.addData(mdl)
            return
        }
        if (requestCode == AlamatUpdateActivity.codeActivity && resultCode == Activity.RESULT_OK && data != null) {
            val mdl = data.getParcelableExtra<AlamatModel>(nameIntent) ?: return
            adapter?.updateData(mdl)
            // If the edited address is the one in use, its stored JSON is replaced. This lets a
            // later back press or delete check see the new values. For example, editing id 5 while
            // 5 is in use rewrites the JSON; editing id 7 leaves it alone.
            val tvModelAlamat: TextView = findViewById(R.id.tvModelAlamat)
            if (tvModelAlamat.text.toString() != "") {
                val gson = Gson()
                val data: AlamatModel = gson.fromJson(
                    tvModelAlamat.text.toString(),
                    object : TypeToken<AlamatModel>() {}.type
                )
                if (data.id == mdl.id) {
                    tvModelAlamat.text = Gson().toJson(mdl)
                }

            }
            return
        }

    }

    /**
     * Both presenters are detached before the activity goes away so they stop calling back into
     * it.
     */
    override fun onDestroy() {
        if (presenter != null) presenter?.detach()
        if (presenterDel != null) presenterDel?.detach()
        super.onDestroy()
    }

    /**
     * Runs only after a confirmed delete. It hides the overlay from the dialog and removes the
     * matching row from the adapter.
     */
    override fun onAlamatDelete(datas: AlamatModel) {
        val layLoading: ConstraintLayout = findViewById(R.id.layLoading)
        layLoading.hideView()
        adapter?.deleteData(datas)

    }

    /**
     * nameIntent is the key for the AlamatModel result, both sent to the caller and received from
     * the add and update screens. codeActivity is the request code callers use to start this
     * screen. paramIntent carries the in-use address JSON as input.
     */
    companion object {


        const val nameIntent: String = "modelAlamat"
        const val codeActivity: Int = 12
        const val paramIntent: String = "paramAlamatDipakai"
    }
}
