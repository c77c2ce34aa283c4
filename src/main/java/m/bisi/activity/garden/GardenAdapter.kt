/*
 * Binds a mutable list of GardenModel items to garden cards in a RecyclerView, each with an image,
 * name, prices, a stock ribbon and a favorite button. Taps on the image and the favorite button go
 * back through the onClick and onFavorite callbacks given at construction, and favorites also pass
 * the bound position. The adapter changes the list in place: setDatas replaces it, addDatas
 * appends to it, and setFavorite updates one item's flag and redraws only that row.
 */
package m.bisi.activity.garden

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_garden.view.*
import m.bisi.GlideApp
import m.bisi.R
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.setCoret
import m.bisi.showView

/**
 * data is a public mutable list edited in place, and positions passed to onFavorite index into it.
 */
class GardenAdapter(
    val data: MutableList<GardenModel>,
    private val onClick: (GardenModel) -> Unit,
    private val onFavorite: (GardenModel, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.tmplt_garden, parent, false), onClick, onFavorite
        )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data = data[position], position = position)
    }

    override fun getItemCount(): Int = data.size

    /**
     * Expects a position such as the one passed to onFavorite. An index outside data throws
     * IndexOutOfBoundsException.
     */
    fun setFavorite(isFavorite: Boolean, position: Int) {
        data[position].isFavorite = isFavorite
        notifyItemChanged(position)
    }

    fun setDatas(data: List<GardenModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Appending leaves existing items at their indexes, so positions captured by earlier binds
     * still match, though the whole list is redrawn.
     */
    fun addDatas(data: List<GardenModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(
        override val containerView: View,
        private val onClick: (GardenModel) -> Unit,
        private val onFavorite: (GardenModel, Int) -> Unit
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * Every view state and listener is set on each call because holders are recycled. Skipping
         * a branch would leave the previous item's values showing.
         */
        fun bindData(data: GardenModel, position: Int) {
            GlideApp.with(containerView)
                .load(data.imagedir)
                .placeholder(R.drawable.placeholder)
                .into(containerView.imageView)

            containerView.tvCaption.text = data.nama

            when {
                // When readLang returns en, both prices and the ribbon are hidden; any other value
                // shows the prices.
                readLang(context = containerView.context) == "en" -> {
                    containerView.tvPriceCoret.hideView()
                    containerView.tvPricePublish.hideView()
                    containerView.ribbonView.hideView()
                }
                else -> {
                    containerView.tvPriceCoret.showView()
                    containerView.tvPricePublish.showView()

                    containerView.tvPriceCoret.text = data.harga?.formatRupiah()
                    containerView.tvPriceCoret.setCoret()

                    // tvPriceCoret shows harga and is hidden when model_diskon is nodiskon, which
                    // leaves only harga_publish.
                    if (data.model_diskon == "nodiskon") {
                        containerView.tvPriceCoret.hideView()
                    } else {
                        containerView.tvPriceCoret.showView()
                    }

                    containerView.tvPricePublish.text = data.harga_publish?.formatRupiah()

                    // The ribbon shows only when stok is non-null and its Int value is 0; a null
                    // stok hides it.
                    if (data.stok != null && data.stok!!.toInt() == 0) {
                        containerView.ribbonView.showView()
                    } else {
                        containerView.ribbonView.hideView()
                    }

                    when {
                        // Only non-en values reach here. id gets the first label and every other
                        // value gets the second, so a readLang value of fr shows OUT OF STOCK.
                        readLang(context = containerView.context) == "id" -> {
                            containerView.ribbonView.text = "STOK HABIS"
                        }
                        else -> {
                            containerView.ribbonView.text = "OUT OF STOCK"
                        }
                    }
                }
            }

            containerView.imageView.setOnClickListener { onClick(data) }

            // Both icons are set explicitly so a recycled row never keeps the previous item's
            // favorite state.
            if (data.isFavorite) {
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set)
            } else {
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            }
            // position is the adapter position at bind time and is refreshed only when the row is
            // bound again.
            containerView.btnFavorite.setOnClickListener { onFavorite(data, position) }

        }

    }
}
