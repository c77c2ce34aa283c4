/*
 * Shows news items in RecyclerView rows built from the tmplt_news layout. It works on the list
 * passed to its constructor and changes that list in place. setDatas replaces the list contents
 * and addDatas appends to them; both then redraw every row. The click callback is handed to each
 * ViewHolder when it is created, so setClick must be called before the first rows are built.
 */
package m.bisi.activity.news

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_news.view.*

import m.bisi.GlideApp
import m.bisi.R
import m.bisi.readLang

class NewsAdapter(val data: MutableList<NewsModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var onClick: ((NewsModel) -> Unit)? = null
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_news, parent, false)
        
        return ViewHolder(view, onClick)
    }
    
    override fun getItemCount(): Int = data.size
    
    /**
     * Each row loads its image with Glide, centre-cropped over a placeholder. The read-more label
     * is Indonesian when readLang returns "id" and English for any other value.
     */
    class ViewHolder(override val containerView: View, val onClick: ((NewsModel) -> Unit)?) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: NewsModel) {
            
            GlideApp.with(containerView).load(data.imagedir).placeholder(R.drawable.placeholder).centerCrop().into(containerView.imageView)
            containerView.tvCaption.text = data.judul
            containerView.tvDescription.text = data.detail
            containerView.tvSelengkapnya.text = if (readLang(containerView.context) == "id") "Selengkapnya" else "Read More"
            
            // The listener is set again on every bind so that a recycled row reports the item it
            // now shows, not the one it showed before.
            containerView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onClick?.invoke(data)
                }
            })
        }
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        val viewHolder = holder as ViewHolder
        viewHolder.bindData(data[position])
    }
    
    fun setClick(onClick: (NewsModel) -> Unit) {
        this.onClick = onClick
    }
    
    fun setDatas(data: List<NewsModel>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }
    
    fun addDatas(data: List<NewsModel>) {
        this.data.addAll(data)
        notifyDataSetChanged()
    }
    
}
