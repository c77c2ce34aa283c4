/*
 * Shows the detail lines of a transaction in a RecyclerView, binding each TransactionDetailModel
 * to the tmplt_transaction_product row layout. The adapter keeps the list it was given, and
 * setDatas refills that same list before redrawing every row. The handler set through setClick is
 * passed to each ViewHolder when the holder is created, so holders built before setClick keep the
 * earlier handler.
 */
package m.bisi.activity.transaction

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.joooonho.SelectableRoundedImageView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.GlideApp
import m.bisi.R
import m.bisi.formatRupiah

class TransactionProductAdapter(val data:MutableList<TransactionDetailModel>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A null handler means taps on a row do nothing.
     */
    private var onClick: ((TransactionDetailModel) -> Unit)? = null
    fun setClick(onClick: (TransactionDetailModel) -> Unit) {
        this.onClick = onClick
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_transaction_product, parent, false), onClick)
    }

    /**
     * The list passed to the constructor is cleared and refilled rather than replaced, so any
     * other holder of that list sees the new contents.
     */
    fun setDatas(data: List<TransactionDetailModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: ((TransactionDetailModel) -> Unit)?): RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: TransactionDetailModel) {
            GlideApp.with(containerView)
                .load(data.product?.imagedir)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(containerView.findViewById<SelectableRoundedImageView>(R.id.imageView))
            containerView.findViewById<TextView>(R.id.tvCaption).text = data.product?.nama
            // Price and weight are written only when present. Price is converted to a string and
            // passed through formatRupiah, and weight gets a " gram" suffix.
            data.price_total?.let {
                containerView.findViewById<TextView>(R.id.tvPriceTotal).text = it.toString().formatRupiah()
            }
            data.weight_total?.let {
                containerView.findViewById<TextView>(R.id.tvWeightTotal).text = "$it gram"
            }
            containerView.findViewById<TextView>(R.id.etQty).text = "x ${data.qty}"
            // The listener is set again on every bind, so a tap passes the item currently bound
            // rather than the one this holder first showed.
            containerView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onClick?.invoke(data)
                }
            })
        }
    }
}
