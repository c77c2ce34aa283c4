/*
 * Renders instruction sections as collapsible headers, each holding a nested vertical list of its
 * detail lines. Whether a section is open is stored in the model's isExpand, not in the view. A
 * tap flips that flag and calls notifyItemChanged, and the rebind then rotates the arrow and shows
 * or hides the nested list. Because the state lives in the models, it survives view recycling.
 */
package m.bisi.activity.checkout.cimb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.R
import m.bisi.hideView
import m.bisi.showView

class CimbPetunjukAdapter(val datas: List<CimbPetunjukModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_petunjuk_header, parent, false))
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Each bind builds a fresh detail adapter over a copy of the section's lines, so the
         * header and its details always match the bound model.
         */
        fun bindData(data: CimbPetunjukModel) {
            containerView.findViewById<TextView>(R.id.tvCaption).text = data.title
            containerView.findViewById<RecyclerView>(R.id.recyclerPetunjukDetail).isNestedScrollingEnabled = false
            containerView.findViewById<RecyclerView>(R.id.recyclerPetunjukDetail).layoutManager = LinearLayoutManager(containerView.context, RecyclerView.VERTICAL, false)
            containerView.findViewById<RecyclerView>(R.id.recyclerPetunjukDetail).adapter = CimbPetunjukDetailAdapter(ArrayList(data.detail))

            // The arrow points down (0°) when open and is turned to -90° when closed.
            if (data.isExpand) {
                containerView.findViewById<ImageView>(R.id.ivArrow).rotation = 0f
                containerView.findViewById<RecyclerView>(R.id.recyclerPetunjukDetail).showView()
            } else {
                containerView.findViewById<ImageView>(R.id.ivArrow).rotation = -90f
                containerView.findViewById<RecyclerView>(R.id.recyclerPetunjukDetail).hideView()
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder as ViewHolder
        v.bindData(datas[position])

        // The listener is replaced on every bind and captures the position of that bind.
        v.containerView.setOnClickListener {
            // This mutates the shared model object in place, so the new state is read on the next
            // bindData.
            datas[position].isExpand = !datas[position].isExpand
            notifyItemChanged(position)
        }
    }
}
