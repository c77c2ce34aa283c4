/*
 * Shows BRIVA instruction groups as header rows, each holding a nested vertical list of steps
 * drawn by the BCA detail adapter. Whether a group is open is stored in each model's isExpand, not
 * in the view holder, so a recycled row always redraws in the right state. A tap flips that flag
 * and asks RecyclerView to rebind only that row. bindData then shows or hides the nested list and
 * turns the arrow to match.
 */
package m.bisi.activity.checkout.briva

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_petunjuk_header.view.*

import m.bisi.R
import m.bisi.activity.checkout.bca.BcavaPetunjukDetailAdapter
import m.bisi.hideView
import m.bisi.showView

/**
 * Each row is one BRIVA instruction group with a collapsible nested list of its steps, as for BCA.
 */
class BrivaPetunjukAdapter(val datas: MutableList<BrivaPetunjukModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(datas[position])
        // The listener is replaced on every bind. Its notifyItemChanged call triggers a fresh
        // bind, which reads the flipped flag.
        holder.containerView.setOnClickListener {
            datas[position].isExpand = !datas[position].isExpand
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int = datas.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_petunjuk_header, parent, false))
    }

    class ViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: BrivaPetunjukModel) {
            containerView.tvCaption.text = data.title
            // With nested scrolling off, the inner list does not scroll on its own; swipes over it
            // move the outer list.
            containerView.recyclerPetunjukDetail.isNestedScrollingEnabled = false
            containerView.recyclerPetunjukDetail.layoutManager =
                LinearLayoutManager(containerView.context, RecyclerView.VERTICAL, false)
            // A new detail adapter is built on every bind, so the steps shown always come from the
            // model bound now.
            containerView.recyclerPetunjukDetail.adapter = BcavaPetunjukDetailAdapter(data.detail)

            if (data.isExpand) {
                // The arrow sits at 0 degrees for an open group and is turned a quarter left (-90)
                // for a closed one.
                containerView.ivArrow.rotation = 0F
                containerView.recyclerPetunjukDetail.showView()
            } else {
                containerView.ivArrow.rotation = -90F
                containerView.recyclerPetunjukDetail.hideView()
            }
        }
    }
}
