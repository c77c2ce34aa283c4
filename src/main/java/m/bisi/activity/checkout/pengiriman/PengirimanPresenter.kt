/*
 * Requests the PengirimanModel list for one kode_transaksi through the Retrofit post service,
 * sending the stored login token and the language. attachView must run before doPengiriman,
 * because without a context the request is never sent; detach clears both fields. A body whose
 * code is 200 is parsed and handed to the view's onPengiriman. Any other code is parsed into a
 * ResponseMessageModel for onError. An empty body, an HTTP error status or a network failure each
 * build a ResponseMessageModel with code -1 for onFailed.
 */
package m.bisi.activity.checkout.pengiriman

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PengirimanPresenter {
    /**
     * Null until attachView and again after detach; doPengiriman sends nothing while it is null.
     */
    private var ctx: Context? = null
    private var view: PengirimanView? = null

    fun attachView(view: PengirimanView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    /**
     * onError and onFailed are called directly rather than through the view, so they still run
     * after detach.
     */
    fun doPengiriman(kode_transaksi: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let { ctx ->
            val login = readLogin(ctx)
            // With no saved login the call returns silently: no request is sent and neither
            // callback fires.
            if (login != null) {
                RetrofitInstance.postService().doPengiriman(login.mytoken, readLang(ctx), kode_transaksi).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            val json = response.body()
                            if (json != null) {
                                // A missing "code" gives null here, which is not 200, so the body
                                // falls through to the error branch.
                                if (json.get("code")?.asInt == 200) {
                                    val type = object : TypeToken<List<PengirimanModel>>() {}.type
                                    // "message" must be a JSON array whose objects have id, name
                                    // and detail fields for this conversion to work.
                                    val datas: MutableList<PengirimanModel> = Gson().fromJson(json.getAsJsonArray("message"), type)
                                    // After detach the view is null, so a late success is dropped;
                                    // onError and onFailed still run.
                                    view?.onPengiriman(datas)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    // The whole body, not just "message", is mapped onto
                                    // ResponseMessageModel.
                                    val error: ResponseMessageModel = Gson().fromJson(response.body(), type)
                                    onError(error)
                                }
                            } else {
                                onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                        }
                    }
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // ctx here is the local captured by let, so the string lookup still works
                        // after detach has cleared the field.
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }

}
