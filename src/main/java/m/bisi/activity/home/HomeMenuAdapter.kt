/*
 * Shows menu entries, each an icon and a caption, in a RecyclerView and reports taps through the
 * onClick callback given at construction. onCreateViewHolder inflates a row and hands it that
 * callback. onBindViewHolder then fills the row from the entry at its position.
 */
package m.bisi.activity.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_home_menu.view.*

import m.bisi.R

class HomeMenuAdapter(val data:MutableList<HomeMenuModel>,private val onClick:(data:HomeMenuModel)->Unit):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_home_menu,parent,false),onClick)
    }

    /**
     * Replaces the contents of the adapter's own list in place, then redraws every row.
     */
    fun setDatas(data: MutableList<HomeMenuModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick:(data:HomeMenuModel)->Unit) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bindData(data:HomeMenuModel){
            containerView.ivMenu.setImageResource(data.image)
            containerView.tvMenu.text=data.caption

            // Set on each bind so that a recycled row reports its current entry.
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
