/*
 * Drives the two server calls of the checkout step: loading the current checkout data and
 * submitting the chosen options. Both methods need attachView called first, and both silently skip
 * the request when the context or login is missing. Each enqueues its call and parses the JSON
 * reply, sending a code 200 result to the view and other outcomes to the caller's onError or
 * onFailed lambdas. doCheckoutProcess builds a multipart form that contains only the options that
 * are non-null, so the server receives just what the user has chosen.
 */
package m.bisi.activity.checkout

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.readIdTransaksi
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.activity.checkout.alamat.AlamatModel
import m.bisi.activity.checkout.ipay88.PaymentModel
import m.bisi.activity.checkout.pengiriman.PaketModel
import m.bisi.activity.checkout.pengiriman.PengirimanModel
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckoutNextPresenter {
    private var view: CheckoutNextView? = null
    private var ctx: Context? = null

    fun detach() {
        view = null
        ctx = null
    }

    /**
     * The argument order here is view first, then context.
     */
    fun attachView(view: CheckoutNextView,ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    /**
     * Fetches the checkout summary for the transaction id held in stored state; a code 200 reply's
     * "message" object becomes a CheckoutModel for the view.
     */
    fun doCheckoutNext(
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let { context ->
            val login = readLogin(context)
            login?.let {
                val response = RetrofitInstance.postService().doCheckoutNext(
                    it.mytoken,
                    readLang(context),
                    readIdTransaksi(context)
                )
                response.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                // As in the other calls, a missing "code" counts as an error and
                                // routes the whole body to onError as a ResponseMessageModel.
                                val code = body.get("code")?.asInt
                                if (code == 200) {
                                    val type = object : TypeToken<CheckoutModel>() {}.type
                                    val listMessage = body.getAsJsonObject("message")
                                    val gson = Gson()
                                    val datas = gson.fromJson<CheckoutModel>(listMessage, type)
                                    view?.onCheckoutNext(datas)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val datas = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(datas)
                                }
                            } else {
                                onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, context.getString(R.string.response_null), -1))
                        }
                    }
                })
            }
        }
    }

    /**
     * Unlike doCheckoutNext, the transaction code comes from the kode_transaksi parameter rather
     * than stored state, and language travels inside the form; only the token is a separate
     * argument.
     */
    fun doCheckoutProcess(
        kode_transaksi: String, alamat: AlamatModel?, dikirim: DikirimModel?,
        pengiriman: PengirimanModel?, paket: PaketModel?, paymentModel: PaymentModel?,
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let { context ->
            val login = readLogin(context)
            login?.let { user ->
                val requestBody: RequestBody
                val body = MultipartBody.Builder()
                body.setType(MultipartBody.FORM)
                body.addFormDataPart("language",readLang(context))
                body.addFormDataPart("kode_transaksi",kode_transaksi)
                // Each nullable selection adds its id part only when present, so a null alamat,
                // dikirim or paymentModel leaves that field out entirely.
                alamat?.let { body.addFormDataPart("id_alamat",it.id.toString()) }
                dikirim?.let { body.addFormDataPart("id_dikirim",it.id.toString()) }
                paymentModel?.let { body.addFormDataPart("payment_id",it.id.toString()) }
                // Package details are only sent together with a courier
                pengiriman?.let {
                    body.addFormDataPart("courier",it.name)
                    // paket is read only inside the pengiriman block, so a paket without
                    // pengiriman sends none of courier, paket, cost or day; with both present, all
                    // four parts are added.
                    paket?.let { body.addFormDataPart("paket",it.name) }
                    paket?.let { body.addFormDataPart("cost",it.price.toString()) }
                    paket?.let {
                        // An empty day string is sent as "0", so the day part always has a value
                        // whenever a paket is sent.
                        if(it.day=="")
                            body.addFormDataPart("day","0")
                        else
                            body.addFormDataPart("day",it.day)
                    }
                }
                // The builder is turned into a RequestBody only after every optional part has been
                // added.
                requestBody = body.build()
                val response = RetrofitInstance.postService().doCheckoutProcess(
                    user.mytoken, requestBody
                )
                response.enqueue(object : Callback<JsonObject> {
                    // A transport failure gives onFailed code -1 with the generic failure string.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            val responseBody = response.body()
                            if (responseBody != null) {
                                val code = responseBody.get("code")?.asInt
                                // On code 200 the "message" object becomes a
                                // CheckoutTransactionModel and goes to onCheckoutProcess.
                                if (code == 200) {
                                    val type = object : TypeToken<CheckoutTransactionModel>() {}.type
                                    val listMessage = responseBody.getAsJsonObject("message")
                                    val datas = Gson().fromJson<CheckoutTransactionModel>(listMessage, type)
                                    view?.onCheckoutProcess(datas)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val datas = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(datas)
                                }
                            } else {
                                // An empty body is reported with its own string, separate from a
                                // non-2xx status below.
                                onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, context.getString(R.string.response_null), -1))
                        }
                    }
                })
            }
        }
    }

}
