/*
 * Binds a list of offices to rows of the tmplt_kantor layout, showing each office's area and
 * reporting taps through the onClick given by the owner. The list starts as given, and setDatas
 * replaces its contents in place before redrawing every row.
 */
package m.bisi.activity.kantor

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_kantor.view.*
import m.bisi.R

class KantorAdapter(val data : MutableList<KantorModel>, private val onClick : (KantorModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder only ever creates this ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_kantor, parent, false), onClick)
    }

    fun setDatas(data: List<KantorModel>)
    {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (KantorModel) -> Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: KantorModel)
        {
            containerView.tvAreaKantor.text = data.area_office

            // The listener is set again on each bind, so a recycled row reports its current item
            // rather than the one it first showed.
            containerView.setOnClickListener {
                onClick(data)
            }
        }
    }
}
