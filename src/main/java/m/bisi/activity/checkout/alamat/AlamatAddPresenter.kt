/*
 * Sends a new address to the server and passes the saved record back to the attached view.
 * attachView must be called first, because the stored context supplies the login token, the
 * language and the error strings. Without a context or a stored login, no request is made and no
 * callback runs. A server code of 200 yields an AlamatModel parsed from the "message" object and
 * passed to onAlamatAdd. Other codes go to onError, while empty bodies, HTTP errors and network
 * failures go to onFailed.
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

class AlamatAddPresenter {
    internal var view: AlamatAddView? = null
    private var ctx: Context? = null

    fun attachView(view: AlamatAddView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    /**
     * After this, a late response finds a null view and skips onAlamatAdd, but onError and
     * onFailed still run because they hold their own references.
     */
    fun detach() {
        this.view = null
        this.ctx = null
    }

    fun doAlamatAdd(alamatModel: AlamatModel, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.let {
            val user = readLogin(it)
            if (user != null) {
                val mService = RetrofitInstance.postService()
                // Each region field is sent as its id and name joined by a hyphen, e.g.
                // province_id "12" with province_name "X" becomes "12-X".
                mService.doAlamatAdd(
                    user.mytoken,
                    readLang(it),
                    alamatModel.judul,
                    alamatModel.province_id + "-" + alamatModel.province_name,
                    alamatModel.kabupaten_id + "-" + alamatModel.kabupaten_name,
                    alamatModel.kecamatan_id + "-" + alamatModel.kecamatan_name,
                    alamatModel.alamat,
                    alamatModel.utama
                ).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            response.body()?.let { res ->
                                if (res["code"]?.asInt == 200) {
                                    val type = object : TypeToken<AlamatModel>() {}.type
                                    res.getAsJsonObject("message").let { responses ->
                                        val responseObject = Gson().fromJson<AlamatModel>(responses, type)
                                        view?.onAlamatAdd(responseObject)
                                    }
                                } else {
                                    // The whole response body, not just its message, is mapped
                                    // onto ResponseMessageModel.
                                    val responseObject =
                                        Gson().fromJson<ResponseMessageModel>(response.body(), object : TypeToken<ResponseMessageModel>() {}.type)
                                    onError(responseObject)
                                }
                            } ?: run {
                                onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            // HTTP error statuses never reach the code check and are reported with
                            // a -1 code and a local string.
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // Network and conversion failures end up here, also with a -1 code.
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }
}
