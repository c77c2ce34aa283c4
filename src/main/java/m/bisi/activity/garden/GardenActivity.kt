/*
 * Hosts a screen that swaps between two fragments in one frame: a home garden list and an urban
 * farming one. The starting fragment comes from intent extras, and after that the user picks one
 * by tapping one of two cards. onCreate first wires the side menu, toolbar and bottom bar. It then
 * copies the type and category id from the extras into the text views tvType, tvIdKategori and
 * tvFrom, and reads those views back to pick the first fragment. Each select method swaps the
 * fragment, colors the chosen card dark and dims the other, and records the fragment in
 * fragmentSelect, which onBackPressed uses to decide where back goes.
 */
package m.bisi.activity.garden

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.activity_garden.*
import m.bisi.R
import m.bisi.library.CustomDrawerLayout
import m.bisi.mulaiActivityHome
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar

class GardenActivity : AppCompatActivity() {

    /**
     * Extra keys callers can put on the start intent. They are read after the garden_type and
     * garden_kat_id keys, so their values win when both sets are present.
     */
    companion object {
        const val paramIntentType = "gardenType"
        const val paramIntentIdKategori = "idKategori"
    }

    /**
     * The last fragment put in the frame. It stays null until a select method runs, as when the
     * type matches neither known value and no card has been tapped.
     */
    private var fragmentSelect: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garden)

        val activity = this@GardenActivity

        val drawerLayout =
            activity.findViewById<CustomDrawerLayout>(R.id.drawerLayout)
        setupSideMenu(activity, drawerLayout)

        val toolbarLayout = activity.findViewById<LinearLayout>(R.id.layToolbar)
        val toolbarDrawerLayout =
            activity.findViewById<CustomDrawerLayout>(R.id.drawerLayout)
        setupToolBar(toolbarLayout, activity, toolbarDrawerLayout)

        val bottomBar = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        setupBottomBar(bottomBar, activity, 0)

        // Extras under garden_type mark the source as a notification, and the category id is
        // copied only when a type is present.
        val extra = intent.extras
        if (extra != null) {
            val gardenType = extra.getString("garden_type")
            if (gardenType != null) {
                val idKategori = extra.getString("garden_kat_id")
                if (idKategori != null) {
                    tvIdKategori.text = idKategori
                }
                tvType.text = gardenType
                tvFrom.text = getString(R.string.notif)
            }
        }

        // Same data under the constant keys. Here tvFrom shows the notification text only when a
        // from extra exists, and the intent text otherwise.
        intent.getStringExtra(paramIntentType)?.also { type ->
            intent.getStringExtra(paramIntentIdKategori)?.also { idKategori ->
                tvIdKategori.text = idKategori
            }
            tvType.text = type
            if (intent.hasExtra("from")) {
                tvFrom.text = getString(R.string.notif)
            } else {
                tvFrom.text = getString(R.string.intent)
            }
        }

        // The text views act as the chosen state: the type picks the first fragment and the id
        // text becomes the category. For example, gardenType home_garden with idKategori 5 opens
        // HomeGardenFragment for 5. A type matching neither value leaves the frame empty.
        if (tvType.text == "home_garden") {
            selectHomeGarden(idKategori = tvIdKategori.text.toString())
        }

        if (tvType.text == "urban_farming") {
            selectUrbanFarming()
        }

        // The id is cleared first, so a tap opens home garden with an empty id rather than the one
        // from the intent.
        cardHomeGarden.setOnClickListener {
            tvIdKategori.text = ""
            selectHomeGarden(idKategori = tvIdKategori.text.toString())
        }

        cardUrbanFarming.setOnClickListener {
            selectUrbanFarming()
        }

    }

    /**
     * Builds HomeGardenFragment for the given id text, highlights its card and dims the other,
     * then replaces whatever frameLayout holds. commitAllowingStateLoss lets the swap run even
     * after state is saved, but such a change is not restored.
     */
    private fun selectHomeGarden(idKategori: String) {
        val fragment = HomeGardenFragment.newInstance(idKat = idKategori)
        fragmentSelect = fragment
        if (fragment != null) {
            cardHomeGarden.setCardBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimaryDark
                )
            )
            cardUrbanFarming.setCardBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorDisableButton
                )
            )
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Same steps as selectHomeGarden with the card colors reversed; it takes no category.
     */
    private fun  selectUrbanFarming() {
        val fragment = UrbanFarmingFragment()
        fragmentSelect = fragment
        if (fragmentSelect != null) {
            cardHomeGarden.setCardBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorDisableButton
                )
            )
            cardUrbanFarming.setCardBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimaryDark
                )
            )
            supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment)
                .commitAllowingStateLoss()
        }
    }

    override fun onBackPressed() {
        // Back with a category open clears it to 0 and stays on the list. A second back goes home.
        // With no fragment chosen, back takes the default handling and leaves the screen.
        if (fragmentSelect != null) run {
            when (fragmentSelect) {
                is HomeGardenFragment -> {
                    // idKategori is a number on the fragment, so any positive value counts as an
                    // open category.
                    if ((fragmentSelect as HomeGardenFragment).idKategori > 0) {
                        (fragmentSelect as HomeGardenFragment).idKategori = 0
                        (fragmentSelect as HomeGardenFragment).setKategoriOrGarden(jenis = "")
                    } else {
                        this.mulaiActivityHome()
                    }
                }
                is UrbanFarmingFragment -> this.mulaiActivityHome()
            }
        } else super.onBackPressed()
    }

}
