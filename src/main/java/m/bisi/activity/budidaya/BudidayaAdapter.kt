/*
 * Binds a mutable list of items to cards showing an image, a title, a description and a "read
 * more" label. setDatas replaces the contents for the first page and addDatas appends later pages,
 * and both redraw the whole list. Every holder shares the one click callback and passes it the
 * item it shows.
 */
package m.bisi.activity.budidaya

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_budidaya.view.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.readLang

class BudidayaAdapter(
    val data: MutableList<BudidayaModel>,
    private val onClick: (BudidayaModel) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This cast holds because onCreateViewHolder only ever creates ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.tmplt_budidaya, parent, false),
            onClick
        )
    }

    fun setDatas(data: List<BudidayaModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addDatas(data: List<BudidayaModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (BudidayaModel) -> Unit) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindData(data: BudidayaModel) {
            // Glide shows the placeholder while imagedir loads, then crops the image to fill the
            // view.
            GlideApp.with(containerView).load(data.imagedir)
                .placeholder(R.drawable.placeholder).centerCrop().into(containerView.imageView)

            containerView.tvCaption.text = data.judul
            containerView.tvDescription.text = data.detail
            containerView.tvSelengkapnya.text =
                if (readLang(containerView.context) == "id") "Selengkapnya" else "Read More"

            // The listener is set again on every bind, so a recycled view reports the item it now
            // shows.
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
