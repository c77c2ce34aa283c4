/*
 * Runs three network calls for one transaction screen and reports the results to a
 * TransactionDetailView. Each method checks the stored Context first and then enqueues a Retrofit
 * call. Results reach the view only through its nullable reference, while failures go to lambdas
 * the caller supplies. doTransactionDetail and doTransactionCancel also need a saved login, and
 * they put its token and the saved language into the request. Both pass a parsed TransactionModel
 * to onTransactionDetail on success. detach clears view and ctx, so responses that arrive later
 * neither update the old screen nor resolve strings from it.
 */
package m.bisi.activity.transaction

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * view and ctx are nullable vars so that detach can drop them. While ctx is null, all three
 * request methods return at once, send nothing and fire no callback.
 */
class TransactionDetailPresenter(var view: TransactionDetailView?, var ctx: Context?) {
    /**
     * Call this when the screen goes away. Callbacks already enqueued still run: view updates
     * become no-ops, and onFailed still fires, with an empty message because getString can no
     * longer be reached.
     */
    fun detach(){
        view = null
        ctx = null
    }

    /**
     * Asks the payment gateway for the current status of a transaction by id and amount. The
     * response body is a plain string, not JSON. Only the exact string "00" is reported as
     * success, and a body not listed in the when below produces no callback at all.
     */
    fun doTransactionRequery(id_transaction: String, amount: String, onFailed: (ResponseMessageModel) -> Unit) {
        if (ctx != null){
            val postService = RetrofitInstance.requeryIpayService().doRequire("YOUR_MERCHANT_CODE", id_transaction, amount)
            postService.enqueue(object : Callback<String?> {
                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    if (response.isSuccessful){
                        val body = response.body()
                        if (body != null) {
                            // Maps the gateway's requery status to a message for the user
                            when(body){
                                "00" -> view?.onTransactionRequery(true, "Pembayaran Berhasil")
                                "Payment In Progress" -> view?.onTransactionRequery(false, "Pembayaran anda belum diselesaikan.")
                                "Invalid parameters" -> view?.onTransactionRequery(false,"Parameter yang dikirimkan tidak tepat.")
                                "Incorrect amount" -> view?.onTransactionRequery(false, "Total belanja anda tidak tepat.")
                                "Record not found" -> view?.onTransactionRequery(false, "Transaksi ini tidak ditemukan.")
                                "Payment fail" -> view?.onTransactionRequery(false, "Pembayaran anda gagal.")
                                "Haven’t Paid (0)" -> view?.onTransactionRequery(false, "Silahkan, selesaikan pembayaran anda.")
                                "Haven’t Paid (1)" -> view?.onTransactionRequery(false, "Silahkan, selesaikan pembayaran anda.")
                                "Payment Pending" -> view?.onTransactionRequery(false, "Selesaikan pembayaran anda dengan membayar di mesin ATM.")
                                "M88Admin" -> view?.onTransactionRequery(false, "Status pembayaran anda telah di ubah oleh admin payment gateway(GAGAL).")
                            }
                        } else {
                            // A 2xx response with no body is passed to onFailed instead of being
                            // dropped.
                            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "", -1))
                        }
                    } else {
                        // Any non-2xx status ends here, whatever the server sent back.
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "", -1))
                    }
                }

                override fun onFailure(call: Call<String?>, t: Throwable) {
                    // Network and conversion errors end here. The Throwable is discarded, so the
                    // caller only gets a generic string resource.
                    onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
                }

            })
        }
    }

    /**
     * Loads one transaction's detail. If no login is stored, nothing is sent and neither callback
     * runs.
     */
    fun doTransactionDetail(id_transaction: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        if (ctx != null){
            val mlogin = readLogin(ctx!!)

            if (mlogin != null){
                val postService = RetrofitInstance.postService().doTransactionDetail(mlogin.mytoken, readLang(ctx!!), id_transaction)
                postService.enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        if (response.isSuccessful){
                            val body = response.body()
                            if (body != null) {
                                // A 2xx status is not enough on its own, because the server
                                // reports its own result in a "code" field. Only 200 means
                                // "message" holds a transaction, and a missing code makes the
                                // comparison false, which routes the response to onError.
                                if (body.get("code")?.asInt == 200) {
                                    val type = object : TypeToken<TransactionModel>() {}.type
                                    // Only the nested "message" object is mapped to
                                    // TransactionModel, not the whole body.
                                    val output = Gson().fromJson<TransactionModel>(body.getAsJsonObject("message"), type)
                                    view?.onTransactionDetail(output)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    // Here the whole body, not its "message" field, is mapped to
                                    // ResponseMessageModel and passed to onError.
                                    val output = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(output)
                                }
                            } else {
                                onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "", -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "", -1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
                    }

                })
            }
        }
    }

    /**
     * Sends the cancel request. On code 200 it reuses onTransactionDetail with the returned
     * transaction, so the screen shows its new state. Every other branch behaves the same as in
     * doTransactionDetail.
     */
    fun doTransactionCancel(id_transaction: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        if (ctx != null){
            val mlogin = readLogin(ctx!!)
            if (mlogin != null){
                val postService = RetrofitInstance.postService().doTransactionCancel(mlogin.mytoken, readLang(ctx!!), id_transaction)
                postService.enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        if (response.isSuccessful){
                            val body = response.body()
                            if (body != null) {
                                if (body.get("code")?.asInt == 200) {
                                    val type = object : TypeToken<TransactionModel>() {}.type
                                    val output = Gson().fromJson<TransactionModel>(body.getAsJsonObject("message"), type)
                                    view?.onTransactionDetail(output)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val output = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(output)
                                }
                            } else {
                                onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "", -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "", -1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
                    }

                })
            }
        }
    }
}
