// Stand-in for html-textview (org.sufficientlysecure.htmltextview), which no registry here serves:
// a TextView that shows HTML through android.text.Html.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.widget.TextView

class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    fun setHtml(html: String, imageGetter: Html.ImageGetter?) {
        // html-textview also handles list and code tags and makes links clickable.
        text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null)
    }
}
