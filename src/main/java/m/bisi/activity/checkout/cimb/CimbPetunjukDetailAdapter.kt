/*
 * Displays a flat list of instruction strings, each passed through fromHtml before being set on
 * the row's tvCaptionDetail. It has a single view type and no click handling.
 */
package m.bisi.activity.checkout.cimb

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import m.bisi.R
import m.bisi.fromHtml

class CimbPetunjukDetailAdapter(val data: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tmplt_petunjuk_detail, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bindData(data: String) {
            containerView.findViewById<TextView>(R.id.tvCaptionDetail).text = data.fromHtml()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val v = holder as ViewHolder
        v.bindData(data[position])
    }
}
