/*
 * Shows garden categories as tiles, each with an icon and a caption, and reports taps through the
 * onClick lambda given at construction.
 */
package m.bisi.activity.garden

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
 * data is the backing list itself; setDatas and addDatas change it and then trigger a full rebind.
 */
class GardenKategoriAdapter(val data:MutableList<GardenKategoriModel>, private val onClick: (catdata: GardenKategoriModel) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    class ViewHolder(override val containerView: View, val onClick: (catdata:GardenKategoriModel)->Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer{
        fun bindData(data: GardenKategoriModel){
            // Glide shows the placeholder drawable until icondir finishes loading.
            GlideApp.with(containerView).load(data.icondir).placeholder(R.drawable.placeholder).into(containerView.findViewById(R.id.imageView) as ImageView)
            containerView.findViewById<TextView>(R.id.tvCaption).text = data.nama
            // The listener is set again on each bind, so a recycled holder reports the item it
            // currently shows.
            containerView.setOnClickListener { onClick(data) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_garden_square, parent, false), onClick)
    }

    override fun getItemCount(): Int = data.size

    /**
     * The cast holds because onCreateViewHolder creates only this ViewHolder type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    fun setDatas(data: List<GardenKategoriModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addDatas(data: List<GardenKategoriModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

}
