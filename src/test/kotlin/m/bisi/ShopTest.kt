/*
 * Exercises favourites, the product catalogue, a catalogue product's detail and the shop finder
 * against the test server. Lists are read through ListTest helpers that lay rows out and page them
 * in. Favourite state is checked in two places, the server's favorites table through fav() and the
 * heart icon through heart(), since a tap must change both. Most steps click and then poll with
 * waitFor, because requests answer on another thread. Some tests change the server's page size,
 * clear its tokens or stop it partway.
 */
package m.bisi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_home.recyclerGarden
import kotlinx.android.synthetic.main.activity_search.*
import kotlinx.android.synthetic.main.activity_store_detail.*
import kotlinx.android.synthetic.main.activity_store_kategori.*
import kotlinx.android.synthetic.main.activity_store_kategori_sub1.*
import kotlinx.android.synthetic.main.activity_store_kategori_sub2.*
import kotlinx.android.synthetic.main.activity_toko.*
import m.bisi.activity.alamattoko.TokoActivity
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.favorite.FavoriteActivity
import m.bisi.activity.garden.GardenActivity
import m.bisi.activity.garden.GardenDetailActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.search.SearchActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.activity.store.StoreKategoriActivity
import m.bisi.activity.store.StoreKategoriSub1Activity
import m.bisi.activity.store.StoreListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.o

/** Jobs 18-20 and 24: favourites, the catalogue and its products, the shop finder. */
class ShopTest : ListTest() {

    /**
     * Reads a TextView of this activity as a String, so it can be compared with plain strings.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Resource id the heart's drawable was created from, as recorded by Robolectric's shadow, so
     * icons are compared by R.drawable id rather than as Drawable objects.
     */
    private fun heart(row: View) = shadowOf(row.findViewById<ImageView>(R.id.btnFavorite).drawable).createdFromResId

    // Read under the server's lock: waits poll this while a favorite/* call may be changing the table.
    private fun fav(from: String, id: Int) = synchronized(server) { server.favorites.map { it.asJsonObject }
        .any { it.get("user").asInt == 1 && it.get("from").asString == from && it.get("product_id").asInt == id } }

    /**
     * Opens the product list of sub-category 1, with the names it shows in its heading.
     */
    private fun storeList() = open<StoreListActivity>(Intent(app, StoreListActivity::class.java)
        .putExtra("idSub", "1").putExtra("nameSub", "Jagung Hibrida").putExtra("nameKategori", "Benih Jagung"))

    /** Job 18: the heart sets and clears a favourite on home, search, the catalogue list and a garden list. */
    @Test
    fun favoriteToggleOnEachList() {
        login()
        val home = open<HomeActivity>()
        waitFor("home garden") { home.recyclerGarden.count() > 0 }
        // The first home garden product, "produk" 1, starts as a favourite, so the tap removes it.
        assertEquals(R.drawable.ic_favorite_set, heart(home.recyclerGarden.row(0)))
        home.recyclerGarden.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        // Waits for both the server row to go and the icon to change, since the request finishes
        // on another thread.
        waitFor("favorite/hapus") { !fav("produk", 1) && heart(home.recyclerGarden.row(0)) == R.drawable.ic_favorite_unset }

        val search = open<SearchActivity>()
        search.etSearch.setText("sweet")
        // The search runs on the keyboard's search action, not on typing.
        search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor("search") { search.recyclerSearch.count() == 1 }
        search.recyclerSearch.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        // Search results are catalogue products, so the favourite is stored with from "katalog".
        waitFor("favorite/set from search") { fav("katalog", 5) && heart(search.recyclerSearch.row(0)) == R.drawable.ic_favorite_set }

        val list = storeList()
        waitFor("catalogue list") { list.recyclerKategoriSub2.count() > 0 }
        list.recyclerKategoriSub2.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        waitFor("favorite/set") { fav("katalog", 1) && heart(list.recyclerKategoriSub2.row(0)) == R.drawable.ic_favorite_set }
        // A second tap on the same heart removes the favourite it has just set.
        list.recyclerKategoriSub2.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        waitFor("favorite/hapus") { !fav("katalog", 1) && heart(list.recyclerKategoriSub2.row(0)) == R.drawable.ic_favorite_unset }

        // The garden screen lists products of the type given in "gardenType", and their favourites
        // are stored with from "produk".
        val garden = open<GardenActivity>(Intent(app, GardenActivity::class.java).putExtra("gardenType", "urban_farming"))
        val grid = garden.findViewById<RecyclerView>(R.id.recyclerFarming)
        waitFor("urban farming") { grid.count() > 0 }
        grid.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        waitFor("favorite/set from garden") { fav("produk", 6) && heart(grid.row(0)) == R.drawable.ic_favorite_set }
    }

    /** Job 18: the Favorites list, paged; a card opens its product; the heart removes it. */
    @Test
    fun favoritesListPagedOpenRemove() {
        login()
        // Together with the favourite user 1 already has, these make four.
        listOf("katalog" to 1, "produk" to 6, "katalog" to 5).forEach { (from, id) -> server.favorites.add(o("user" to 1, "from" to from, "product_id" to id)) }
        val a = open<FavoriteActivity>()
        val list = a.findViewById<RecyclerView>(R.id.recyclerFavorite)
        list.pages(4)
        // Newest first: the three added as katalog 1, produk 6, katalog 5 come back reversed,
        // followed by the earlier one.
        assertEquals(listOf("Sweet Boy", "Kit Hidroponik", "BISI-18", "Benih Tomat"),
            (0..3).map { list.row(it).text(R.id.tvCaption) })

        // A catalogue card opens the store detail by idKatalog; a garden card opens the garden
        // detail with its id and type.
        list.row(0).findViewById<View>(R.id.imageView).performClick()
        started(a)!!.let { assertEquals(StoreDetailActivity::class.java.name, it.component!!.className); assertEquals("5", it.getStringExtra("idKatalog")) }
        list.row(1).findViewById<View>(R.id.imageView).performClick()
        started(a)!!.let {
            assertEquals(GardenDetailActivity::class.java.name, it.component!!.className)
            assertEquals("6", it.getStringExtra("idGarden")); assertEquals("urban_farming", it.getStringExtra("gardenType"))
        }

        list.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        // Removing from this list also drops the card, so the count falls to three and the next
        // card moves to the top.
        waitFor("favorite/hapus") { !fav("katalog", 5) && list.count() == 3 }
        assertEquals("Kit Hidroponik", list.row(0).text(R.id.tvCaption))
    }

    /** Favourites: logged out the heart asks for login; the server's refusal shows as a toast and changes nothing. */
    @Test
    fun favoriteNeedsLoginAndShowsServerError() {
        val list = storeList()
        waitFor("catalogue list") { list.recyclerKategoriSub2.count() > 0 }
        // Without a login, the heart opens the login screen.
        list.recyclerKategoriSub2.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        assertEquals(LoginActivity::class.java.name, started(list)!!.component!!.className)

        // Clearing the server's tokens leaves the app logged in but makes the server refuse its
        // token.
        login(); server.tokens.clear()
        list.recyclerKategoriSub2.row(0).findViewById<View>(R.id.btnFavorite).performClick()
        // toast() stays null until the refusal arrives.
        waitFor("favorite/set refused") { toast() != null }
        assertEquals("Sesi login berakhir, silakan login kembali", toast())
        // Both the icon and the table stay unfavoured after the refusal.
        assertEquals(R.drawable.ic_favorite_unset, heart(list.recyclerKategoriSub2.row(0)))
        assertTrue(!fav("katalog", 1))
    }

    /** Job 19: categories, then a category's sub-categories, then a sub-category's products, each paged. */
    @Test
    fun catalogueCategoriesSubcategoriesProducts() {
        val kat = open<StoreKategoriActivity>()
        // Each level is paged in to four rows before a row is clicked.
        kat.recyclerKategori.pages(4)
        kat.recyclerKategori.row(0).performClick()
        val toSub = started(kat)!!
        // The category is passed on by id, as a string.
        assertEquals("1", toSub.getStringExtra("idKategori"))

        val sub = open<StoreKategoriSub1Activity>(toSub)
        assertEquals("Benih Jagung", sub.text(R.id.tvCaption1))
        sub.recyclerKategoriSub1.pages(4)
        val subRow = sub.recyclerKategoriSub1.row(0)
        assertEquals("Jagung Hibrida", subRow.text(R.id.tvCaption))
        subRow.performClick()

        val list = open<StoreListActivity>(started(sub)!!)
        // The heading joins the category and sub-category names with ">".
        assertEquals("Benih Jagung>Jagung Hibrida", list.text(R.id.tvCaption1))
        list.recyclerKategoriSub2.pages(4)
        // BISI-99, catalogue 4, is the fourth product of this sub-category.
        assertEquals("BISI-99", list.recyclerKategoriSub2.row(3).text(R.id.tvCaption))
        list.recyclerKategoriSub2.row(0).performClick()
        started(list)!!.let { assertEquals(StoreDetailActivity::class.java.name, it.component!!.className); assertEquals("1", it.getStringExtra("idKatalog")) }

        // A next page of categories that cannot be fetched hides the paging spinner. The server stops before the test
        // lays the list out, so before the next page is asked for.
        val again = openUnshown<StoreKategoriActivity>()
        waitFor("first page") { again.recyclerKategori.count() > 0 }
        server.stop()
        // This layout is what brings the list's end into view and so asks the stopped server for
        // the next page.
        again.recyclerKategori.row(0)
        waitFor("the failed page") { again.findViewById<View>(R.id.layLoadingPaging).visibility == View.GONE }
        // The failed page adds nothing, and the list keeps the three categories of its first page.
        assertEquals(3, again.recyclerKategori.count())
    }

    /** Job 20: a catalogue product's detail with slider and testimonials; a quantity into the cart. */
    @Test
    fun catalogueProductAddToCart() {
        login()
        val a = open<StoreDetailActivity>(Intent(app, StoreDetailActivity::class.java).putExtra("idKatalog", "1"))
        // The title appears once catalog/detail has answered, which makes it the wait condition.
        waitFor("catalog/detail") { a.tvTitle.text.toString() == "BISI-18" }
        // On the detail screen the category path ends with a trailing ">".
        assertEquals("Benih Jagung>Jagung Hibrida>", a.text(R.id.tvCaption))
        assertEquals(2, a.viewPager.adapter!!.itemCount)
        assertEquals(listOf("Pak Tani", "Hasil panen bagus."), texts(a.recyclerTestimoni.row(0)))
        // The selling price is compared through formatRupiah, and this product also shows a
        // struck-out price.
        assertEquals("85500".formatRupiah(), a.tvPricePublish.text.toString())
        assertEquals(View.VISIBLE, a.tvPriceCoret.visibility)

        // Three pluses from an empty field and one minus leave 2.
        a.cardPlus.performClick(); a.cardPlus.performClick(); a.cardPlus.performClick(); a.cardMinus.performClick()
        assertEquals("2", a.etQty.text.toString())
        a.cardBeli.performClick()
        // peekNextStartedActivity waits without consuming, so started() can still read the cart
        // screen afterwards.
        waitFor("cart/add") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(CartActivity::class.java.name, started(a)!!.component!!.className)
        // Exactly one cart line carries the stored transaction code; single() fails on none or on
        // more than one.
        val line = server.carts.map { it.asJsonObject }.single { it.get("kode_transaksi").asString == readIdTransaksi(app) }
        // asString turns numeric fields into text, so the line is compared as strings.
        assertEquals(listOf("katalog", "1", "2"), listOf("from", "id_produk", "qty").map { line.get(it).asString })
    }

    /** Catalogue product: no quantity → toast, nothing sent; the server's stock refusal → its toast; not for sale → no buy form. */
    @Test
    fun catalogueProductQuantityRules() {
        login()
        val a = open<StoreDetailActivity>(Intent(app, StoreDetailActivity::class.java).putExtra("idKatalog", "1"))
        waitFor("catalog/detail") { a.tvTitle.text.toString() == "BISI-18" }
        val before = server.carts.size()
        a.cardPlus.performClick(); a.cardMinus.performClick()
        // Plus then minus from empty leaves the field empty, not "0", so the buy tap is refused.
        assertEquals("", a.etQty.text.toString())
        a.cardBeli.performClick()
        // The empty quantity is refused on the spot, so the toast is read without waiting.
        assertEquals("Masukkan JUMLAH pembeliannya", toast())

        a.etQty.setText("999")
        a.cardBeli.performClick()
        // Waits for a toast other than the earlier one, since this refusal comes from the server.
        waitFor("cart/add refused") { toast() != "Masukkan JUMLAH pembeliannya" }
        assertEquals("Stok tidak mencukupi (sisa 50)", toast())
        // The cart stays as it was and the cart screen does not open.
        assertEquals(before, server.carts.size())
        assertNull(started(a))

        val n = open<StoreDetailActivity>(Intent(app, StoreDetailActivity::class.java).putExtra("idKatalog", "4"))
        waitFor("catalog/detail") { n.tvTitle.text.toString() == "BISI-99" }
        // A product that is not for sale hides the whole buy form.
        assertEquals(View.GONE, n.layFormBeli.visibility)
    }

    /** Job 24: the shop list, paged, filtered by province then city; WhatsApp, call and map open their apps. */
    @Test
    fun shopFinder() {
        // One shop a page, and a third shop in Jawa Barat: its list pages on by its own listener alone, so no shop comes twice.
        server.pageSize = 1
        // The added shop makes a third shop in the province picked below, so with one shop a page
        // that list needs three pages.
        server.tab("tokos").add(o("id" to 5, "name" to "Kios Garut", "phone" to "0262111222", "whatsapp" to "6281277778888",
            "detail_alamat" to "Jl. Cimanuk 4", "city_id" to 23, "latitude" to "-7.2100", "longitude" to "107.9000"))
        val a = open<TokoActivity>()
        // Three shops mean the list paged on by itself to fill the screen, and the hidden paging
        // spinner means no page is still loading.
        waitFor("the pages that fill the screen") { a.recyclerToko.count() == 3 && a.findViewById<View>(R.id.layLoadingPaging).visibility == View.GONE }
        a.cardProvinsi.performClick()
        waitFor("store/get_province") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val prov = ShadowDialog.getLatestDialog() as AlertDialog
        // The province dialog filters as the query changes, and "barat" leaves one row.
        prov.findViewById<SearchView>(R.id.searchView)!!.setQuery("barat", false)
        val provRows = prov.findViewById<RecyclerView>(R.id.recyclerView)!!
        assertEquals(1, provRows.count())
        provRows.row(0).performClick()
        assertEquals("Jawa Barat", a.tvCaptionProvinsi.text.toString())
        // The full-screen loading view hides once the province's shops have loaded.
        waitFor("shops of Jawa Barat") { a.findViewById<View>(R.id.layLoading).visibility == View.GONE }
        a.recyclerToko.pages(3)
        // The pause and main looper run let any further page request finish, so a shop loaded
        // twice would show before the names are compared.
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Agro Jaya", "Saprotan Bogor", "Kios Garut"), (0 until a.recyclerToko.count()).map { a.recyclerToko.row(it).text(R.id.tvJudulToko) })
        a.recyclerToko.row(0).findViewById<View>(R.id.layWhatsapp).performClick()
        // The chat button opens an ACTION_VIEW link built from the first shop's whatsapp number.
        started(a)!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://wa.me/6281233334444", it.dataString) }

        a.cardKota.performClick()
        // The latest dialog is still the province dialog until the city dialog appears, so the
        // wait requires a different, showing dialog.
        waitFor("store/get_city") { ShadowDialog.getLatestDialog() !== prov && ShadowDialog.getLatestDialog()?.isShowing == true }
        val cities = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)!!
        // Texts made only of digits are dropped, leaving the names; an empty text is dropped too,
        // since all() is true for it.
        assertEquals(listOf("Bandung", "Bogor"), (0..1).flatMap { texts(cities.row(it)) }.filter { !it.all(Char::isDigit) })
        cities.row(1).performClick()
        // Picking Bogor narrows the list to its one shop.
        waitFor("shops of Bogor") { a.recyclerToko.count() == 1 }
        val shop = a.recyclerToko.row(0)
        assertEquals("Saprotan Bogor", shop.text(R.id.tvJudulToko))

        shop.findViewById<View>(R.id.layLokasi).performClick()
        // The map intent carries the coordinates twice, with the shop name as the label.
        assertEquals("geo:-6.5950,106.8060?q=-6.5950,106.8060(Saprotan Bogor)", started(a)!!.dataString)
        shop.findViewById<View>(R.id.layPhone).performClick()
        // The call button first asks for CALL_PHONE.
        assertEquals(listOf(Manifest.permission.CALL_PHONE), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The grant is fed back by hand with result 0, PERMISSION_GRANTED, after which the screen
        // places the call.
        a.onRequestPermissionsResult(shadowOf(a).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(0))
        started(a)!!.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:0251222333", it.dataString) }
    }

    /** Shop finder: the city picker before a province only warns. */
    @Test
    fun shopCityBeforeProvinceWarns() {
        val a = open<TokoActivity>()
        waitFor("store/list") { a.recyclerToko.count() > 0 }
        a.cardKota.performClick()
        // Without a province, the city button only shows a toast and opens no dialog.
        assertEquals("Harap pilih PROVINSI", toast())
        assertNull(ShadowDialog.getLatestDialog())
    }
}
