/*
 * Drives the content screens built on ListTest's list, row, count and pages helpers: news with its
 * headline slider, cultivation tips, branch offices, marketing offices and product search. Each
 * test opens a screen, waits for the stub server's rows, taps a row or button, and then checks the
 * intent the tap started or opens the detail screen from it. Detail bodies are checked through the
 * HTML last passed to the WebView's loadDataWithBaseURL. Calls are checked as ACTION_CALL intents
 * once CALL_PHONE is granted, and search also covers paging, tab sorting and the English locale.
 */
package m.bisi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import m.bisi.activity.branch.BranchActivity
import m.bisi.activity.budidaya.BudidayaActivity
import m.bisi.activity.budidaya.BudidayaDetailActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.kantor.KantorActivity
import m.bisi.activity.kantor.KantorDetailActivity
import m.bisi.activity.news.NewsActivity
import m.bisi.activity.news.NewsDetailActivity
import m.bisi.activity.news.NewsSliderAdapter
import m.bisi.activity.news.NewsSliderFragment
import m.bisi.activity.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 13-17: news, cultivation tips, branch offices, marketing offices and search. */
class ContentTest : ListTest() {

    /**
     * Captions are read from rows 0 until count(), so every row is laid out in turn.
     */
    private fun RecyclerView.captions() = (0 until count()).map { row(it).text(R.id.tvCaption) }
    private fun Activity.gone(id: Int) = findViewById<View>(id).visibility == View.GONE
    /**
     * Only content given through loadDataWithBaseURL is seen here; a page loaded any other way
     * would not show up.
     */
    private fun loaded(a: Activity) = shadowOf(a.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    /**
     * The activity's next started intent must be ACTION_CALL with tel as its data string.
     */
    private fun assertCall(a: Activity, tel: String) = started(a)!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals(tel, it.dataString) }

    /** Job 13: Home's "more news" → the news list, paged, with the headline slider; a headline and a row open the item. */
    @Test
    fun news() {
        val home = open<HomeActivity>()
        home.findViewById<View>(R.id.layCaptionNews).performClick()
        val a = open<NewsActivity>(started(home)!!)
        // After paging through four items, the captions must come in this exact order, and the
        // paging panel must be gone once no page is loading.
        a.list(R.id.recyclerNews).pages(4)
        assertEquals(listOf("Pameran tani", "Benih baru", "Tips menyiram tanaman", "Panen raya jagung"), a.list(R.id.recyclerNews).captions())
        assertEquals("Pameran alat dan benih di Malang.", a.list(R.id.recyclerNews).row(0).text(R.id.tvDescription))
        assertTrue(a.gone(R.id.layLoadingPaging))

        val slider = a.findViewById<ViewPager2>(R.id.viewPager)
        assertEquals(2, slider.adapter!!.itemCount)
        // The pager gets a size so it creates its fragments' views; until then no slider fragment
        // has a view to read.
        slider.lay(1080, 600)
        waitFor("headline") { a.supportFragmentManager.fragments.any { it is NewsSliderFragment && it.view != null } }
        val headline = a.supportFragmentManager.fragments.first { it is NewsSliderFragment && it.view != null }.requireView()
        assertEquals("Panen raya jagung", headline.text(R.id.tvCaption))
        headline.findViewById<View>(R.id.ivSlider).performClick()
        // Tapping a headline's image starts the news detail for id "1".
        assertEquals("1", started(a)!!.getStringExtra("idNews"))
        // Fresh sliders given to the same adapter take the old ones' place on screen.
        val fresh = NewsSliderFragment.newInstance(9, "img/baru", "Slider baru")
        (slider.adapter as NewsSliderAdapter).setFragments(listOf(fresh))
        // The new size makes the pager lay out again, so the replaced fragment list gets views.
        slider.lay(1080, 600)
        waitFor("fresh slider") { fresh.view != null }
        assertEquals("Slider baru", fresh.requireView().text(R.id.tvCaption))

        a.list(R.id.recyclerNews).row(1).performClick()
        val d = open<NewsDetailActivity>(started(a)!!)
        waitFor("news/detail") { d.gone(R.id.layLoading) }
        assertEquals("Benih baru", d.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The month is matched with \S+ because its name depends on the locale; the day, year and
        // time are fixed.
        assertTrue(d.findViewById<TextView>(R.id.tvDate).text.matches(Regex("Tanggal Post : 05 \\S+ 2024 08:00")))
        assertTrue(loaded(d).contains("<body>Varietas tomat baru.</body>"))
    }

    /** Job 14: cultivation tips, paged; a row opens the tip. */
    @Test
    fun cultivationTips() {
        val a = open<BudidayaActivity>()
        a.list(R.id.recyclerBudidaya).pages(4)
        assertEquals(listOf("Hidroponik selada", "Budidaya melon", "Budidaya tomat", "Budidaya cabai"), a.list(R.id.recyclerBudidaya).captions())
        assertEquals("Semai di rockwool, pindah ke netpot.", a.list(R.id.recyclerBudidaya).row(0).text(R.id.tvDescription))

        a.list(R.id.recyclerBudidaya).row(1).performClick()
        val d = open<BudidayaDetailActivity>(started(a)!!)
        waitFor("budidaya/detail") { d.gone(R.id.layLoading) }
        assertEquals("Budidaya melon", d.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(d.findViewById<TextView>(R.id.tvDate).text.matches(Regex("Tanggal Post : 03 \\S+ 2024 09:00")))
        assertTrue(loaded(d).contains("<body>Pangkas cabang.</body>"))
    }

    /** A tip that no longer exists: the server's message as a toast, and the loading panel goes away. */
    @Test
    fun missingTip() {
        // The server has no tip 99, so its not-found message must show as a toast, and the loading
        // panel must still hide.
        val d = open<BudidayaDetailActivity>(Intent(app, BudidayaDetailActivity::class.java).putExtra("idBudidaya", "99"))
        waitFor("budidaya/detail") { d.gone(R.id.layLoading) }
        assertEquals("Data tidak ditemukan", toast())
    }

    /** Job 15: branch offices; map, share, and a call once CALL_PHONE is granted. */
    @Test
    fun branchOffices() {
        val a = open<BranchActivity>()
        // The test waits for exactly two branches before reading row 0.
        waitFor("branch/list") { a.list(R.id.recyclerBranch).count() == 2 }
        val row = a.list(R.id.recyclerBranch).row(0)
        assertEquals("Cabang Kediri", row.text(R.id.tvJudulBranch))
        assertEquals("Jl. Raya Kediri 1", row.text(R.id.tvDetailBranch).trim())

        row.findViewById<View>(R.id.layLokasi).performClick()
        assertEquals("geo:-7.8166,112.0112?q=-7.8166,112.0112(Cabang Kediri)", started(a)!!.dataString)
        row.findViewById<View>(R.id.layShare).performClick()
        // Share starts a chooser, so the text is read from the wrapped intent in EXTRA_INTENT.
        val text = started(a)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Cabang Kediri\nAlamat :Jl. Raya Kediri 1") && text.contains("Telpon/fax :0354123456"))

        row.findViewById<View>(R.id.layPhone).performClick()
        // The first tap only asks for CALL_PHONE. Granting it and handing back a granted result
        // with the same request code is what starts the call.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertCall(a, "tel:0354123456")
    }

    /** Job 16: marketing offices from the side menu; a row opens its detail, whose button calls the office. */
    @Test
    fun offices() {
        val home = open<HomeActivity>()
        home.findViewById<View>(R.id.ivBurgerToolBar).performClick()
        // Side-menu row 2 opens the marketing offices list.
        home.findViewById<RecyclerView>(R.id.recyclerMenuSideBar).row(2).performClick()
        val a = open<KantorActivity>(started(home)!!)
        waitFor("kantor/list") { a.list(R.id.recyclerKantor).count() == 2 }
        assertTrue(a.gone(R.id.layLoading))
        assertEquals("Jawa Barat", a.list(R.id.recyclerKantor).row(1).text(R.id.tvAreaKantor))

        a.list(R.id.recyclerKantor).row(1).performClick()
        val d = open<KantorDetailActivity>(started(a)!!)
        assertEquals(listOf("Kantor Marketing Jawa Barat", "Jawa Barat", "0224222000"),
            listOf(R.id.tvNamaKantor, R.id.tvDaerahKantor, R.id.tvPhoneKantor).map { d.findViewById<TextView>(it).text.toString() })
        assertEquals("<p>Jl. Asia Afrika 2, Bandung</p>", shadowOf(d.findViewById<WebView>(R.id.wvDetailKantor)).lastLoadDataWithBaseURL.data)
        // CALL_PHONE is granted before the tap, so the button starts the call at once with no
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        d.findViewById<View>(R.id.fabPhone).performClick()
        assertCall(d, "tel:0224222000")
    }

    /** Job 17: search a keyword, page on, sort by best seller and by price both ways, open a result. */
    @Test
    fun search() {
        val a = open<SearchActivity>()
        val results = a.list(R.id.recyclerSearch)
        // Typing alone does not search; the IME search action sends the query.
        fun searchFor(keyword: String) = a.findViewById<EditText>(R.id.etSearch).apply { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // sortBy picks a tab, waits until the expected caption tops the list and then pages on, so
        // the order asserted next covers more than the first row.
        fun sortBy(tab: Int, first: String) {
            tabs.getTabAt(tab)!!.select()
            waitFor("sorted") { results.count() > 0 && results.row(0).text(R.id.tvCaption) == first }
            results.pages(4)
        }
        // Waits until the rows stay the same over several looper turns with no page on its way.
        fun settle(what: String) {
            // steady counts polls in a row that show the same nonzero row count with both loading
            // panels hidden; any change sets it back to 0, and it settles at 10 polls.
            var last = -1; var steady = 0
            waitFor(what) { val n = results.count(); steady = if (n > 0 && n == last && a.gone(R.id.layLoading) && a.gone(R.id.layLoadingPaging)) steady + 1 else 0; last = n; steady == 10 }
        }
        // Eleven results, then Terlaris before the last page: only the new list pages on, so no row comes twice.
        // This comes before the test lays the list out itself: at the window's size the list stops paging once its
        // rows fill it, so Terlaris is picked when no page can be on its way.
        searchFor("i")
        settle("the pages that fill the screen")
        // At window size fewer than 11 rows load before tab 1 is picked. After sorting, paging
        // reaches 11 rows with 11 distinct captions, which shows no row was added twice.
        assertTrue(results.count() < 11)
        tabs.getTabAt(1)!!.select()
        settle("sorted")
        results.pages(11)
        assertEquals(11, results.captions().toSet().size)
        searchFor("benih")
        waitFor("search") { results.count() > 0 && results.row(0).text(R.id.tvCaption) == "Benih Cabai" }
        results.pages(4)
        assertEquals(listOf("Benih Cabai", "Benih Tomat", "Benih Terong", "Benih Sawi"), results.captions())
        // The first pick of tab 2 puts "Benih Sawi" first. Picking it again reverses that order
        // and turns the tab's arrow to 180 degrees. Tab 0 then gives the same order as the first
        // pick of tab 2.
        sortBy(2, "Benih Sawi")
        assertEquals(listOf("Benih Sawi", "Benih Terong", "Benih Cabai", "Benih Tomat"), results.captions())
        sortBy(2, "Benih Tomat")
        assertEquals(180f, tabs.getTabAt(2)!!.customView!!.findViewById<View>(R.id.ivTabItem).rotation)
        sortBy(0, "Benih Sawi")
        assertEquals(listOf("Benih Sawi", "Benih Terong", "Benih Cabai", "Benih Tomat"), results.captions())

        // Tapping row 2's image opens GardenDetailActivity for garden "2" with gardenType
        // "home_garden".
        results.row(2).findViewById<View>(R.id.imageView).performClick()
        started(a)!!.let {
            assertEquals(GardenDetailActivity::class.java.name, it.component!!.className)
            assertEquals("2", it.getStringExtra("idGarden")); assertEquals("home_garden", it.getStringExtra("gardenType"))
        }

        // Laid out only by the test, a one-page result after the first page of a longer one asks for no next page.
        val b = openUnshown<SearchActivity>()
        // Query "i" gives a first page of 3 rows, and "kit" then gives 1. After row(0) lays that
        // one row out, the paging panel must stay gone.
        for ((keyword, rows) in listOf("i" to 3, "kit" to 1)) {
            b.findViewById<EditText>(R.id.etSearch).apply { setText(keyword); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
            waitFor(keyword) { b.list(R.id.recyclerSearch).count() == rows }
        }
        b.list(R.id.recyclerSearch).row(0)
        assertTrue(b.gone(R.id.layLoadingPaging))
    }

    /** The first two tabs sort the same in English. */
    @Test
    fun searchSortsInEnglish() {
        // With the language saved as "en", the latest tab starts with "Benih Sawi" and tab 1 puts
        // "Benih Cabai" first, as in the default-language test.
        saveLang(app, "en")
        val a = open<SearchActivity>()
        val results = a.list(R.id.recyclerSearch)
        a.findViewById<EditText>(R.id.etSearch).apply { setText("benih"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        waitFor("latest") { results.count() > 0 && results.row(0).text(R.id.tvCaption) == "Benih Sawi" }
        a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitFor("best seller") { results.row(0).text(R.id.tvCaption) == "Benih Cabai" }
    }
}
