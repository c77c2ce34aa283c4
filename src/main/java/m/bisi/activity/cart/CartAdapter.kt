/*
 * Shows the cart's products in a RecyclerView and keeps the backing list that the total is
 * computed from. The adapter owns a mutable list. Each row holder gets the three click callbacks
 * and passes its bound item back through them. The owner updates the list through setDatas and
 * setData.
 */
package m.bisi.activity.cart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_cart.view.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.setCoret
import m.bisi.showView

class CartAdapter(
    val data: MutableList<CartModel>,
    private val onPlus: ((CartModel) -> Unit),
    private val onMinus: ((CartModel) -> Unit),
    private val onDelete: ((CartModel) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every holder comes from onCreateViewHolder below, so the cast to this ViewHolder holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.tmplt_cart, parent, false),
            onPlus, onMinus, onDelete
        )
    }

    class ViewHolder(
        override val containerView: View,
        val onPlus: ((CartModel) -> Unit),
        val onMinus: ((CartModel) -> Unit),
        val onDelete: ((CartModel) -> Unit)
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Runs on each rebind of a recycled row, so every field and all three listeners are set
         * again to capture the current item instead of one bound earlier.
         */
        fun bindData(data: CartModel) {
            GlideApp.with(containerView).load(data.product.imagedir)
                .placeholder(R.drawable.placeholder)
                .into(containerView.imageView)
            containerView.tvCaption.text = data.product.nama
            containerView.tvPriceCoret.text = data.product.harga?.let { it.formatRupiah() }
            containerView.tvPriceCoret.setCoret()
            // The struck-through original price is shown unless the discount model is exactly
            // "nodiskon".
            if (data.product.model_diskon == "nodiskon") {
                containerView.tvPriceCoret.hideView()
            } else {
                containerView.tvPriceCoret.showView()
            }
            containerView.tvPricePublish.text = data.product.harga_publish?.let { it.formatRupiah() }
            containerView.etQty.setText(data.qty.toString())
            containerView.cardPlus.setOnClickListener { onPlus(data) }
            containerView.cardMinus.setOnClickListener { onMinus(data) }
            containerView.cardHapus.setOnClickListener { onDelete(data) }
        }
    }

    fun setDatas(data: List<CartModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Sums quantity times published price over all items and skips any item without a published
     * price. For example, qty 2 at 15000 plus qty 1 at 5000 gives 35000 before Rupiah formatting.
     */
    fun getNominal(): String {
        var nominal = 0
        data.forEach { model ->
            model.product.harga_publish?.let { nominal += model.qty.times(it.toInt()) }
        }
        return nominal.toString().formatRupiah()
    }

    /**
     * Matches by id: a quantity of zero removes the row, and any other quantity replaces the
     * stored item. An item with that id is expected to be in the list already.
     */
    public fun setData(cartModel: CartModel) {
        val index = data.indexOfFirst { it.id == cartModel.id }
        if (cartModel.qty == 0) {
            data.removeAt(index)
            notifyDataSetChanged()
        } else {
            data[index] = cartModel
            notifyDataSetChanged()
        }
    }
}
