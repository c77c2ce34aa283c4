/*
 * Feeds a ViewPager pages inflated on demand, each showing one image URL loaded through Glide with
 * center cropping. The inflated page view itself is the key returned from instantiateItem. That is
 * why isViewFromObject compares the view with the key directly and destroyItem removes that same
 * view.
 */
package m.bisi.activity.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import m.bisi.GlideApp
import m.bisi.R

/**
 * One page per slider image URL, in the order given to setDatas.
 */
class HomeSliderAdapter(private val context: Context) : PagerAdapter() {
    /**
     * The adapter keeps its own list; setDatas copies into it, so later changes to the caller's
     * list have no effect here.
     */
    private val data: MutableList<String> = ArrayList()

    fun setDatas(data: List<String>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = data.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * The page is added to the container before it is returned, as PagerAdapter expects of
     * instantiateItem.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.tmplt_home_slider, container, false)
        GlideApp.with(context)
            .load(data[position])
            .centerCrop()
            .placeholder(R.drawable.placeholder)
            .into(view.findViewById<ImageView>(R.id.ivHomeSlider))
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
