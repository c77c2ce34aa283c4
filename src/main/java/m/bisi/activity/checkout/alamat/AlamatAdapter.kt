/*
 * Shows the saved addresses in a RecyclerView and keeps the backing list in step with add, update
 * and delete results. Each change to the list ends with a full refresh, so every visible row is
 * bound again. Each row's ViewHolder shows the title and address text, a primary marker and action
 * labels in the current language. It sends taps to the select, update and delete callbacks that
 * the adapter passes in. addData and updateData clear the primary flag on the other items whenever
 * the incoming item is marked "1".
 */
package m.bisi.activity.checkout.alamat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_alamat.view.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.showView

class AlamatAdapter(
    val data: MutableList<AlamatModel>,
    private val onClick: (AlamatModel) -> Unit,
    private val onUpdate: (AlamatModel) -> Unit,
    private val onHapus: (AlamatModel) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(
            R.layout.tmplt_alamat, parent,
            false
        )
        return ViewHolder(inflatedView, onClick, onUpdate, onHapus)
    }

    /**
     * Replaces the contents of the list object given to the constructor instead of swapping the
     * reference, so anything else holding that list sees the change too.
     */
    fun setDatas(data: List<AlamatModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addData(data: AlamatModel) {
        // A new primary address demotes every existing item in place, e.g. rows A("1"), B("0")
        // plus a new C("1") become C("1"), A("0"), B("0").
        if (data.utama == "1") {
            for (item in this.data) {
                item.utama = "0"
            }
        }
        this.data.add(0, data)
        // A full refresh is needed because other rows' primary flags may have changed, not just
        // the inserted row.
        notifyDataSetChanged()
    }

    fun updateData(data: AlamatModel) {
        // Expects an item with the same id to be present already; the incoming object replaces it
        // whole rather than being merged into it.
        val position = this.data.indexOfFirst { it.id == data.id }
        // Demotion runs before the replacement, so the stored item ends up with the incoming flag.
        if (data.utama == "1") {
            for (item in this.data) {
                item.utama = "0"
            }
        }
        this.data[position] = data
        notifyDataSetChanged()
    }

    fun deleteData(data: AlamatModel) {
        // Matches by id, so the object passed in need not be the same instance that the list
        // holds.
        val position = this.data.indexOfFirst { it.id == data.id }
        this.data.removeAt(position)
        notifyDataSetChanged()
    }

    class ViewHolder(
        override val containerView: View,
        val onClick: (AlamatModel) -> Unit,
        private val onUpdate: (AlamatModel) -> Unit,
        private val onHapus: (AlamatModel) -> Unit
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindData(data: AlamatModel) {
            containerView.tvCaption.text = data.judul
            containerView.tvCaption1.text = data.alamat

            // Listeners are set again on each bind because recycled rows must capture the item
            // they currently show.
            containerView.tvCaption.setOnClickListener {
                onClick(data)
            }

            if (data.utama == "1") {
                containerView.ivUtama.showView()
            } else {
                containerView.ivUtama.hideView()
            }

            // Any language code other than "id" gets the English labels.
            if (readLang(containerView.context) == "id") {
                containerView.tvUbah.text = "[UBAH]"
                containerView.tvHapus.text = "[HAPUS]"
            } else {
                containerView.tvUbah.text = "[UPDATE]"
                containerView.tvHapus.text = "[DELETE]"
            }

            // Tapping the address line reuses the caption's listener, so both texts trigger
            // onClick.
            containerView.tvCaption1.setOnClickListener {
                containerView.tvCaption.performClick()
            }

            containerView.tvUbah.setOnClickListener {
                onUpdate(data)
            }

            containerView.tvHapus.setOnClickListener {
                onHapus(data)
            }
        }
    }
}
