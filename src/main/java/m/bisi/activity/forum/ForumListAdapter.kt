/*
 * Shows forum posts in a RecyclerView. Each row has the author, a relative post time with a place
 * name from reverse geocoding, like and comment counts, an avatar, and a body shown as plain text,
 * an image or HTML. The adapter keeps the list in data. setDatas, addDatas, addData, addDataLike
 * and addDataTanggapan change that list and notify the RecyclerView, which then binds rows through
 * ViewHolder.bindData. Row taps are passed to the three callbacks given to the constructor.
 * handphonePemilik is matched against phone numbers to highlight rows and to block repeated likes.
 */
package m.bisi.activity.forum

import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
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
 * data is kept as the caller's own list object, so every add and set method below also changes the
 * list the caller passed in.
 */
class ForumListAdapter(private val handphonePemilik: String, val data: MutableList<ForumModel>,private val onLove: (ForumModel) -> Unit,private val onKomentar: (ForumModel) -> Unit,private val onBagikan: (ForumModel) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * The cast holds because onCreateViewHolder only ever creates ViewHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row view itself; parent is
        // passed only so layout params are resolved.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_forum_list,parent,false),handphonePemilik,onLove,onKomentar,onBagikan)
    }

    class ViewHolder(override val containerView: View,private val handphonePemilik: String,val onLove: (ForumModel) -> Unit,val onKomentar: (ForumModel) -> Unit,val onBagikan: (ForumModel) -> Unit): RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * This locale is fixed, so relative times are phrased in Indonesian even when readLang
         * picks English for the other labels.
         */
        private val prettyTime: PrettyTime = PrettyTime(Locale("ID"))
        /**
         * Holds the pending place-name coroutine so the next bindData on this recycled holder can
         * cancel it.
         */
        private var lookup: Job? = null
        /**
         * Returns "<relative time>. <subAdminArea>" or a fallback text. Geocoder.getFromLocation
         * blocks, so bindData runs this on Dispatchers.IO. A null post gives only the
         * unknown-location text, with no time.
         */
        internal fun readGeocode(data: ForumModel?):String{
            val geocoder = Geocoder(containerView.context, Locale.getDefault() )
            if(data==null) return if(readLang(containerView.context)=="id") "Lokasi Tidak Dikenal" else "Undefined location"
            var timestamp = if(readLang(containerView.context)=="id") "Waktu tidak valid" else "Undefined time"
            if(data.created_at!=null) {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // With a ParsePosition, parse returns null instead of throwing on text that does
                // not match, which leaves the invalid-time text in place.
                val date: Date? = format.parse(data.created_at!!, ParsePosition(0))
                if(date!=null) timestamp= prettyTime.format(Date(date.time))
            }
            return try {
                // Any failure here falls into the catches below and still returns the time with an
                // unknown-location label. That covers non-numeric lat or lng, a null or empty
                // result list, and an IOException from the geocoding service.
                val address: Address = geocoder.getFromLocation(data.lat.toDouble(),data.lng.toDouble(), 1)!![0]
                 "$timestamp. ${address.subAdminArea}"

            }catch (e: IOException){
                "$timestamp. ${if(readLang(containerView.context)=="id") "Lokasi Tidak Dikenal" else "Undefined location"}"
            }catch (e: Exception){
                "$timestamp. ${if(readLang(containerView.context)=="id") "Lokasi Tidak Dikenal" else "Undefined location"}"
            }
        }
        fun bindData(data: ForumModel){
            // A lookup still running for an earlier bind of this holder is dropped.
            lookup?.cancel()
            // The time is worked out here as well, because the no-coordinate branch shows it
            // without calling readGeocode.
            var timestamp = if(readLang(containerView.context)=="id") "Waktu tidak valid" else "Undefined time"
            if(data.created_at!=null) {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date: Date? = format.parse(data.created_at!!, ParsePosition(0))
                if(date!=null) timestamp= prettyTime.format(Date(date.time))
            }
            // A coordinate counts as missing only when it is exactly one space. Any other value,
            // even an empty one, starts a lookup and relies on readGeocode's catches.
            if(data.lat==" "||data.lng==" ") containerView.findViewById<TextView>(R.id.tvWaktuLokasi).text = "$timestamp. ${if(readLang(containerView.context)=="id") "Lokasi Tidak Dikenal" else "Undefined location"}"
            else {
                val timeAddress = "Loading"
                containerView.findViewById<TextView>(R.id.tvWaktuLokasi).text = timeAddress
                // The place name is looked up off the main thread; the row text is set once the
                // lookup returns.
                lookup = CoroutineScope(Dispatchers.Main).launch {
                    containerView.findViewById<TextView>(R.id.tvWaktuLokasi).text = withContext(Dispatchers.IO) { readGeocode(data) }
                }
            }

            containerView.findViewById<TextView>(R.id.tvNama).text = data.name
            containerView.findViewById<TextView>(R.id.tvJumlahSuka).text = "${data.like?.size ?: 0} ${if(readLang(containerView.context)=="id") "kali disukai" else "likes"}"

            var liked = false
            // liked becomes true if any like in the list carries the owner's phone.
            data.like?.forEach { if(it.phone==handphonePemilik) liked = true }
            containerView.findViewById<TextView>(R.id.tvJumlahKomen).text = "${data.tanggapan?.size ?: 0} ${if(readLang(containerView.context)=="id") "komentar" else "comments"}"
            var commented = false
            data.tanggapan?.forEach {  if(it.phone==handphonePemilik) commented = true }
            // The row is tinted when the owner liked it, commented on it or wrote it, and reset to
            // white otherwise. The reset is needed because the holder is reused for other posts.
            if(liked||commented||data.phone==handphonePemilik) containerView.findViewById<CardView>(R.id.cardForum).setCardBackgroundColor(Color.parseColor("#e0f2f1"))
            else containerView.findViewById<CardView>(R.id.cardForum).setCardBackgroundColor(Color.parseColor("#ffffff"))
            // Posts from an admin or moderator show the app logo. An empty imagedir shows the user
            // placeholder, and any other value is loaded as an image location.
            if(data.status_pesan=="admin"||data.status_pesan=="moderator") GlideApp.with(containerView).load(R.drawable.logo).centerCrop().placeholder(R.drawable.logo).into(containerView.findViewById<CircleImageView>(R.id.ivUser))
            else if(data.imagedir=="") GlideApp.with(containerView).load(R.drawable.placeholder_user).centerCrop().placeholder(R.drawable.placeholder_user).into(containerView.findViewById<CircleImageView>(R.id.ivUser))
            else GlideApp.with(containerView).load(data.imagedir).centerCrop().placeholder(R.drawable.placeholder_user).into(containerView.findViewById<CircleImageView>(R.id.ivUser))

            // Each branch sets the visibility of all three body views, because a recycled holder
            // keeps whatever the previous post left.
            when(data.tipe){
                "nonimage"->{
                    containerView.findViewById<View>(R.id.layFile).hideView()
                    containerView.findViewById<View>(R.id.webviewPosting).hideView()
                    containerView.findViewById<View>(R.id.tvPosting).showView()
                    containerView.findViewById<TextView>(R.id.tvPosting).text = data.isi
                }
                "image" -> {
                    containerView.findViewById<View>(R.id.layFile).showView()
                    containerView.findViewById<View>(R.id.webviewPosting).hideView()
                    containerView.findViewById<View>(R.id.tvPosting).showView()
                    containerView.findViewById<TextView>(R.id.tvPosting).text = data.isi
                    GlideApp.with(containerView).load(data.filedir).centerCrop().placeholder(R.drawable.placeholder).into(containerView.findViewById<ImageView>(R.id.ivFile))
                }
                "html" ->{
                    containerView.findViewById<View>(R.id.layFile).hideView()
                    containerView.findViewById<View>(R.id.webviewPosting).showView()
                    containerView.findViewById<View>(R.id.tvPosting).hideView()
                    // The hidden text view is cleared so stale text from an earlier post stays out
                    // of it.
                    containerView.findViewById<TextView>(R.id.tvPosting).text = ""
                    val view =containerView.findViewById<HtmlTextView>(R.id.webviewPosting)
                    // HtmlHttpImageGetter fetches the images referenced in the HTML and draws them
                    // into this view.
                    view.setHtml(data.isi, HtmlHttpImageGetter(view,null ,true))
                }
            }
            // liked is captured at bind time, so a repeated tap is ignored until the row is
            // rebound with the new like.
            containerView.findViewById<LinearLayout>(R.id.laySuka).setOnClickListener {if(!liked) onLove(data) }
            containerView.findViewById<LinearLayout>(R.id.layKomentar).setOnClickListener { onKomentar(data) }
            containerView.findViewById<LinearLayout>(R.id.layBagikan).setOnClickListener { onBagikan(data) }
        }
    }

    /**
     * Replaces all content. This and the two add methods below refresh every row instead of only
     * the changed range.
     */
    fun setDatas(data: List<ForumModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }
    fun addDatas(data: List<ForumModel>){
        this.data.addAll(data)
        // Appends, as when a further page of posts arrives.
        notifyDataSetChanged()
    }
    fun addData(data: ForumModel){
        // Inserts at the top, so the newest post comes first.
        this.data.add(0,data)
        notifyDataSetChanged()
    }
    /**
     * Adds an incoming like to its post and redraws only that row. If no post has that forum_id,
     * nothing changes.
     */
    fun addDataLike(data: ForumLikeModel){
        val forum: ForumModel? = this.data.find { it.id == data.forum_id }
        if(forum!=null){
            if(forum.like==null)  forum.like = ArrayList()
            // Prepended, matching the newest-first order. The count shown becomes the list size,
            // so one like raises it by one.
            forum.like?.add(0,data)
            val position = this.data.indexOfLast { it.id==data.forum_id }
            // forum is the same object already held at this index, so this assignment only
            // re-stores it before the row is notified.
            this.data[position] = forum
            notifyItemChanged(position)
        }
    }
    /**
     * Same flow as addDataLike, but for comments. After rebinding, the comment count rises and the
     * row tints if the comment's phone is the owner's.
     */
    fun addDataTanggapan(data: ForumKomenModel){
        val forum: ForumModel? = this.data.find { it.id == data.forum_id }
        if(forum!=null){
            if(forum.tanggapan==null)  forum.tanggapan = ArrayList()
            forum.tanggapan?.add(0,data)
            val position = this.data.indexOfLast { it.id==data.forum_id }
            this.data[position] = forum
            notifyItemChanged(position)
        }
    }
}
