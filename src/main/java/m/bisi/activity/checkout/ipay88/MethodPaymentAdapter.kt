/*
 * Lists payment options. Each row loads the option's logo from imagedir through the generated
 * Glide API and shows its method name. The click callback given to the constructor is handed to
 * every view holder, which reports the bound PaymentModel on a tap. setDatas replaces the contents
 * in place.
 */
package m.bisi.activity.checkout.ipay88

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_method_payment.view.*

import m.bisi.GlideApp
import m.bisi.R

/**
 * The payment options of the checkout dialog: logo and name; a tap reports the option.
 */
class MethodPaymentAdapter(val data: MutableList<PaymentModel>, private val onClick: (PaymentModel) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_method_payment, parent, false), onClick)
    }

    /**
     * Clears and refills the very list passed to the constructor, so anyone holding that list sees
     * the new contents; then every row is redrawn.
     */
    fun setDatas(data: List<PaymentModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (PaymentModel) -> Unit) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: PaymentModel) {
            // The placeholder shows until the logo arrives, and fitCenter scales the logo to fit
            // the view without cropping.
            GlideApp.with(containerView)
                .load(data.imagedir)
                .placeholder(R.drawable.placeholder)
                .fitCenter()
                .into(containerView.ivMethodPayment)
            containerView.tvMethodPayment.text = data.payment_method
            // The listener is set again on every bind, so a recycled row reports the option it
            // shows now.
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
