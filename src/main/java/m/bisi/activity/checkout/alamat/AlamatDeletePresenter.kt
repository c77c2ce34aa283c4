/*
 * Asks the server to remove an address by id and, on success, hands the same model back to the
 * attached view so the list can drop it. As with adding, attachView must come first, because the
 * token and language are read from the stored context. Without a context or a stored login,
 * nothing happens and no callback runs. Only a server code of 200 counts as success. Other codes,
 * empty bodies, HTTP errors and network failures go to onError or onFailed.
 */
package m.bisi.activity.checkout.alamat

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

class AlamatDeletePresenter {
    internal var view: AlamatDeleteView? = null
    private var ctx: Context? = null

    fun attachView(view: AlamatDeleteView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        this.view = null
        this.ctx = null
    }

    fun doAlamatDelete(alamatModel: AlamatModel, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let {
            val user = readLogin(it)
            if (user != null) {
                val mService = RetrofitInstance.postService()
                // The id is converted with toString, so the request carries its text form.
                mService.doAlamatDelete(user.mytoken, readLang(it), alamatModel.id.toString()).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            response.body()?.let { res ->
                                if (res["code"]?.asInt == 200) {
                                    // The reply is not parsed for a record; the caller's own model
                                    // is returned, which deleteData can then match by id.
                                    view?.onAlamatDelete(alamatModel)
                                } else {
                                    // Non-200 replies are mapped whole onto ResponseMessageModel
                                    // for the caller to show.
                                    val responseObject =
                                        Gson().fromJson<ResponseMessageModel>(response.body(), object : TypeToken<ResponseMessageModel>() {}.type)
                                    onError(responseObject)
                                }
                            } ?: run {
                                onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                        }
                    }

                    // Network and conversion failures end up here with a -1 code.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }
}
