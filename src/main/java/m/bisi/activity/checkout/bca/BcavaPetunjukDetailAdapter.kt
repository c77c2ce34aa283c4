/*
 * RecyclerView adapter that shows one instruction step per row, putting each string from the list
 * into the tvCaptionDetail view of the tmplt_petunjuk_detail layout.
 */
package m.bisi.activity.checkout.bca

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_petunjuk_detail.view.*
import m.bisi.R
import m.bisi.fromHtml

class BcavaPetunjukDetailAdapter (val data: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder returns this adapter's ViewHolder for every view
     * type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BcavaPetunjukDetailAdapter.ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_petunjuk_detail, parent, false))
    }

    class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindData(data: String) {
            // The step strings built in BcaPresenter contain HTML font tags, so they go through
            // fromHtml before they are set as the text.
            containerView.tvCaptionDetail.text = data.fromHtml()
        }
    }

}
