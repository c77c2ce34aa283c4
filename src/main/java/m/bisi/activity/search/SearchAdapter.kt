/*
 * Shows a mixed list of search results in a RecyclerView, where each SearchModel holds either a
 * GardenModel or a StoreModel. The item's from value decides the path: getItemViewType maps it to
 * a view type code, onCreateViewHolder builds the matching holder, and onBindViewHolder casts the
 * payload and hands it to that holder's bindData. Image taps and favorite taps go back to the
 * constructor callbacks, and the favorite callback also receives the row position. setFavorite
 * writes the new flag into the stored model and redraws that row. The shared data list is changed
 * in place by setDatas and addDatas.
 */
package m.bisi.activity.search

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

/**
 * The adapter changes the data list in place, so the caller's list reference sees every change.
 * Each holder receives the callbacks for its own kind of item when it is created.
 */
class SearchAdapter(val data: MutableList<SearchModel>, private val onClickGarden:(gardenModel: GardenModel)->Unit,
                    private val onClickStore:(storeModel: StoreModel)->Unit, private val onFavoriteGarden:(gardenModel: GardenModel, position: Int)->Unit,
                    private val onFavoriteStore:(storeModel: StoreModel, position: Int)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * These are the view type codes. Any item whose from value is not "produk" gets IS_KATALOG.
     */
    companion object{
        private const val IS_GARDEN = 1
        private const val IS_KATALOG = 2
    }

    class GardenHolder(override val containerView: View, private val onClick: (gardenModel: GardenModel) -> Unit, private val onFavorite:(gardenModel: GardenModel, position: Int)->Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer{

        /**
         * Every view is set on each bind because holders are recycled and may still show another
         * row's state. When the language is "en", all price and ribbon views are hidden. Otherwise
         * the struck-through price is hidden only when model_diskon is "nodiskon", and a null
         * price leaves the text null.
         */
        fun bindData(data:GardenModel, position: Int){
            GlideApp.with(containerView).load(data.imagedir).placeholder(R.drawable.placeholder).into(containerView.imageView)
            containerView.tvCaption.text = data.nama

            if (readLang(containerView.context) == "en"){
                containerView.tvPriceCoret.hideView()
                containerView.tvPricePublish.hideView()
                containerView.ribbonView.hideView()
            }else{
                containerView.tvPriceCoret.text = if (data.harga != null) data.harga!!.formatRupiah() else null
                containerView.tvPriceCoret.setCoret()
                if (data.model_diskon == "nodiskon"){
                    containerView.tvPriceCoret.hideView()
                }else{
                    containerView.tvPriceCoret.showView()
                }
                containerView.tvPricePublish.text = if (data.harga_publish != null) data.harga_publish!!.formatRupiah() else null

                // The out-of-stock ribbon appears only when stok is present and converts to 0. A
                // null stok hides it.
                if (data.stok != null && data.stok!!.toInt() == 0){
                    containerView.ribbonView.showView()
                }else{
                    containerView.ribbonView.hideView()
                }
                // This branch only runs when the language is not "en", so "id" gets the Indonesian
                // label and any other language gets the English one.
                containerView.ribbonView.text = if (readLang(containerView.context) == "id") "STOK HABIS" else "OUT OF STOCK"
            }

            containerView.imageView.setOnClickListener {
                onClick(data)
            }

            if (data.isFavorite){
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set)
            }else{
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            }

            containerView.btnFavorite.setOnClickListener {
                // The position is the one captured at bind time. It comes back to the caller for
                // use with setFavorite.
                onFavorite(data, position)
            }
        }
    }

    class StoreHolder(override val containerView: View, private val onClick:(storeModel: StoreModel)->Unit, private val onFavorite:(storeModel: StoreModel, position: Int)->Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer{

        fun bindData(data:StoreModel, position: Int){
            GlideApp.with(containerView).load(data.imagedir).placeholder(R.drawable.placeholder).centerCrop().into(containerView.imageView)
            containerView.tvCaption.text = data.judul

            // Store items also hide every price and the ribbon when is_buyable is "n".
            if (data.is_buyable == "n" || readLang(containerView.context) == "en"){
                containerView.tvPriceCoret.hideView()
                containerView.tvPricePublish.hideView()
                containerView.ribbonView.hideView()
            }else{
                // Both price views are shown again here because a recycled holder may have hidden
                // them in the branch above.
                containerView.tvPriceCoret.showView()
                containerView.tvPricePublish.showView()
                containerView.tvPriceCoret.text = if (data.harga != null) data.harga!!.formatRupiah() else null
                containerView.tvPriceCoret.setCoret()
                if (data.model_diskon == "nodiskon"){
                    containerView.tvPriceCoret.hideView()
                }else{
                    containerView.tvPriceCoret.showView()
                }
                containerView.tvPricePublish.text = if (data.harga_publish != null) data.harga_publish!!.formatRupiah() else null

                if (data.stok != null && data.stok!!.toInt() == 0){
                    containerView.ribbonView.showView()
                }else{
                    containerView.ribbonView.hideView()
                }
                containerView.ribbonView.text = if (readLang(containerView.context) == "id") "STOK HABIS" else "OUT OF STOCK"
            }

            containerView.imageView.setOnClickListener {
                onClick(data)
            }

            if (data.isFavorite){
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_set)
            }else{
                containerView.btnFavorite.setImageResource(R.drawable.ic_favorite_unset)
            }

            containerView.btnFavorite.setOnClickListener {
                onFavorite(data, position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // setFavorite uses the same "produk" test, so the two checks must stay in sync.
        return if (data[position].from == "produk") IS_GARDEN else IS_KATALOG
    }

    /**
     * The cast only succeeds if the payload's class matches its from tag. A mismatch throws
     * ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            IS_GARDEN -> {
                val holder = holder as GardenHolder
                val data = data.get(position).data
                holder.bindData(data as GardenModel, position)
            }
            IS_KATALOG -> {
                val holder = holder as StoreHolder
                val data = data.get(position).data
                holder.bindData(data as StoreModel, position)
            }
        }
    }

    /**
     * After the flag is changed, notifyItemChanged makes bindData run again for that row, which
     * swaps the favorite icon. The position must be a valid index into data.
     */
    fun setFavorite(isFavorite:Boolean, position: Int){
        if (data[position].from == "produk"){
            (data[position].data as GardenModel).isFavorite = isFavorite
        }else{
            (data[position].data as StoreModel).isFavorite = isFavorite
        }
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder:RecyclerView.ViewHolder
        // Both types inflate the same layout and differ only in holder class and callbacks. Any
        // code other than IS_GARDEN builds a StoreHolder.
        when(viewType){
            IS_GARDEN->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_search,parent,false)
                holder = GardenHolder(view,onClickGarden,onFavoriteGarden)
            }
            else-> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_search,parent,false)
                holder = StoreHolder(view,onClickStore,onFavoriteStore)
            }
        }

        return holder
    }

    /**
     * This replaces the contents of the same list instance rather than assigning a new list, so
     * the constructor's list stays the one in use.
     */
    fun setDatas(data: List<SearchModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * This appends to the end of the list but still redraws the whole list, not just the new
     * range.
     */
    fun addDatas(data: List<SearchModel>){
        this.data.addAll(data)
        notifyDataSetChanged()
    }
}
