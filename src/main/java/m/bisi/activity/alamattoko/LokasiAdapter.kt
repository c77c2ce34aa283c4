/*
 * Shows a list of locations in a RecyclerView and filters it by name without regard to case. Two
 * lists are kept in step: data holds the rows on screen, and dataTemp holds the full set that
 * filter rebuilds data from. setDatas fills both lists, so filter always starts from the latest
 * full set. Each row shows an item's ucword and id, and tapping a row sends that item to onClick.
 */
package m.bisi.activity.alamattoko

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.R
import java.util.Locale

class LokasiAdapter(val data   : MutableList<LokasiModel>,
                    val dataTemp   : MutableList<LokasiModel>,
                    private val onClick: (LokasiModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tmplt_lokasi, parent, false), onClick)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    /**
     * Both lists get the same items, so clearing a filter later brings back this whole set.
     */
    fun setDatas(data: List<LokasiModel>){
        this.data.clear()
        this.data.addAll(data)

        this.dataTemp.clear()
        this.dataTemp.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Example: with names "Jakarta" and "Bandung", filter("AN") becomes "an" and keeps only
     * "Bandung". An empty string puts back every item from dataTemp.
     */
    fun filter(param: String) {
        // The query and each name are lowercased with the same default locale so that the contains
        // check matches them the same way.
        val text = param.toLowerCase(Locale.getDefault())
        data.clear()

        if (text.isEmpty()) {
            data.addAll(dataTemp)
        } else {
            for (search in dataTemp) {
                if (search.name.toLowerCase(Locale.getDefault()).contains(text)) {
                    data.add(search)
                }
            }
        }
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onClick: (LokasiModel) -> Unit) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The caption shows ucword, while filter matches on name.
         */
        fun bindData(data: LokasiModel){
            containerView.findViewById<TextView>(R.id.tvCaption).text = data.ucword
            containerView.findViewById<TextView>(R.id.tvId).text = "${data.id}"
            // The listener is set again on every bind, so a recycled row reports the item it now
            // holds.
            containerView.setOnClickListener { onClick(data) }
        }
    }
}
