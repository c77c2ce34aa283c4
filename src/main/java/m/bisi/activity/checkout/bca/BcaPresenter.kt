/*
 * Builds the payment-instruction lists for a BCA virtual account and requests the virtual-account
 * transaction from the server, then hands both results to a BcaView. Callers attach a context and
 * a view first, because every method reads both through safe calls and does less while they are
 * null. doPetunjuk puts HTML step strings into three BcaPetunjukModel groups and passes them to
 * onPetunjuk. doBcaVa posts the transaction id with the stored login token and language, then
 * sends the reply to the view's onBcaVa or to the caller's onError and onFailed lambdas.
 */
package m.bisi.activity.checkout.bca

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.activity.checkout.CheckoutTransactionModel
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BcaPresenter {
    /**
     * Both references are null before attachView and after detach; the context supplies the
     * language, login data and string resources, and the view receives successful results.
     */
    private var ctx: Context? = null
    private var view: BcaView? = null

    /**
     * Must run before doPetunjuk or doBcaVa, since with a null context neither method builds data
     * or sends a request.
     */
    fun attachView(ctx: Context, view: BcaView) {
        this.ctx = ctx
        this.view = view
    }

    /**
     * A doBcaVa reply that arrives after this finds no view, so a success result is dropped, while
     * the onError and onFailed lambdas passed earlier are still invoked.
     */
    fun detach() {
        this.ctx = null
        this.view = null
    }

    /**
     * Each list item is an HTML fragment; norekening goes into step 2 of every group and the app
     * name into step 3.
     */
    fun doPetunjuk(norekening: String, amount: String) {
        val data = ArrayList<BcaPetunjukModel>()

        ctx?.let {
            // When readLang returns "id" the Indonesian text is used; any other value falls to the
            // English branch, which has the same steps in the same order.
            when (readLang(it)) {
                "id" -> {
                    //atm
                    val atmdetail = ArrayList<String>()
                    // Each string carries its own step number, so the text only reads correctly if
                    // items are added in this order.
                    atmdetail.add("<font color='#000000'>1.</font> <font color='#878787'>Pilih</font> <font color='#000000'>Transaksi Lainnya > Transfer > Ke Rek BCA Virtual Account</font>")
                    atmdetail.add("<font color='#000000'>2.</font> <font color='#878787'>Masukkan</font> <font color='#000000'>nomor Virtual Account</font> <font color='#DC4E41'>$norekening </font> <font color='#878787'>dan pilih </font> <font color='#000000'>Benar</font>")
                    atmdetail.add("<font color='#000000'>3.</font> <font color='#878787'>Periksa informasi yang tertera di layar. Pastikan merchant adalah </font> <font color='#000000'>${it.getString(R.string.app_name)}, Total tagihan</font> <font color='#878787'> sudah benar. Jika benar, pilih </font><font color='#000000'>Ya.</font>")
                    // The groups get 3, 4 and 4 steps (ATM, iBanking, mBanking), so data ends with
                    // three groups and 11 step lines; each group is created with false as its
                    // third argument.
                    data.add(BcaPetunjukModel("Petunjuk Transfer ATM", atmdetail, false))

                    //ibanking
                    val ibankingdetail = ArrayList<String>()
                    ibankingdetail.add("<font color='#000000'>1. </font><font color='#878787'>Pilih </font> <font color='#000000'>Transfer Dana > Transfer ke BCA Virtual Account </font>")
                    ibankingdetail.add("<font color='#000000'>2. </font><font color='#878787'>Centang </font><font color='#000000'>nomor Virtual Account </font><font color='#878787'>dan masukkan </font><font color='#DC4E41'>$norekening </font><font color='#878787'>dan pilih </font><font color='#000000'>Lanjutkan.</font>")
                    ibankingdetail.add("<font color='#000000'>3.</font> <font color='#878787'>Periksa informasi yang tertera di layar. Pastikan merchant adalah </font> <font color='#000000'>${it.getString(R.string.app_name)}, Total tagihan</font> <font color='#878787'> sudah benar. Jika benar, pilih </font><font color='#000000'>Ya.</font>")
                    ibankingdetail.add("<font color='#000000'>4. </font><font color='#878787'>Masukkan respon KeyBCA Anda dan klik </font><font color='#000000'>Kirim.</font>")
                    data.add(BcaPetunjukModel("Petunjuk Transfer iBanking", ibankingdetail, false))

                    //mbanking
                    val mbankingdetail = ArrayList<String>()
                    mbankingdetail.add("<font color='#000000'>1. </font><font color='#878787'>Pilih </font><font color='#000000'>m-Transfer > BCA Virtual Account.</font>")
                    mbankingdetail.add("<font color='#000000'>2. </font><font color='#878787'>Masukkan </font> <font color='#000000'>nomor Virtual Account </font><font color='#DC4E41'>$norekening </font><font color='#878787'>dan pilih </font> <font color='#000000'>Send.</font>")
                    mbankingdetail.add("<font color='#000000'>3.</font> <font color='#878787'>Periksa informasi yang tertera di layar. Pastikan merchant adalah </font> <font color='#000000'>${it.getString(R.string.app_name)}, Total tagihan</font> <font color='#878787'> sudah benar. Jika benar, pilih </font><font color='#000000'>Ya.</font>")
                    mbankingdetail.add("<font color='#000000'>4. </font><font color='#878787'>Masukkan PIN m-BCA Anda dan pilih </font><font color='#000000'>OK.</font>")
                    data.add(BcaPetunjukModel("Petunjuk Transfer mBanking", mbankingdetail, false))
                }
                else -> {
                    //atm
                    val atmdetail = ArrayList<String>()
                    atmdetail.add("<font color='#000000'>1.</font> <font color='#878787'>Select</font> <font color='#000000'>Other Transactions> Transfer> To BCA Virtual Account</font>")
                    atmdetail.add("<font color='#000000'>2.</font> <font color='#878787'>Fill</font> <font color='#000000'>Virtual Account number</font> <font color='#DC4E41'>$norekening </font> <font color='#878787'>and choose </font> <font color='#000000'>Benar</font>")
                    atmdetail.add("<font color='#000000'>3.</font> <font color='#878787'>Check the information shown on the screen. Make sure the merchant is </font> <font color='#000000'>${it.getString(R.string.app_name)}, Total price</font> <font color='#878787'> is right. If correct, select </font><font color='#000000'>Ya.</font>")
                    data.add(BcaPetunjukModel("ATM Transfer Instructions", atmdetail, false))

                    //ibanking
                    val ibankingdetail = ArrayList<String>()
                    ibankingdetail.add("<font color='#000000'>1. </font><font color='#878787'>Select </font> <font color='#000000'>Fund Transfer > Transfer to BCA Virtual Account </font>")
                    ibankingdetail.add("<font color='#000000'>2. </font><font color='#878787'>Tick </font><font color='#000000'>Virtual Account number </font><font color='#878787'>and fill </font><font color='#DC4E41'>$norekening </font><font color='#878787'>and choose </font><font color='#000000'>Lanjutkan.</font>")
                    ibankingdetail.add("<font color='#000000'>3.</font> <font color='#878787'>Check the information shown on the screen. Make sure the merchant is </font> <font color='#000000'>${it.getString(R.string.app_name)}, Total price</font> <font color='#878787'> is right. If correct, select </font><font color='#000000'>Ya.</font>")
                    ibankingdetail.add("<font color='#000000'>4. </font><font color='#878787'>Enter your KeyBCA response and click </font><font color='#000000'>Kirim.</font>")
                    data.add(BcaPetunjukModel("iBanking Transfer Instructions", ibankingdetail, false))

                    //mbanking
                    val mbankingdetail = ArrayList<String>()
                    mbankingdetail.add("<font color='#000000'>1. </font><font color='#878787'>Select </font><font color='#000000'>m-Transfer > BCA Virtual Account.</font>")
                    mbankingdetail.add("<font color='#000000'>2. </font><font color='#878787'>Fill </font> <font color='#000000'>Virtual Account number </font><font color='#DC4E41'>$norekening </font><font color='#878787'>and click </font> <font color='#000000'>Send.</font>")
                    mbankingdetail.add("<font color='#000000'>3.</font> <font color='#878787'>Check the information shown on the screen. Make sure the merchant is </font> <font color='#000000'>${it.getString(R.string.app_name)}, Total price</font> <font color='#878787'> is right. If correct, select </font><font color='#000000'>Ya.</font>")
                    mbankingdetail.add("<font color='#000000'>4. </font><font color='#878787'>Enter your m-BCA PIN and click </font><font color='#000000'>OK.</font>")
                    data.add(BcaPetunjukModel("mBanking Transfer Instructions", mbankingdetail, false))
                }
            }
        }

        // With a null context the list is still empty here, and an attached view receives that
        // empty list rather than no call.
        view?.onPetunjuk(data)
    }

    /**
     * A reply with code 200 reaches the view; a reply with any other code goes to onError; HTTP
     * errors, empty bodies and network failures go to onFailed with a local message.
     */
    fun doBcaVa(idtransaksi: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let {
            // Without stored login data the method returns before any request, so none of the
            // callbacks fire.
            val userdata = readLogin(it) ?: return
            // The request carries the login token, the current language string and the transaction
            // id; enqueue runs it asynchronously, so results arrive after this method has
            // returned.
            RetrofitInstance.postService().doBca(userdata.mytoken, readLang(it), idtransaksi).enqueue(object: Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val res = response.body()
                        if (res != null) {
                            val rescode = res.get("code")
                            // A missing "code" field takes the else branch, the same as a non-200
                            // code such as 400.
                            if (rescode != null && rescode.asInt == 200) {
                                val type = object : TypeToken<CheckoutTransactionModel>() {}.type
                                // Only the nested "message" object is mapped onto
                                // CheckoutTransactionModel.
                                val data: CheckoutTransactionModel = Gson().fromJson(res.getAsJsonObject("message"), type)
                                view?.onBcaVa(data)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                // For an error code the whole top-level body is mapped onto
                                // ResponseMessageModel, not just "message".
                                val error: ResponseMessageModel = Gson().fromJson(response.body(), type)
                                onError(error)
                            }
                        } else {
                            // A successful status with no body gets a locally built model from
                            // response_nullbody, with false and -1 as its other arguments, like
                            // the two failure paths below.
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        // Any non-2xx status lands here, whatever the error body contains.
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // Failures that Retrofit reports end here with the response_fail text; the
                    // captured context still resolves that string after detach.
                    onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                }
            })
        }
    }
}
