/*
 * Collects app-wide helpers. These store the login model, language and a pending transaction id in
 * default preferences, and format order statuses, currency, dates, phone numbers and HTML. They
 * also wire the toolbars, side drawer and bottom bar to their screens. Most text choices read
 * readLang, which falls back to "id", and use Indonesian for "id" and English for anything else.
 * Login state is written by saveLogin, which subscribePusherBeam calls after a successful push
 * binding; readLogin reads it when setupSideMenu picks the signed-in or guest drawer, and doLogout
 * clears it before restarting at Home. All screen changes go through mulaiActivity, which requires
 * the Context to be an AppCompatActivity.
 */
package m.bisi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.pusher.pushnotifications.BeamsCallback
import com.pusher.pushnotifications.PushNotifications
import com.pusher.pushnotifications.PusherCallbackError
import com.pusher.pushnotifications.auth.AuthData
import com.pusher.pushnotifications.auth.AuthDataGetter
import com.pusher.pushnotifications.auth.BeamsTokenProvider

import de.hdodenhof.circleimageview.CircleImageView

import java.io.UnsupportedEncodingException
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.auth.LoginModel
import m.bisi.activity.auth.RegisterActivity
import m.bisi.activity.branch.BranchActivity
import m.bisi.activity.budidaya.BudidayaActivity
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.cart.CartListPresenter
import m.bisi.activity.cart.CartListView
import m.bisi.activity.cart.CartModel
import m.bisi.activity.companyprofile.CompanyProfileActivity
import m.bisi.activity.favorite.FavoriteActivity
import m.bisi.activity.forum.ForumListActivity
import m.bisi.activity.home.HomeActivity
import m.bisi.activity.inbox.InboxActivity
import m.bisi.activity.kantor.KantorActivity
import m.bisi.activity.notification.NotificationActivity
import m.bisi.activity.notification.NotificationCountPresenter
import m.bisi.activity.profil.ProfilActivity
import m.bisi.activity.search.SearchActivity
import m.bisi.http.ResponseMessageModel
import m.bisi.library.CustomDrawerLayout
import m.bisi.library.sidemenu.SideMenuAdapter
import m.bisi.library.sidemenu.SideMenuModel

import timber.log.Timber

/**
 * Uses the system display density rather than any Context's and truncates the product: at density
 * 2.75, 10.dpToPx() is 27.5, which becomes 27.
 */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Stores the model as Gson JSON under "mdllgn". A null model writes an empty string instead of
 * removing the key, and readLogin reads that as signed out. commit() writes synchronously, so a
 * readLogin right after sees the change.
 */
fun saveLogin(context:Context,data:LoginModel?) {
    if (data == null) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mdllgn", "").commit()
    } else {
        val json = Gson().toJson(data)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mdllgn", json)
            .commit()
        // The analytics user id is set only when a model is saved; the null branch does not reset
        // it.
        FirebaseAnalytics.getInstance(context).setUserId(data.id.toString())
    }
}

/**
 * Unmapped statuses return an empty string.
 */
fun readableStatusId(status:String):String
{
    var str = ""
    // Matching is exact and case-sensitive, so "Done" or " done" falls through to the empty
    // result.
    when(status){
        "expired"->str="Pesanan Kedaluwarsa"
        "packing"->str="Pesanan Dikemas"
        "approve"->str="Diterima Admin"
        "done"->str="Pesanan Selesai"
        "order"->str="Menunggu Pembayaran"
        "sending"->str="Pesanan Dikirim"
        "cancel"->str="Pesanan Dibatalkan"
    }
    return str
}

/**
 * English counterpart of readableStatusId with the same seven keys; any other status returns an
 * empty string.
 */
fun readableStatusEn(status:String):String
{
    var str = ""
    when(status){
        "expired"->str="Expired Order"
        "packing"->str="Packaged Orders"
        "approve"->str="Accepted Admin"
        "done"->str="Order Complete"
        "order"->str="Waiting for Payment"
        "sending"->str="Order Sent"
        "cancel"->str="Order Cancelled"
    }
    return str
}

/**
 * Returns a one-sentence explanation of the status in the stored language: "id" gives the
 * Indonesian text and any other stored value gives English. readLang runs only inside the matched
 * branch, so each call makes at most one preference read. Unknown statuses return an empty string.
 */
fun deskripsiStatus(context:Context,status:String):String{
    var str = ""
    when(status){
        "cancel"-> str=if(readLang(context)=="id"){"Sayang sekali, pesanan anda sudah dibatalkan."}else{"Unfortunately, your order has been cancelled."}
        "expired"-> str=if(readLang(context)=="id"){"Sayang sekali, pesanan anda sudah kedaluwarsa. Ayo transaksi lagi."}else{"Too bad, your order has expired. Let's trade again."}
        "packing"-> str=if(readLang(context)=="id"){"Pesanan produk anda sedang kami kemas. Terima kasih telah sabar menunggu."}else{"We are packing your product orders. Thank you for waiting patiently."}
        "approve"-> str=if(readLang(context)=="id"){"Pembayaran anda berhasil, dan masuk dalam proses antrian kami."}else{"Your payment was successful, and is included in our queue process."}
        "done"-> str=if(readLang(context)=="id"){"Pesanan anda sudah diterima. TERIMA KASIH telah berbelanja."}else{"Your order has been received. THANK YOU for shopping."}
        "order"-> str=if(readLang(context)=="id"){"Silahkan lakukan pembayaran sesuai metode pembayaran yang telah anda pilih."}else{"Please make payment according to the payment method you have chosen."}
        "sending"-> str=if(readLang(context)=="id"){"Pesanan produk anda sudah kami kirim. Terima kasih telah sabar menunggu."}else{"We have sent your product order. Thank you for waiting patiently."}
    }
    return str
}

/**
 * Returns a hex color string for the status. Packing, approve and sending share one value, and any
 * unmapped status keeps the starting value, which equals the one for expired.
 */
fun colorStatus(status:String):String{
    var color= "#c13b3b"
    when(status){
        "expired"->color="#c13b3b"
        "packing"->color="#60E970"
        "approve"->color="#60E970"
        "done"->color="#00BECE"
        "order"->color="#FA7268"
        "sending"->color="#60E970"
        "cancel"->color="#1B2749"
    }
    return color
}
/**
 * Puts the receiver on the clipboard as plain text with the fixed label "Copied Text", replacing
 * the current primary clip.
 */
fun String.copyText(context:Context){
    val clipboard: ClipboardManager? = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip: ClipData = ClipData.newPlainText("Copied Text", this)
    clipboard?.setPrimaryClip(clip)
}

fun String.formatRupiah(): String {
    val n = this.toDouble()
    val format = DecimalFormat("#,##0")
    return  "Rp. "+ format.format(n).replace(',', '.')
}

/**
 * "SHA" is SHA-1 in the standard providers, so the 20-byte digest encodes to a 28-character
 * single-line Base64 string ending in one "=". Null comes back only when the algorithm or charset
 * is unavailable.
 */
fun String.toIpaySignature():String?{
    return try {
        val sha: MessageDigest = MessageDigest.getInstance("SHA")
        val data: ByteArray = this.toByteArray(Charset.forName("UTF-8"))
        sha.update(data)
        val digest: ByteArray = sha.digest()
        Base64.encodeToString(digest, Base64.NO_WRAP)
    }catch (e:NoSuchAlgorithmException){
        null
    }catch (e:UnsupportedEncodingException){
        null
    }
}

/**
 * Parses with format_init and re-renders with format, both in the default locale. For example,
 * "14:05:00" with format_init "HH:mm:ss" and format "hh:mm a" gives "02:05 PM" in an English
 * locale.
 */
fun String.prettyTanggal( format: String,format_init: String): String{
    val local = SimpleDateFormat(format_init, Locale.getDefault())
    val localNew = SimpleDateFormat(format, Locale.getDefault())
    // Text that does not match format_init makes parse throw ParseException instead of returning
    // null, so callers must be ready for that exception.
    var datenya= local.parse(this)

    if(datenya==null){
        return "Format salah"
    }else{
        return localNew.format(datenya).toString()
    }
}

/**
 * A missing or empty stored value counts as "id"; callers compare against "id" and treat every
 * other code as English.
 */
fun readLang(context:Context):String{
    val lang = PreferenceManager.getDefaultSharedPreferences(context).getString("lang", "")
    if(lang==null||lang==""){
        return "id"
    }else{
        return lang
    }
}

/**
 * Reverses saveLogin: a missing or empty value yields null, meaning signed out.
 */
fun readLogin(context: Context): LoginModel? {
    val json = PreferenceManager.getDefaultSharedPreferences(context).getString("mdllgn", "")
    var data:LoginModel?=null
    if (json != null && json != "") {
        val type: Type = object : TypeToken<LoginModel>() {}.getType()
        // Malformed JSON makes Gson throw instead of returning null.
        data = Gson().fromJson(json, type)
    }
    return data

}

/**
 * Writes synchronously so that the restart right after a language switch already reads the new
 * value.
 */
fun saveLang(context: Context, lang: String) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lang", lang).commit()
}

/**
 * Returns the pending transaction id, creating and storing one on first use. A new id is the
 * current local time as 14 digits, year through second. The id stays until delIdTransaksi removes
 * it, so later calls return the same value even if they fall in another second.
 */
fun readIdTransaksi(context:Context):String{
    val trans = PreferenceManager.getDefaultSharedPreferences(context).getString("id_transaksi", "")

    val newId = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date()).toString()
    // Null and empty both count as no id and get the fresh value; newId is built on every call but
    // stored only in these branches.
    if(trans==null){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id_transaksi", newId).commit()
        return  newId
    }else if(trans==""){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id_transaksi", newId).commit()
        return newId
    }else{
        return trans
    }
}

/**
 * Removes the pending id so the next readIdTransaksi creates a new one; an absent or empty value
 * is left as it is.
 */
fun delIdTransaksi(context:Context){
    val trans = PreferenceManager.getDefaultSharedPreferences(context).getString("id_transaksi", "")
    if(!(trans==null||trans=="")){
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("id_transaksi").commit()
    }
}

/**
 * The decoration is added only when the drawable resolves; if it does not, the list gets no
 * divider at all. The orientation is passed straight to DividerItemDecoration.
 */
fun RecyclerView.setDivider(@DrawableRes drawableRes: Int,orientation: Int) {
    val divider = DividerItemDecoration(context,orientation)
    ContextCompat.getDrawable(context, drawableRes)?.let {
        divider.setDrawable(it)
        addItemDecoration(divider)
    }
}

/**
 * The cast throws ClassCastException for any Context that is not an AppCompatActivity, such as an
 * application Context. The fade pair is requested before startActivity runs.
 */
fun Context.mulaiActivity(intent: Intent){
    (this as AppCompatActivity).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    startActivity(intent)
}

/**
 * Finishes the current screen and opens Home in a fresh task. CLEAR_TASK with NEW_TASK drops the
 * app's other activities from the task, so Back from Home leaves the app.
 */
fun Context.mulaiActivityHome(){
    (this as AppCompatActivity).finish()
    val i = Intent(this,HomeActivity::class.java)
    i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    this.mulaiActivity(i)
}

fun View.showView() {
    this.visibility = View.VISIBLE
}

/**
 * GONE also removes the view from layout, unlike INVISIBLE, so neighbouring views move into its
 * space.
 */
fun View.hideView() {
    this.visibility = View.GONE
}

fun TextView.setCoret()
{
    // Assigns the flag set outright, so the paint keeps only the strike-through flag.
    paintFlags=Paint.STRIKE_THRU_TEXT_FLAG
}

/**
 * The stored login is cleared before Home starts, so the new screens read a signed-out state.
 * clearAllState also drops the push client's interests and user binding for this device.
 */
fun doLogout(context:Context){
    saveLogin(context,null)
    PushNotifications.clearAllState();
    context.mulaiActivityHome()
}

/**
 * Registers the device for push. It starts the client, clears earlier state, subscribes to a fixed
 * set of interests suffixed with the language code (for example "newsid" or "newsen"), and, given
 * a login, binds the device to a per-user id. A null ctx does nothing. A null data subscribes
 * interests only. Neither case calls a callback. The login is saved only after the binding
 * succeeds, and onSuccess runs after that save.
 */
fun subscribePusherBeam(data:LoginModel?,ctx:Context?,onFailed: (ResponseMessageModel) -> Unit,onSuccess: () -> Unit) {
    if(ctx!=null){
        var lang = readLang(ctx)

        PushNotifications.start(ctx, "YOUR_PUSHER_BEAMS_INSTANCE_ID")
        // Clearing right after start removes interests and a user left over from an earlier
        // language or account, so the list below becomes the complete set.
        PushNotifications.clearAllState()

        PushNotifications.addDeviceInterest("debug-tes"+lang)

        PushNotifications.addDeviceInterest("news"+lang)
        PushNotifications.addDeviceInterest("budidaya"+lang)
        PushNotifications.addDeviceInterest("store"+lang)
        PushNotifications.addDeviceInterest("storelist"+lang)
        PushNotifications.addDeviceInterest("garden"+lang)
        PushNotifications.addDeviceInterest("gardenlist"+lang)
        PushNotifications.addDeviceInterest("forum"+lang)
        PushNotifications.addDeviceInterest("tanggapan"+lang)
        PushNotifications.addDeviceInterest("umum"+lang)
        // Everything below runs only for a signed-in user; the interests above are added either
        // way.
        data?.let {
            try {
                Timber.tag("pusherAuth1").e("token:<hidden>")
                Timber.tag("pusherAuth2").e("lang:" + lang)
                // The endpoint comes from the system property or its default. The AuthDataGetter
                // runs whenever the library asks for a token and sends the user's token, the
                // language and an Accept header, with no query parameters.
                val tokenProvider = BeamsTokenProvider(
                    System.getProperty("m.bisi.beams_auth", "https://app.company.example/api/pusher/beams-auth"),
                    AuthDataGetter {

                        val dataExchange = HashMap<String, String>()
                        dataExchange.put("Authorizationn", data.mytoken)
                        dataExchange.put("lang", lang)
                        dataExchange.put("Accept", "application/json")

                        return@AuthDataGetter AuthData(
                            dataExchange,
                            HashMap<String, String>() // URL query params
                        )
                    }
                )

                Timber.tag("pusherAuth3").e("transaksi" + data.id.toString()+lang)
                // The user id joins "transaksi", the login id and the language: id 42 in English
                // gives "transaksi42en". Changing the language therefore produces a different user
                // binding.
                PushNotifications.setUserId(
                    "transaksi" + data.id.toString()+lang,
                    tokenProvider,
                    object : BeamsCallback<Void, PusherCallbackError> {
                        override fun onFailure(error: PusherCallbackError) {
                            Timber.tag("pusherAuth4").e(error.message)
                            Timber.tag("pusherAuth5").e(error.cause)
                            // Reports failure with code -1 and the library's message; nothing is
                            // saved on this path.
                            onFailed(ResponseMessageModel(false, "Failed connect to pusher : "+error.message,-1))
                        }

                        override fun onSuccess(vararg values: Void) {
                            Log.d("pusherAuth6", "test")
                            saveLogin(ctx,data)
                            onSuccess()
                        }
                    })
            } catch (e: IllegalStateException) {
                // An IllegalStateException from this block is only printed, and neither callback
                // runs, so a caller waiting on one gets no answer.
                Log.d("pusherAuth7", "test")
                e.printStackTrace()
            }
        }
    }
}
/**
 * From API 24 the legacy mode is passed explicitly; older levels use the one-argument call, which
 * behaves the same way.
 */
fun String.fromHtml(): Spanned {
    val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        Html.fromHtml(this)
    }
    return result;
}

/**
 * Returns the national number with no country code or trunk zero: "+62811000000" parses by its own
 * prefix and "0811000000" parses with region ID, and both give "811000000". Empty input fails at
 * phone[0], and unparseable numbers throw; both land in the catch and return an empty string.
 */
fun deleteCountry(phone:String):String{
    val phoneUtil = PhoneNumberUtil.getInstance()
    val number : Phonenumber.PhoneNumber
    var convert:String =""
    try {
        if(phone[0]=='+'){
            number = phoneUtil.parse(phone, null)
        }else{
            number = phoneUtil.parse(phone, "ID")
        }
        convert = number.nationalNumber.toString()
    } catch (error : Exception) {
    }
    return convert
}

/**
 * Rebuilds the drawer each time it is called. It reads the login, shows either the profile block
 * with logout or the sign-in and register block, and fills the menu in the stored language. Clicks
 * are routed by each entry's icon resource, not by position or label, so every icon must stay
 * unique within the list.
 */
fun setupSideMenu(ctx: AppCompatActivity, drawerLayout:CustomDrawerLayout){
    // populate drawer
    val menuItems = ArrayList<SideMenuModel>()
    val data = readLogin(ctx)

    // Guests get four entries, without Profile and Favorites, plus buttons for login and
    // registration.
    if (data==null){
        drawerLayout.findViewById<ConstraintLayout>(R.id.layProfileSection).hideView()
        drawerLayout.findViewById<ConstraintLayout>(R.id.layLoginSection).showView()
        drawerLayout.findViewById<LinearLayout>(R.id.layKeluarProfileSection).hideView()

        if(readLang(ctx)=="id") {
            menuItems.add(SideMenuModel(R.drawable.ic_nav_cultivation, "Tips untuk anda"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_location, "Kantor Cabang"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_kantor, "Kantor Marketing"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_official, "Medsos AGRO"))
        }else{
            menuItems.add(SideMenuModel(R.drawable.ic_nav_cultivation, "Cultivations"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_location, "Branch Offices"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_kantor, "Marketing Offices"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_official, "Social Media AGRO"))
        }


        drawerLayout.findViewById<CardView>(R.id.cardMasukLoginSection).setOnClickListener {
            ctx.mulaiActivity(Intent(ctx,LoginActivity::class.java))
        }

        drawerLayout.findViewById<CardView>(R.id.cardDaftarLoginSection).setOnClickListener {
            ctx.mulaiActivity(Intent(ctx,RegisterActivity::class.java))
        }

    }else{
        // Signed-in users see their avatar, name and phone, the logout block and six entries.
        drawerLayout.findViewById<ConstraintLayout>(R.id.layProfileSection).showView()
        drawerLayout.findViewById<ConstraintLayout>(R.id.layLoginSection).hideView()
        drawerLayout.findViewById<LinearLayout>(R.id.layKeluarProfileSection).showView()

        // Glide loads the avatar from imagedir into the round image view.
        GlideApp.with(drawerLayout)
            .load(data.imagedir)
            .into(drawerLayout.findViewById<ConstraintLayout>(R.id.layProfileSection).findViewById<CircleImageView>(R.id.ivProfileSection))
        drawerLayout.findViewById<ConstraintLayout>(R.id.layProfileSection).findViewById<TextView>(R.id.tvProfileSection).text = data.nama
        drawerLayout.findViewById<ConstraintLayout>(R.id.layProfileSection).findViewById<TextView>(R.id.tvPhoneProfileSection).text = data.phone

        if(readLang(ctx)=="id") {
            menuItems.add(SideMenuModel(R.drawable.ic_nav_profil, "Profil"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_cultivation, "Tips untuk anda"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_location, "Kantor Cabang"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_kantor, "Kantor Marketing"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_official, "Medsos AGRO"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_favorite, "Favorit"))

            // The confirmation dialog is tied to the activity's lifecycle, so it closes if the
            // activity pauses; confirming runs doLogout, which restarts at Home.
            drawerLayout.findViewById<CardView>(R.id.cardKeluarProfileSection).setOnClickListener {

                subscribeToLifecycleEvents(
                    AlertDialog.Builder(ctx)
                        .setTitle("Informasi")
                        .setMessage("Apakah anda ingin KELUAR DARI AKUN ini?")
                        .setPositiveButton("Iya",  { dialog,i ->
                            dialog.dismiss()
                            doLogout(ctx)
                        })
                        .setNegativeButton("Tidak", { dialog,i ->
                            dialog.dismiss()
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show(), ctx
                )
            }
        }else{
            menuItems.add(SideMenuModel(R.drawable.ic_nav_profil, "Profile"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_cultivation, "Cultivations"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_location, "Branch Offices"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_kantor, "Marketing Offices"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_official, "Social Media AGRO"))
            menuItems.add(SideMenuModel(R.drawable.ic_nav_favorite, "Favorites"))

            drawerLayout.findViewById<CardView>(R.id.cardKeluarProfileSection).setOnClickListener {

                subscribeToLifecycleEvents(
                    AlertDialog.Builder(ctx)
                        .setTitle("Information")
                        .setMessage("Do you want to OUT OF THIS ACCOUNT?")
                        .setPositiveButton("Yes",  { dialog,i ->
                            dialog.dismiss()
                            doLogout(ctx)
                        })
                        .setNegativeButton("No", { dialog,i ->
                            dialog.dismiss()
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show(), ctx
                )

            }
        }
    }

    // The adapter starts with an empty list and receives the entries through setDatas at the end.
    // Each check compares the clicked icon, and at most one matches. Every target except the
    // social-media dialog starts in a cleared task, so the drawer's host and its back stack are
    // gone after the jump.
    val adapters: SideMenuAdapter = SideMenuAdapter(ArrayList()) {
        if(it.resMenu==R.drawable.ic_nav_cultivation){
            var i = Intent(ctx, BudidayaActivity::class.java)
            i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.mulaiActivity(i)
        }

        if(it.resMenu==R.drawable.ic_nav_location){
            var i = Intent(ctx, BranchActivity::class.java)
            i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.mulaiActivity(i)
        }

        if(it.resMenu==R.drawable.ic_nav_kantor){
            var i = Intent(ctx, KantorActivity::class.java)
            i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.mulaiActivity(i)
        }

        if(it.resMenu==R.drawable.ic_nav_favorite){
            var i = Intent(ctx, FavoriteActivity::class.java)
            i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.mulaiActivity(i)
        }

        if(it.resMenu==R.drawable.ic_nav_official){

            // dialog stays null until create() below. The row listeners can fire only after
            // show(), when it is already set, so their dismiss calls reach the dialog.
            var dialog : AlertDialog?=null
            val dialogBuilder = AlertDialog.Builder(ctx)
            val inflater = ctx.layoutInflater
            val dialogView = inflater.inflate(R.layout.custom_dialog_official, null)

            // Each row closes the dialog and opens its fixed web address with ACTION_VIEW, which
            // any app registered for that address can handle.
            dialogView.findViewById<RelativeLayout>(R.id.lay1).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://farmfriend.example/"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay2).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://agrodistributor.example/"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay3).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://company.example/"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay4).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://corn.example/"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay5).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.instagram.com/example_account/"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay6).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay7).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://web.facebook.com/example.page"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay8).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.facebook.com/groups/EXAMPLE_GROUP_ID"));
                ctx.mulaiActivity(sosmed)
            }

            dialogView.findViewById<RelativeLayout>(R.id.lay9).setOnClickListener {
                dialog?.dismiss()
                val sosmed=Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.tiktok.com/@example_account"));
                ctx.mulaiActivity(sosmed)
            }

            dialogBuilder.setView(dialogView)
            dialogBuilder.setPositiveButton("Batal",  { dialogs,i ->
                dialog?.dismiss()
            })
            dialog = dialogBuilder.create()
            dialog.show()
            // Subscribing after show() closes this dialog when the activity pauses, for example
            // when a row hands off to another app.
            subscribeToLifecycleEvents(dialog,ctx)
        }

        if(it.resMenu ==R.drawable.ic_nav_profil){
            var i = Intent(ctx,ProfilActivity::class.java)
            i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            ctx.mulaiActivity(i)
        }
    }

    // set data sidemenu
    val recyclerView = drawerLayout.findViewById<RecyclerView>(R.id.recyclerMenuSideBar)
    recyclerView.layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
    recyclerView.isNestedScrollingEnabled = false
    recyclerView.adapter = adapters

    // A new adapter is built on every call, so opening the drawer again replaces the list instead
    // of adding entries to it.
    adapters.setDatas(menuItems)
}

/**
 * Looks up image_back and title inside layToolbar, so that layout must contain both views; back
 * only calls the caller's onBack.
 */
fun setupToolbarDetail(layToolbar:RelativeLayout,title:String,onBack:(()->Unit)){
    layToolbar.findViewById<ImageView>(R.id.image_back).setOnClickListener {
        onBack()
    }
    layToolbar.findViewById<TextView>(R.id.title).text = title
}

/**
 * The cart count arrives through CartListPresenter's callback and is written as plain digits; the
 * two empty lambdas passed to doCartList ignore its other outcomes. Back finishes this activity,
 * and the cart opens on top of it.
 */
fun setupToolBarSearch(layToolbar:LinearLayout,ctx: AppCompatActivity, drawerLayout:CustomDrawerLayout){
    val presenter = CartListPresenter()
    presenter.attachView(ctx,object :CartListView{
        override fun onCartList(datas: List<CartModel>) {
            layToolbar.findViewById<TextView>(R.id.tvCountCart).text = datas.size.toString()
        }
    })
    presenter.doCartList({},{})

    layToolbar.findViewById<ImageView>(R.id.image_back).setOnClickListener {
        ctx.finish()
    }

    layToolbar.findViewById<CardView>(R.id.cardCart).setOnClickListener {
        val i = Intent(ctx, CartActivity::class.java)
        ctx.mulaiActivity(i)
    }

    // Toggles the drawer from the end edge without rebuilding it, so it keeps whatever
    // setupSideMenu last put there.
    layToolbar.findViewById<ImageView>(R.id.ivBurgerToolBar).setOnClickListener {
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            drawerLayout.openDrawer(GravityCompat.END)
        }
    }
}

/**
 * Sets up the main toolbar: a language label showing the current code, search, a logo link and the
 * drawer toggle.
 */
fun setupToolBar(layToolbar:LinearLayout,ctx: AppCompatActivity, drawerLayout:CustomDrawerLayout){
    if(readLang(ctx)=="id"){
        layToolbar.findViewById<TextView>(R.id.tvSwitch).text="ID"
    }else{
        layToolbar.findViewById<TextView>(R.id.tvSwitch).text="EN"
    }
    // Tapping the label stores the other language and shows the app again, from Home, in it.
    layToolbar.findViewById<TextView>(R.id.tvSwitch).setOnClickListener {
        saveLang(ctx, if(readLang(ctx)=="id") "en" else "id")
        ctx.mulaiActivityHome()
    }

    layToolbar.findViewById<CardView>(R.id.cardSearch).setOnClickListener {
        val i = Intent(ctx, SearchActivity::class.java)
        ctx.mulaiActivity(i)
    }

    // Opens the company profile in a cleared task, as a top-level screen instead of one stacked on
    // this activity.
    layToolbar.findViewById<View>(R.id.ivLogoApp).setOnClickListener {
        val i = Intent(ctx, CompanyProfileActivity::class.java)
        i.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        ctx.mulaiActivity(i)
    }


    // Unlike setupToolBarSearch, every tap rebuilds the side menu before toggling, so the drawer
    // matches the current login and language.
    layToolbar.findViewById<ImageView>(R.id.ivBurgerToolBar).setOnClickListener {
        setupSideMenu(ctx,drawerLayout)
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)

        } else {
            drawerLayout.openDrawer(GravityCompat.END)
        }
    }
}

/**
 * Ties a shown dialog to a lifecycle. On ON_PAUSE while the dialog is showing, the dialog is
 * dismissed and dismissHandler runs. With a null owner nothing is observed and only the dismiss
 * listener is set.
 */
fun subscribeToLifecycleEvents(dialog: AlertDialog, lifecycleOwner: LifecycleOwner?, dismissHandler: (() -> Unit)? = null) {

    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_PAUSE && dialog.isShowing) {
            dialog.dismiss()
            dismissHandler?.invoke()
        }
    }

    // The observer is added after the dialog is shown, so a pause before this call is not caught.
    lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)

    // Any dismissal, whether by button, Back or pause, removes the observer, so it lives only as
    // long as the dialog. This replaces any dismiss listener already set on the dialog.
    dialog.setOnDismissListener {
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
    }
}

/**
 * Receiver form of the function above with no dismissHandler.
 */
fun AlertDialog.subscribeToLifecycleEvents(lifecycleOwner: LifecycleOwner?) = subscribeToLifecycleEvents(this, lifecycleOwner)

/**
 * Copies the deep-link target named by currentIntent's "pageTujuan" into intentVar, along with the
 * ids that target needs, and finishes ctx for each known target. An unknown target or a missing
 * extra leaves both untouched. intentVar is only filled here, so the caller must start it
 * afterwards.
 */
fun handleRedirectPageAuth(ctx: Context?,intentVar:Intent,currentIntent: Intent){
    if(currentIntent.hasExtra("pageTujuan")==true){
        val tujuan = currentIntent.getStringExtra("pageTujuan")
        tujuan?.let {
            if (it == "StoreDetailActivity") {
                if (ctx != null) {
                    (ctx as AppCompatActivity).finish()
                }
                intentVar.putExtra("pageTujuan", "StoreDetailActivity")
                intentVar.putExtra("idKatalog",currentIntent.getStringExtra("idKatalog"))
                intentVar.putExtra("from",currentIntent.getStringExtra("from"))
            }
            if (it == "TransactionDetailActivity") {
                if (ctx != null) {
                    (ctx as AppCompatActivity).finish()
                }
                intentVar.putExtra("pageTujuan", "TransactionDetailActivity")
                intentVar.putExtra("idTransaksi",currentIntent.getStringExtra("idTransaksi"))
                intentVar.putExtra("from",currentIntent.getStringExtra("from"))
            }
            if (it == "TransactionActivity") {
                if (ctx != null) {
                    (ctx as AppCompatActivity).finish()
                }
                intentVar.putExtra("pageTujuan", "TransactionActivity")
            }
            // These two targets carry no ids, so the matched name is copied as it is.
            if (it == "ForumListActivity" || it == "NotificationActivity") {
                if (ctx != null) {
                    (ctx as AppCompatActivity).finish()
                }
                intentVar.putExtra("pageTujuan", it)
            }
            if (it == "GardenDetailActivity") {
                if (ctx != null) {
                    (ctx as AppCompatActivity).finish()
                }
                intentVar.putExtra("pageTujuan", "GardenDetailActivity")
                intentVar.putExtra("idGarden",currentIntent.getStringExtra("idGarden"))
                intentVar.putExtra("from",currentIntent.getStringExtra("from"))
                intentVar.putExtra("gardenType",currentIntent.getStringExtra("gardenType"))
            }
        }

    }
}

/**
 * Rebuilds the bottom bar's menu in the stored language, refreshes the notification badge and sets
 * how each item navigates.
 */
fun setupBottomBar(bottomNavigationView: BottomNavigationView,ctx: AppCompatActivity,chooseflag:Int){
    // Remove listener to prevent itemselected event and first item initialize.
    bottomNavigationView.setOnNavigationItemSelectedListener(null)
    bottomNavigationView.menu.clear()
    if (readLang(ctx) == "id") {
        bottomNavigationView.inflateMenu(R.menu.menu_bottom_id)
    } else {
        bottomNavigationView.inflateMenu(R.menu.menu_bottom_en)
    }
    // A checkable but non-exclusive group lets the loop below uncheck every item, including the
    // one the inflation checked first.
    bottomNavigationView.menu.setGroupCheckable(0, true, false);

    val presenter= NotificationCountPresenter()
    presenter.attachView(ctx)
    // The count arrives asynchronously. Above zero, the badge shows it offset 30 and 10 pixels;
    // zero or less removes the badge. The presenter detaches after the first count it delivers.
    presenter.doNotificationCount(onCount = {
        if(it>0) {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.navigation_notification)
            badge.horizontalOffset=30
            badge.verticalOffset=10
            badge.number=it
        }else{
            bottomNavigationView.removeBadge(R.id.navigation_notification)
        }
        presenter.detach()
    })




    // Clears every check, so no tab appears selected until the caller checks one.
    for (i in 0 until bottomNavigationView.menu.size()) {
        val item = bottomNavigationView.menu.getItem(i)
        item.setChecked(false)

    }
    // Exclusive checking is restored, so a later selection highlights only one item.
    bottomNavigationView.menu.setGroupCheckable(0, true, true);
    // Home goes through mulaiActivityHome; notifications, chat and inbox each start in a cleared
    // task. Returning true marks the tapped item as selected.
    bottomNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            if (item.itemId == R.id.navigation_home) {
                ctx.mulaiActivityHome()
                return true
            }else if(item.itemId == R.id.navigation_notification){
                val intent = Intent(ctx, NotificationActivity::class.java)
                intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.mulaiActivity(intent)
                return true
            }else if(item.itemId == R.id.navigation_chat){
                val intent = Intent(ctx, ForumListActivity::class.java)
                intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.mulaiActivity(intent)
                return true
            }else if(item.itemId == R.id.navigation_inbox){
                val intent = Intent(ctx, InboxActivity::class.java)
                intent.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                ctx.mulaiActivity(intent)
                return true
            }
            // Any other id returns false, so the tap is not shown as a selection and nothing
            // opens.
            return false
        }
    })
}
