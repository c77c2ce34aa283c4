/*
 * Drives the order history and order detail screens against the test server and checks what they
 * show and what they start. Tests log in, open a screen and poll with waitFor, because the screens
 * load over the network. The history list is read back through its adapter's ids in the order
 * shown. Rows only exist once a manual layout pass has run. Live updates are tested only after
 * subscribed() confirms the screen's channel is listening, so a status change made by the server
 * cannot be sent before the screen can hear it.
 */
package m.bisi

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_transaction.*
import kotlinx.android.synthetic.main.activity_transaction_detail.*
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.checkout.bca.BcaActivity
import m.bisi.activity.checkout.ipay88.Ipay88WebviewActivity
import m.bisi.activity.profil.ProfilActivity
import m.bisi.activity.transaction.TransactionActivity
import m.bisi.activity.transaction.TransactionAdapter
import m.bisi.activity.transaction.TransactionDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.trx

/** Jobs 31-32: order history and order detail, and the rules they rest on. */
class OrderTest : AppTest() {
    /**
     * A row exists only once the list has been measured and laid out, so the list gets an exact
     * 1080 by 8000 pixel area first; a position beyond that area has no holder and the !! throws.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Ids of the orders the adapter holds, in the order shown. Comparing these lets waits see
     * paging and filtering without laying out any views.
     */
    private fun ids(a: TransactionActivity) = (a.recyclerHistory.adapter as TransactionAdapter).data.map { it.id }

    /**
     * Returns the history screen only after its first page has arrived, so callers can compare ids
     * at once.
     */
    private fun history(): TransactionActivity {
        login()
        return open<TransactionActivity>().also { a -> waitFor("the orders") { ids(a).isNotEmpty() } }
    }

    /** Waits until the screen's Pusher connection is subscribed to the user's private channel. */
    private fun subscribed() = waitFor("the Pusher subscription") { server.trigger("private-transaksi.1", "ping", JsonObject()) > 0 }

    /**
     * Lays out each chip of the category strip and clicks the first one whose texts contain the
     * caption; first() throws if no chip matches.
     */
    private fun chip(a: TransactionActivity, caption: String) {
        val chips = a.recyclerHistoryKategori
        (0 until chips.adapter!!.itemCount).map { chips.row(it) }.first { caption in texts(it) }.performClick()
    }

    /**
     * Opens the detail screen for a numeric order id. The transaction code text stays empty until
     * the order has loaded, so its filling marks the end of the fetch.
     */
    private fun detail(id: String): TransactionDetailActivity =
        open<TransactionDetailActivity>(Intent(app, TransactionDetailActivity::class.java).putExtra("idTransaksi", id))
            .also { d -> waitFor("the order") { d.tvKodeTransaksi.text.isNotEmpty() } }

    /** Dialog buttons answer through a message on the main looper. */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun orderHistory() {
        val a = history()
        // page 1 (3 orders, newest first) and, as the list reaches its end, page 2
        a.recyclerHistory.scrollBy(0, 50)
        // Page 1 holds orders 4, 3 and 2, and order 1 arrives with page 2, giving [4, 3, 2, 1].
        // The second page is appended after the first, with no order shown twice.
        waitFor("page 2") { ids(a) == listOf(4, 3, 2, 1) }
        // The first three texts of the top row, order 4, are its code, its date and time, and its
        // status label.
        assertEquals(listOf("ID: 20240504100000", "04 May 2024 10:00", "Pesanan Selesai"), texts(a.recyclerHistory.row(0)).take(3))

        subscribed()
        // Status "done" is labelled "Pesanan Selesai", and the pushed change reaches the row for
        // order 3 at position 1.
        server.setTransactionStatus(3, "done")
        waitFor("the live update") { "Pesanan Selesai" in texts(a.recyclerHistory.row(1)) }

        // The unpaid filter leaves only order 1, the one whose status is "order".
        chip(a, "Menunggu Pembayaran")
        waitFor("the filtered list") { ids(a) == listOf(1) }
        a.recyclerHistory.row(0).performClick()
        val next = started(a)!!
        assertEquals(TransactionDetailActivity::class.java.name, next.component!!.className)
        // The row click passes the id as a string extra, not as an Int.
        assertEquals("1", next.getStringExtra("idTransaksi"))
    }

    @Test
    fun liveUpdatesFollowTheFilter() {
        val a = history()
        subscribed()
        chip(a, "Menunggu Pembayaran")
        waitFor("the unpaid orders") { ids(a) == listOf(1) }
        // an order that is not listed leaves the list as it is; one that leaves the filter goes
        server.setTransactionStatus(4, "cancel")
        server.setTransactionStatus(1, "approve")
        waitFor("the paid order to leave") { ids(a).isEmpty() }
        // one that comes back to it ("waiting" = status "order") is added on top
        server.setTransactionStatus(1, "order")
        waitFor("the order to come back") { ids(a) == listOf(1) }

        // Order 3 is the only order already being sent when this filter is chosen.
        chip(a, "Pesanan Dikirim")
        waitFor("the orders sent") { ids(a) == listOf(3) }
        server.setTransactionStatus(2, "sending")
        // Order 2 lands before order 3 although the full history runs newest first, so an arriving
        // order is put at the top rather than sorted in.
        waitFor("the order sent now") { ids(a) == listOf(2, 3) }
    }

    @Test
    fun orderDetail() {
        login()
        val d = detail("1")
        // server.trx gives the order as the server returns it, so the expected address parts,
        // origin and total are read from it here.
        val t = server.trx(server.find("transactions", 1)!!)
        // The total is a decimal on the wire; it is cut to whole rupiah for both the label and the
        // copied text.
        val total = t.get("price_total").asDouble.toLong()
        assertEquals("Menunggu Pembayaran", d.tvStatus.text.toString())
        assertEquals("20240501100000", d.tvKodeTransaksi.text.toString())
        // The address is the street, a line break, then district, city and province joined by
        // commas and ended by a full stop.
        assertEquals("Jl. Dago No. 10\n${t.get("district").asString}, ${t.get("city").asString}, ${t.get("province").asString}.", d.tvAlamatLengkap.text.toString())
        assertEquals(t.get("origin_city").asString, d.tvDikirimDari.text.toString())
        assertEquals("jne - REG(2-3)", d.tvOngkirLengkap.text.toString())
        // Thousands are grouped with dots: a total of 51000 formats as "51,000", becomes "51.000"
        // and is shown as "Rp. 51.000".
        assertEquals("Rp. " + "%,d".format(total).replace(',', '.'), d.tvTotalBayar.text.toString())
        // Purchase and expiry times are shown as day-month-year with 24-hour time.
        assertEquals("01-05-2024 10:00", d.tvTanggalBeli.text.toString())
        assertEquals("02-05-2024 10:00", d.tvTanggalExp.text.toString())
        // The payment method shows the gateway name on one line and the channel on the next.
        assertEquals("iPay88\nKartu Kredit", d.tvMetodePembayaran.text.toString())
        assertEquals(2, d.recyclerCart.adapter!!.itemCount)
        // the stand-in gateway answers unpaid: cancel and pay stay offered
        waitFor("the requery") { d.tvMetodePembayaranStatus.text.toString() == "Silahkan, selesaikan pembayaran anda." }
        assertEquals(View.VISIBLE, d.cardBatalkan.visibility)
        assertEquals(View.VISIBLE, d.cardKonfirmasi.visibility)

        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Each copy button puts its value on the system clipboard; the code is copied exactly as
        // shown.
        d.tvCopyKodeTransaksi.performClick()
        assertEquals("20240501100000", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Kode transaksi telah di salin", toast())
        d.tvCopyTotalBayar.performClick()
        // The total is copied as bare digits, with no "Rp. " prefix and no dot separators.
        assertEquals("$total", clip.primaryClip!!.getItemAt(0).text.toString())
        d.tvCopyAlamat.performClick()
        assertEquals(d.tvAlamatLengkap.text.toString(), clip.primaryClip!!.getItemAt(0).text.toString())
        d.tvCopyResi.performClick()
        // Order 1 has no receipt number yet, so its copy button only warns.
        assertEquals("Nomor resi belum tersedia", toast())

        d.cardBatalkan.performClick()
        // The cancel goes through only on the dialog's positive answer, and the status label
        // changes after the server's reply.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the cancelled order") { d.tvStatus.text.toString() == "Pesanan Dibatalkan" }
        assertEquals("cancel", server.find("transactions", 1)!!.get("status").asString)
        // Once the server record reads "cancel", both the cancel and the pay cards are hidden.
        assertEquals(View.GONE, d.cardBatalkan.visibility)
        assertEquals(View.GONE, d.cardKonfirmasi.visibility)
    }

    @Test
    fun payUnpaidOrder() {
        val user = login()
        val d = detail("1")
        // iPay88 needs the name and email of the profile
        saveLogin(app, user.copy(email = null))
        // The stored login is swapped after the screen has opened, so the profile check reads the
        // stored login at the moment of the tap.
        d.cardKonfirmasi.performClick()
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Confirming the dialog opens the profile screen instead of the payment page.
        assertEquals(ProfilActivity::class.java.name, started(d)!!.component!!.className)

        saveLogin(app, user)
        d.cardKonfirmasi.performClick()
        // With a full profile stored, the tap starts the payment page at once, with no dialog.
        val pay = started(d)!!
        assertEquals(Ipay88WebviewActivity::class.java.name, pay.component!!.className)
        // Here the "idTransaksi" extra carries the transaction code, while the detail screen
        // receives the numeric id under the same name.
        assertEquals("20240501100000", pay.getStringExtra("idTransaksi"))
        // The amount gets two extra zeros: a total of 51000 is sent as "5100000".
        assertEquals("${server.trx(server.find("transactions", 1)!!).get("price_total").asDouble.toLong()}00", pay.getStringExtra("amount"))
        assertEquals("1", pay.getStringExtra("paymentId"))
        // receiveResult hands the payment page's RESULT_OK to the detail screen as if the page had
        // finished, and the screen answers with the success dialog.
        shadowOf(d).receiveResult(pay, Activity.RESULT_OK, null)
        assertTrue("Transaksi Berhasil" in texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView))

        // a virtual account order opens its own screen
        server.find("transactions", 2)!!.addProperty("status", "order")
        // Order 2 is set back to unpaid in the server's table before its screen opens, so the
        // screen offers payment.
        val va = detail("2")
        va.cardKonfirmasi.performClick()
        val bca = started(va)!!
        assertEquals(BcaActivity::class.java.name, bca.component!!.className)
        // The virtual account screen receives the order code under "kodeTransaksi".
        assertEquals("20240502100000", bca.getStringExtra("kodeTransaksi"))
    }

    @Test
    fun requeryAnswers() {
        login()
        // paid at the gateway while the order still says "order": cancel and pay are withdrawn
        server.paidRefs.add("20240501100000")
        val paid = detail("1")
        waitFor("the requery") { paid.tvMetodePembayaranStatus.text.toString() == "Pembayaran Berhasil" }
        assertEquals(View.GONE, paid.cardBatalkan.visibility)
        assertEquals(View.GONE, paid.cardKonfirmasi.visibility)

        // unpaid but cancelled: nothing to offer either
        server.paidRefs.clear()
        // The record is changed before the screen opens, so the detail fetch already sees the
        // cancellation.
        server.find("transactions", 1)!!.addProperty("status", "cancel")
        val cancelled = detail("1")
        waitFor("the requery") { cancelled.tvMetodePembayaranStatus.text.toString() == "Silahkan, selesaikan pembayaran anda." }
        assertEquals(View.GONE, cancelled.cardBatalkan.visibility)
        assertEquals(View.GONE, cancelled.cardKonfirmasi.visibility)
    }

    @Test
    fun detailFollowsLiveUpdates() {
        login()
        val d = detail("2")
        assertEquals("Diterima Admin", d.tvStatus.text.toString())
        subscribed()
        // Moving order 2 to "sending" changes the label to "Pesanan Dikirim", and the payment time
        // then shows in the same day-month-year format.
        server.setTransactionStatus(2, "sending")
        waitFor("the live update") { d.tvStatus.text.toString() == "Pesanan Dikirim" }
        assertEquals("02-05-2024 11:00", d.tvTanggalBayar.text.toString())
    }

    @Test
    fun errorsAndLogin() {
        login()
        open<TransactionDetailActivity>(Intent(app, TransactionDetailActivity::class.java).putExtra("idTransaksi", "99"))
        // Id 99 has no record, so the detail fetch fails and the screen reports it by toast.
        waitFor("the error") { toast() == "Data tidak ditemukan" }

        // Clearing the stored login sends both screens to the login screen.
        saveLogin(app, null)
        val list = open<TransactionActivity>()
        assertEquals(LoginActivity::class.java.name, started(list)!!.component!!.className)
        val d = open<TransactionDetailActivity>(Intent(app, TransactionDetailActivity::class.java).putExtra("idTransaksi", "1").putExtra("from", "notif"))
        val login = started(d)!!
        // The detail screen passes its page name, the order id and the "from" extra on to the
        // login screen.
        assertEquals(TransactionDetailActivity.paramNamePage, login.getStringExtra("pageTujuan"))
        assertEquals("1", login.getStringExtra("idTransaksi"))
        assertEquals("notif", login.getStringExtra("from"))
        // started() consumes what it returns, so null here means the login screen was the only
        // activity started.
        assertNull(started(d))
    }
}
