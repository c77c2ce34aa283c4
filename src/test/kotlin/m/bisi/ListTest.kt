/*
 * List helpers for screens built from paged RecyclerViews: row lays the list out at a fixed size
 * and returns the view of one adapter position, and pages waits until further pages have been
 * appended.
 */
package m.bisi

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** AppTest with the list helpers that the screens made of paged lists share. */
abstract class ListTest : AppTest() {
    fun View.lay(w: Int, h: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    fun RecyclerView.count() = adapter?.itemCount ?: 0

    /** Lays the list out (which also lets its endless-scroll listener ask for the next page) and returns row [i]. */
    fun RecyclerView.row(i: Int): View {
        lay(1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Waits for the first page, then scrolls on until the list holds [all] rows (more than one page). */
    fun RecyclerView.pages(all: Int) {
        waitFor("first page") { count() > 0 }
        // The list is laid out at 10 by 10 and then, through row(0), at 1080 by 1920, so it gets a
        // second layout pass at a new size; the wait then needs the count to equal [all] exactly.
        lay(10, 10); row(0)
        waitFor("next page") { count() == all }
    }

    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.list(id: Int) = findViewById<RecyclerView>(id)
}
