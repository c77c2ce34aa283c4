/*
 * CheckoutBase adds view, dialog, screen-to-screen and stub-server helpers on top of AppTest, and
 * CheckoutTest uses them to drive the cart, checkout, address-book and address-form screens. A
 * test seeds the server's carts or addresses and opens an activity. It then waits for the list to
 * fill and the loading panel to hide before it taps. When one screen starts another, next opens
 * the started activity, and returnTo hands its result back; nested screens must be returned
 * innermost first. Assertions check both the text on screen and the records the server holds.
 * Server lists are read inside synchronized(server).
 */
package m.bisi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.checkout.CheckoutActivity
import m.bisi.activity.checkout.alamat.AlamatActivity
import m.bisi.activity.checkout.alamat.AlamatAddActivity
import m.bisi.activity.checkout.alamat.AlamatUpdateActivity
import m.bisi.activity.checkout.bca.BcaActivity
import m.bisi.activity.checkout.pengiriman.PaketActivity
import m.bisi.activity.checkout.pengiriman.PengirimanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.o

/** Helpers shared by the cart, checkout and payment tests. */
abstract class CheckoutBase : AppTest() {
    /**
     * The Activity forms of these helpers search from the window's decor view, so they find any
     * view in the on-screen hierarchy; shown counts both INVISIBLE and GONE as not shown.
     */
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun View.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = window.decorView.text(id)
    fun Activity.click(id: Int) = window.decorView.click(id)
    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /** Row [i] of a list once its adapter holds it, laid out as on screen. */
    fun row(rv: RecyclerView, i: Int): View {
        // A null adapter counts as zero items, so the wait also covers a list whose adapter is set
        // late.
        waitFor("row $i") { (rv.adapter?.itemCount ?: 0) > i }
        // The width is fixed at 1080 pixels and the height is left unspecified, so the list is
        // measured to hold its rows and the layout binds holders for every position, not only for
        // those that fit on a screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        // The `!!` fails the test outright if position i still has no bound holder after layout.
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }
    fun Activity.row(id: Int, i: Int) = row(findViewById(id), i)
    /**
     * Calling row(rv, 0) first waits for at least one row; the item count is then read once. Every
     * row is laid out, and the first one whose view id shows exactly text is returned. It throws
     * NoSuchElementException when no row matches.
     */
    fun rowWith(rv: RecyclerView, id: Int, text: String): View {
        row(rv, 0)
        return (0 until rv.adapter!!.itemCount).map { row(rv, it) }.first { it.text(id) == text }
    }

    /** The list of the dialog now showing, once it has rows. */
    fun dialogList(id: Int): RecyclerView {
        var rv: RecyclerView? = null
        // Each poll takes the latest dialog only while it is showing and stores its list in rv, so
        // the list returned is the one whose adapter was seen to have items.
        waitFor("dialog list") { rv = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id); (rv?.adapter?.itemCount ?: 0) > 0 }
        return rv!!
    }
    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun dialogTexts() = texts(dialog().window!!.decorView)
    /** Taps the dialog's positive button; its handler runs on the main looper. */
    fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the click handler's posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the screen [from] just started, checking it is a [T]. */
    inline fun <reified T : Activity> next(from: Activity): T {
        // This reads the intent that from started and checks that it targets T by class name; open
        // then builds the activity from that same intent, so the extras arrive as the app set
        // them.
        val i = started(from)
        assertEquals(T::class.java.name, i?.component?.className)
        return open(i!!)
    }

    /** Hands the result [screen] finished with to the [caller] that started it. */
    fun returnTo(caller: Activity, screen: Activity) {
        // The screen must already have called finish. Its own intent is passed as the request, so
        // the caller's result handler gets the code and data the screen set.
        assertTrue(screen.isFinishing)
        shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /** Puts products (from, id, qty) in the cart of the app's transaction code, as cart/add leaves them. */
    fun fillCart(user: Int, vararg lines: Triple<String, Int, Int>): String {
        // The cart rows carry the transaction code the app has stored, so the cart and checkout
        // screens find them; the code is returned so tests can look the transaction up with trx.
        val kode = readIdTransaksi(app)
        lines.forEach { (from, id, qty) ->
            server.carts.add(o("id" to server.newId("carts"), "kode_transaksi" to kode, "id_user" to user, "id_produk" to id, "from" to from, "qty" to qty))
        }
        return kode
    }

    /**
     * Throws NoSuchElementException if the server holds no transaction with this code.
     */
    fun trx(kode: String): JsonObject = synchronized(server) { server.transactions.map { it.asJsonObject }.first { it["kode_transaksi"].asString == kode } }

    /**
     * Ready means the cart list has rows and the loading panel is no longer visible, since totals
     * may still be loading after the rows show.
     */
    fun ready(co: CheckoutActivity) = waitFor("checkout") { co.findViewById<RecyclerView>(R.id.recyclerCart).adapter!!.itemCount > 0 && !co.shown(R.id.layLoading) }

    /** Checkout → courier list → its first courier → package list → [paket], results handed back. */
    fun chooseCourier(co: CheckoutActivity, paket: String = "REG") {
        // The courier screen opens the package screen, so the package result goes back to the
        // courier screen first; only then does the finished courier screen hand its result to
        // checkout. Reversing the two returnTo calls would deliver to checkout before a package
        // exists.
        co.click(R.id.cardKurir)
        val kurir = next<PengirimanActivity>(co)
        kurir.row(R.id.recyclerPengiriman, 0).performClick()
        val pakets = next<PaketActivity>(kurir)
        // Picks the package row whose tvCaption equals paket, which defaults to REG.
        rowWith(pakets.findViewById(R.id.recyclerPengiriman), R.id.tvCaption, paket).performClick()
        returnTo(kurir, pakets)
        returnTo(co, kurir)
        waitFor("totals") { !co.shown(R.id.layLoading) }
    }

    fun choosePayment(co: CheckoutActivity, name: String) {
        // Payment methods come from a dialog list, not a new activity, so the row is clicked
        // inside dialogList and the test waits for checkout's loading panel to hide.
        co.click(R.id.tvPilihMetode)
        rowWith(dialogList(R.id.recyclerMethod), R.id.tvMethodPayment, name).performClick()
        waitFor("payment") { !co.shown(R.id.layLoading) }
    }

    /** Picks [name] from the province/city/district list that tapping [field] opens. */
    fun pickLokasi(a: Activity, field: Int, name: String) {
        // The dialog list is found through dialogList, which waits until it has rows, so the pick
        // can follow the tap right away.
        a.click(field)
        rowWith(dialogList(R.id.recyclerView), R.id.tvCaption, name).performClick()
    }
}

/**
 * The cart expects 114.000 in total. One plus raises it to 126.000, so row 0's unit price is
 * 12.000 and its two units make 24.000, leaving 90.000 for the single unit in row 1. Removing row
 * 1 therefore leaves 24.000.
 */
class CheckoutTest : CheckoutBase() {
    @Test
    fun cart() {
        // Product 1 with qty 2 is added from "produk", and product 2 with qty 1 from "katalog".
        val kode = fillCart(login().id, Triple("produk", 1, 2), Triple("katalog", 2, 1))
        val cart = open<CartActivity>()
        waitFor { cart.text(R.id.tvNominal) == "Rp. 114.000" }
        val list = cart.findViewById<RecyclerView>(R.id.recyclerCart)
        assertEquals("Benih Tomat", row(list, 0).text(R.id.tvCaption))
        assertEquals("BISI-2", row(list, 1).text(R.id.tvCaption))

        row(list, 0).click(R.id.cardPlus)
        waitFor("plus") { cart.text(R.id.tvNominal) == "Rp. 126.000" }
        assertEquals("3", row(list, 0).text(R.id.etQty))
        row(list, 0).click(R.id.cardMinus)
        waitFor("minus") { cart.text(R.id.tvNominal) == "Rp. 114.000" }
        row(list, 1).click(R.id.cardHapus)
        waitFor("remove") { cart.text(R.id.tvNominal) == "Rp. 24.000" }
        assertEquals(1, list.adapter!!.itemCount)
        // After +1 then -1, the server keeps one line for this code, back at qty 2.
        assertEquals(listOf(2), synchronized(server) { server.carts.map { it.asJsonObject }.filter { it["kode_transaksi"].asString == kode }.map { it["qty"].asInt } })

        cart.click(R.id.cardPembayaran)
        // Only the started intent is checked here; checkout itself is not opened.
        assertEquals(CheckoutActivity::class.java.name, started(cart)?.component?.className)
    }

    @Test
    fun checkout() {
        // The subtotal is 2 × 12.000 = 24.000. With the first origin, REG makes the total 51.000,
        // so shipping is 27.000. With the second origin, shipping is 9.000 and the total is 24.000
        // + 9.000 = 33.000.
        val kode = fillCart(login().id, Triple("produk", 1, 2))
        val co = open<CheckoutActivity>()
        ready(co)
        assertEquals("Benih Tomat", co.row(R.id.recyclerCart, 0).text(R.id.tvCaption))
        assertEquals("Rp. 24.000", co.text(R.id.tvSubtotal))
        assertEquals("Jl. Dago No. 10", co.text(R.id.tvAlamatLengkap))
        val origins = co.findViewById<RadioGroup>(R.id.radioGroup)
        assertEquals(listOf("Kediri", "Bandung"), (0 until origins.childCount).map { (origins.getChildAt(it) as RadioButton).text.toString() })

        chooseCourier(co)
        assertEquals("jne - REG - 2-3 hari", co.text(R.id.tvKurir))
        assertEquals("Rp. 51.000", co.text(R.id.tvTotalBayar))
        co.click(R.id.cardPembayaran)
        // A courier is chosen but no payment method yet, so paying is refused with a toast.
        assertEquals("Pilih Metode Pembayaran", toast())

        // Another origin drops the courier and package
        origins.getChildAt(1).performClick()
        waitFor("origin") { !co.shown(R.id.layLoading) }
        assertEquals("Biaya Jasa Pengiriman", co.text(R.id.tvKurir))
        assertEquals(2, trx(kode)["id_dikirim"].asInt)
        assertFalse(trx(kode).has("courier"))
        co.click(R.id.cardPembayaran)
        assertEquals("Pilih Kurir Pengiriman", toast())

        chooseCourier(co)
        assertEquals("Rp. 9.000", co.text(R.id.tvOngkir))
        assertEquals("Rp. 33.000", co.text(R.id.tvTotalBayar))
        choosePayment(co, "BCA Virtual Account")
        assertEquals("BCA Virtual Account", co.text(R.id.tvMetodePembayaranLengkap))
        assertEquals(1, trx(kode)["payment"].asInt)
        assertEquals("REG", trx(kode)["paket"].asString)

        // With every choice made, paying starts BcaActivity carrying the transaction code. The
        // test then asserts that the id_transaksi preference is absent.
        co.click(R.id.cardPembayaran)
        val bca = started(co)!!
        assertEquals(BcaActivity::class.java.name, bca.component?.className)
        assertEquals(kode, bca.getStringExtra("kodeTransaksi"))
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("id_transaksi"))
    }

    @Test
    fun addressBook() {
        val kode = fillCart(login().id, Triple("produk", 1, 2))
        val co = open<CheckoutActivity>()
        ready(co)
        // The book opens with "Rumah" as row 0. A saved address comes back as row 0, and its id is
        // taken from the last address the server stored.
        co.click(R.id.tvPilihAlamat)
        var book = next<AlamatActivity>(co)
        val list = book.findViewById<RecyclerView>(R.id.recyclerAlamat)
        assertEquals("Rumah", row(list, 0).text(R.id.tvCaption))

        book.click(R.id.fabAdd)
        val add = next<AlamatAddActivity>(book)
        // The three location pickers are filled in order, since each list depends on the one
        // before it.
        pickLokasi(add, R.id.etAlamatProvinsi, "Jawa Barat")
        pickLokasi(add, R.id.etAlamatKota, "Bandung")
        pickLokasi(add, R.id.etAlamatKecamatan, "Sukajadi")
        add.type(R.id.etJudulAlamat, "Kantor")
        add.type(R.id.etAlamatLengkap, "Jl. Setiabudi 5")
        add.click(R.id.cardPrimary)
        waitFor("saved") { add.isFinishing }
        returnTo(book, add)
        assertEquals("Kantor", row(list, 0).text(R.id.tvCaption))
        val id = synchronized(server) { server.alamat.last().asJsonObject }.also { assertEquals("Jl. Setiabudi 5", it["alamat"].asString) }["id"].asInt

        row(list, 0).click(R.id.tvUbah)
        val edit = next<AlamatUpdateActivity>(book)
        // Waiting for the loaded title before typing keeps the loaded record from replacing the
        // typed address.
        waitFor("loaded") { edit.text(R.id.etJudulAlamat) == "Kantor" }
        edit.type(R.id.etAlamatLengkap, "Jl. Setiabudi 7")
        edit.click(R.id.cardPrimary)
        waitFor("updated") { edit.isFinishing }
        returnTo(book, edit)
        assertEquals("Jl. Setiabudi 7", row(list, 0).text(R.id.tvCaption1))

        // Tapping a row's caption picks that address and finishes the book, so its result goes to
        // checkout, and the transaction's id_alamat becomes the new address's id.
        row(list, 0).click(R.id.tvCaption)
        returnTo(co, book)
        waitFor("address") { !co.shown(R.id.layLoading) }
        assertEquals("Jl. Setiabudi 7", co.text(R.id.tvAlamatLengkap))
        assertEquals(id, trx(kode)["id_alamat"].asInt)

        // The address in use stays; another one goes after the confirmation
        co.click(R.id.tvPilihAlamat)
        // The type argument of next is inferred from book's declared type, AlamatActivity.
        book = next(co)
        val list2 = book.findViewById<RecyclerView>(R.id.recyclerAlamat)
        rowWith(list2, R.id.tvCaption, "Kantor").click(R.id.tvHapus)
        // Deleting the address the transaction uses gives only a toast. Deleting another one needs
        // the dialog's confirmation, after which only the new address remains on the server.
        assertEquals("Alamat sudah di pakai. Silahkan pilih ALAMAT yang lain.", toast())
        rowWith(list2, R.id.tvCaption, "Rumah").click(R.id.tvHapus)
        assertTrue(dialogTexts().contains("Anda yakin ingin menghapus ALAMAT ini?"))
        confirm()
        waitFor("deleted") { list2.adapter!!.itemCount == 1 }
        assertEquals(listOf(id), synchronized(server) { server.alamat.map { it.asJsonObject["id"].asInt } })
    }

    @Test
    fun missingChoices() {
        // Sari's one address is not her main one, and the shop has no origin yet
        val u = login("81398765432")
        // Address 9 has utama "0" and is the only address the test adds for this user. The dikirim
        // list is set to an empty array, so checkout shows no origin.
        server.alamat.add(o("id" to 9, "user" to u.id, "judul" to "Kos", "alamat" to "Jl. Dhoho 1", "utama" to "0", "kecamatan_id" to 304))
        server.db.add("dikirim", com.google.gson.JsonArray())
        fillCart(u.id, Triple("produk", 2, 1))
        val co = open<CheckoutActivity>()
        ready(co)
        co.click(R.id.cardPembayaran)
        // Paying checks the address before the origin: the first refusal asks for an address, and
        // once one is picked, the next refusal asks for the origin.
        assertEquals("Pilih Alamat Pengiriman", toast())

        co.click(R.id.tvPilihAlamat)
        val book = next<AlamatActivity>(co)
        book.row(R.id.recyclerAlamat, 0).click(R.id.tvCaption)
        returnTo(co, book)
        waitFor("address") { !co.shown(R.id.layLoading) }
        assertEquals("Jl. Dhoho 1", co.text(R.id.tvAlamatLengkap))
        co.click(R.id.cardPembayaran)
        assertEquals("Pilih \"Dikirim Dari\"", toast())
    }

    @Test
    fun addressFields() {
        login()
        val add = open<AlamatAddActivity>()
        // The city field won't open before a province is set. Saving checks province, city,
        // district, title and full address in that order, with one toast for the first gap.
        add.click(R.id.etAlamatKota)
        assertEquals("Harap pilih PROVINSI", toast())
        add.click(R.id.cardPrimary)
        assertEquals("Harap pilih PROVINSI", toast())
        pickLokasi(add, R.id.etAlamatProvinsi, "Jawa Barat")
        add.click(R.id.etAlamatKecamatan)
        assertEquals("Harap pilih KABUPATEN/KOTA", toast())
        add.click(R.id.cardPrimary)
        assertEquals("Harap pilih KABUPATEN/KOTA", toast())
        pickLokasi(add, R.id.etAlamatKota, "Bogor")
        add.click(R.id.cardPrimary)
        assertEquals("Harap pilih KECAMATAN", toast())
        pickLokasi(add, R.id.etAlamatKecamatan, "Cibinong")
        add.click(R.id.cardPrimary)
        assertEquals("Masukkan JUDUL ALAMAT", toast())
        add.type(R.id.etJudulAlamat, "Gudang")
        add.click(R.id.cardPrimary)
        assertEquals("Masukkan ALAMAT LENGKAP", toast())
        assertFalse(add.isFinishing)

        // The edit form checks the same, and a new province asks for the city again
        val edit = open<AlamatUpdateActivity>(Intent(app, AlamatUpdateActivity::class.java).putExtra("idAlamat", "1"))
        waitFor("loaded") { edit.text(R.id.etJudulAlamat) == "Rumah" }
        edit.type(R.id.etAlamatLengkap, "")
        edit.click(R.id.cardPrimary)
        assertEquals("Masukkan ALAMAT LENGKAP", toast())
        edit.type(R.id.etJudulAlamat, "")
        edit.click(R.id.cardPrimary)
        assertEquals("Masukkan JUDUL ALAMAT", toast())
        pickLokasi(edit, R.id.etAlamatProvinsi, "Jawa Timur")
        edit.click(R.id.cardPrimary)
        assertEquals("Harap pilih KABUPATEN/KOTA", toast())
        assertFalse(edit.isFinishing)
        assertEquals("Jl. Dago No. 10", synchronized(server) { server.alamat[0].asJsonObject["alamat"].asString })
    }
}
