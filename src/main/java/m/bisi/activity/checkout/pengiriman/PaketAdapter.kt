/*
 * Lists delivery packages as rows showing the name, the price and the number of days. The tapped
 * package is reported through the onClick callback given at construction. setDatas replaces the
 * contents of the adapter's own list in place and redraws every row.
 */
package m.bisi.activity.checkout.pengiriman

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_pengiriman_paket.view.*

import m.bisi.R
import m.bisi.formatRupiah

@SuppressLint("SetTextI18n")
class PaketAdapter(
    val data: MutableList<PaketModel>,
    private val onClick: (PaketModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The cast holds because onCreateViewHolder only ever builds this adapter's ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tmplt_pengiriman_paket,
                parent,
                false
            ), onClick
        )
    }

    fun setDatas(data: List<PaketModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(
        override val containerView: View,
        val onClick: (PaketModel) -> Unit
    ) : RecyclerView.ViewHolder(containerView),
        LayoutContainer {
        fun bindData(data: PaketModel) {
            // An empty day string is shown as 0, and a day of "3" gives the formatted price
            // followed by (3 hari).
            val day = if (data.day == "") {
                "0"
            } else {
                data.day
            }
            containerView.tvCaption.text = data.name
            containerView.tvCaption1.text =
                "${data.price.toString().formatRupiah()} ($day hari)"
            // The listener is set on each bind so that a recycled row reports the item it now
            // shows.
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
