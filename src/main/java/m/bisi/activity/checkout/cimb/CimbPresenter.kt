/*
 * Builds localized payment instructions for a CIMB Niaga virtual account and requests that account
 * from the server, then hands the results to an attached CimbView. attachView must be called
 * first: while ctx is null, doCimbVa does nothing at all and doPetunjuk delivers an empty list.
 * doPetunjuk works synchronously and always ends in view?.onPetunjuk. doCimbVa is asynchronous:
 * success reaches the view, while every other outcome goes to the caller's onError or onFailed
 * lambdas. detach clears both references, so a late success is dropped, but the lambdas still run.
 */
package m.bisi.activity.checkout.cimb

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonObject
import m.bisi.R
import m.bisi.activity.checkout.CheckoutTransactionModel
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CimbPresenter {

    /**
     * Set by attachView and cleared by detach; each public method reads it through a null check,
     * so calls made outside that window do little or nothing.
     */
    private var ctx: Context? = null
    /**
     * Receives results. It is read when each result is ready, not when the request starts, so a
     * detach in between suppresses delivery to the view.
     */
    private var view: CimbView? = null

    /**
     * Replaces any earlier pair outright. There is no check that the previous view was detached.
     */
    fun attachView(ctx: Context, view: CimbView) {
        this.ctx = ctx
        this.view = view
    }

    /**
     * Produces six groups, each a CimbPetunjukModel built from a title, a list of HTML step
     * strings and the flag false. Both language branches give the groups in the same order with
     * the same step counts (6, 6, 8, 6, 6, 7). Only the text and two of the titles differ.
     */
    fun doPetunjuk(norekening: String, amount: String) {
        // Collects the groups in display order. It stays empty when ctx is null.
        val modelList: ArrayList<CimbPetunjukModel> = ArrayList()
        // A var, because a new list is started for each group instead of clearing this one. Steps
        // already passed to a model are never touched by later adds.
        var petunjuk: ArrayList<String> = ArrayList()
        // Without a context there is no language to read. The when is skipped, and the empty
        // modelList is still sent below.
        ctx?.let {
            // Only the exact value "id" selects Indonesian. Every other result, including an empty
            // or unexpected one, falls to the English branch.
            when (readLang(it)) {
                "id" -> {
                    // Each step is a small HTML fragment: the number and key terms use #000000,
                    // and the instruction text uses #878787. Rendering the markup is left to the
                    // view.
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Masukan kartu ATM dan PIN CIMB Niaga Anda</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Pilih menu</font> <font color='#000000'>Pembayaran</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Pilih</font> <font color='#000000'>Virtual Account</font>")
                    // norekening is inserted into the markup as given. For example, "8888123"
                    // produces "...<font color='#000000'>8888123</font>" at the end of step 4.
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Masukkan nomor Virtual Account Anda</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Muncul nama dan nominal billing di layar konfirmasi</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Pilih</font> <font color='#000000'>OK</font> <font color='#878787'>untuk payment</font>")
                    // The title is the heading of the group, and petunjuk is the list just filled.
                    modelList.add(
                            CimbPetunjukModel(
                                    "ATM CIMB NIAGA",
                                    petunjuk,
                                    false
                            )
                    )
                    // A fresh list for the next group, for the reason given at the declaration
                    // above.
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Masukan kartu ATM dan PIN Anda</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Masuk ke menu</font> <font color='#000000'>TRANSFER -> TRANSFER Online</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Pilih Bank tujuan -> Bank CIMB Niaga (kode bank: </font> <font color='#000000'>022</font><font color='#878787'>)</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Masukkan nomor Virtual Account Anda</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Masukkan jumlah pembayaran sesuai tagihan</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Ikuti instruksi untuk menyelesaikan transaksi</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "ATM BERSAMA/PRIMA/BANK LAIN",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    // This group has eight steps rather than six, because it adds the OTP send and
                    // entry steps.
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Login ke OCTO Clicks</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Pilih menu</font> <font color='#000000'>Pembayaran Tagihan</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Pilih kategori</font> <font color='#000000'>Mobile Rekening Virtual</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Masukkan nomor Rekening Virtual Account Anda</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Tekan tombol</font> <font color='#000000'>Lanjut untuk verifikasi detail</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Tekan tombol</font> <font color='#000000'>Kirim OTP untuk lanjut</font>")
                    petunjuk.add("<font color='#000000'>7.</font> <font color='#878787'>Masukkan OTP yang dikirimkan ke nomor HP anda</font>")
                    petunjuk.add("<font color='#000000'>8.</font> <font color='#878787'>Tekan tombol</font> <font color='#000000'>Konfirmasi</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "OCTO CLICKS",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Login ke Internet Banking</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Pilih menu</font> <font color='#000000'>Transfer ke Bank Lain Online</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Pilih Bank tujuan Bank CIMB Niaga (kode bank: </font> <font color='#000000'>022</font><font color='#878787'>)</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Masukkan nomor Virtual Account Anda</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Masukkan jumlah amount sesuai tagihan</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Ikuti instruksi untuk menyelesaikan transaksi</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "INTERNET BANKING BANK LAIN",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Login ke OCTO Mobile</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Pilih menu</font> <font color='#000000'>TRANNSFER -> Transfer to Other CIMB Niaga Account</font>")
                    // The source account choices are fixed text. Only norekening varies between
                    // calls.
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Pilih rekening sumber anda :</font> <font color='#000000'>CASA</font><font color='#878787'>atau</font> <font color='#000000'>Rekening Ponsel</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Masukkan nomor Virtual Account Anda</font> <font color='#000000'>${norekening}</font> <font color='#878787'>pada kolom</font> <font color='#000000'>TRANSFER TO</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Masukkan jumlah amount sesuai tagihan</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Ikuti instruksi untuk menyelesaikan transaksi</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "OCTO MOBILE",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    // This group has seven steps, because it adds the card swipe and account type
                    // selection on the EDC device.
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Pada menu EDC pilih menu</font> <font color='#000000'>Virtual Account</font> <font color='#878787'>menggunakan kursor</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Pilih</font> <font color='#000000'>Pembayaran tagihan VA</font> <font color='#878787'>dengan menggunakan tombol kursor</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Kemudian masukkan / gesekkan kartu CIMB Niaga</font> ")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Konfirmasi kartu jika ingin melanjutkan, Pilih</font> <font color='#000000'>YES</font> <font color='#878787'>atau tekan tombol</font> <font color='#000000'>ENTER</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Masukkan nomor Virtual Account</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Kemudian pilih jenis Rekening anda dengan menggunakan tombol angka</font> <font color='#000000'>1</font> <font color='#878787'>atau</font> <font color='#000000'>2,</font> <font color='#878787'>lalu tekan</font> <font color='#000000'>ENTER</font>")
                    petunjuk.add("<font color='#000000'>7.</font> <font color='#878787'>Ikuti instruksi untuk menyelesaikan transaksi</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "EDC MINI ATM",
                                    petunjuk,
                                    false
                            )
                    )
                }
                else -> {
                    // The English branch mirrors the Indonesian one step for step. Some menu
                    // names, such as Pembayaran, are kept untranslated because they name on-screen
                    // menus.
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Enter your CIMB Niaga ATM card and PIN</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Select menu</font> <font color='#000000'>Pembayaran</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Select</font> <font color='#000000'>Virtual Account</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Fill your Virtual Account number</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>The name and billing nominal appear on the confirmation screen</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Select</font> <font color='#000000'>OK</font> <font color='#878787'>to payment</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "ATM CIMB NIAGA",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Enter your CIMB Niaga ATM card and PIN</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Enter menu</font> <font color='#000000'>TRANSFER -> TRANSFER Online</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Select Bank destination -> Bank CIMB Niaga (bank code: </font> <font color='#000000'>022</font><font color='#878787'>)</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Fill your Virtual Account number</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Enter the payment amount according to the bill</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Follow the instructions to complete the transaction</font>")
                    // The title differs from the Indonesian one ("BANK LAIN"), so anything that
                    // matches groups by title must handle both forms.
                    modelList.add(
                            CimbPetunjukModel(
                                    "ATM BERSAMA/PRIMA/OTHER BANKS",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Login to OCTO Clicks</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Select menu</font> <font color='#000000'>Pembayaran Tagihan</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Choose category</font> <font color='#000000'>Mobile Rekening Virtual</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Fill your Virtual Account number</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Tap button</font> <font color='#000000'>to continue for detail verification</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Tap button</font> <font color='#000000'>to sending OTP</font>")
                    petunjuk.add("<font color='#000000'>7.</font> <font color='#878787'>fill your OTP</font>")
                    petunjuk.add("<font color='#000000'>8.</font> <font color='#878787'>Tap button</font> <font color='#000000'>Konfirmasi</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "OCTO CLICKS",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Login to Internet Banking</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Select menu</font> <font color='#000000'>Transfer ke Bank Lain Online</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Select Bank destination Bank CIMB Niaga (bank code: </font> <font color='#000000'>022</font><font color='#878787'>)</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Fill your Virtual Account number</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Enter the amount according to the bill</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Follow the instructions to complete the transaction</font>")
                    // This title also differs from its Indonesian counterpart, which is "INTERNET
                    // BANKING BANK LAIN".
                    modelList.add(
                            CimbPetunjukModel(
                                    "OTHER BANKS INTERNET BANKING",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>Login to OCTO Mobile</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Select menu</font> <font color='#000000'>TRANNSFER -> Transfer to Other CIMB Niaga Account</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Choose your source account :</font> <font color='#000000'>CASA</font><font color='#878787'>or</font> <font color='#000000'>Rekening Ponsel</font>")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Fill your Virtual Account number</font> <font color='#000000'>${norekening}</font> <font color='#878787'>in</font> <font color='#000000'>TRANSFER TO</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Enter the amount according to the bill</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Follow the instructions to complete the transaction</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "OCTO MOBILE",
                                    petunjuk,
                                    false
                            )
                    )
                    petunjuk = ArrayList()
                    petunjuk.add("<font color='#000000'>1.</font> <font color='#878787'>On the EDC menu select menu</font> <font color='#000000'>Virtual Account</font> <font color='#878787'>by cursor</font>")
                    petunjuk.add("<font color='#000000'>2.</font> <font color='#878787'>Select</font> <font color='#000000'>Pembayaran tagihan VA</font> <font color='#878787'>by cursor</font>")
                    petunjuk.add("<font color='#000000'>3.</font> <font color='#878787'>Then enter/swipe the CIMB Niaga card</font> ")
                    petunjuk.add("<font color='#000000'>4.</font> <font color='#878787'>Confirm card if you want to continue, Select</font> <font color='#000000'>YES</font> <font color='#878787'>or tap button</font> <font color='#000000'>ENTER</font>")
                    petunjuk.add("<font color='#000000'>5.</font> <font color='#878787'>Fill your Virtual Account number</font> <font color='#000000'>${norekening}</font>")
                    petunjuk.add("<font color='#000000'>6.</font> <font color='#878787'>Then select your account type by using the number keys</font> <font color='#000000'>1</font> <font color='#878787'>or</font> <font color='#000000'>2,</font> <font color='#878787'>then tap</font> <font color='#000000'>ENTER</font>")
                    petunjuk.add("<font color='#000000'>7.</font> <font color='#878787'>Follow the instructions to complete the transaction</font>")
                    modelList.add(
                            CimbPetunjukModel(
                                    "EDC MINI ATM",
                                    petunjuk,
                                    false
                            )
                    )
                }
            }
        }
        // Sits outside the let, so the view always gets a call, even with an empty list when ctx
        // was null. It does nothing when no view is attached.
        view?.onPetunjuk(modelList)
    }

    /**
     * Sends idtransaksi with the logged-in user's token and the current language. The outcome goes
     * to exactly one receiver: view.onCimbVa on code 200, onError on any other code, and onFailed
     * on a network failure, a non-2xx status or an empty body. If there is no context or no stored
     * login, no request is made and nothing is called back.
     */
    fun doCimbVa(
        idtransaksi: String,
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ) {
        // The context is captured under a local name. The callbacks keep using it for string
        // resources even if detach clears ctx while the call is in flight.
        ctx?.let { context ->
            val user = readLogin(context)
            // A null login silently ends the call. No callback reports that the user is missing.
            user?.let {
                // enqueue returns at once, and one of the two overrides below runs when the call
                // completes.
                RetrofitInstance.postService().doCimb(
                    user.mytoken,
                    readLang(context),
                    idtransaksi
                ).enqueue(object : Callback<JsonObject> {
                    // Transport-level failure, such as no connection or a timeout. The Throwable
                    // is discarded, and the caller only sees the generic response_fail text with
                    // code -1.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(
                            ResponseMessageModel(
                                false,
                                context.getString(R.string.response_fail),
                                -1
                            )
                        )
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // isSuccessful covers HTTP 200–299. The app-level code inside the body is
                        // what picks success or error below.
                        if (response.isSuccessful) {
                            val body = response.body()
                            // The if/else inside let evaluates to Unit, which is non-null. The
                            // elvis branch therefore fires only when the body itself is null.
                            body?.let {
                                // Read as a JsonElement. asInt also accepts a numeric string, so
                                // both 200 and "200" count as success.
                                val code = it.get("code")
                                // A missing code is handled like any non-200 code
                                if (code != null && code.asInt == 200) {
                                    // On success, only the "message" member is mapped.
                                    // getAsJsonObject expects it to be a JSON object holding the
                                    // CheckoutTransactionModel fields.
                                    val type = object : TypeToken<CheckoutTransactionModel>() {}.type
                                    val data = Gson().fromJson<CheckoutTransactionModel>(
                                        it.getAsJsonObject("message"),
                                        type
                                    )
                                    // A safe call: after detach, the parsed transaction is simply
                                    // dropped.
                                    view?.onCimbVa(data)
                                } else {
                                    // On error, the whole body is mapped, not just "message".
                                    // ResponseMessageModel fields are therefore filled from the
                                    // top-level JSON keys.
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    // response.body() returns the same object already bound to it
                                    // above.
                                    val data = Gson().fromJson<ResponseMessageModel>(
                                        response.body(),
                                        type
                                    )
                                    // Goes to the caller rather than the view, so it is delivered
                                    // even after detach.
                                    onError(data)
                                }
                            } ?: onFailed(
                                ResponseMessageModel(
                                    false,
                                    context.getString(R.string.response_nullbody),
                                    -1
                                )
                            )
                        } else {
                            // The error body of a non-2xx response is not read. Every such status
                            // becomes the same response_null message with code -1.
                            onFailed(
                                ResponseMessageModel(
                                    false,
                                    context.getString(R.string.response_null),
                                    -1
                                )
                            )
                        }

                    }
                })
            }
        }
    }

    /**
     * Call this when the view goes away. The pending request is not cancelled. Its onError and
     * onFailed lambdas still fire, but onCimbVa and onPetunjuk are skipped.
     */
    fun detach() {
        this.ctx = null
        this.view = null
    }
}
