/*
 * Shows a screen with two cards, home garden and urban farming, and opens GardenActivity for
 * whichever one is tapped. On creation it attaches a GardenSelectPresenter and starts the
 * garden-select request. The loading overlay is hidden whether the result is data, a server error
 * or a failure. The card images follow the stored language. When the activity is destroyed, it
 * detaches the presenter.
 */
package m.bisi.activity.garden

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.mulaiActivityHome
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar

class GardenSelectActivity : AppCompatActivity(), GardenSelectView {

    private var presenter: GardenSelectPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garden_select)

        presenter = GardenSelectPresenter()
        // Must run before doGardenSelect, because the presenter sends no request while its context
        // is null.
        presenter?.attachView(this, this)
        // The first lambda receives server replies whose code is not 200, shown as a warning. The
        // second receives HTTP, empty-body and network failures, shown as an error.
        presenter?.doGardenSelect({
            findViewById<ConstraintLayout>(R.id.layLoading).hideView()
            Toasty.warning(this, it.message.toString()).show()
        }, {
            findViewById<ConstraintLayout>(R.id.layLoading).hideView()
            Toasty.error(this, it.message.toString()).show()
        })

        val activity = this

        setupSideMenu(activity, findViewById(R.id.drawerLayout))
        setupToolBar(findViewById(R.id.layToolbar), activity, findViewById(R.id.drawerLayout))
        setupBottomBar(findViewById(R.id.bottomNavigation), activity, -1)

        // Only the exact value "id" selects the Indonesian images; any other language falls to the
        // English ones.
        if(readLang(this) == "id"){
            findViewById<ImageView>(R.id.cardHomeGarden).setImageResource(R.drawable.ic_select_homegarden_id)
            findViewById<ImageView>(R.id.cardUrbanFarming).setImageResource(R.drawable.ic_select_urbanfarming_id)
        } else {
            findViewById<ImageView>(R.id.cardHomeGarden).setImageResource(R.drawable.ic_select_homegarden_en)
            findViewById<ImageView>(R.id.cardUrbanFarming).setImageResource(R.drawable.ic_select_urbanfarming_en)
        }

        findViewById<ImageView>(R.id.cardHomeGarden).setOnClickListener {
            val i = Intent(this, GardenActivity::class.java)
            // The gardenType extra is the only thing that tells the two cards' GardenActivity
            // launches apart.
            i.putExtra("gardenType", "home_garden")
            mulaiActivity(i)
        }

        findViewById<ImageView>(R.id.cardUrbanFarming).setOnClickListener {
            val i = Intent(this, GardenActivity::class.java)
            i.putExtra("gardenType", "urban_farming")
            mulaiActivity(i)
        }
    }

    /**
     * The returned strings are not displayed here; arrival of data only ends the loading state.
     */
    override fun onGardenSelect(datas: GardenSelectModel) {
        val layLoading = findViewById<ConstraintLayout>(R.id.layLoading)
        layLoading.hideView()
    }

    override fun onDestroy() {
        // Detaching first makes a response that arrives later skip onGardenSelect, since the
        // presenter's view is then null.
        presenter?.detach()
        super.onDestroy()
    }

    /**
     * Back always goes to the home screen instead of popping the back stack.
     */
    override fun onBackPressed() {
        mulaiActivityHome()
    }

}
