// Stand-in for html-textview (org.sufficientlysecure.htmltextview), which no registry here serves:
// loads each <img> source over HTTP on a background thread, then puts the picture in place and
// re-sets the text view's text so it is laid out again.
package org.sufficientlysecure.htmltextview

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.widget.TextView
import java.net.URL

class HtmlHttpImageGetter(
    private val view: TextView,
    private val baseUrl: String?,
    private val matchParentWidth: Boolean
) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val holder = LevelListDrawable()
        if (source == null) return holder
        Thread {
            val bitmap = try {
                val url = if (baseUrl != null) URL(URL(baseUrl), source) else URL(source)
                url.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) Handler(Looper.getMainLooper()).post {
                val room = view.width - view.totalPaddingLeft - view.totalPaddingRight
                val width = if (matchParentWidth && room > 0) room else bitmap.width
                val height = bitmap.height * width / bitmap.width
                holder.addLevel(1, 1, BitmapDrawable(view.resources, bitmap))
                holder.setBounds(0, 0, width, height)
                holder.level = 1
                view.text = view.text
            }
        }.start()
        return holder
    }
}
