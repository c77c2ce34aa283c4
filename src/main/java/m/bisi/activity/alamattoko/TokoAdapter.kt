/*
 * Shows a list of shops, each row giving its name and address with three tap targets. The tap
 * targets pass the row's shop to the caller's WhatsApp, phone and location callbacks. setDatas
 * replaces the list contents in place, and addDatas appends to them. Both then redraw every row.
 * The Indonesian or English button captions are picked from readLang each time a row is bound.
 */
package m.bisi.activity.alamattoko

import android.widget.LinearLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.R
import m.bisi.readLang

class TokoAdapter(val data   : MutableList<TokoModel>,
                      private val onWhatsApp: (TokoModel) -> Unit,
                      private val onPhone   : (TokoModel) -> Unit,
                      private val onLocation: (TokoModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tmplt_toko, parent, false),
                onWhatsApp, onPhone, onLocation)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }

    /**
     * The list passed to the constructor is cleared and refilled in place, so the caller's list
     * changes too.
     */
    fun setDatas(data: List<TokoModel>){
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * New shops go after the existing rows with nothing cleared. The redraw covers the whole list
     * rather than only the added range.
     */
    fun addDatas(data: List<TokoModel>){
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    class ViewHolder(override val containerView: View, val onWhatsApp: (TokoModel) -> Unit,
                         val onPhone   : (TokoModel) -> Unit,
                         val onLocation: (TokoModel) -> Unit
    ) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * All three listeners are set again on every bind, so a recycled row calls back with the
         * shop it now shows.
         */
        fun bindData(data: TokoModel){
            containerView.findViewById<TextView>(R.id.tvJudulToko).text = data.name
            containerView.findViewById<TextView>(R.id.tvDeskripsiToko).text = data.detail_alamat

            containerView.findViewById<LinearLayout>(R.id.layWhatsapp).setOnClickListener {
                onWhatsApp(data)
            }
            containerView.findViewById<LinearLayout>(R.id.layPhone).setOnClickListener {
                onPhone(data)
            }
            containerView.findViewById<LinearLayout>(R.id.layLokasi).setOnClickListener {
                onLocation(data)
            }

            // Only the value "id" gives the Indonesian captions. Any other value falls back to
            // English.
            if(readLang(containerView.context) == "id"){
                containerView.findViewById<TextView>(R.id.tvCaption1).text = "Telfon"
                containerView.findViewById<TextView>(R.id.tvCaption2).text = "Lokasi"
            }else{
                containerView.findViewById<TextView>(R.id.tvCaption1).text = "Telephone"
                containerView.findViewById<TextView>(R.id.tvCaption2).text = "Location"
            }


        }
    }
}
