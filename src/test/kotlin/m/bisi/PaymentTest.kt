/*
 * Tests the virtual account screens and the card payment web flow against the test server. Each
 * virtual account test builds a draft order with a payment number and opens the matching screen by
 * the order's code. Opening the right screen turns the order to "order"; a screen for the wrong
 * method leaves it a draft. The web flow starts in checkout, captures the form the page posts
 * through the PostingWebView shadow, and sends that form to the server by hand. It then reports
 * the return address to the WebView client, after which the checkout screen receives the result.
 */
package m.bisi

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import m.bisi.activity.checkout.CheckoutActivity
import m.bisi.activity.checkout.bca.BcaActivity
import m.bisi.activity.checkout.briva.BrivaActivity
import m.bisi.activity.checkout.cimb.CimbActivity
import m.bisi.activity.checkout.ipay88.Ipay88WebviewActivity
import m.bisi.activity.profil.ProfilActivity
import m.bisi.activity.transaction.TransactionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import stubs.server.o
import java.net.HttpURLConnection
import java.net.URL

/** Robolectric's WebView drops what a page posts: this one keeps it, for the test to send on. */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    /**
     * Last address and body given to postUrl; both stay null until the page posts.
     */
    var postedUrl: String? = null
    var postedData: ByteArray? = null

    /**
     * Replaces WebView.postUrl for every WebView while this shadow is installed. Nothing is
     * loaded; the request is only kept.
     */
    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        postedUrl = url; postedData = postData
    }
}

/**
 * Installs PostingWebView for every test in the class, which gateway() needs in order to read the
 * post back.
 */
@Config(shadows = [PostingWebView::class])
class PaymentTest : CheckoutBase() {
    /** Budi's order of 2 × Benih Tomat, shipped by JNE REG from Kediri to Bandung (Rp. 51.000), to pay with [payment]. */
    private fun order(payment: Int): String {
        val u = login()
        // fillCart returns the cart's transaction code, and the order row reuses it as its
        // kode_transaksi.
        val kode = fillCart(u.id, Triple("produk", 1, 2))
        // The order starts as "draft" with id_alamat and id_dikirim 1, so each screen's move to
        // "order" can be checked.
        server.transactions.add(o("id" to server.newId("transactions"), "id_user" to u.id, "kode_transaksi" to kode, "status" to "draft",
            "id_alamat" to 1, "id_dikirim" to 1, "courier" to "jne", "paket" to "REG", "payment" to payment))
        return kode
    }

    /**
     * The virtual account screens look the order up by its code under "kodeTransaksi".
     */
    private inline fun <reified T : Activity> payScreen(kode: String): T = open(Intent(app, T::class.java).putExtra("kodeTransaksi", kode))

    /** The screen's instructions: [groups] groups, the first one [title] opening on a tap to steps that name [number]. */
    private fun instructions(a: Activity, groups: Int, title: String, number: String) {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerPetunjuk)
        waitFor("instructions") { rv.adapter?.itemCount == groups }
        // The first group starts collapsed: steps naming the number appear only after the click,
        // once the main looper has run.
        assertEquals(title, row(rv, 0).text(R.id.tvCaption))
        assertFalse(texts(row(rv, 0)).any { it.contains(number) })
        row(rv, 0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(row(rv, 0)).any { it.contains(number) })
    }

    /** Taps SALIN: the number goes to the clipboard without spaces. */
    private fun copies(a: Activity, number: String) {
        a.click(R.id.tvCopyRekening)
        // The shown number has spaces between its groups and the copied one has none, so "1098
        // 8812 3456 7890 " copies as "1098881234567890".
        assertEquals(number, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Nomor rekening telah di salin", toast())
    }

    private fun paidWith(a: Activity) {
        // The pay card finishes the screen with RESULT_OK for the screen that opened it.
        a.click(R.id.cardPembayaran)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun bca() {
        val kode = order(1)
        val va = payScreen<BcaActivity>(kode)
        // The amount appears only after the order is fetched, so this wait also covers the fetch.
        waitFor { va.text(R.id.tvAmount) == "Rp. 51.000" }
        // The number is shown in groups of four digits, each followed by a space, which is why the
        // text ends in a space.
        assertEquals("1098 8812 3456 7890 ", va.text(R.id.tvNoRekening))
        // Opening the screen moved the draft order to "order".
        assertEquals("order", trx(kode)["status"].asString)
        instructions(va, 3, "Petunjuk Transfer ATM", "1098 8812 3456 7890")
        copies(va, "1098881234567890")
        paidWith(va)
    }

    @Test
    fun briva() {
        val kode = order(2)
        val va = payScreen<BrivaActivity>(kode)
        waitFor { va.text(R.id.tvAmount) == "Rp. 51.000" }
        // This screen groups the digits five, four, four and two, with no trailing space, unlike
        // the other two screens.
        assertEquals("77777 1234 5678 90", va.text(R.id.tvNoRekening))
        assertEquals("order", trx(kode)["status"].asString)
        instructions(va, 5, "Petunjuk Transfer ATM", "77777 1234 5678 90")
        copies(va, "777771234567890")
        paidWith(va)
    }

    @Test
    fun brivaServerError() {
        val kode = order(1) // a BCA order
        val va = payScreen<BrivaActivity>(kode)
        // An order with payment 1 opened on BrivaActivity is refused: the loading view hides and
        // an error dialog carries the server's message.
        waitFor("error dialog") { !va.shown(R.id.layLoading) }
        assertTrue(dialogTexts().containsAll(listOf("Terjadi Kesalahan", "Metode pembayaran bukan BRIVA")))
        confirm()
        assertTrue(va.isFinishing)
        // The refusal leaves the order a draft.
        assertEquals("draft", trx(kode)["status"].asString)
    }

    @Test
    fun cimb() {
        val kode = order(3)
        val va = payScreen<CimbActivity>(kode)
        waitFor { va.text(R.id.tvAmount) == "Rp. 51.000" }
        assertEquals("7012 3812 3456 7890 ", va.text(R.id.tvNoRekening))
        assertEquals("order", trx(kode)["status"].asString)
        instructions(va, 6, "ATM CIMB NIAGA", "7012 3812 3456 7890")
        copies(va, "7012381234567890")
        paidWith(va)
    }

    @Test
    fun vaServerError() {
        val kode = order(3) // a CIMB order
        val va = payScreen<BcaActivity>(kode)
        // BcaActivity answers the same kind of mismatch differently: it closes itself and shows a
        // toast, with no dialog.
        waitFor("closed") { va.isFinishing }
        assertEquals("Metode pembayaran tidak sesuai", toast())
        assertEquals("draft", trx(kode)["status"].asString)
    }

    /** Checkout for [phone] with the first courier and OVO (iPay88), then the pay button. */
    private fun ipayCheckout(phone: String = "81234567890"): CheckoutActivity {
        // By default this logs in the user whose profile has both a name and an email.
        val u = login(phone)
        fillCart(u.id, Triple("produk", 1, 2))
        val co = open<CheckoutActivity>()
        ready(co)
        chooseCourier(co)
        choosePayment(co, "OVO")
        // The pay button either starts the payment page or, with an incomplete profile, asks
        // first.
        co.click(R.id.cardPembayaran)
        return co
    }

    /** Sends what the page posted to the gateway stand-in, then lets the WebView start the page it returns to. */
    private fun gateway(pay: Ipay88WebviewActivity): JsonObject {
        val web = pay.findViewById<WebView>(R.id.webView)
        val posted = Shadow.extract<PostingWebView>(web)
        // The page must have posted to the entry path under the server's base address.
        assertEquals(server.base + "ipay88/epayment/entry.asp", posted.postedUrl)
        (URL(posted.postedUrl).openConnection() as HttpURLConnection).run {
            doOutput = true
            // The captured body is sent as a URL-encoded form so the server parses it as it would
            // the page's post; the 200 shows the request was taken.
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            outputStream.use { it.write(posted.postedData) }
            assertEquals(200, responseCode)
        }
        // Entries are added on the server's own thread, so the last one is read under the server's
        // lock.
        val entry = synchronized(server) { server.ipayEntries.last() }
        // Reporting the return address as a started page makes the payment screen finish, as the
        // next line checks.
        posted.webViewClient.onPageStarted(web, entry["return_url"].asString, null)
        assertTrue(pay.isFinishing)
        return entry
    }

    @Test
    fun ipay88() {
        val co = ipayCheckout()
        val start = started(co)!!
        val kode = start.getStringExtra("idTransaksi")!!
        // "5100000" is the 51000 total with two zeros appended.
        assertEquals("5100000", start.getStringExtra("amount"))
        assertEquals("63", start.getStringExtra("paymentId"))
        // Marking the code paid before the page opens makes the server's answer carry Status "1".
        server.markPaid(kode)
        val pay = open<Ipay88WebviewActivity>(start)
        val entry = gateway(pay)
        // The form carries the profile's full name as UserName.
        assertEquals("Budi Santoso", entry["UserName"].asString)
        assertEquals("1", entry["answer"].asJsonObject["Status"].asString)
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        // returnTo hands the payment page's result to checkout, which then shows the success
        // dialog.
        returnTo(co, pay)
        assertTrue(dialogTexts().contains("Proses pembayaran anda berhasil."))
        confirm()
        assertEquals(TransactionActivity::class.java.name, started(co)?.component?.className)
    }

    @Test
    fun ipay88Unpaid() {
        val co = ipayCheckout()
        val start = started(co)!!
        val pay = open<Ipay88WebviewActivity>(start)
        val answer = gateway(pay)["answer"].asJsonObject
        assertEquals("0", answer["Status"].asString)
        assertEquals("Payment not completed", answer["ErrDesc"].asString)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
        returnTo(co, pay)
        // An unpaid answer cancels the page, yet checkout still moves on to the order list, and
        // the order stays "order", neither cancelled nor back to draft.
        assertEquals(TransactionActivity::class.java.name, started(co)?.component?.className)
        assertEquals("order", trx(start.getStringExtra("idTransaksi")!!)["status"].asString)
    }

    @Test
    fun ipay88NeedsNameAndEmail() {
        // Sari has no email
        server.alamat.add(o("id" to 9, "user" to 2, "judul" to "Rumah", "alamat" to "Jl. Dhoho 1", "utama" to "1", "kecamatan_id" to 304))
        // The second user needs a main address before checkout can become ready; with no email,
        // the pay button only asks.
        val co = ipayCheckout("81398765432")
        assertTrue(dialogTexts().contains("Harap lengkapi NAMA LENGKAP atau ALAMAT EMAIL anda di Profil. Lengkapi sekarang?"))
        // Nothing starts until the dialog is confirmed.
        assertNull(started(co))
        confirm()
        assertEquals(ProfilActivity::class.java.name, started(co)?.component?.className)
    }
}
