/*
 * Shows each courier from a mutable list as a tmplt_pengiriman row, with its name and detail.
 * Tapping a row passes that row's model to onClick. The adapter keeps the list it was given and
 * replaces its contents in place through setDatas.
 */
package m.bisi.activity.checkout.pengiriman

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.R

class PengirimanAdapter(val data: MutableList<PengirimanModel>,
    private val onClick: (PengirimanModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }
    override fun getItemCount(): Int {
        return data.size
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_pengiriman, parent, false)
        return ViewHolder(inflatedView, onClick)
    }
    class ViewHolder(override val containerView: View, val onClick: (PengirimanModel) -> Unit
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: PengirimanModel) {
            containerView.findViewById<TextView>(R.id.tvCaption).text = data.name
            containerView.findViewById<TextView>(R.id.tvCaption1).text = data.detail
            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows.
            containerView.setOnClickListener { onClick(data) }
        }
    }
    fun setDatas(data: List<PengirimanModel>) {
        // This empties and refills the same list instance and then redraws every row. Passing the
        // adapter's own data list would clear it before the copy, leaving it empty.
        this.data.clear(); this.data.addAll(data); notifyDataSetChanged()
    }
}
