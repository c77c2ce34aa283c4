/*
 * Screen that loads HTML text from CompanyProfilePresenter and shows it in a WebView. onCreate
 * builds the side menu, toolbar and bottom bar, attaches the presenter, shows the loading overlay
 * and then starts the request. The overlay is hidden on each of the three outcomes: success
 * through onCompanyProfile, a server error code with a warning toast, and a failed or empty
 * response with an error toast. onDestroy detaches the presenter, and Back goes to the home
 * screen.
 */
package m.bisi.activity.companyprofile

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import es.dmoral.toasty.Toasty
import m.bisi.R
import m.bisi.hideView
import m.bisi.library.CustomDrawerLayout
import m.bisi.mulaiActivityHome
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class CompanyProfileActivity : AppCompatActivity(), CompanyProfileView {
    private var presenter: CompanyProfilePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companyprofile)

        setupSideMenu(this, findViewById<CustomDrawerLayout>(R.id.drawerLayout))
        setupToolBar(findViewById<LinearLayout>(R.id.layToolbar), this, findViewById<CustomDrawerLayout>(R.id.drawerLayout))
        setupBottomBar(findViewById<BottomNavigationView>(R.id.bottomNavigation), this, -1)

        // Attaching has to come before doCompanyProfile, since the presenter sends nothing without
        // a context.
        presenter = CompanyProfilePresenter().apply { attachView(this@CompanyProfileActivity, this@CompanyProfileActivity) }
        findViewById<ConstraintLayout>(R.id.layLoading).showView()
        // onError is for a body whose code is not 200; onFailed is for an empty body, an HTTP
        // error status or a network failure.
        presenter?.doCompanyProfile(
            onError = {
                findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                Toasty.warning(this, it.message.toString()).show()
            },
            onFailed = {
                findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                Toasty.error(this, it.message.toString()).show()
            }
        )
    }

    override fun onDestroy() {
        // Detaching first means a response that arrives later no longer reaches onCompanyProfile.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super is not called, so the default finish on Back does not run; mulaiActivityHome
        // handles navigation instead.
        mulaiActivityHome()
    }

    override fun onCompanyProfile(datas: String) {
        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        // Loaded as plain UTF-8 text, so "%" and "#" in the HTML stay as they are.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("", datas, "text/html", "UTF-8", "")
    }
}
