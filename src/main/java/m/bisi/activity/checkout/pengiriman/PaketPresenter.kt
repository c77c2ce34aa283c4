/*
 * Fetches the package options for a transaction and courier over Retrofit, then hands them to an
 * attached PaketView or reports problems through callbacks the caller supplies. attachView must
 * run before doPaket, because the request is sent only when a context is set and readLogin finds a
 * login; otherwise nothing is sent and no callback fires. detach clears both references, but a
 * request already in flight keeps the context it captured. Its list reaches onPaket only if a view
 * is still attached when the response arrives.
 */
package m.bisi.activity.checkout.pengiriman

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

class PaketPresenter {
    private var ctx: Context? = null
    internal var view: PaketView? = null

    fun attachView(view: PaketView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doPaket(kode_transaksi: String, courier_id: String, onError: (ResponseMessageModel) -> Unit,
                  onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let {
            readLogin(it)?.let { login ->
                val call = RetrofitInstance.postService()
                    .doPaket(login.mytoken, readLang(it),
                    kode_transaksi, courier_id
                )
                call.enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Each failure goes to onFailed with code -1: a null body gives
                        // response_nullbody, an unsuccessful HTTP status gives response_null, and
                        // a transport error in onFailure gives response_fail.
                        if (response.isSuccessful) {
                            response.body()?.let {
                                // A code of 200 means "message" holds a JSON array of packages.
                                // Any other or missing code sends the whole body, parsed as
                                // ResponseMessageModel, to onError.
                                if (it.get("code")?.asInt == 200) {
                                    val type = object : TypeToken<List<PaketModel>>() {}.type
                                    val datas: List<PaketModel> = Gson().fromJson(
                                        it.getAsJsonArray("message"), type
                                    )
                                    view?.onPaket(datas)
                                }
                                else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val respError: ResponseMessageModel = Gson().fromJson(
                                        response.body(), type
                                    )
                                    onError(respError)
                                }
                            } ?: onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                        }
                        else onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                    }
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }
}
