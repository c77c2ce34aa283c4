/*
 * Drives the forum screens through kotlinx synthetic view properties and the stub server: the
 * paged feed with likes, comments and sharing; the post detail with paged comments and a photo
 * comment; new posts with a room, text, photo and location; and live events from another user. The
 * list helpers lay lists out very tall so every row binds. pickPhoto answers the picker dialog
 * with a generated PNG, and act posts straight to the server's HTTP API so its forum event reaches
 * the open screens. Assertions check both the rows on screen and the server's forum, comments,
 * likes and uploads.
 */
package m.bisi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.activity_forum_detail.*
import kotlinx.android.synthetic.main.activity_forum_list.*
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.forum.ForumDetailActivity
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.forum.ForumNewActivity
import m.bisi.activity.forum.manifest_image
import m.bisi.activity.forum.manifest_location
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Jobs 33-36: forum feed, post detail and comments, new post, live forum events. */
class ForumTest : AppTest() {
    /**
     * Phone numbers of the two test users, used by login and by act for the server's tokens.
     */
    private val budi = "81234567890"
    private val sari = "81398765432"

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Lays the list out tall enough for every row (as scrolling would) and returns its row count. */
    private fun count(list: RecyclerView): Int {
        // An exact 20000-pixel height lays every row out, so count also makes each position's
        // holder findable.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.adapter?.itemCount ?: 0
    }
    /**
     * row lays the list out through count before looking up the holder; the `!!` fails if position
     * i was not bound.
     */
    private fun row(list: RecyclerView, i: Int): View { count(list); return list.findViewHolderForAdapterPosition(i)!!.itemView }

    /** The picker stand-in's dialog → "Galeri" → the gallery answers with a picture file. */
    private fun pickPhoto(a: Activity, button: View) {
        // The image permissions are granted first, so the tap shows the source dialog without
        // asking for them.
        shadowOf(app).grantPermissions(*manifest_image)
        button.performClick()
        // The dialog's views are searched depth-first for the first TextView reading "Galeri".
        fun find(v: View): View? = if (v is TextView && v.text == "Galeri") v else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!!.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val png = File(app.cacheDir, "leaf.png")
        // A 40×30 PNG is written to the cache so the screen has a real file to read.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file's URI goes back as a RESULT_OK answer to the very intent the screen started.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    /** Another user acting on the forum through the server, which then triggers the Pusher event. */
    private fun act(phone: String, path: String, vararg f: Pair<String, String>) {
        // The request goes to the server's api/path as a form-encoded POST. Each value is
        // URL-encoded and the keys are sent as given, with the user's token attached. The body
        // must report code 200.
        val c = URL("${server.base}api/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorizationn", server.tokenFor(phone))
        c.outputStream.use { o -> o.write(f.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray()) }
        assertTrue(String(c.inputStream.readBytes()).contains("\"code\":200"))
    }

    private fun openNew(feed: ForumListActivity): Pair<Intent, ForumNewActivity> {
        // Location permissions are granted first. The feed's add button must start the new-post
        // screen for result with request code 21, and that screen is built straight from the
        // request intent. The intent is returned so the result can be handed back to the feed
        // later.
        shadowOf(app).grantPermissions(*manifest_location)
        feed.fabForumList.performClick()
        val req = shadowOf(feed).nextStartedActivityForResult
        assertEquals(21, req.requestCode)
        return req.intent to Robolectric.buildActivity(ForumNewActivity::class.java, req.intent).setup().get()
    }
    /**
     * Returns null unless the latest dialog is a showing AlertDialog with an R.id.list list, which
     * is how the room picker is recognised.
     */
    private fun roomDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<ListView>(R.id.list) != null }
    private fun pickRoom(i: Int) {
        val list = roomDialog()!!.findViewById<ListView>(R.id.list)!!
        // performItemClick needs a row view, so one is made from the adapter for position i.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }
    private fun feed(): ForumListActivity {
        val feed = open<ForumListActivity>()
        waitFor("the first page") { count(feed.recyclerForumList) > 0 }
        return feed
    }

    @Test
    fun feedPagesLikesOpensAndShares() {
        login(budi)
        // A time in another form shows the invalid-time text.
        server.forum[1].asJsonObject.addProperty("created_at", "2024-05-02T07:00:00")
        val feed = feed()
        val list = feed.recyclerForumList
        waitFor("the second page") { count(list) == 4 }
        // The place text starts as "Loading" and is filled in later, so the test waits before
        // reading it.
        waitFor("the place") { row(list, 2).text(R.id.tvWaktuLokasi) != "Loading" }
        assertEquals("Waktu tidak valid. Lokasi Tidak Dikenal", row(list, 2).text(R.id.tvWaktuLokasi))
        assertEquals(listOf("Foto kebun saya", "", "Kapan waktu tanam jagung terbaik?", "Selamat datang di forum!"), (0..3).map { row(list, it).text(R.id.tvPosting) })
        assertEquals("Budi Santoso", row(list, 0).text(R.id.tvNama))
        assertEquals("4 komentar", row(list, 2).text(R.id.tvJumlahKomen))

        // Like post 3 (row 1); post 1 (row 3) is liked already, so its like does nothing.
        row(list, 3).findViewById<View>(R.id.laySuka).performClick()
        row(list, 1).findViewById<View>(R.id.laySuka).performClick()
        waitFor("the like") { row(list, 1).text(R.id.tvJumlahSuka) == "1 kali disukai" }
        assertEquals(2, server.likes.size())
        assertNull(toast())

        // started is called until it returns null, so the next read gives only the intent the
        // comment tap starts.
        while (started(feed) != null) Unit
        row(list, 2).findViewById<View>(R.id.layKomentar).performClick()
        val detail = started(feed)!!
        assertEquals(ForumDetailActivity::class.java.name, detail.component?.className)
        // Feed row 2 is post 2, so its comment button opens the detail for id "2".
        assertEquals("2", detail.getStringExtra("idForum"))

        // Sharing starts a chooser whose wrapped text is the post text followed by the store link
        // on a new line.
        row(list, 0).findViewById<View>(R.id.layBagikan).performClick()
        val share = started(feed)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("Foto kebun saya\nhttps://play.google.com/store/apps/details?id=m.bisi",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun detailPagesCommentsAndCommentsWithPhoto() {
        login(budi)
        // Times in another form show the invalid-time text.
        server.forum[1].asJsonObject.addProperty("created_at", "2024-05-02T07:00:00")
        server.comments[0].asJsonObject.addProperty("created_at", "2024-05-02T08:00:00")
        val a = open<ForumDetailActivity>(Intent(app, ForumDetailActivity::class.java).putExtra("idForum", "2"))
        val list = a.recyclerForumDetail
        // The detail list holds the post at 0 and comments at 1 to 4 once both comment pages are
        // in; the newest comment comes first.
        waitFor("post and both comment pages") { count(list) == 5 }
        assertEquals(listOf("Waktu tidak valid", "Waktu tidak valid"), listOf(0, 4).map { row(list, it).text(R.id.tvWaktu) })
        assertEquals("Kapan waktu tanam jagung terbaik?", row(list, 0).text(R.id.tvPosting))
        assertEquals(listOf("Lihat ini", "Sama-sama.", "Terima kasih.", "Awal musim hujan."), (1..4).map { row(list, it).text(R.id.tvKomentar) })
        assertTrue(row(list, 1).shown(R.id.layFile))

        // The comment bar's attach button is found through the comment field's parent.
        pickPhoto(a, (a.etKomentar.parent as View).findViewById(R.id.ivFile))
        waitFor("the attachment") { a.cardFile.visibility == View.VISIBLE }
        // The attachment is shown with a .jpg name even though the picked file is a PNG.
        assertTrue(a.tvFilename.text.endsWith(".jpg"))
        a.etKomentar.setText("Daun saya juga begini")
        a.ivSend.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new comment appears at row 1, just under the post. The screen also hides the file
        // card and clears the input. The server keeps the text, and its uploads map holds the
        // attached file's bytes.
        waitFor("the comment") { count(list) == 6 }
        assertEquals("Daun saya juga begini", row(list, 1).text(R.id.tvKomentar))
        assertTrue(row(list, 1).shown(R.id.layFile))
        assertEquals(View.GONE, a.cardFile.visibility)
        assertEquals("", a.etKomentar.text.toString())
        val saved = server.comments.last().asJsonObject
        assertEquals("Daun saya juga begini", saved["isi"].asString)
        assertTrue(server.uploads[saved["file"].asString]!!.isNotEmpty())
    }

    @Test
    fun newPostWithRoomTextPhotoAndLocation() {
        login(budi)
        val feed = feed()
        val (req, a) = openNew(feed)
        // The room dialog opens with the screen. List position 1 is "Jagung", which the server
        // stores as room 2.
        waitFor("the room list") { roomDialog() != null }
        pickRoom(1)
        assertEquals("Jagung", a.findViewById<TextView>(R.id.tvCaptionRoom).text.toString())
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.9175; longitude = 107.6191; time = System.currentTimeMillis() })
        // Idling the main looper lets the screen's location listener take the simulated fix before
        // posting. Latitude and longitude are stored as the same decimal strings.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        pickPhoto(a, a.findViewById(R.id.ivFile))
        a.findViewById<TextView>(R.id.etPosting).text = "Jagung saya sudah berbunga"
        a.findViewById<View>(R.id.ivSend).performClick()
        // The screen finishes only after the sent dialog's positive button is tapped, and it
        // leaves RESULT_OK.
        waitFor("the sent dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "Postingan anda telah terkirim" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the screen to close") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        val post = server.forum.last().asJsonObject
        assertEquals(2, post["room"].asInt)
        assertEquals("-6.9175", post["lat"].asString)
        assertEquals("107.6191", post["lng"].asString)
        assertEquals("image", post["tipe"].asString)
        // Handing the result to the feed with the same request intent adds the new post as row 0,
        // giving five rows.
        shadowOf(feed).receiveResult(req, Activity.RESULT_OK, shadowOf(a).resultIntent)
        assertEquals(5, count(feed.recyclerForumList))
        assertEquals("Jagung saya sudah berbunga", row(feed.recyclerForumList, 0).text(R.id.tvPosting))
        assertTrue(row(feed.recyclerForumList, 0).shown(R.id.layFile))
    }

    @Test
    fun liveEventsUpdateFeedAndOnlyTheDetailOnScreen() {
        login(budi)
        val feed = feed()
        val flist = feed.recyclerForumList
        val detail = open<ForumDetailActivity>(Intent(app, ForumDetailActivity::class.java).putExtra("idForum", "3"))
        val dlist = detail.recyclerForumDetail
        waitFor("the detail") { count(dlist) == 1 }
        // The test waits until a trigger on channel "forum" returns 2, one for each open screen.
        waitFor("both screens on channel forum") { server.trigger("forum", "ping", com.google.gson.JsonObject()) == 2 }

        // My own events are dropped (the screens add them themselves); Sari's are shown.
        act(budi, "tanggapan/add", "key_forum" to "forum-4", "isi" to "Punya saya")
        act(sari, "forum/add_forum", "room_id" to "1", "isi" to "Halo semua")
        waitFor("the new post") { row(flist, 0).text(R.id.tvPosting) == "Halo semua" }
        act(sari, "like/set", "key_forum" to "forum-3", "opsi" to "like")
        act(sari, "tanggapan/add", "key_forum" to "forum-2", "isi" to "Untuk post 2")
        act(sari, "tanggapan/add", "key_forum" to "forum-3", "isi" to "Untuk post 3")
        waitFor("the comment on post 3") { row(flist, 2).text(R.id.tvJumlahKomen) == "1 komentar" && count(dlist) == 2 }
        assertEquals("0 komentar", row(flist, 1).text(R.id.tvJumlahKomen))
        assertEquals("5 komentar", row(flist, 3).text(R.id.tvJumlahKomen))
        assertEquals("1 kali disukai", row(flist, 2).text(R.id.tvJumlahSuka))
        assertEquals("1 kali disukai", row(dlist, 0).text(R.id.tvJumlahSuka))
        assertEquals("Untuk post 3", row(dlist, 1).text(R.id.tvKomentar))
    }

    @Test
    fun forumWithoutLoginAsksForLogin() {
        // With no login, the screen finishes right away and starts LoginActivity, naming itself in
        // pageTujuan.
        val a = open<ForumListActivity>()
        assertTrue(a.isFinishing)
        val i = started(a)!!
        assertEquals(LoginActivity::class.java.name, i.component?.className)
        assertEquals("ForumListActivity", i.getStringExtra("pageTujuan"))
    }

    @Test
    fun emptyRoomTextOrCommentGetTheServersWarning() {
        login(budi)
        val feed = feed()
        val (_, a) = openNew(feed)
        waitFor("the room list") { roomDialog() != null }
        // Cancelling the room dialog leaves no room chosen, and sending is refused with the
        // server's warning. With a room but no text it is refused too, and the server still holds
        // 4 posts. An empty comment is also refused, after its confirmation.
        roomDialog()!!.cancel()
        a.findViewById<TextView>(R.id.etPosting).text = "Tanpa room"
        a.findViewById<View>(R.id.ivSend).performClick()
        waitFor("no room") { toast() == "Pilih room terlebih dahulu" }

        val (_, b) = openNew(feed)
        waitFor("the room list") { roomDialog() != null }
        pickRoom(0)
        b.findViewById<View>(R.id.ivSend).performClick()
        waitFor("no text") { toast() == "Isi forum tidak boleh kosong" }
        assertEquals(4, server.forum.size())

        val d = open<ForumDetailActivity>(Intent(app, ForumDetailActivity::class.java).putExtra("idForum", "1"))
        waitFor("the detail") { count(d.recyclerForumDetail) == 1 }
        d.ivSend.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("no comment") { toast() == "Tanggapan tidak boleh kosong" }
    }
}
