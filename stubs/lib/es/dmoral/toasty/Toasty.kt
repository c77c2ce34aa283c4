// Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves.
// Only the calls the app makes: each returns a plain android.widget.Toast holding the message.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

/**
 * Toasty itself colours error, warning and info toasts and adds an icon.
 */
object Toasty {
    const val LENGTH_LONG = Toast.LENGTH_LONG

    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)

    fun warning(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)

    fun info(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        Toast.makeText(context, message, duration)
}
