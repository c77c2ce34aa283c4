/*
 * Shows a mixed list of favorited items in a RecyclerView, where each FavoriteModel carries a tag
 * and an untyped payload. getItemViewType reads the tag to pick one of two view types.
 * onCreateViewHolder builds the matching holder over the same search-row layout, and
 * onBindViewHolder casts the payload and hands it to that holder. Holders fill in the image,
 * caption, prices and stock ribbon, and send taps back through the constructor callbacks.
 * setDatas, addDatas and delFavorite edit the given list in place, and each then calls notify so
 * the rows match it.
 */
package m.bisi.activity.favorite

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_search.view.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.activity.garden.GardenModel
import m.bisi.activity.store.StoreModel
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.setCoret
import m.bisi.showView

class FavoriteAdapter(
    val data:MutableList<FavoriteModel>,
    private val onClickGarden: (GardenModel) -> Unit,
    private val onClickStore: (StoreModel) -> Unit,
    private val onFavoriteGarden: (GardenModel,Int) -> Unit,
    private val onFavoriteStore: (StoreModel,Int) -> Unit
):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        private const val IS_GARDEN = 1
        private const val IS_KATALOG = 2
    }

    /**
     * The cast must match the tag: an item tagged "produk" must hold a GardenModel and any other
     * tag a StoreModel, or the cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            IS_GARDEN -> {
                (holder as GardenHolder)
                    .bindData(
                        data[position].data as GardenModel,
                        position
                    )
            }
            IS_KATALOG -> {
                (holder as StoreHolder)
                    .bindData(
                        data[position].data as StoreModel,
                        position
                    )
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only the exact tag "produk" gives the garden type; every other value, including an empty
        // one, falls to the store type.
        return if (data[position].from == "produk") IS_GARDEN else IS_KATALOG
    }

    /**
     * Position must be within data. notifyItemRemoved animates only this row, and later rows shift
     * up by one.
     */
    fun delFavorite(position: Int){
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // Both holders inflate tmplt_search with attachToRoot false because RecyclerView attaches
        // the view itself; any code other than IS_GARDEN gets a StoreHolder.
        return when(viewType) {
            IS_GARDEN -> {
                GardenHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.tmplt_search,parent,false),
                    onClickGarden,
                    onFavoriteGarden
                    )
            }
            else -> {
                StoreHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.tmplt_search,parent,false),
                    onClickStore,
                    onFavoriteStore
                )
            }
        }
    }

    /**
     * Replaces the contents of the adapter's own list instead of swapping the reference, so the
     * constructor's list stays the one shown.
     */
    fun setDatas(data:List<FavoriteModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged() }

    /**
     * Appends after existing items; notifyDataSetChanged rebinds every row, even though only new
     * ones were added.
     */
    fun addDatas(data:List<FavoriteModel>){ this.data.addAll(data); notifyDataSetChanged() }

    class GardenHolder(override val containerView:View,val onClick:(GardenModel)->Unit,val onFavorite: (GardenModel,Int) -> Unit):
        RecyclerView.ViewHolder(containerView),LayoutContainer{
        fun bindData(data: GardenModel, position:Int){
            GlideApp.with(containerView)
                .load(data.imagedir)
                .placeholder(R.drawable.placeholder)
                .into(containerView.imageView)

            containerView.tvCaption.text = data.nama

            // In English, every price view and the ribbon are hidden. Otherwise the struck price
            // shows unless model_diskon is "nodiskon".
            if (readLang(containerView.context) == "en") {
                containerView.tvPriceCoret.hideView()
                containerView.tvPricePublish.hideView()
                containerView.ribbonView.hideView()
            } else {
                containerView.tvPriceCoret.text = data.harga?.formatRupiah()
                containerView.tvPriceCoret.setCoret()

                if(data.model_diskon == "nodiskon"){
                    containerView.tvPriceCoret.hideView()
                }else{
                    containerView.tvPriceCoret.showView()
                }

                containerView.tvPricePublish.text = data.harga_publish?.formatRupiah()

                // The ribbon shows only when stok converts to 0; a null stok yields null, which is
                // not 0, so the ribbon is hidden.
                if(data.stok?.toInt() == 0) containerView.ribbonView.showView()
                else containerView.ribbonView.hideView()

                // This branch runs only when the language is not "en", so "id" gets the Indonesian
                // text and any other code the English one.
                containerView.ribbonView.text = if (readLang(containerView.context) == "id") "STOK HABIS" else "OUT OF STOCK"
            }

            containerView.imageView.setOnClickListener { onClick.invoke(data) }

            if (data.isFavorite) containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set) else containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            // adapterPosition is read at tap time, not at bind time, so a row shifted by
            // delFavorite reports its current index.
            containerView.btnFavorite.setOnClickListener { onFavorite.invoke(data,adapterPosition) }

        }
    }

    class StoreHolder(override val containerView:View,val onClick:(StoreModel)->Unit,val onFavorite: (StoreModel,Int) -> Unit):
        RecyclerView.ViewHolder(containerView),LayoutContainer{
        fun bindData(data: StoreModel, position:Int){
            GlideApp.with(containerView)
                .load(data.imagedir)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(containerView.imageView)

            containerView.tvCaption.text = data.judul

            // A StoreModel with is_buyable "n" is treated like English: no prices and no ribbon.
            if (data.is_buyable == "n" || readLang(containerView.context) == "en") {
                containerView.tvPriceCoret.hideView()
                containerView.tvPricePublish.hideView()
                containerView.ribbonView.hideView()
            } else {
                // Both price views are shown again because a recycled holder may have had them
                // hidden by an earlier bind.
                containerView.tvPriceCoret.showView()
                containerView.tvPricePublish.showView()

                containerView.tvPriceCoret.text = data.harga?.formatRupiah()
                containerView.tvPriceCoret.setCoret()

                if(data.model_diskon == "nodiskon"){
                    containerView.tvPriceCoret.hideView()
                }else{
                    containerView.tvPriceCoret.showView()
                }

                containerView.tvPricePublish.text = data.harga_publish?.formatRupiah()

                if(data.stok?.toInt() == 0) containerView.ribbonView.showView()
                else containerView.ribbonView.hideView()

                containerView.ribbonView.text = if (readLang(containerView.context) == "id") "STOK HABIS" else "OUT OF STOCK"
            }

            containerView.imageView.setOnClickListener { onClick.invoke(data) }

            // The icon reflects isFavorite at bind time and changes only when the row is bound
            // again.
            if (data.isFavorite) containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set) else containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            containerView.btnFavorite.setOnClickListener { onFavorite.invoke(data,adapterPosition) }

        }
    }
}
