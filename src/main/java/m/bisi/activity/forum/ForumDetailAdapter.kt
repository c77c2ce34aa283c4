/*
 * Shows one forum post followed by its comments in a RecyclerView, from a single mixed list where
 * ForumModel items become post headers and every other item is bound as a ForumKomenModel comment.
 * getItemViewType picks the view type from each item's runtime class, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder casts the item and hands it to the holder's bindData.
 * The header holder turns coordinates into a place name on a background coroutine, shows a
 * relative post time, counts likes, and calls onLove when the like label is tapped. The add
 * methods change the shared list and then trigger a rebind, with addDataLike relying on the post
 * sitting at position 0.
 */
package m.bisi.activity.forum

import android.location.Address
import android.location.Geocoder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.IOException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.hideView
import m.bisi.readLang
import m.bisi.showView

import org.ocpsoft.prettytime.PrettyTime
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * handphonePemilik is compared with each like's phone to decide whether tapping the like label
 * calls onLove, and data is the list the add methods below insert into.
 */
class ForumDetailAdapter(
        private val handphonePemilik : String,
        val data : MutableList<Any>,
        private val onLove:(forumModel:ForumModel)->Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type codes returned by getItemViewType and switched on when creating and binding
     * holders.
     */
    companion object{
        private const val IS_HEADER = 1
        private const val IS_KOMEN = 2
    }

    /**
     * Binds the post header; it receives the owner's phone and the onLove callback from the
     * adapter, so both stay the same for every header it creates.
     */
    class HeaderHolder(
            override val containerView: View,
            private val handphonePemilik: String,
            val onLove:(forumModel:ForumModel)->Unit
    ) : RecyclerView.ViewHolder(containerView),LayoutContainer{

        /**
         * Relative times are formatted with an Indonesian locale whatever readLang returns, so
         * only the fallback labels follow the app language.
         */
        private val prettyTime = PrettyTime(Locale("ID"))
        /**
         * Job of the latest geocode lookup, kept so that a rebind of this recycled holder can
         * cancel a lookup still running for an earlier item.
         */
        private var lookup: Job? = null

        //convert latlate ke alamat
        fun readGeocode(data: ForumModel?): String {
            // Blocking Geocoder lookup, so bindData runs it on Dispatchers.IO; it returns the
            // sub-admin area of the first match or a fallback label.
            val geocoder = Geocoder(containerView.context, Locale.getDefault())
            var addresses: List<Address>
            val updateAddress: String
            // A null model returns the unknown-location label in the current language without
            // calling the geocoder.
            if (data == null) {
                updateAddress = if (readLang(containerView.context) == "id") "Lokasi Tidak Dikenal" else "Undefined location"
                return updateAddress
            }
            try {
                addresses = geocoder.getFromLocation(
                        data.lat.toDouble(),
                        data.lng.toDouble(),
                        1)!!
                val address = addresses[0]
                updateAddress = address.subAdminArea
                return updateAddress

            }catch (e:IOException){
                // Only the "id" language returns here, while other languages fall through to the
                // English label at the end.
                if (readLang(containerView.context) == "id") return "Lokasi Tidak Dikenal"
            }catch (e:Exception){
                if (readLang(containerView.context) == "id") return "Lokasi Tidak Dikenal"
            }
            return "Undefined location"
        }

        /**
         * Fills the header from one post. Cancelling the old lookup comes first so a late result
         * cannot overwrite this item's location label.
         */
        fun bindData(data : ForumModel){
            containerView.findViewById<RelativeLayout>(R.id.layHeader).let { view ->
                // A lookup still running for an earlier bind of this holder is dropped.
                lookup?.cancel()
                //lokasi
                if (data.lat == " " || data.lng == " "){
                    view.findViewById<TextView>(R.id.tvLokasi).text =
                            if (readLang(containerView.context) == "id") "Lokasi Tidak Dikenal" else "Undefined location"
                }else{
                    val alamat = "Loading"
                    // "Loading" shows until the lookup, run off the main thread, sets the label.
                    view.findViewById<TextView>(R.id.tvLokasi).text = alamat
                    // Starts on the main thread, moves the geocode to IO with withContext, and
                    // then sets the label back on the main thread. Cancelling lookup stops the
                    // text from being assigned.
                    lookup = CoroutineScope(Dispatchers.Main).launch {
                        view.findViewById<TextView>(R.id.tvLokasi).text = withContext(Dispatchers.IO) {
                            readGeocode(data)
                        }
                    }

                }
                //waktu
                var waktu = if(readLang(containerView.context) == "id") "Waktu tidak valid" else "Undefined time"
                // Parsing with a ParsePosition returns null instead of throwing when the text does
                // not match the pattern, so a bad or null created_at keeps the "invalid time"
                // label.
                data.created_at?.let { time->
                    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time, ParsePosition(0))
                    date?.let {
                        waktu = prettyTime.format(Date(date.time))
                    }
                }
                view.findViewById<TextView>(R.id.tvWaktu).text = waktu
                //profil
                view.findViewById<TextView>(R.id.tvNama).text = data.name
                // Every like counts toward suka, and cekSuka becomes "true" if any like carries
                // the owner's phone. For example, likes from phones A and B with owner B give suka
                // 2 and cekSuka "true".
                var suka = 0
                var cekSuka = "false"
                data.like?.let {
                    it.forEach { like->
                        if (like.phone == handphonePemilik)cekSuka = "true"
                    }
                    suka = it.size
                }
                // The count label is Indonesian for every language, for example "2 kali disukai".
                view.findViewById<TextView>(R.id.tvJumlahSuka).text = "$suka kali disukai"

                //image
                if (data.status_pesan == "admin" || data.status_pesan == "moderator"){
                    GlideApp.with(containerView).load(R.drawable.logo)
                            .centerCrop()
                            .placeholder(R.drawable.logo)
                            .into(view.findViewById<ImageView>(R.id.imgProfile))
                }else{
                    // An empty imagedir means no picture, so the default user placeholder is
                    // loaded.
                    if (data.imagedir == ""){
                        GlideApp.with(containerView).load(R.drawable.placeholder_user)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder_user)
                                .into(view.findViewById<ImageView>(R.id.imgProfile))
                    }else{
                        GlideApp.with(containerView).load(data.imagedir)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder_user)
                                .into(view.findViewById<ImageView>(R.id.imgProfile))
                    }
                }

                // tipe decides which of the plain text, HTML and file views are visible. Any other
                // value leaves the visibility and text set by this holder's previous bind.
                when(data.tipe){
                    "nonimage" ->{
                        view.findViewById<RelativeLayout>(R.id.layFile).hideView()
                        view.findViewById<HtmlTextView>(R.id.webviewPosting).hideView()
                        view.findViewById<TextView>(R.id.tvPosting).showView()
                        view.findViewById<TextView>(R.id.tvPosting).text = data.isi
                    }
                    "html" ->{
                        view.findViewById<RelativeLayout>(R.id.layFile).hideView()
                        view.findViewById<HtmlTextView>(R.id.webviewPosting).showView()
                        view.findViewById<TextView>(R.id.tvPosting).hideView()
                        // Clears the hidden plain-text view so it holds no leftover text from a
                        // recycled bind.
                        view.findViewById<TextView>(R.id.tvPosting).text = ""
                        // The HTML goes into the HtmlTextView, with an image getter targeting that
                        // same view for the pictures inside the HTML.
                        view.findViewById<HtmlTextView>(R.id.webviewPosting).setHtml(data.isi,
                                HtmlHttpImageGetter(view.findViewById<TextView>(R.id.webviewPosting),null,true))
                    }
                    "image" ->{
                        view.findViewById<RelativeLayout>(R.id.layFile).showView()
                        view.findViewById<HtmlTextView>(R.id.webviewPosting).hideView()
                        view.findViewById<TextView>(R.id.tvPosting).showView()
                        view.findViewById<TextView>(R.id.tvPosting).text = data.isi
                        // Image posts show the caption as plain text and load filedir into the
                        // file preview.
                        GlideApp.with(containerView).load(data.filedir)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder)
                                .into(view.findViewById<ImageView>(R.id.ivFile))
                    }
                }

                //suka
                view.findViewById<TextView>(R.id.tvSukai).setOnClickListener {
                    // cekSuka is captured at bind time, so a tap only calls onLove while the
                    // owner's like is absent. After addDataLike rebinds position 0, further taps
                    // are ignored.
                    if (cekSuka == "false"){
                        onLove(data)
                    }
                }
            }
        }

    }

    /**
     * Binds one comment the same way as the header's content, but with no location, like count or
     * like action.
     */
    class KomenHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),LayoutContainer{

        private val prettyTime = PrettyTime(Locale("ID"))

        fun bindData(data: ForumKomenModel){
            var waktu = if (readLang(containerView.context) == "id") "Waktu tidak valid" else "Undefined time"
            // The date is parsed the same way as in the header, and a mismatch leaves the "invalid
            // time" label.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(data.created_at, ParsePosition(0))
            date?.let {
                waktu = prettyTime.format(Date(date.time))
            }
            containerView.findViewById<RelativeLayout>(R.id.layKomentar).let {view ->
                view.findViewById<TextView>(R.id.tvWaktu).text = waktu
                view.findViewById<TextView>(R.id.tvNama).text = data.name
                // Staff comments get the logo, and other comments get their picture or the
                // placeholder when imagedir is empty.
                if (data.status_pesan == "admin" || data.status_pesan == "moderator"){
                    GlideApp.with(containerView).load(R.drawable.logo)
                            .centerCrop()
                            .placeholder(R.drawable.logo)
                            .into(view.findViewById<ImageView>(R.id.imgProfile))
                }else{
                    if (data.imagedir == ""){
                        GlideApp.with(containerView).load(R.drawable.placeholder_user)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder_user)
                                .into(view.findViewById<ImageView>(R.id.imgProfile))
                    }else{
                        GlideApp.with(containerView).load(data.imagedir)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder_user)
                                .into(view.findViewById<ImageView>(R.id.imgProfile))
                    }
                }

                // The else branch does nothing, so an unknown tipe keeps the view state from the
                // previous comment bound here.
                when(data.tipe){
                    "nonimage" ->{
                        view.findViewById<RelativeLayout>(R.id.layFile).hideView()
                        view.findViewById<HtmlTextView>(R.id.webviewKomen).hideView()
                        view.findViewById<TextView>(R.id.tvKomentar).showView()
                        view.findViewById<TextView>(R.id.tvKomentar).text = data.isi
                    }
                    "html" ->{
                        view.findViewById<RelativeLayout>(R.id.layFile).hideView()
                        view.findViewById<HtmlTextView>(R.id.webviewKomen).showView()
                        view.findViewById<TextView>(R.id.tvKomentar).hideView()
                        view.findViewById<TextView>(R.id.tvKomentar).text = ""
                        view.findViewById<HtmlTextView>(R.id.webviewKomen).setHtml(data.isi,
                                HtmlHttpImageGetter(view.findViewById<TextView>(R.id.webviewKomen),null,true)
                        )
                    }
                    "image" ->{
                        view.findViewById<RelativeLayout>(R.id.layFile).showView()
                        view.findViewById<HtmlTextView>(R.id.webviewKomen).hideView()
                        view.findViewById<TextView>(R.id.tvKomentar).showView()
                        view.findViewById<TextView>(R.id.tvKomentar).text = data.isi
                        GlideApp.with(containerView).load(data.filedir)
                                .centerCrop()
                                .placeholder(R.drawable.placeholder)
                                .into(view.findViewById<ImageView>(R.id.ivFile))
                    }
                    else ->{}
                }
            }
        }

    }

    /**
     * The casts depend on getItemViewType, and a comment-type item that is not a ForumKomenModel
     * fails with a ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            IS_HEADER->(holder as HeaderHolder).bindData(data[position] as ForumModel)
            IS_KOMEN->(holder as KomenHolder).bindData(data[position] as ForumKomenModel)
        }
    }

    /**
     * Any item that is not a ForumModel is treated as a comment.
     */
    override fun getItemViewType(position: Int): Int {
        return if (data[position] is ForumModel){
            IS_HEADER
        }else{
            IS_KOMEN
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Every view type other than IS_HEADER gets the comment layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            IS_HEADER->{
                HeaderHolder(
                        LayoutInflater.from(parent.context)
                                .inflate(R.layout.tmplt_forum_header,parent,false),
                        handphonePemilik,
                        onLove
                )
            }
            else->{
                KomenHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.tmplt_forum_komentar,parent,false))
            }
        }
    }

    /**
     * Requires a ForumModel at position 0, otherwise the cast throws. It creates the like list if
     * it is null, puts the new like first, and rebinds only the header so the count and cekSuka
     * are recomputed.
     */
    fun addDataLike(data:ForumLikeModel){
        (this.data[0] as ForumModel).let {
            if (it.like == null) it.like = ArrayList()
            it.like?.add(0,data)
            this.data[0] = it
        }
        notifyItemChanged(0)
    }

    /**
     * index must be between 0 and the list size, as MutableList.addAll requires. The whole list is
     * then redrawn, not just the inserted range.
     */
    fun addDatas(index:Int,data:List<Any>){
        this.data.addAll(index,data)
        notifyDataSetChanged()
    }

    /**
     * Inserts one item at index, which must be between 0 and size, and redraws the whole list.
     */
    fun addData(index:Int,data:Any){
        this.data.add(index,data)
        notifyDataSetChanged()
    }

}
