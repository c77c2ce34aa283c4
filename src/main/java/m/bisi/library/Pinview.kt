/*
 * Builds a centred row of four numeric boxes, each taking one digit, and reads them back as one
 * string through value. Each box's text watcher moves focus to the next box once it holds a digit,
 * so typing runs left to right. setPinBackgroundRes restyles all four boxes at once; the tests use
 * it to check the failed style against the normal one.
 */
package m.bisi.library

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

import androidx.annotation.DrawableRes

import m.bisi.R

/**
 * Four one-digit boxes for the OTP code; a typed digit moves on to the next box.
 */
class Pinview(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val boxes = ArrayList<EditText>()

    /**
     * The digits entered so far, in box order.
     */
    val value: String
        get() = boxes.joinToString("") { it.text.toString() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Sizes are given in dp and converted to pixels: at density 2.0 each box is 96 px square,
        // with 12 px on each side.
        val size = (48 * resources.displayMetrics.density).toInt()
        val margin = (6 * resources.displayMetrics.density).toInt()
        for (i in 0 until 4) {
            val box = EditText(context)
            box.inputType = InputType.TYPE_CLASS_NUMBER
            // The one-character filter means value is never longer than four characters.
            box.filters = arrayOf(InputFilter.LengthFilter(1))
            box.gravity = Gravity.CENTER
            box.setBackgroundResource(R.drawable.ic_pinsetup_square_input)
            box.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The last box (i == 3) has no next box to move to, and clearing a box never
                    // moves focus back.
                    if (s?.length == 1 && i < 3) boxes[i + 1].requestFocus()
                }
            })
            val params = LayoutParams(size, size)
            params.setMargins(margin, 0, margin, 0)
            addView(box, params)
            boxes.add(box)
        }
    }

    /**
     * Changes only the background resource; the digits already entered stay in place.
     */
    fun setPinBackgroundRes(@DrawableRes res: Int) {
        boxes.forEach { it.setBackgroundResource(res) }
    }
}
