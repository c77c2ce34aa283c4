/*
 * Shows one slider page: newInstance packs an id and an image string into the fragment arguments,
 * onCreate copies them into fields, and onViewCreated loads the image with Glide and writes the id
 * into the label. The context stored in onAttach and cleared in onDetach gates that drawing, so
 * nothing is loaded or written when the context or the image string is null.
 */
package m.bisi.activity.garden

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_slidergarden.*

import m.bisi.GlideApp
import m.bisi.R

class GardenSliderFragment : Fragment() {

    private var imgSlider: String? = null
    private var idSlider: Int = 0
    private var ctx: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // A missing key leaves the id at 0 and the image null, and a null image skips all
            // drawing in onViewCreated.
            idSlider = it.getInt("id_slider")
            imgSlider = it.getString("img_slider")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_slidergarden, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ctx?.let {
            imgSlider?.let {myImgSlider->
                GlideApp
                    .with(it)
                    .load(myImgSlider)
                    .fitCenter()
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .into(ivSlider)

                tvIdSlider.text = idSlider.toString()

                ivSlider.setOnClickListener {  }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
    }

    override fun onDetach() {
        ctx = null
        super.onDetach()
    }

    companion object {
        @JvmStatic
        fun newInstance(id_slider: Int, img_slider: String) =
            GardenSliderFragment().apply {
                // These keys must match the ones read in onCreate.
                arguments = Bundle().apply {
                    putString("img_slider", img_slider)
                    putInt("id_slider", id_slider)
                }
            }
    }
}
