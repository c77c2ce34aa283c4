/*
 * Shows branches in a RecyclerView, each row inflated from tmplt_branch and filled by
 * ViewHolder.bindData. The adapter keeps the list it was built with and setDatas refills it in
 * place. The three click lambdas pass from the constructor into every ViewHolder, so taps call
 * them with that row's BranchModel.
 */
package m.bisi.activity.branch

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_branch.view.*

import m.bisi.R
import m.bisi.fromHtml
import m.bisi.readLang

class BranchAdapter(
    val data: MutableList<BranchModel>,
    private val onClickLocation: (BranchModel) -> Unit,
    private val onClickPhone: (BranchModel) -> Unit,
    private val onClickShare: (BranchModel) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The cast holds because onCreateViewHolder only builds this ViewHolder type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.tmplt_branch, parent, false),
            onClickLocation, onClickPhone, onClickShare
        )
    }

    /**
     * Refills the existing list instead of swapping the reference, then notifyDataSetChanged
     * rebinds every visible row.
     */
    fun setDatas(data: List<BranchModel>) {
        this@BranchAdapter.data.clear()
        this@BranchAdapter.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(
        override val containerView: View,
        val onClickLocation: (BranchModel) -> Unit,
        val onClickPhone: (BranchModel) -> Unit,
        val onClickShare: (BranchModel) -> Unit
    ): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Listeners are reassigned on each bind so a recycled row reports the model it now shows.
         */
        fun bindData(data: BranchModel) {
            containerView.tvJudulBranch.text = data.judul
            containerView.tvDetailBranch.text = data.detail.fromHtml().toString()

            containerView.layLokasi.setOnClickListener { onClickLocation(data) }
            containerView.layPhone.setOnClickListener { onClickPhone(data) }
            containerView.layShare.setOnClickListener { onClickShare(data) }

            // When readLang returns "id" the Indonesian labels are used; any other value gives
            // English.
            if (readLang(containerView.context) == "id") {
                containerView.tvCaption1.text = "Telfon"
                containerView.tvCaption2.text = "Lokasi"
            } else {
                containerView.tvCaption1.text = "Telephone"
                containerView.tvCaption2.text = "Location"
            }
        }
    }
}
