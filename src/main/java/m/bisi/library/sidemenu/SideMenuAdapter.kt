/*
 * Draws side-menu entries as rows of icon and caption; resMenu is a drawable resource set straight
 * onto the ImageView. Taps report the bound SideMenuModel to the constructor's callback, and
 * setDatas replaces the list in place.
 */
package m.bisi.library.sidemenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_sidemenu.view.*

import m.bisi.R

/**
 * One row per side-menu entry: its icon and caption.
 */
class SideMenuAdapter(val data: ArrayList<SideMenuModel>, private val onClick: (SideMenuModel) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_sidemenu, parent, false), onClick)
    }

    /**
     * Refills the ArrayList given to the constructor, so the caller's list changes with it, then
     * redraws all rows.
     */
    fun setDatas(data: List<SideMenuModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (SideMenuModel) -> Unit) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: SideMenuModel) {
            containerView.ivSideMenu.setImageResource(data.resMenu)
            containerView.tvSideMenu.text = data.caption
            // The listener is rebound on every bind, so a recycled row reports the entry it shows
            // now.
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
