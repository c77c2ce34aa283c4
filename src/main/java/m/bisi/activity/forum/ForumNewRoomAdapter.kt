/*
 * Turns each ForumRoomModel into a row inflated from custom_kategori, with the room id in one
 * TextView and the room name in the other.
 */
package m.bisi.activity.forum

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import m.bisi.R

class ForumNewRoomAdapter(private val context: Activity,
                          private val rooms : List<ForumRoomModel>) : ArrayAdapter<ForumRoomModel>(context, R.layout.custom_kategori, rooms){

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        // A new row is inflated on every call, and the recycled view parameter is ignored.
        val rowView = inflater.inflate(R.layout.custom_kategori, null, true)
        val txt = rowView.findViewById<TextView>(R.id.txtid)
        txt.text = rooms[position].id.toString()
        val txt2 = rowView.findViewById<TextView>(R.id.txtlist)
        txt2.text = rooms[position].name
        return rowView
    }
}
