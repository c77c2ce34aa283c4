/*
 * Shows a mutable list of StoreModel as RecyclerView rows inflated from one layout, each row
 * loading its image with Glide and showing title, detail and a favorite icon. Taps on a row and on
 * its favorite button go back through the two callbacks given to the constructor. The favorite
 * callback also gets the bound position, which the caller can pass to setFavorite to change the
 * flag and redraw only that row. setDatas replaces the list and addDatas appends to it, and both
 * redraw every row.
 */
package m.bisi.activity.store

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_store_kategori_sub2.view.*

import m.bisi.GlideApp
import m.bisi.R

class StoreListAdapter(
    val data: MutableList<StoreModel>,
    private val onClick: (StoreModel) -> Unit,
    private val onFavorite: (StoreModel, Int) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position], position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tmplt_store_kategori_sub2,
                parent,
                false
            ), onClick, onFavorite
        )
    }

    class ViewHolder(
        override val containerView: View,
        val onClick: (StoreModel) -> Unit,
        val onFavorite: (StoreModel, Int) -> Unit
    ) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Listeners are set again on each bind, so a recycled view reports the item it now shows
         * and not an earlier one.
         */
        fun bindData(data: StoreModel, position: Int) {
            GlideApp.with(containerView).load(data.imagedir)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(containerView.imageView)
            containerView.tvCaption.text = data.judul
            containerView.tvDescription.text = data.detail
            containerView.setOnClickListener {
                onClick(data)
            }
            // Both branches set the icon because a recycled view keeps the previous row's icon
            // otherwise.
            if (data.isFavorite) {
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set)
            } else {
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            }
            containerView.btnFavorite.setOnClickListener {
                onFavorite(data, position)
            }
        }
    }

    /**
     * position must be within data, or the list access throws.
     */
    fun setFavorite(isFavorite: Boolean, position: Int) {
        data[position].isFavorite = isFavorite
        notifyItemChanged(position)
    }

    /**
     * The given items are copied into the existing list, so data stays the same instance.
     */
    fun setDatas(data: List<StoreModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addDatas(data: List<StoreModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }
}
