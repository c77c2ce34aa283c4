/*
 * Shows one headline slide with an image, an id label and a caption, and opens NewsDetailActivity
 * when the image is tapped. newInstance packs the values into arguments, onCreate reads them back,
 * and onAttach stores the context that onViewCreated needs before it binds anything.
 */
package m.bisi.activity.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.joooonho.SelectableRoundedImageView
import m.bisi.GlideApp
import m.bisi.R
import m.bisi.mulaiActivity

class NewsSliderFragment: Fragment() {
    private var ctx: Context? = null
    /**
     * getInt returns 0 when "id_slider" is absent, so that value shows if the argument was never
     * set.
     */
    private var idSlider: Int = 0
    private var imgSlider: String? = null
    private var captionSlider: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            idSlider = it.getInt("id_slider")
            imgSlider = it.getString("img_slider")
            captionSlider = it.getString("caption_slider")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the context, image URL or caption is null, the inflated layout stays unbound and the
        // image gets no click listener.
        ctx?.let { ctx ->
            imgSlider?.let { imgSlider ->
                captionSlider?.let { captionSlider ->
                    GlideApp.with(ctx).load(imgSlider)
                        .centerCrop()
                        .placeholder(R.drawable.placeholder)
                        .into(requireView().findViewById<SelectableRoundedImageView>(R.id.ivSlider))
                    // The id is kept as label text because the click handler reads it back from
                    // there.
                    requireView().findViewById<TextView>(R.id.tvIdSlider).text = idSlider.toString()
                    requireView().findViewById<TextView>(R.id.tvCaption).text = captionSlider

                    requireView().findViewById<SelectableRoundedImageView>(R.id.ivSlider).setOnClickListener {
                        val intent = Intent(activity, NewsDetailActivity::class.java)
                        // idSlider 42 leaves the label "42", so "idNews" is passed as a String,
                        // not an Int.
                        intent.putExtra("idNews", requireView().findViewById<TextView>(R.id.tvIdSlider).text.toString())
                        ctx.mulaiActivity(intent)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_slidernews, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context is held only between attach and detach, so binding after detach does
        // nothing.
        this.ctx = context
    }

    override fun onDetach() {
        this.ctx = null
        super.onDetach()
    }

    companion object {
        @JvmStatic
        fun newInstance(id_slider: Int, img_slider: String, caption_slider: String) =
            NewsSliderFragment().apply {
                // These keys must match the ones read in onCreate, or the fields keep their
                // defaults.
                arguments = Bundle().apply {
                    putString("img_slider", img_slider)
                    putString("caption_slider", caption_slider)
                    putInt("id_slider", id_slider)
                }
            }
    }
}
