/*
 * Feeds a RecyclerView with GardenModel items using the tmplt_garden_top row layout, and binds
 * each row's image, name, prices, stock ribbon and favorite button. The list given to the
 * constructor is held and changed in place, so the caller sees every replace or append. A favorite
 * tap passes the item and its bind-time index to onFavorite, and setFavorite uses such an index to
 * flip the item's flag and rebind just that row.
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

class FarmingTopAdapter(val data: MutableList<GardenModel>, private val onClick: (GardenModel)->Unit, private val onFavorite: (GardenModel, Int)->Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every holder comes from onCreateViewHolder below, which makes only this class, so the cast
     * cannot fail.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FarmingTopAdapter.ViewHolder).bindData(data[position], position)
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_garden_top, parent, false), onClick, onFavorite)
    }

    /**
     * Throws if the position is outside data. Rebinds one row instead of the whole list.
     */
    fun setFavorite(isFavorite: Boolean, position: Int) {
        data[position].isFavorite = isFavorite
        notifyItemChanged(position)
    }

    fun setDatas(data: List<GardenModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * New items go after the existing ones, but notifyDataSetChanged still rebinds all rows, not
     * only the added range.
     */
    fun addDatas(data: List<GardenModel>){
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (GardenModel)->Unit, val onFavorite: (GardenModel, Int)->Unit): RecyclerView.ViewHolder(containerView), LayoutContainer{

        fun bindData(data: GardenModel, position: Int){
            GlideApp.with(containerView)
                .load(data.imagedir)
                .placeholder(R.drawable.placeholder)
                .into(containerView.imageView)
            containerView.tvCaption.text = data.nama

            // Each branch sets the visibility of every price view and the ribbon, so a recycled
            // row never shows leftovers from the item it held before.
            if (readLang(containerView.context) == "en"){
                containerView.tvPriceCoret.hideView()
                containerView.tvPricePublish.hideView()
                containerView.ribbonView.hideView()
            } else {
                containerView.tvPriceCoret.showView()
                containerView.tvPricePublish.showView()
                containerView.tvPriceCoret.text = data.harga?.formatRupiah()
                containerView.tvPriceCoret.setCoret()
                // For example, "nodiskon" hides the struck price, while any other value, including
                // null, leaves it shown.
                if (data.model_diskon == "nodiskon") containerView.tvPriceCoret.hideView() else containerView.tvPriceCoret.showView()
                containerView.tvPricePublish.text = data.harga_publish?.formatRupiah()
                // Only a stok whose toInt() is 0 shows the ribbon. A missing stok hides it.
                if (data.stok?.toInt() == 0) containerView.ribbonView.showView() else containerView.ribbonView.hideView()
                if (readLang(containerView.context) == "id") containerView.ribbonView.setText("STOK HABIS") else containerView.ribbonView.setText("OUT OF STOCK")
            }

            containerView.imageView.setOnClickListener { onClick.invoke(data) }
            // Both icon states are set, because a recycled row may still hold the other icon.
            if (data.isFavorite) containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set) else containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            containerView.btnFavorite.setOnClickListener { onFavorite.invoke(data, position) }
        }
    }

}
