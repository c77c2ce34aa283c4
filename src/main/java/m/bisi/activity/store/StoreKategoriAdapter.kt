/*
 * Binds category items to rows of tmplt_store_kategori, loading each item's image with Glide and
 * reporting taps through the onClick callback given by the owner. setDatas replaces the backing
 * list on a first load and addDatas extends it for later pages, and both redraw the whole list.
 */
package m.bisi.activity.store

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_store_kategori.*
import m.bisi.GlideApp
import m.bisi.R

class StoreKategoriAdapter(
        val data : MutableList<KategoriModel>,
        private val onClick : (KategoriModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_store_kategori, parent, false),onClick)
    }

    fun setDatas(data: List<KategoriModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addDatas(data: List<KategoriModel>){
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View,
                     val onClick : (KategoriModel) -> Unit) : RecyclerView.ViewHolder(containerView),
            LayoutContainer{

        fun bindData(data: KategoriModel){
            // The placeholder drawable shows until the item's image has loaded.
            GlideApp.with(containerView)
                    .load(data.imagedir)
                    .placeholder(R.drawable.placeholder)
                    .into(imageView)

            // Set on every bind, so a recycled row reports the item it now shows rather than one
            // it showed before.
            containerView.setOnClickListener {
                onClick(data)
            }
        }

    }



}
