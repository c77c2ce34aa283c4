/*
 * Robolectric tests of the garden screens: the select screen starts GardenActivity, whose
 * category, top and product lists are read with the paging helpers of ListTest. Each tap is
 * checked through the intent it starts, and started then open turn that intent into the next
 * screen, so every screen gets exactly the extras the previous one put on it. The detail tests log
 * in first, then follow a quantity from the plus and minus cards through the buy card into the
 * stub server's cart records.
 */
package m.bisi

import android.content.Intent
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_garden_detail.*
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.garden.GardenActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.garden.GardenSelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 21-23: Home Garden, Urban Farming and a garden product. */
class GardenTest : ListTest() {


    /**
     * Both extras are compared as strings, so an id put on the intent as a number would fail here
     * even with the same value.
     */
    private fun assertDetail(i: Intent, id: String, type: String) {
        assertEquals(GardenDetailActivity::class.java.name, i.component!!.className)
        assertEquals(id, i.getStringExtra("idGarden")); assertEquals(type, i.getStringExtra("gardenType"))
    }

    /**
     * Builds the intent a list tap would build, so the detail screen can be tested without first
     * walking through the lists.
     */
    private fun detail(id: String, type: String) =
        open<GardenDetailActivity>(Intent(app, GardenDetailActivity::class.java).putExtra("idGarden", id).putExtra("gardenType", type))

    /** Job 21: Garden select → Home Garden: categories and top products, then one category's products, each paged. */
    @Test
    fun homeGardenCategoriesTopAndProducts() {
        val select = open<GardenSelectActivity>()
        // The Home Garden card is only clicked once the select screen has hidden its loading
        // panel.
        waitFor("home/pilihan") { select.findViewById<View>(R.id.layLoading).visibility == View.GONE }
        select.findViewById<View>(R.id.cardHomeGarden).performClick()
        val a = open<GardenActivity>(started(select)!!)

        // pages(4) waits for exactly four categories; because the first page holds fewer, passing
        // it shows that a second page was fetched and appended.
        a.list(R.id.recyclerKategori).pages(4)
        assertEquals(listOf("Sayuran", "Buah", "Bunga", "Herbal"), (0..3).map { a.list(R.id.recyclerKategori).row(it).text(R.id.tvCaption) })
        a.list(R.id.recyclerTopGarden).pages(4)
        assertEquals("Bibit Melon", a.list(R.id.recyclerTopGarden).row(3).text(R.id.tvCaption))

        // Tapping a category switches the same activity to its product grid; the breadcrumb joins
        // the garden type and the category with ">", e.g. "Home Garden>Sayuran".
        a.list(R.id.recyclerKategori).row(0).performClick()
        assertEquals("Home Garden>Sayuran", a.findViewById<TextView>(R.id.tvCaption3).text.toString())
        val grid = a.list(R.id.recyclerGarden)
        grid.pages(4)
        assertEquals(listOf("Benih Tomat", "Benih Cabai", "Benih Terong", "Benih Sawi"), (0..3).map { grid.row(it).text(R.id.tvCaption) })
        // The ribbon depends on each product's stock: the third product shows the sold-out text
        // while the first hides the ribbon entirely.
        assertEquals("STOK HABIS", grid.row(2).text(R.id.ribbonView))
        assertEquals(View.GONE, grid.row(0).findViewById<View>(R.id.ribbonView).visibility)
        // The click goes to the row's image view, not to the row, because that is the view whose
        // tap starts the detail screen.
        grid.row(1).findViewById<View>(R.id.imageView).performClick()
        // Row index 1 carries id "2" and the type of the list it came from.
        assertDetail(started(a)!!, "2", "home_garden")

        // Back from the product grid steps back to the categories inside the activity instead of
        // finishing it.
        a.onBackPressed()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layKategoriGarden).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.layHomeGarden).visibility)

        // Opened with no type, no list is chosen, and back leaves the screen.
        val none = open<GardenActivity>()
        none.onBackPressed()
        assertTrue(none.isFinishing)
    }

    /** Job 22: Urban Farming: the grid, paged, and the top strip. */
    @Test
    fun urbanFarmingGridAndTop() {
        val select = open<GardenSelectActivity>()
        select.findViewById<View>(R.id.cardUrbanFarming).performClick()
        val a = open<GardenActivity>(started(select)!!)
        val grid = a.list(R.id.recyclerFarming)
        // The Urban Farming grid pages the same way, four products over more than one page.
        grid.pages(4)
        assertEquals(listOf("Kit Hidroponik", "Rockwool", "Nutrisi AB Mix", "Netpot"), (0..3).map { grid.row(it).text(R.id.tvCaption) })
        val top = a.list(R.id.recyclerTopFarming)
        // The top strip is not paged; it is read once it holds exactly two rows.
        waitFor("top strip") { top.count() == 2 }
        assertEquals("Rockwool", top.row(1).text(R.id.tvCaption))
        top.row(1).findViewById<View>(R.id.imageView).performClick()
        // The top strip's row 1 and the grid's row 3 both build a detail intent with type
        // urban_farming, with their own ids "7" and "9".
        assertDetail(started(a)!!, "7", "urban_farming")
        grid.row(3).findViewById<View>(R.id.imageView).performClick()
        assertDetail(started(a)!!, "9", "urban_farming")
    }

    /** Job 23: a garden product's detail with its related products; a quantity into the cart. */
    @Test
    fun gardenProductDetailAddToCart() {
        // Login comes first because the cart line is looked up below by the session's transaction
        // code from readIdTransaksi(app).
        login()
        val a = detail("1", "home_garden")
        // The detail data arrives asynchronously, so assertions wait until the title shows the
        // product.
        waitFor("product/detail_home_garden") { a.tvTitle.text.toString() == "Benih Tomat" }
        // The caption is the category followed by ">", e.g. "Sayuran>".
        assertEquals("Sayuran>", a.tvCaption.text.toString())
        assertEquals(2, a.viewPager.adapter!!.itemCount)
        // The price is compared against formatRupiah of the raw value, so the test follows
        // whatever format that function produces.
        assertEquals("12000".formatRupiah(), a.tvPricePublish.text.toString())
        assertEquals(4, a.recyclerRelated.count())
        assertEquals("Benih Cabai", a.recyclerRelated.row(0).text(R.id.tvCaption))
        a.recyclerRelated.row(0).findViewById<View>(R.id.imageView).performClick()
        assertDetail(started(a)!!, "2", "home_garden")

        // One plus on the starting quantity makes "2", the quantity the cart line must carry.
        a.cardPlus.performClick()
        assertEquals("2", a.etQty.text.toString())
        a.cardBeli.performClick()
        // peekNextStartedActivity does not consume the intent, so started(a) on the next line
        // still returns the cart screen's intent.
        waitFor("cart/add") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(CartActivity::class.java.name, started(a)!!.component!!.className)
        // single fails unless exactly one cart line has this session's transaction code, so a
        // duplicate add would also fail the test.
        val line = server.carts.map { it.asJsonObject }.single { it.get("kode_transaksi").asString == readIdTransaksi(app) }
        assertEquals(listOf("produk", "1", "2"), listOf("from", "id_produk", "qty").map { line.get(it).asString })
    }

    /** Garden product: an urban-farming product loads from its own call; no quantity → toast; sold out → the server's toast. */
    @Test
    fun gardenProductRules() {
        login()
        // The urban-farming product is loaded by its own detail call, so seeing its title shows
        // the type extra chose that call.
        val u = detail("6", "urban_farming")
        waitFor("product/detail_urban_farming") { u.tvTitle.text.toString() == "Kit Hidroponik" }

        val a = detail("3", "home_garden")
        waitFor("product/detail_home_garden") { a.tvTitle.text.toString() == "Benih Terong" }
        // Two minuses empty the quantity field entirely, which is the no-quantity case.
        a.cardMinus.performClick(); a.cardMinus.performClick()
        assertEquals("", a.etQty.text.toString())
        a.cardBeli.performClick()
        // The toast is read with no wait, which shows the empty quantity is refused before any
        // request goes out.
        assertEquals("Masukkan JUMLAH pembeliannya", toast())
        // With a quantity back in place the request is sent; product "3" is the sold-out one, so
        // the server refuses it.
        a.cardPlus.performClick()
        a.cardBeli.performClick()
        // The wait ends when the local message is replaced by the server's refusal toast.
        waitFor("cart/add refused") { toast() != "Masukkan JUMLAH pembeliannya" }
        assertEquals("Stok tidak mencukupi (sisa 0)", toast())
        // A refused add starts no cart screen.
        assertNull(started(a))
    }
}
