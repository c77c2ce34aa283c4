/*
 * Builds localized HTML payment instructions for BRIVA and runs two authenticated POST requests,
 * handing each result to an attached BrivaView. attachView must run before any other call, because
 * every method reads the shared nullable ctx and view fields that it sets and that detach clears.
 * With no context, doPetunjuk delivers an empty list, and the network methods send nothing. The
 * network methods also send nothing when no login is stored. Each response takes one of three
 * routes: body code 200 goes to the view, any other code is parsed into ResponseMessageModel for
 * onError, and transport errors, non-2xx statuses and empty bodies go to onFailed.
 */
package m.bisi.activity.checkout.briva

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.formatRupiah
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BrivaPresenter {
    /**
     * Nullable so that detach can drop the Activity context. Each method checks it first, so a
     * method called before attachView or after detach does no work.
     */
    private var ctx: Context? = null
    /**
     * View callbacks are invoked through this field at the moment a response arrives. After
     * detach, results for the view are dropped. The onError and onFailed lambdas are captured per
     * call, so they still run.
     */
    private var view: BrivaView? = null

    /**
     * Must precede doPetunjuk, doToken and doBriva, which all read these two fields.
     */
    fun attachView(ctx: Context, view: BrivaView) {
        this.ctx = ctx
        this.view = view
    }

    /**
     * Returns five sections in a fixed order: ATM, iBanking, mBanking, Mini ATM/EDC and cash
     * deposit. Each step is an HTML string that uses font tags: step numbers and menu names are
     * black, prose is grey (#878787), and the BRIVA number is red (#DC4E41). The view must
     * therefore render these strings as HTML, not as plain text. Every section is created with
     * false as its third argument.
     */
    fun doPetunjuk(norekening: String, amount: String) {
        // This outer list is what reaches the view. It stays empty when ctx is null.
        val petunjuk: ArrayList<BrivaPetunjukModel> = ArrayList()
        // Declared outside the language branch so that both branches fill the same first section.
        // The other four lists are declared inside each branch.
        var petunjuk1: ArrayList<String> = ArrayList()
        // readLang returning exactly "id" selects Indonesian text. Any other value, including a
        // different case or an empty value, falls through to English.
        ctx?.let { ctx ->
            if (readLang(ctx) == "id") {

                petunjuk1.add("<font color='#000000'>1.</font> <font color='#878787'>Pilih</font> <font color='#000000'>Transaksi Lain > Pembayaran > Lainnya > BRIVA</font>")
                petunjuk1.add("<font color='#000000'>2.</font> <font color='#878787'>Masukkan</font> <font color='#000000'>Nomor BRIVA</font> <font color='#DC4E41'>$norekening</font> <font color='#878787'>kemudian pilih </font> <font color='#000000'>Benar</font>")
                // The merchant name shown to the payer comes from the app_name string resource,
                // not from a server value. The same applies to every "merchant is" step and to the
                // cash deposit account name.
                petunjuk1.add("<font color='#000000'>3.</font> <font color='#878787'>Periksa informasi yang tertera di layar. Pastikan merchant adalah </font> <font color='#000000'>${ctx.getString(R.string.app_name)}, Total tagihan</font> <font color='#878787'> sudah benar. Jika benar, pilih </font><font color='#000000'>Ya.</font>")
                petunjuk.add(BrivaPetunjukModel("Petunjuk Transfer ATM", petunjuk1, false))

                var petunjuk2: ArrayList<String> = ArrayList()
                petunjuk2.add("<font color='#000000'>1. </font><font color='#878787'>Pilih menu </font> <font color='#000000'>Pembayaran </font>")
                petunjuk2.add("<font color='#000000'>2. </font><font color='#878787'>Pada kolom navigasi kiri, dalam menu </font><font color='#000000'>Pembayaran </font><font color='#878787'>pilih </font><font color='#000000'>BRIVA.</font>")
                petunjuk2.add("<font color='#000000'>3. </font><font color='#878787'>Pilih rekening asal lalu pilih </font><font color='#000000'>Isi Kode Bayar </font><font color='#878787'>dan masukkan </font> <font color='#000000'>nomor Virtual Account </font> <font color='#DC4E41'>$norekening </font> <font color='#878787'>kemudian pilih </font> <font color='#000000'>Kirim</font>")
                petunjuk2.add("<font color='#000000'>4. </font><font color='#878787'>Periksa informasi yang tertera di layar. Pastikan merchant adalah </font><font color='#000000'>${ctx.getString(R.string.app_name)}, Total tagihan</font> <font color='#878787'> sudah benar. Jika benar, masukkan </font><font color='#000000'>Password iBanking, </font><font color='#878787'>dan </font><font color='#000000'>mToken </font><font color='#878787'>kamu, kemudian klik </font><font color='#000000'>Kirim.</font>")
                petunjuk.add(BrivaPetunjukModel("Petunjuk Transfer iBanking", petunjuk2, false))

                var petunjuk3: ArrayList<String> = ArrayList()
                petunjuk3.add("<font color='#000000'>1. </font><font color='#878787'>Masuk ke menu </font><font color='#000000'>Mobile Banking BRI, </font><font color='#878787'>kemudian pilih </font> <font color='#000000'>Pembayaran > BRIVA </font> ")
                petunjuk3.add("<font color='#000000'>2. </font><font color='#878787'>Masukkan </font><font color='#000000'>Nomor BRIVA </font><font color='#DC4E41'>$norekening</font>")
                petunjuk3.add("<font color='#000000'>3. </font><font color='#878787'>Masukkan </font><font color='#000000'>PIN </font><font color='#878787'>Anda kemudian pilih </font><font color='#000000'>Send. </font> <font color='#878787'>Apabila pesan konfirmasi untuk transaksi menggunakan SMS muncul, pilih </font><font color='#000000'>OK. </font> <font color='#878787'>Status transaksi akan dikirimkan melalui SMS dan dapat digunakan sebagai bukti pembayaran.</font>")
                petunjuk.add(BrivaPetunjukModel("Petunjuk Transfer mBanking", petunjuk3, false))

                var petunjuk4: ArrayList<String> = ArrayList()
                petunjuk4.add("<font color='#000000'>1. </font><font color='#878787'>Pilih </font> <font color='#000000'>Mini ATM > Pembayaran > BRIVA </font>")
                petunjuk4.add("<font color='#000000'>2. </font><font color='#878787'>Gesek kartu debit BRI anda.</font>")
                petunjuk4.add("<font color='#000000'>3. </font><font color='#878787'>Masukkan </font><font color='#000000'>Nomor BRIVA </font><font color='#DC4E41'>$norekening </font><font color='#878787'>kemudian tekan </font><font color='#000000'>OK.</font>")
                petunjuk4.add("<font color='#000000'>4. </font><font color='#878787'>Periksa informasi yang tertera di layar. Pastikan merchant adalah </font><font color='#000000'>${ctx.getString(R.string.app_name)}, Total tagihan</font> <font color='#878787'> sudah benar. Kemudian pilih </font><font color='#000000'>Lanjut. </font><font color='#878787'>Apabila transaksi berhasil, maka bukti transfer akan tercetak.</font>")
                petunjuk.add(BrivaPetunjukModel("Petunjuk Transfer Mini ATM / EDC", petunjuk4, false))

                var petunjuk5: ArrayList<String> = ArrayList()
                // Only the cash deposit section uses amount, formatted through formatRupiah. Its
                // three detail lines are joined with br tags inside one list item, so they count
                // as a single step.
                petunjuk5.add("<font color='#000000'>1. </font><font color='#878787'>Isi formulir setor tunai BRI dengan detail berikut ini :</font><br/><font color='#878787'>-Nomor rekening tujuan : </font><font color='#DC4E41'>${norekening}</font><br /><font color='#878787'>-Nama rekening tujuan : </font><font color='#000000'>${ctx.getString(R.string.app_name)}</font><br /><font color='#878787'>-Total : </font><font color='#000000'>${amount.formatRupiah()}</font>")
                petunjuk5.add("<font color='#000000'>2. </font><font color='#878787'>Bawa formulir setor tunai ke teller dan lakukan pembayaran sesuai Nominal.</font>")
                petunjuk.add(BrivaPetunjukModel("Petunjuk Transfer Setor Tunai", petunjuk5, false))
            } else {

                // The English steps keep the bank's on-screen labels in Indonesian (Transaksi
                // Lain, Pembayaran, Benar, Ya, Kirim). Only the surrounding prose and the section
                // titles are translated.
                petunjuk1.add("<font color='#000000'>1.</font> <font color='#878787'>Select</font> <font color='#000000'>Transaksi Lain > Pembayaran > Lainnya > BRIVA</font>")
                petunjuk1.add("<font color='#000000'>2.</font> <font color='#878787'>Fill</font> <font color='#000000'>BRIVA Number</font> <font color='#DC4E41'>$norekening</font> <font color='#878787'>and click </font> <font color='#000000'>Benar</font>")
                petunjuk1.add("<font color='#000000'>3.</font> <font color='#878787'>Check the information shown on the screen. Make sure the merchant is </font> <font color='#000000'>${ctx.getString(R.string.app_name)}, Total price</font> <font color='#878787'> is right. If correct, select </font><font color='#000000'>Ya.</font>")
                petunjuk.add(BrivaPetunjukModel("ATM Transfer Instructions", petunjuk1, false))

                var petunjuk2: ArrayList<String> = ArrayList()
                petunjuk2.add("<font color='#000000'>1. </font><font color='#878787'>Selct menu </font> <font color='#000000'>Payment </font>")
                petunjuk2.add("<font color='#000000'>2. </font><font color='#878787'>On the left navigation column, in the menu </font><font color='#000000'>Pembayaran </font><font color='#878787'>select </font><font color='#000000'>BRIVA.</font>")
                petunjuk2.add("<font color='#000000'>3. </font><font color='#878787'>Select the original account then select </font><font color='#000000'>fill Kode Bayar </font><font color='#878787'>and fill </font> <font color='#000000'>Virtual Account number</font> <font color='#DC4E41'>$norekening </font> <font color='#878787'>and click </font> <font color='#000000'>Kirim</font>")
                petunjuk2.add("<font color='#000000'>4. </font><font color='#878787'>Check the information shown on the screen. Make sure the merchant is </font><font color='#000000'>${ctx.getString(R.string.app_name)}, Total price</font> <font color='#878787'> is right. If correct, select </font><font color='#000000'>Password iBanking, </font><font color='#878787'>and </font><font color='#000000'>your mToken </font><font color='#878787'>and click </font><font color='#000000'>Kirim.</font>")
                petunjuk.add(BrivaPetunjukModel("iBanking Transfer Instructions", petunjuk2, false))

                var petunjuk3: ArrayList<String> = ArrayList()
                petunjuk3.add("<font color='#000000'>1. </font><font color='#878787'>Choose menu </font><font color='#000000'>Mobile Banking BRI, </font><font color='#878787'>and click </font> <font color='#000000'>Pembayaran > BRIVA </font> ")
                petunjuk3.add("<font color='#000000'>2. </font><font color='#878787'>Fill </font><font color='#000000'>BRIVA number </font><font color='#DC4E41'>$norekening</font>")
                petunjuk3.add("<font color='#000000'>3. </font><font color='#878787'>Fill </font><font color='#000000'>PIN </font><font color='#878787'>and click </font><font color='#000000'>Send. </font> <font color='#878787'>When a confirmation message for a transaction using SMS appears, select </font><font color='#000000'>OK. </font> <font color='#878787'>Transaction status will be sent via SMS and can be used as proof of payment.</font>")
                petunjuk.add(BrivaPetunjukModel("mBanking Transfer Instructions", petunjuk3, false))

                var petunjuk4: ArrayList<String> = ArrayList()
                petunjuk4.add("<font color='#000000'>1. </font><font color='#878787'>Choose </font> <font color='#000000'>Mini ATM > Pembayaran > BRIVA </font>")
                petunjuk4.add("<font color='#000000'>2. </font><font color='#878787'>Swipe your BRI debit card.</font>")
                petunjuk4.add("<font color='#000000'>3. </font><font color='#878787'>Fill </font><font color='#000000'>BRIVA number </font><font color='#DC4E41'>$norekening </font><font color='#878787'>and click </font><font color='#000000'>OK.</font>")
                petunjuk4.add("<font color='#000000'>4. </font><font color='#878787'>Check the information shown on the screen. Make sure the merchant is </font><font color='#000000'>${ctx.getString(R.string.app_name)}, Total price</font> <font color='#878787'> is right. If correct, select </font><font color='#000000'>Next. </font><font color='#878787'>If the transaction is successful, the proof of transfer will be printed.</font>")
                petunjuk.add(BrivaPetunjukModel("ATM/EDC Mini Transfer Instructions", petunjuk4, false))

                var petunjuk5: ArrayList<String> = ArrayList()
                petunjuk5.add("<font color='#000000'>1. </font><font color='#878787'>Fill in the BRI cash deposit form with the following details :</font><br/><font color='#878787'>-Destination account number : </font><font color='#DC4E41'>${norekening}</font><br /><font color='#878787'>-Destination account name : </font><font color='#000000'>${ctx.getString(R.string.app_name)}</font><br /><font color='#878787'>-Total : </font><font color='#000000'>${amount.formatRupiah()}</font>")
                petunjuk5.add("<font color='#000000'>2. </font><font color='#878787'>Bring the cash deposit form to the teller and make payments according to the nominal.</font>")
                petunjuk.add(BrivaPetunjukModel("Cash Deposit Transfer Instructions", petunjuk5, false))
            }
        }
        // Called even when ctx was null, so the view always gets a callback from doPetunjuk,
        // possibly with an empty list.
        view?.onPetunjuk(petunjuk)
    }


    /**
     * Sends the stored login token and reports success through view.onToken, which carries no
     * data. A non-200 code goes to onError with the server's parsed message. Transport errors,
     * non-2xx statuses and empty bodies go to onFailed.
     */
    fun doToken(
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ) {
        // With no context or no stored login, the method returns without sending, and none of
        // onToken, onError or onFailed fires.
        ctx?.let { ctx ->
            readLogin(ctx)?.let { login ->

                val call = RetrofitInstance.postService()
                    .doToken(
                        login.mytoken
                    )
                // The request runs asynchronously. On Android, Retrofit runs these callbacks on
                // the main thread by default, which is what lets them touch the view directly.
                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // isSuccessful covers only HTTP 2xx. An application-level error arrives as
                        // a 2xx response whose "code" field is not 200.
                        if (response.isSuccessful) {
                            // When "code" is missing, get returns null and the comparison with 200
                            // fails, so the response takes the onError branch rather than counting
                            // as success.
                            response.body()?.let { bodyResponse ->

                                if (bodyResponse.get("code")?.asInt == 200) {

                                    // Success is decided by the code field alone. The rest of the
                                    // body is not read.
                                    view?.onToken()
                                } else {

                                    // The error branch maps the whole body, not one nested field,
                                    // onto ResponseMessageModel.
                                    val typeToken =
                                        object : TypeToken<ResponseMessageModel>() {}.type
                                    val message: ResponseMessageModel =
                                        Gson().fromJson(response.body(), typeToken)
                                    onError(message)
                                }
                            } ?: run {
                                // Messages built locally carry a string resource's text instead
                                // of server text, and -1 as the last argument. The three failure
                                // paths differ only in which resource they carry: null body,
                                // non-2xx status, and transport failure.
                                onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            // This covers a non-2xx HTTP status. The response's error body is not
                            // read, so server text for these statuses never reaches the caller.
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // The Throwable is discarded. onFailed receives only the generic
                        // response_fail text with -1, so the cause is not visible to the caller.
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                    }
                })

            }
        }
    }

    /**
     * Requests BRIVA payment data for one transaction. It sends the login token, the current
     * language code from readLang and idtransaksi, so any text the server returns may depend on
     * the language setting. It shares the guard, routing and failure messages of doToken.
     */
    fun doBriva(
        idtransaksi: String,
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ) {
        // The same guard as in doToken applies: no context or no login means no request and no
        // callback.
        ctx?.let { ctx ->
            readLogin(ctx)?.let { login ->

                val call = RetrofitInstance.postService()
                    .doBriva(
                        login.mytoken,
                        readLang(ctx),
                        idtransaksi
                    )
                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        // HTTP 2xx only. An application error still arrives here and is told apart
                        // by the body's code field.
                        if (response.isSuccessful) {
                            // With a 2xx status and an empty body, control goes to the run block
                            // below, which reports response_nullbody.
                            response.body()?.let { bodyResponse ->

                                if (bodyResponse.get("code")?.asInt == 200) {

                                    // On success, only the nested "message" object is mapped onto
                                    // BrivaModel. The error branch below maps the whole body
                                    // instead, so the two outcomes use different parts of the
                                    // payload.
                                    val typeToken = object : TypeToken<BrivaModel>() {}.type
                                    val messageJson =
                                        bodyResponse.getAsJsonObject("message")
                                    val message =
                                        Gson().fromJson<BrivaModel>(messageJson, typeToken)
                                    // The parsed model goes to the view only through the field, so
                                    // a response that arrives after detach is dropped.
                                    view?.onBriva(message)
                                } else {

                                    // The error branch is the same as in doToken: the full body
                                    // becomes a ResponseMessageModel for onError.
                                    val typeToken =
                                        object : TypeToken<ResponseMessageModel>() {}.type
                                    val message: ResponseMessageModel =
                                        Gson().fromJson(response.body(), typeToken)
                                    onError(message)
                                }
                            } ?: run {
                                // A 2xx status with a null body gets the response_nullbody text
                                // and -1.
                                onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            // A non-2xx status gets the response_null text and -1. The error body
                            // is ignored.
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                        }
                    }

                    // A network or conversion failure passes only the generic response_fail text.
                    // The Throwable is not forwarded.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                    }
                })

            }
        }
    }

    /**
     * Clears both references so that the presenter no longer holds the Activity. After this, view
     * callbacks from pending requests are skipped, and new calls do nothing until attachView runs
     * again.
     */
    fun detach() {
        ctx = null
        view = null
    }
}
