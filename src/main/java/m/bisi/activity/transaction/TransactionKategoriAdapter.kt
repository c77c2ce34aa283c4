/*
 * Shows transaction categories as tappable cards and tracks which one is highlighted. The adapter
 * owns a mutable list, which setDatas replaces wholesale. Each item's isSelect flag sets the card
 * colour when a row is bound. setActive rewrites those flags by status and refreshes every row,
 * and taps go to the handler set by setClick.
 */
package m.bisi.activity.transaction

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.R

class TransactionKategoriAdapter(val data: MutableList<TransactionKategoriModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each ViewHolder copies this handler when it is created, so setClick must run before rows are
     * first laid out. A later call does not reach holders that already exist.
     */
    private var onClick: ((TransactionKategoriModel) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_history_kategori, parent, false), onClick)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    fun setClick(onClick: (TransactionKategoriModel) -> Unit) {
        this.onClick = onClick
    }

    fun setDatas(data: List<TransactionKategoriModel>) {
        this.data.let {
            it.clear()
            it.addAll(data)
        }

        notifyDataSetChanged()
    }

    /**
     * Clears every flag, then selects the rows whose status equals the argument. With no match,
     * nothing is highlighted and null is returned. If several rows match, all are highlighted and
     * the last one is returned.
     */
    fun setActive(status: String): TransactionKategoriModel? {
        var result: TransactionKategoriModel? = null

        for (a in 0 until data.size){
            data[a].isSelect = false
        }

        for (a in 0 until data.size){
            if (data[a].status == status){
                result = data[a]
                data[a].isSelect = true
            }
        }
        notifyDataSetChanged()

        return result
    }

    class ViewHolder(override val containerView: View, val onClick: ((TransactionKategoriModel) -> Unit)?) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: TransactionKategoriModel) {
            // Both branches set a colour because holders are recycled. Without the else, a row
            // once highlighted would keep its grey when rebound to an unselected item.
            if (data.isSelect){
                containerView.findViewById<CardView>(R.id.cardCaption).setCardBackgroundColor(Color.parseColor("#80DFE0E5"))
            } else {
                containerView.findViewById<CardView>(R.id.cardCaption).setCardBackgroundColor(Color.parseColor("#FFFFFF"))
            }
            val tvCaption = containerView.findViewById<TextView>(R.id.tvCaption)

            tvCaption.text = data.caption

            // The listener is set again on every bind, so a tap passes the item now shown rather
            // than the one the recycled holder showed first.
            containerView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    onClick?.invoke(data)
                }
            })
        }
    }
}
