/*
 * Robolectric tests of the notification list, push messages and the inbox form, all run after
 * login. The notification tests tap a row, pick Buka or Hapus in its dialog, and check both the
 * adapter's data and the stub server's records. push builds a RemoteMessage bundle, hands it to
 * the messaging service and returns every notification posted so far, so the counts in one test
 * add up over its pushes. The inbox tests fill the form, pick a topic from a dialog and send it,
 * checking the record the server received or the toast for each empty field.
 */
package m.bisi

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import kotlinx.android.synthetic.main.activity_inbox.*
import kotlinx.android.synthetic.main.activity_inbox.tvCaption as tvTopik
import kotlinx.android.synthetic.main.activity_notification.*
import kotlinx.android.synthetic.main.activity_transaction_detail.*
import m.bisi.activity.inbox.InboxActivity
import m.bisi.activity.notification.NotificationActivity
import m.bisi.activity.notification.NotificationAdapter
import m.bisi.activity.store.StoreListActivity
import m.bisi.activity.transaction.TransactionDetailActivity
import m.bisi.library.pusher.NotificationsMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 37-39: notifications, push messages and the inbox, and the rules they rest on. */
class NotificationTest : AppTest() {
    /**
     * Lays the list out 8000 pixels tall so every row of the notification list and of the topic
     * dialog has a view holder.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 8000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Reads the latest dialog on each call, so after a tap it returns whichever dialog that tap
     * showed.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs the main looper's pending tasks, such as the form reset queued after closing the answer
     * dialog.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the adapter's own data list, so assertions see ids and read flags rather than row
     * views.
     */
    private fun notifs(a: NotificationActivity) = (a.recyclerNotifikasi.adapter as NotificationAdapter).data

    /** Taps the notification with this id and picks "Buka" (0) or "Hapus" (1). */
    private fun choose(a: NotificationActivity, id: Int, action: Int) {
        // The position is looked up by id because the list is ordered newest first.
        a.recyclerNotifikasi.row(notifs(a).indexOfFirst { it.id == id }).performClick()
        assertEquals(listOf("Buka", "Hapus"), (0..1).map { dialog().listView.adapter.getItem(it).toString() })
        // The item position is the action: 0 opens, 1 deletes.
        dialog().listView.performItemClick(null, action, 0)
    }

    /**
     * Returns null once the server no longer holds that notification.
     */
    private fun serverNotif(id: Int) = server.notifications.map { it.asJsonObject }.firstOrNull { it.get("id").asInt == id }

    @Test
    fun notifications() {
        login()
        val a = open<NotificationActivity>()
        // page 1 (3 notifications, newest first) and, as the list reaches its end, page 2
        a.recyclerNotifikasi.scrollBy(0, 50)
        // Page 1 holds ids 4, 3 and 2 and page 2 holds id 1, so the merged list reads 4, 3, 2, 1.
        waitFor("both pages") { notifs(a).map { it.id } == listOf(4, 3, 2, 1) }
        val row = a.recyclerNotifikasi.row(2)
        assertEquals(listOf("Pesanan diterima", "Pesanan 20240502100000 diterima admin"), texts(row).take(2))
        // The visible dot marks the notification as unread.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.viewIsRead).visibility)

        // Opening id 2 sets its readed field to "1" on the server and hides the unread dot in the
        // list.
        choose(a, 2, 0)
        waitFor("the target screen") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("1", serverNotif(2)!!.get("readed").asString)
        assertEquals(View.GONE, a.recyclerNotifikasi.row(2).findViewById<View>(R.id.viewIsRead).visibility)
        val next = started(a)!!
        assertEquals(TransactionDetailActivity::class.java.name, next.component!!.className)
        // The started intent is opened to show that the order it names actually loads.
        val d = open<TransactionDetailActivity>(next)
        waitFor("the order") { d.tvKodeTransaksi.text.toString() == "20240502100000" }

        // Deleting id 1 removes it from the server and from the list, leaving 3 rows.
        choose(a, 1, 1)
        waitFor("the deleted row") { notifs(a).none { it.id == 1 } }
        assertEquals(null, serverNotif(1))
        assertEquals(3, notifs(a).size)
    }

    @Test
    fun openGoneNotification() {
        login()
        val a = open<NotificationActivity>()
        waitFor("the list") { notifs(a).isNotEmpty() }
        // The notification is removed from the server after the list has loaded, so the app still
        // shows it.
        server.notifications.remove(server.notifications.first { it.asJsonObject.get("id").asInt == 4 })
        choose(a, 4, 0)
        // The server's not-found reply shows a toast, starts nothing and leaves readed at "0".
        waitFor("the error") { toast() == "Data tidak ditemukan" }
        assertEquals(null, started(a))
        assertEquals("0", notifs(a).first { it.id == 4 }.readed)
    }

    /**
     * The gcm.n keys turn the bundle into a message with a notification part; with a null title
     * only the data keys are sent. The returned list holds every notification posted so far, not
     * just this push's.
     */
    private fun push(data: Map<String, String>, title: String? = "Pesanan dikirim"): List<android.app.Notification> {
        val bundle = Bundle().apply {
            data.forEach { (k, v) -> putString(k, v) }
            if (title != null) { putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.body", "Pesanan anda dalam perjalanan") }
        }
        Robolectric.setupService(NotificationsMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        return shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    }

    @Test
    fun pushMessage() {
        login()
        // Two pushes in a row: each keeps its own notification, and each tap opens the order it names.
        push(mapOf("click_action" to "TRANSACTION_DETAIL_ACTIVITY", "data_id" to "2"))
        val shown = push(mapOf("click_action" to "TRANSACTION_DETAIL_ACTIVITY", "data_id" to "3"))
        // The ids are sorted because the manager's order is not relied on; both being present
        // shows the second push did not replace the first.
        assertEquals(listOf("2", "3"), shown.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("idTransaksi") }.sorted())
        val n = shown.single { shadowOf(it.contentIntent).savedIntent.getStringExtra("idTransaksi") == "3" }
        assertEquals("Pesanan dikirim", shadowOf(n).contentTitle.toString())
        assertEquals("Pesanan anda dalam perjalanan", shadowOf(n).contentText.toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(TransactionDetailActivity::class.java.name, tap.component!!.className)
        val d = open<TransactionDetailActivity>(tap)
        waitFor("the order") { d.tvKodeTransaksi.text.toString() == "20240503100000" }
        // A detail screen opened from a push shows "notif" in tvFrom.
        assertEquals("notif", d.tvFrom.text.toString())
    }

    @Test
    fun pushNeedsItsData() {
        // data only, a target without its id, a store list without its names: nothing is shown
        assertEquals(0, push(mapOf("click_action" to "TRANSACTION_DETAIL_ACTIVITY", "data_id" to "3"), title = null).size)
        assertEquals(0, push(mapOf("click_action" to "NEWS_DETAIL_ACTIVITY")).size)
        // A store-list push with name_kat but no name_sub shows nothing.
        assertEquals(0, push(mapOf("click_action" to "STORE_LIST_ACTIVITY", "data_id" to "1", "name_kat" to "Benih Jagung")).size)
        // Only with name_sub as well is one notification shown, and single holds because the three
        // pushes before it showed none.
        val shown = push(mapOf("click_action" to "STORE_LIST_ACTIVITY", "data_id" to "1", "name_kat" to "Benih Jagung", "name_sub" to "Jagung Hibrida"))
        val tap = shadowOf(shown.single().contentIntent).savedIntent
        assertEquals(StoreListActivity::class.java.name, tap.component!!.className)
        // data_id, name_kat and name_sub reach the store list as idSub, nameKategori and nameSub.
        assertEquals(listOf("1", "Benih Jagung", "Jagung Hibrida"), listOf("idSub", "nameKategori", "nameSub").map { tap.getStringExtra(it) })
    }

    /** Opens the topic list, picks row [i]; returns the topics shown. */
    private fun pickTopic(a: InboxActivity, i: Int): List<String> {
        // The topics arrive in a dialog that is read only once it is showing.
        a.layTopik.performClick()
        waitFor("the topics") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val topics = dialog().findViewById<RecyclerView>(R.id.recyclerView)!!
        // The texts are collected before row [i] is clicked, because the click changes the dialog.
        return (0 until topics.adapter!!.itemCount).map { texts(topics.row(it)).first() }.also { topics.row(i).performClick() }
    }

    @Test
    fun inbox() {
        login()
        val a = open<InboxActivity>()
        // The name, email and phone fields start filled from the logged-in user.
        assertEquals(listOf("Budi Santoso", "budi@example.com", "81234567890"), listOf(a.etNama, a.etEmail, a.etPhone).map { it.text.toString() })
        assertEquals(listOf("Pemesanan", "Produk", "Lainnya"), pickTopic(a, 1))
        // tvTopik is the inbox layout's tvCaption, renamed on import.
        assertEquals("Produk", a.tvTopik.text.toString())
        a.etJudul.setText("Stok benih")
        a.etPesan.setText("Kapan BISI-2 tersedia lagi?")
        a.cardKirim.performClick()
        // Sending first asks for confirmation; the positive button sends.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait needs both the server's record and the answer dialog.
        waitFor("the answer") { server.inbox.size() == 1 && ShadowDialog.getLatestDialog()?.isShowing == true }
        val sent = server.inbox[0].asJsonObject
        // Topic row 1 is sent as topic_id "2", and every field is read back as a string.
        assertEquals(listOf("Budi Santoso", "budi@example.com", "81234567890", "Stok benih", "2", "Kapan BISI-2 tersedia lagi?"),
            listOf("name", "email", "phone", "judul", "topic_id", "isi").map { sent.get(it).asString })
        assertTrue("Inbox anda berhasil dikirim" in texts(dialog().window!!.decorView))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Closing the answer dialog clears the title and the topic id and puts the topic caption
        // back to "Pilih Topik".
        assertEquals(listOf("", "", "Pilih Topik"), listOf(a.etJudul.text.toString(), a.tvIdTopik.text.toString(), a.tvTopik.text.toString()))
    }

    @Test
    fun inboxEmptyFields() {
        login()
        val a = open<InboxActivity>()
        // Title, message and topic are filled first, so each pass of the loop leaves exactly one
        // field empty.
        a.etJudul.setText("Judul"); a.etPesan.setText("Isi"); pickTopic(a, 0)
        // each field emptied in turn, the others filled: its own toast, nothing sent
        for ((field, message) in listOf(a.etNama to "Masukkan NAMA anda", a.etEmail to "Masukkan EMAIL anda", a.etPhone to "Masukkan NOMOR HP anda",
                a.etJudul to "Masukkan JUDUL INBOX anda", a.tvIdTopik to "Pilih TOPIK INBOX anda", a.etPesan to "Masukkan ISI PESAN anda")) {
            val text = field.text.toString()
            // A phone field holding only "+62" counts as empty.
            field.text = if (field === a.etPhone) "+62" else ""
            a.cardKirim.performClick()
            // The toast is read with no wait, which shows each field is checked before any request
            // is made.
            assertEquals(message, toast())
            // The old text is put back so the next field is the only empty one.
            field.text = text
        }
        // No pass reached the server.
        assertEquals(0, server.inbox.size())
    }
}
