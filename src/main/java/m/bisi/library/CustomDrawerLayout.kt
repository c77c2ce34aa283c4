/*
 * A DrawerLayout with just the three standard view constructors, so it can be inflated from XML or
 * built in code; it adds no behaviour of its own.
 */
package m.bisi.library

import android.content.Context
import android.util.AttributeSet

import androidx.drawerlayout.widget.DrawerLayout

/**
 * The root of every screen with a side menu; the menu is its drawer at GravityCompat.END.
 */
class CustomDrawerLayout : DrawerLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
