/*
 * Shows LokasiModel items in a RecyclerView and reports taps through onClick. data holds what is
 * on screen, while dataTemp keeps the full set. setDatas refills both, and filter rebuilds data
 * from dataTemp, so the two must be separate list objects or clearing data would also empty the
 * source.
 */
package m.bisi.activity.checkout.alamat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_lokasi.view.*
import m.bisi.R
import java.util.Locale

class LokasiAdapter(val data: MutableList<LokasiModel>, val dataTemp: MutableList<LokasiModel>,
                    private val onClick: (LokasiModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_lokasi, parent, false)
        return ViewHolder(view, onClick)
    }

    /**
     * The cast holds because onCreateViewHolder only creates this ViewHolder type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    override fun getItemCount(): Int = data.size

    /**
     * Both lists get the new items so that a later empty filter restores everything.
     */
    fun setDatas(data: List<LokasiModel>) {
        this.data.clear()
        this.data.addAll(data)

        this.dataTemp.clear()
        this.dataTemp.addAll(data)

        notifyDataSetChanged()
    }

    // Shows the entries of dataTemp whose name contains the query, ignoring case
    fun filter(param: String) {
        // E.g. the query "BAN" becomes "ban" and matches a name "Bandung".
        val params = param.lowercase(Locale.getDefault())
        data.clear()
        if (params.isEmpty()) {
            data.addAll(dataTemp)
        } else {
            val filteredList = ArrayList<LokasiModel>()
            for (lokasi in dataTemp) {
                if (lokasi.name.lowercase(Locale.getDefault()).contains(params)) {
                    filteredList.add(lokasi)
                }
            }
            data.addAll(filteredList)
        }
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View,
                     val onClick: (LokasiModel) -> Unit) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindData(data: LokasiModel) {
            containerView.tvCaption.text = data.name
            containerView.tvId.text = data.id.toString()
            // The listener is replaced on each bind so a recycled row reports its current item,
            // not an earlier one.
            containerView.setOnClickListener{
                onClick.invoke(data)
            }
        }
    }

}
