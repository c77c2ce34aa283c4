/*
 * Backs the subcategory grid with a mutable list that the activity fills through setDatas for the
 * first page and addDatas for later pages. Each item gets one cell inflated from
 * tmplt_store_kategori_sub1. The ViewHolder loads the item's image with Glide, showing a
 * placeholder until it arrives, sets the title and forwards clicks to the callback given to the
 * adapter.
 */
package m.bisi.activity.store

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

import m.bisi.GlideApp
import m.bisi.R

/**
 * The list passed in is the one this adapter mutates and indexes by position.
 */
class StoreKategoriSub1Adapter(val data: MutableList<KategoriSub1Model>, private val onClick: (KategoriSub1Model)->Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_store_kategori_sub1, parent, false), onClick)
    }

    /**
     * Clearing before adding makes this a full replacement, so a repeated first-page load does not
     * duplicate items.
     */
    fun setDatas(data: List<KategoriSub1Model>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged rebinds every cell even though only the tail grew.
     */
    fun addDatas(data: List<KategoriSub1Model>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (KategoriSub1Model) -> Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: KategoriSub1Model) {
            GlideApp.with(containerView).load(data.imagedir).placeholder(R.drawable.placeholder).into(containerView.findViewById<ImageView>(R.id.imageView))
            containerView.findViewById<TextView>(R.id.tvCaption).text = data.judul
            // The listener is set again on every bind, so a recycled cell reports the item it now
            // shows.
            containerView.setOnClickListener { onClick(data) }
        }
    }

}
