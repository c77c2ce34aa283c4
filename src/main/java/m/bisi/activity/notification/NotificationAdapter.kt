/*
 * Displays a list of notifications in a RecyclerView, binding each row from one NotificationModel
 * through the nested ViewHolder and passing row clicks back to the caller. The caller and the
 * adapter share the same `data` list. setDatas, addDatas, deleteData and updateData change that
 * list in place and then tell the adapter to redraw. Removing a row or marking it read finds the
 * row by id, acts only on the first match, and does nothing when the id is not in the list.
 */
package m.bisi.activity.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

import m.bisi.R

import org.ocpsoft.prettytime.PrettyTime

class NotificationAdapter(val data: MutableList<NotificationModel>, private val onClick: (NotificationModel) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This cast always works because onCreateViewHolder only ever creates the nested ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])

    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.tmplt_notification,parent,false)
        return ViewHolder(v,onClick)
    }

    /**
     * The list is cleared and refilled instead of replaced, because `data` is a val that the
     * caller may also hold.
     */
    fun setDatas(data : List<NotificationModel>) {
        this.data.clear()
        this.data.addAll(data)
        this.notifyDataSetChanged()
    }

    fun addDatas(data: List<NotificationModel>) {
        this.data.addAll(data)
        this.notifyDataSetChanged()
    }

    fun deleteData(notif_id: Int) {
        // Example: with ids [4, 7, 9] and notif_id 7, index 1 is removed and only that row
        // animates out.
        val index = data.indexOfFirst { it.id == notif_id }
        if (index < 0) return
        data.removeAt(index)
        this.notifyItemRemoved(index)
    }

    fun updateData(notif_id: Int)  {
        val index = data.indexOfFirst { it.id == notif_id }
        if (index < 0) return
        // Setting "1" is enough to hide the unread marker, because bindData shows the marker only
        // for the value "0".
        data[index].readed = "1"
        this.notifyItemChanged(index)
    }

    class ViewHolder(override val containerView: View, val onClick: (NotificationModel) -> Unit): RecyclerView.ViewHolder(containerView), LayoutContainer {

        private val prettyTime = PrettyTime(Locale("ID"))

        fun bindData(data: NotificationModel) {
            containerView.findViewById<TextView>(R.id.tvTitle).text = data.judul
            containerView.findViewById<TextView>(R.id.tvDescription).text = data.konten
            // created_at must match this pattern, and the parsed time is shown as relative time,
            // such as a few minutes ago.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(data.created_at)
            date?.let {
                containerView.findViewById<TextView>(R.id.tvDate).text = prettyTime.format(Date(date.time))
            }

            // The unread marker is visible only when readed is exactly "0". Every other value
            // hides it.
            if (data.readed != "0") containerView.findViewById<View>(R.id.viewIsRead).visibility = View.GONE else containerView.findViewById<View>(R.id.viewIsRead).visibility = View.VISIBLE
            containerView.setOnClickListener { onClick(data) }
        }

    }

}
