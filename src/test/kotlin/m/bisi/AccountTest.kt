/*
 * Drives the account screens end to end under Robolectric against the stub server. It covers login
 * and register through OTP, resending the code, returning to the screen that asked for login,
 * editing the profile, changing the phone, logging out and switching language. It also covers
 * validation messages and server refusals. Small extension helpers find views by id and type into,
 * tap and read them. Robolectric records a started activity without opening it, so each test reads
 * the next started intent and opens it itself. Server answers arrive on other threads, so results
 * are checked only after polling with waitFor.
 */
package m.bisi

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import m.bisi.activity.auth.ChangePhoneActivity
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.auth.OtpActivity
import m.bisi.activity.auth.OtpPhoneActivity
import m.bisi.activity.auth.RegisterActivity
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.notification.NotificationActivity
import m.bisi.activity.profil.ProfilActivity
import m.bisi.activity.store.StoreDetailActivity
import m.bisi.library.Pinview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Account jobs 1-8: login with OTP and Beams, register, resend, redirect after login, profile, phone, logout, language. */
class AccountTest : AppTest() {

    /** Waits for the next activity [a] starts (the app's calls answer later). */
    private fun next(a: Activity, what: String): Intent {
        // started takes the intent off Robolectric's queue, so it has to be kept the first time it
        // is non-null.
        var i: Intent? = null
        waitFor(what) { started(a)?.also { i = it } != null }
        return i!!
    }

    /**
     * An unchecked generic cast: the caller's type argument decides which view class is assumed.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    private fun Activity.tap(id: Int) = v<View>(id).performClick()
    private fun Activity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE

    /**
     * For an implicit intent such as the camera's, this is null.
     */
    private fun Intent.target() = component?.className

    /**
     * Boxes are filled by child index. A shorter code leaves the remaining boxes empty: "12" fills
     * boxes 0 and 1 and clears 2 and 3.
     */
    private fun typePin(a: Activity, code: String) {
        val pin = a.findViewById<Pinview>(R.id.viewPinInput)
        (0 until 4).forEach { (pin.getChildAt(it) as EditText).setText(code.getOrNull(it)?.toString() ?: "") }
    }

    /**
     * Reads which drawable resource the first box's background came from, which tells the normal
     * style from the failed one.
     */
    private fun pinBoxRes(a: Activity) =
        shadowOf((a.findViewById<Pinview>(R.id.viewPinInput).getChildAt(0)).background).createdFromResId

    /** Types the code the server sent for the OTP screen's phone and taps Verifikasi. */
    private fun verify(otp: Activity): Intent {
        // The code is looked up by the phone number the OTP screen shows, so no test ever has to
        // know it in advance.
        typePin(otp, server.otpFor(otp.text(R.id.tvPhone))!!)
        otp.tap(R.id.cardVerifikasi)
        return next(otp, "the screen after OTP")
    }

    /** Taps a button of the latest dialog (its click is handled on the main looper). */
    private fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Running the main looper lets the posted click handler, and whatever it starts, finish
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Profil, with the camera, storage and location permissions it asks for already granted. */
    private fun openProfil(): ProfilActivity {
        // Granting these permissions first keeps Profil from stopping at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        return open()
    }

    /**
     * The optional intent lets a test carry the extras of an earlier redirect into Login.
     */
    private fun loginScreen(phone: String, intent: Intent = Intent(app, LoginActivity::class.java)): Intent {
        val login = open<LoginActivity>(intent)
        login.type(R.id.etPhone, phone)
        login.tap(R.id.cardMasuk)
        return next(login, "auth/login")
    }

    /**
     * Like loginScreen, this takes an optional intent so that redirect extras travel through
     * Register.
     */
    private fun registerScreen(name: String, phone: String, intent: Intent = Intent(app, RegisterActivity::class.java)): Intent {
        val reg = open<RegisterActivity>(intent)
        reg.type(R.id.etNama, name)
        reg.type(R.id.etPhone, phone)
        reg.tap(R.id.cardRegister)
        return next(reg, "auth/register")
    }

    @Test
    fun logInWithOtpAndBeams() {
        // The number is typed with a leading zero and hyphens. The OTP screen shows "81234567890",
        // so both are removed before the request.
        val toOtp = loginScreen("0812-3456-7890")
        assertEquals(OtpActivity::class.java.name, toOtp.target())
        val otp = open<OtpActivity>(toOtp)
        assertEquals("81234567890", otp.text(R.id.tvPhone))
        val home = verify(otp)
        assertEquals(HomeActivity::class.java.name, home.target())
        val saved = readLogin(app)!!
        assertEquals("Budi Santoso", saved.nama)
        // The server's token table holds 1 for the saved token.
        assertEquals(1, server.tokens[saved.mytoken])
    }

    @Test
    fun register() {
        val toOtp = registerScreen("Wati", "085711112222")
        assertEquals(OtpActivity::class.java.name, toOtp.target())
        val otp = open<OtpActivity>(toOtp)
        assertEquals(HomeActivity::class.java.name, verify(otp).target())
        assertEquals("Wati", readLogin(app)!!.nama)
        // Users are stored without the leading zero, and the OTP step marks the new user verified.
        val user = server.users.map { it.asJsonObject }.single { it.get("phone").asString == "85711112222" }
        assertEquals("verified", user.get("verification_status").asString)
    }

    @Test
    fun resendWhenTimerEnds() {
        val otp = open<OtpActivity>(Intent(app, OtpActivity::class.java).putExtra("phone", "81234567890"))
        assertFalse(otp.shown(R.id.tvResend))
        // 121 seconds of looper time runs past the two-minute timer, which reveals the resend
        // link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertTrue(otp.shown(R.id.tvResend))
        otp.tap(R.id.tvResend)
        // This text shows while the request is in flight and changes back to "Kirim Ulang" once
        // the request answers.
        assertEquals("Mengirim ulang kode OTP...", otp.text(R.id.tvResend))
        waitFor("auth/resend") { otp.text(R.id.tvResend) == "Kirim Ulang" }
        assertNull(toast())
        // Two more seconds later the link is hidden again and the timer has restarted, reading
        // "01:5x".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(otp.shown(R.id.tvResend))
        assertTrue(otp.text(R.id.tvTimer), otp.text(R.id.tvTimer).startsWith("01:5"))
        assertEquals(HomeActivity::class.java.name, verify(otp).target())
    }

    @Test
    fun backToWhereLoginWasAsked() {
        // A product detail: the catalogue id rides through Login and OTP.
        val store = open<StoreDetailActivity>(Intent(app, StoreDetailActivity::class.java).putExtra("idKatalog", "2"))
        // Opening the product without a login starts Login straight away.
        val toLogin = started(store)!!
        assertEquals(LoginActivity::class.java.name, toLogin.target())
        val back = verify(open<OtpActivity>(loginScreen("81234567890", toLogin)))
        assertEquals(StoreDetailActivity::class.java.name, back.target())
        // The catalogue id comes back unchanged after Login and OTP.
        assertEquals("2", back.getStringExtra("idKatalog"))

        // Notifications, through Login.
        saveLogin(app, null)
        // Notification without a login also starts Login; that intent is passed on as Login's
        // intent.
        val notif = started(open<NotificationActivity>())!!
        val toNotif = verify(open<OtpActivity>(loginScreen("81234567890", notif)))
        assertEquals(NotificationActivity::class.java.name, toNotif.target())

        // The forum, through Login's link to Register.
        saveLogin(app, null)
        // The redirect intent reaches Register through Login's link, and its target survives the
        // OTP step.
        val login = open<LoginActivity>(started(open<ForumListActivity>())!!)
        login.tap(R.id.layDaftar)
        val toForum = verify(open<OtpActivity>(registerScreen("Wati", "85711112222", started(login)!!)))
        assertEquals(ForumListActivity::class.java.name, toForum.target())
        // The forum opened with the returned intent starts nothing further, because a login is now
        // saved.
        assertNull(started(open<ForumListActivity>(toForum)))
    }

    @Test
    fun editProfileWithPhotoAndLocation() {
        login()
        val p = openProfil()
        waitFor("profile") { p.text(R.id.etNama) == "Budi Santoso" }
        assertEquals(listOf("budi@example.com", "81234567890", "Bandung", "Ubah Nomor HP"),
            listOf(R.id.etEmail, R.id.etPhone, R.id.etKota, R.id.tvPhone).map { p.text(it) })

        // A fresh GPS fix is fed to the location manager, and idling the looper delivers it before
        // the save reads the position.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.9; longitude = 107.6; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(LocationManager.GPS_PROVIDER, true); simulateLocation(fix) }
        shadowOf(Looper.getMainLooper()).idle()

        p.tap(R.id.ivProfile)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        texts(picker.window!!.decorView).let { rows -> assertTrue(rows.toString(), "Kamera" in rows) }
        // Searches the dialog's view tree depth first for the TextView whose text is exactly the
        // given string.
        fun row(text: String, v: View): View? = if (v is TextView && v.text == text) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { row(text, g.getChildAt(it)) } }
        row("Kamera", picker.window!!.decorView)!!.performClick()
        val camera = started(p)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera result is simulated with an 8x8 bitmap under the "data" extra, the way a
        // camera thumbnail is returned.
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))

        p.type(R.id.etNama, "Budi S")
        p.tap(R.id.btnSimpan)
        // Accepts the save confirmation dialog.
        answer()
        // Waits for two things: the server holding the new name, and the loading overlay being
        // hidden.
        waitFor("profile/update") { server.users[0].asJsonObject.get("nama").asString == "Budi S" && !p.shown(R.id.layLoading) }
        val user = server.users[0].asJsonObject
        assertEquals("-6.9", user.get("lat").asString)
        assertEquals("107.6", user.get("lng").asString)
        // The uploaded photo is stored under an "up/" path.
        assertTrue(user.get("imagedir").asString.startsWith("up/"))
        assertEquals("Budi S", readLogin(app)!!.nama)
        assertEquals("Budi S", p.text(R.id.etNama))
    }

    @Test
    fun changeAndVerifyPhone() {
        login()
        val p = openProfil()
        waitFor("profile") { p.text(R.id.etPhone).isNotEmpty() }
        p.tap(R.id.tvPhone)
        val toChange = started(p)!!
        val change = open<ChangePhoneActivity>(toChange)
        change.type(R.id.etPhone, "81311112222")
        change.tap(R.id.cardVerifikasi)
        val toOtp = next(change, "profile/change_phone")
        assertEquals(OtpPhoneActivity::class.java.name, toOtp.target())
        val otp = open<OtpPhoneActivity>(toOtp)
        typePin(otp, server.otpFor("81311112222")!!)
        otp.tap(R.id.cardVerifikasi)
        // OtpPhone finishing with RESULT_OK is not delivered anywhere by Robolectric. The test
        // therefore hands the result to ChangePhone, then ChangePhone's own result to Profil,
        // which then reloads the profile.
        waitFor("auth/verify") { otp.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(otp).resultCode)
        shadowOf(change).receiveResult(toOtp, Activity.RESULT_OK, Intent())
        assertTrue(change.isFinishing)
        shadowOf(p).receiveResult(toChange, shadowOf(change).resultCode, shadowOf(change).resultIntent)
        waitFor("refreshed profile") { p.text(R.id.etPhone) == "81311112222" }
        assertEquals("81311112222", server.users[0].asJsonObject.get("phone").asString)
    }

    @Test
    fun logOutFromDrawerAndProfil() {
        login()
        val home = open<HomeActivity>()
        // Logging out from the home drawer asks for confirmation and then starts Home again.
        home.tap(R.id.cardKeluarProfileSection)
        answer()
        assertNull(readLogin(app))
        assertEquals(HomeActivity::class.java.name, started(home)!!.target())

        login()
        val p = openProfil()
        waitFor("profile") { p.text(R.id.etNama).isNotEmpty() }
        p.tap(R.id.btnKeluar)
        // The negative button cancels, so the login is still saved.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(readLogin(app))
        p.tap(R.id.btnKeluar)
        answer()
        assertNull(readLogin(app))
        assertEquals(HomeActivity::class.java.name, started(p)!!.target())
    }

    @Test
    fun switchLanguage() {
        val login = open<LoginActivity>()
        // Indonesian is the default language.
        assertEquals("ID", login.text(R.id.tvSwitch))
        assertEquals("Masuk", login.text(R.id.tvMasuk))
        login.tap(R.id.tvSwitch)
        assertEquals("en", readLang(app))
        // After switching, the app restarts at Home; screens opened later use English, the bottom
        // navigation labels included.
        assertEquals(HomeActivity::class.java.name, started(login)!!.target())
        val again = open<LoginActivity>()
        assertEquals("EN", again.text(R.id.tvSwitch))
        assertEquals("Login", again.text(R.id.tvMasuk))
        assertEquals("Notification", again.v<BottomNavigationView>(R.id.bottomNavigation).menu.findItem(R.id.navigation_notification).title.toString())
    }

    // ---- rules ----

    @Test
    fun otpChecks() {
        val otp = open<OtpActivity>(loginScreen("81234567890"))
        val sent = server.otpFor("81234567890")!!
        // Fewer than 4 digits: the dialog and red boxes.
        typePin(otp, "12")
        otp.tap(R.id.cardVerifikasi)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Silakan isi kode OTP Anda", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(R.drawable.ic_pinsetup_square_input_failed, pinBoxRes(otp))
        answer()
        // A wrong code: the server's answer as a toast, no login.
        typePin(otp, if (sent == "0000") "1111" else "0000")
        otp.tap(R.id.cardVerifikasi)
        // The boxes return to the normal style as soon as a full-length code is sent.
        assertEquals(R.drawable.ic_pinsetup_square_input, pinBoxRes(otp))
        waitFor("auth/verify") { toast() != null }
        assertEquals("Kode OTP salah", toast())
        assertFalse(otp.shown(R.id.layLoading))
        // Beams refusing the token: its error shown, the login not saved.
        System.setProperty("m.bisi.beams_auth", "${server.base}api/pusher/none")
        typePin(otp, sent)
        otp.tap(R.id.cardVerifikasi)
        waitFor("beams-auth") { toast()!!.startsWith("Failed connect to pusher") }
        assertNull(readLogin(app))
        assertNull(started(otp))
    }

    @Test
    fun loginAndRegisterRefused() {
        val login = open<LoginActivity>()
        login.type(R.id.etPhone, "89999999999")
        login.tap(R.id.cardMasuk)
        waitFor("auth/login") { toast() != null }
        assertEquals("Nomor HP belum terdaftar", toast())
        assertFalse(login.shown(R.id.layLoading))

        val reg = open<RegisterActivity>()
        reg.type(R.id.etNama, "Budi")
        reg.type(R.id.etPhone, "081234567890")
        reg.tap(R.id.cardRegister)
        // toast() returns the latest toast of the whole test, which still holds Login's message.
        // The wait therefore ends only when a different toast appears.
        waitFor("auth/register") { toast() != "Nomor HP belum terdaftar" }
        assertEquals("Nomor HP sudah terdaftar", toast())
        // Neither screen moved on after being refused.
        assertNull(started(login) ?: started(reg))
    }

    @Test
    fun profileChecks() {
        // A token the server no longer knows: its answer shown.
        saveLogin(app, login().copy(mytoken = "stale"))
        openProfil()
        waitFor("profile") { toast() != null }
        assertEquals("Sesi login berakhir, silakan login kembali", toast())

        login()
        val p = openProfil()
        waitFor("profile") { p.text(R.id.etNama).isNotEmpty() }
        // Each required field is emptied in turn and then restored, so only one field is empty at
        // a time.
        for ((field, message) in listOf(R.id.etNama to "Masukkan NAMA kamu", R.id.etEmail to "Masukkan EMAIL kamu", R.id.etPhone to "Masukkan PHONE kamu dengan BENAR")) {
            val keep = p.text(field)
            p.type(field, "")
            p.tap(R.id.btnSimpan)
            answer()
            assertEquals(message, toast())
            p.type(field, keep)
        }
        // Verifying with the phone field empty shows a toast and never shows the loading overlay.
        val change = open<ChangePhoneActivity>()
        change.tap(R.id.cardVerifikasi)
        assertEquals("Masukkan nomor HP yang BARU", toast())
        assertFalse(change.shown(R.id.layLoading))
    }
}
