/*
 * Shows cart items as review rows in a RecyclerView, each with product image, name, original and
 * published price, and quantity. The adapter inflates tmplt_review rows into ViewHolder, which
 * binds one CartModel and passes row taps to the onClick callback. setDatas changes the list in
 * place, and that same list backs getItemCount and binding.
 */
package m.bisi.activity.checkout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_review.view.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.activity.cart.CartModel
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.setCoret
import m.bisi.showView

class CheckoutReviewAdapter(val data: MutableList<CartModel>, private val onClick: (CartModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_review, parent, false)
        return ViewHolder(inflatedView, onClick)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    class ViewHolder(override val containerView: View, val onClick: (CartModel) -> Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: CartModel) {
            containerView.apply {
                GlideApp.with(this)
                        .load(data.product.imagedir)
                        .placeholder(R.drawable.placeholder)
                        .into(imageView)
                tvCaption.text = data.product.nama
                // A null price clears the text instead of showing a stale value from a recycled
                // row.
                tvPriceCoret.text = if(data.product.harga != null) data.product.harga!!.formatRupiah() else null
                this.tvPriceCoret.setCoret()

                // The struck-through original price is only shown for discounted products
                if (data.product.model_diskon == "nodiskon") tvPriceCoret.hideView()
                else tvPriceCoret.showView()

                tvPricePublish.text = if(data.product.harga_publish != null) data.product.harga_publish!!.formatRupiah() else null
                etQty.text = data.qty.toString()
                // Set on every bind so a recycled row reports its current item.
                this.setOnClickListener { onClick(data) }

            }
        }
    }

    /**
     * Refills the constructor's list in place, so any outside holder of that list sees the change,
     * then redraws every row.
     */
    fun setDatas(data : List<CartModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

}
