/*
 * Shows testimonials as rows of name and text, and reports the bound TestimoniModel to the
 * constructor's callback when a row is tapped. setDatas swaps the contents in place and redraws
 * every row.
 */
package m.bisi.activity.store

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_testimoni.view.*

import m.bisi.R

/**
 * The product's testimonials, one row each.
 */
class TestimoniAdapter(val data: MutableList<TestimoniModel>, private val onClick: (TestimoniModel) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_testimoni, parent, false), onClick)
    }

    /**
     * The list cleared here is the one handed to the constructor, so the caller that passed it
     * sees the new contents too.
     */
    fun setDatas(data: List<TestimoniModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (TestimoniModel) -> Unit) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: TestimoniModel) {
            // nama and isi may be null; a null passed to setText shows an empty field.
            containerView.tvNamaTestimoni.text = data.nama
            containerView.tvIsiTestimoni.text = data.isi
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
