/*
 * Robolectric tests of the home screen logged out and logged in: its slider, menu, garden grid,
 * news, side drawer, bottom bar and toolbar. Each test opens Home through home(), which waits for
 * the news rows before reading any list, then taps a view and checks the intent that started, by
 * class, extras, flags or action. Logging in before opening Home changes what the same screen
 * shows, such as the favorite hearts, the profile section and the drawer entries. One test adds a
 * cart line straight into the stub server, and another stops the server, to drive the toolbar's
 * cart count and the failure path.
 */
package m.bisi

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_home.*
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.auth.RegisterActivity
import m.bisi.activity.branch.BranchActivity
import m.bisi.activity.budidaya.BudidayaActivity
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.companyprofile.CompanyProfileActivity
import m.bisi.activity.favorite.FavoriteActivity
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.garden.GardenSelectActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.inbox.InboxActivity
import m.bisi.activity.kantor.KantorActivity
import m.bisi.activity.news.NewsDetailActivity
import m.bisi.activity.notification.NotificationActivity
import m.bisi.activity.profil.ProfilActivity
import m.bisi.activity.search.SearchActivity
import m.bisi.activity.store.StoreKategoriActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.o

/** Jobs 9-12: Home logged out and in, the side menu, the bottom bar and the toolbar. */
class HomeTest : ListTest() {

    /**
     * Takes the first text of every row over the adapter's whole count; each row must fall inside
     * the 1080 by 1920 layout that row() makes, or findViewHolderForAdapterPosition returns null
     * and the !! throws.
     */
    private fun RecyclerView.rows() = (0 until adapter!!.itemCount).map { texts(row(it)).first() }

    /**
     * Home is treated as loaded once its news list has rows, so every test starts from a filled
     * screen.
     */
    private fun home(): HomeActivity = open<HomeActivity>().also { h -> waitFor("home") { h.recyclerNews.adapter!!.itemCount > 0 } }

    /**
     * A null intent, meaning nothing was started, fails here on the !! rather than on the class
     * comparison.
     */
    private fun assertStarted(i: Intent?, cls: Class<*>) = assertEquals(cls.name, i!!.component!!.className)

    /**
     * Reads the resource id the heart drawable was created from, so the test compares R.drawable
     * ids instead of images.
     */
    private fun heart(h: HomeActivity, i: Int) = shadowOf(h.recyclerGarden.row(i).findViewById<ImageView>(R.id.btnFavorite).drawable).createdFromResId

    /** Job 9 logged out: slider, menu, garden grid, latest news and banner; each opens its screen. */
    @Test
    fun homeLoggedOut() {
        val h = home()
        assertEquals(View.GONE, h.layLoading.visibility)
        // The slider's adapter is a pager adapter, so its size is read from count, not itemCount.
        assertEquals(2, h.viewPager.adapter!!.count)
        // The caption is the last text of each menu row.
        assertEquals(listOf("Katalog Produk", "Home Garden", "Daftar Toko"), (0..2).map { texts(h.recyclerMenu.row(it)).last() })
        assertEquals(listOf("Benih Tomat", "Benih Cabai", "Benih Sawi", "Bibit Melon"), h.recyclerGarden.rows())
        assertEquals(R.drawable.ic_favorite_unset, heart(h, 0))
        assertEquals(listOf("Pameran tani", "Benih baru", "Tips menyiram tanaman"), h.recyclerNews.rows())
        assertEquals("Varietas tomat baru.", h.recyclerNews.row(1).text(R.id.tvDescription))
        assertEquals(View.VISIBLE, h.ivBanner.visibility)

        h.recyclerNews.row(1).performClick()
        // Ids do not follow positions: news row 1 opens id "3".
        started(h).let { assertStarted(it, NewsDetailActivity::class.java); assertEquals("3", it!!.getStringExtra("idNews")) }
        h.recyclerGarden.row(3).findViewById<View>(R.id.imageView).performClick()
        // Garden row 3 opens id "5", with the type fixed to home_garden for the home grid.
        started(h).let { assertStarted(it, GardenDetailActivity::class.java); assertEquals("5", it!!.getStringExtra("idGarden")); assertEquals("home_garden", it.getStringExtra("gardenType")) }
        h.layCaptionGarden.performClick()
        assertStarted(started(h), GardenSelectActivity::class.java)
        h.recyclerMenu.row(0).performClick()
        assertStarted(started(h), StoreKategoriActivity::class.java)
        // Home finishes itself after at least one of the launches above.
        assertTrue(h.isFinishing)
    }

    /** Job 9 logged in: the same home sent with the token shows the user's favorites, and the drawer shows the user. */
    @Test
    fun homeLoggedIn() {
        login()
        val h = home()
        // With the login token the first product carries the set heart and the second the unset
        // one, so the heart follows each product's favorite flag.
        assertEquals(R.drawable.ic_favorite_set, heart(h, 0))
        assertEquals(R.drawable.ic_favorite_unset, heart(h, 1))
        assertEquals(View.VISIBLE, h.drawerLayout.findViewById<View>(R.id.layProfileSection).visibility)
        assertEquals("Budi Santoso", h.drawerLayout.findViewById<TextView>(R.id.tvProfileSection).text.toString())
    }

    /** Job 10 logged out: the burger builds the drawer with Login/Register and four entries; the social-media dialog opens a link. */
    @Test
    fun sideMenuLoggedOut() {
        val h = home()
        // The drawer's menu is read only after the burger is clicked, since the click is what
        // builds it.
        h.findViewById<View>(R.id.ivBurgerToolBar).performClick()
        val menu = h.drawerLayout.findViewById<RecyclerView>(R.id.recyclerMenuSideBar)
        // Logged out there are four entries; logged in, Profil is added first and Favorit last, so
        // the same entry's index moves by one, e.g. the social-media entry is row 3 here and row 4
        // below.
        assertEquals(listOf("Tips untuk anda", "Kantor Cabang", "Kantor Marketing", "Medsos AGRO"), menu.rows())
        assertEquals(View.GONE, h.drawerLayout.findViewById<View>(R.id.layKeluarProfileSection).visibility)

        h.drawerLayout.findViewById<View>(R.id.cardMasukLoginSection).performClick()
        assertStarted(started(h), LoginActivity::class.java)
        h.drawerLayout.findViewById<View>(R.id.cardDaftarLoginSection).performClick()
        assertStarted(started(h), RegisterActivity::class.java)

        // The social-media entry opens a dialog rather than a screen.
        menu.row(3).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Choosing a link starts an ACTION_VIEW intent with that link as its data and closes the
        // dialog.
        dialog.findViewById<View>(R.id.lay5)!!.performClick()
        started(h)!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.instagram.com/example_account/", it.dataString) }
        assertTrue(!dialog.isShowing)
    }

    /** Job 10 logged in: Profile, Tips, Branch offices, Offices and Favorites each open their screen as a new task. */
    @Test
    fun sideMenuLoggedIn() {
        login()
        val h = home()
        h.findViewById<View>(R.id.ivBurgerToolBar).performClick()
        val menu = h.drawerLayout.findViewById<RecyclerView>(R.id.recyclerMenuSideBar)
        assertEquals(listOf("Profil", "Tips untuk anda", "Kantor Cabang", "Kantor Marketing", "Medsos AGRO", "Favorit"), menu.rows())
        // Row 4 is left out because it opens the social-media dialog, not a screen.
        listOf(0 to ProfilActivity::class.java, 1 to BudidayaActivity::class.java, 2 to BranchActivity::class.java,
            3 to KantorActivity::class.java, 5 to FavoriteActivity::class.java).forEach { (row, cls) ->
            menu.row(row).performClick()
            val i = started(h)
            assertStarted(i, cls)
            // The flags are compared exactly, so any extra flag on the intent fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, i!!.flags)
        }
    }

    /** Job 11: the unread badge counts the user's unread notifications; each item opens its screen. */
    @Test
    fun bottomBar() {
        login()
        val h = home()
        // getBadge returns null until a badge exists, hence the safe call; the wait ends when the
        // unread count reaches 3.
        waitFor("unread count") { h.bottomNavigation.getBadge(R.id.navigation_notification)?.number == 3 }
        listOf(R.id.navigation_notification to NotificationActivity::class.java, R.id.navigation_chat to ForumListActivity::class.java,
            R.id.navigation_inbox to InboxActivity::class.java, R.id.navigation_home to HomeActivity::class.java).forEach { (item, cls) ->
            h.bottomNavigation.selectedItemId = item
            assertStarted(started(h), cls)
        }
        assertTrue(h.isFinishing)
    }

    /** Job 12: search (with the cart count in its toolbar) and the company profile from the toolbar. */
    @Test
    fun toolbar() {
        val user = login()
        // The stub server gets one cart line under the session's transaction code with quantity 4;
        // the search toolbar then shows "1", so it counts lines, not quantities.
        server.carts.add(o("id" to 99, "kode_transaksi" to readIdTransaksi(app), "id_user" to user.id, "id_produk" to 2, "from" to "produk", "qty" to 4))
        val h = home()
        h.findViewById<View>(R.id.cardSearch).performClick()
        // The search screen is opened from the intent the search card started.
        val search = open<SearchActivity>(started(h)!!)
        waitFor("cart count") { search.findViewById<TextView>(R.id.tvCountCart).text.toString() == "1" }
        search.findViewById<View>(R.id.cardCart).performClick()
        assertStarted(started(search), CartActivity::class.java)

        h.findViewById<View>(R.id.ivLogoApp).performClick()
        val compro = open<CompanyProfileActivity>(started(h)!!)
        val web = compro.findViewById<WebView>(R.id.webView)
        // The company profile arrives asynchronously and is loaded into the web view as data with
        // a base URL; the wait ends once the shadow records that load.
        waitFor("compro") { shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("PT Bisi"))
        assertEquals(View.GONE, compro.findViewById<View>(R.id.layLoading).visibility)
    }

    /** A home call that cannot reach the server shows the app's failure text and hides the loading panel. */
    @Test
    fun homeUnreachable() {
        // Stopping the server before Home opens makes its calls fail rather than return data.
        server.stop()
        val h = open<HomeActivity>()
        waitFor("failure") { toast() != null }
        // The failure toast uses the app's response_fail string.
        assertEquals(app.getString(R.string.response_fail), toast())
        assertEquals(View.GONE, h.layLoading.visibility)
        // After the failure the news list is left with no rows.
        assertEquals(0, h.recyclerNews.adapter!!.itemCount)
    }
}
