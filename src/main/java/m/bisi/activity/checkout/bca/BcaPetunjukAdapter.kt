/*
 * Lists instruction groups as rows, and each row shows a title and an inner list of detail lines.
 * Tapping a row flips isExpand on its model and rebinds that row. bindData then shows or hides the
 * inner list and rotates the arrow from that flag, so the expansion state lives in the model list
 * rather than in the views.
 */
package m.bisi.activity.checkout.bca

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_petunjuk_header.view.*

import m.bisi.R
import m.bisi.hideView
import m.bisi.showView

class BcaPetunjukAdapter(val datas: MutableList<BcaPetunjukModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(datas.get(position))
        // The click uses the position given at bind time, and notifyItemChanged makes bindData run
        // again with the flipped flag.
        holder.containerView.setOnClickListener {
            datas[position].isExpand = !datas[position].isExpand
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = datas.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tmplt_petunjuk_header,
                parent,
                false
            )
        )
    }

    class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        @SuppressLint("SetTextI18n")
        fun bindData(data: BcaPetunjukModel) {
            containerView.tvCaption.text = data.title
            containerView.recyclerPetunjukDetail.isNestedScrollingEnabled = false
            // Every bind creates a fresh layout manager and a BcavaPetunjukDetailAdapter over a
            // copy of the detail lines.
            containerView.recyclerPetunjukDetail.layoutManager =
                LinearLayoutManager(containerView.context, RecyclerView.VERTICAL, false)
            containerView.recyclerPetunjukDetail.adapter =
                BcavaPetunjukDetailAdapter(data.detail.toMutableList())

            // When expanded, the arrow sits at 0 degrees and the details are visible; when
            // collapsed, the arrow turns to -90 degrees and the details are hidden.
            if (data.isExpand) {
                containerView.ivArrow.rotation = (0F)
                containerView.recyclerPetunjukDetail.showView()
            } else {
                containerView.ivArrow.rotation = (-90F)
                containerView.recyclerPetunjukDetail.hideView()
            }
        }
    }
}
