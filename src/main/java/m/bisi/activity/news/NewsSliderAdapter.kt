/*
 * Feeds a ViewPager2 from a replaceable list of prebuilt fragments. setFragments swaps the whole
 * list and redraws, and fragment hash codes serve as item ids.
 */
package m.bisi.activity.news

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class NewsSliderAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    /**
     * createFragment hands out these instances as they are, and setFragments reassigns them.
     */
    private val myFragments: MutableList<Fragment> = ArrayList()

    @SuppressLint("NotifyDataSetChanged")
    fun setFragments(myFragments: List<Fragment>) {
        this.myFragments.clear()
        this.myFragments.addAll(myFragments)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return myFragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return myFragments[position]
    }

    // Ids follow the fragments, not their positions, so fresh sliders replace the old ones.
    override fun getItemId(position: Int): Long {
        return myFragments[position].hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        // This must match getItemId, so that FragmentStateAdapter discards fragments that are
        // absent from the new list.
        return myFragments.any { it.hashCode().toLong() == itemId }
    }
}
