/*
 * Binds a list of GardenModel items into tmplt_garden_top cards showing image, name, prices, a
 * stock ribbon and favorite state. The adapter keeps one mutable list: setDatas replaces its
 * contents, addDatas appends, and setFavorite changes one item's flag and redraws only that row.
 * Each ViewHolder gets the click and favorite callbacks and hands back the item and its bound
 * position, so the caller can later pass that position to setFavorite.
 */
package m.bisi.activity.garden

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_garden_top.view.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.setCoret
import m.bisi.showView

class GardenTopAdapter(val data: MutableList<GardenModel>, private val onClick: (GardenModel) -> Unit, private val onFavorite: (GardenModel, Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tmplt_garden_top,
                parent,
                false
            ), onClick, onFavorite
        )
    }

    override fun getItemCount(): Int = data.size

    /**
     * The cast holds because onCreateViewHolder only creates this ViewHolder type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position], position)
    }

    /**
     * Clearing and refilling keeps the same list instance that was passed to the constructor.
     */
    fun setDatas(data: List<GardenModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun addDatas(data: List<GardenModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * The position must lie inside the current list.
     */
    fun setFavorite(isFavorite: Boolean, position: Int) {
        data[position].isFavorite = isFavorite
        notifyItemChanged(position)
    }

    class ViewHolder(override val containerView: View, val onClick: (GardenModel) -> Unit, val onFavorite: (GardenModel, Int) -> Unit) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: GardenModel, position: Int) {
            with(containerView) {
                GlideApp.with(containerView).load(data.imagedir).placeholder(R.drawable.placeholder).into(imageView)
                tvCaption.text = data.nama

                // Prices and the ribbon are shown for every language except "en"; with "en" all
                // three views are hidden.
                if (readLang(containerView.context) != "en"){
                    tvPriceCoret.showView()
                    tvPricePublish.showView()
                    tvPriceCoret.text = data.harga?.formatRupiah()
                    tvPriceCoret.setCoret()

                    // The struck-through price is hidden only when model_diskon equals "nodiskon".
                    if (data.model_diskon=="nodiskon"){
                        tvPriceCoret.hideView()
                    }else{
                        tvPriceCoret.showView()
                    }

                    tvPricePublish.text = data.harga_publish?.formatRupiah()
                    // The ribbon appears only when stok is non-null and converts to 0, so a stok
                    // of 5 or null hides it.
                    if (data.stok != null && (data.stok?.toInt()!! == 0)) {
                        ribbonView.showView()
                    } else {
                        ribbonView.hideView()
                    }

                    // This runs only for languages other than "en", so any language besides "id"
                    // gets the English ribbon text.
                    if (readLang(containerView.context) == "id") {
                        ribbonView.setText("STOK HABIS")
                    } else {
                        ribbonView.setText("OUT OF STOCK")
                    }
                }else{
                    tvPriceCoret.hideView()
                    tvPricePublish.hideView()
                    ribbonView.hideView()
                }

                imageView.setOnClickListener { onClick(data) }

                if(data.isFavorite){
                    btnFavorite.setImageResource(R.drawable.ic_favorite_set)
                }else{
                    btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
                }
                // The position passed back is the one captured at bind time.
                btnFavorite.setOnClickListener{onFavorite(data, position)}
            }
        }
    }
}
