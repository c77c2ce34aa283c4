/*
 * Sends the address update and address detail requests with the stored login token and language,
 * then routes each reply. A reply whose code field is 200 is parsed from its message object into
 * AlamatModel and handed to the attached view. Any other code maps the whole body onto
 * ResponseMessageModel for onError. Transport failures, unsuccessful HTTP status and empty bodies
 * go to onFailed with code -1. attachView must run before either request, since both read the
 * context, and detach clears the view so a late success reaches no screen.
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

class AlamatUpdatePresenter{

    /**
     * Nullable so detach can drop the screen; successful results are delivered only while it is
     * set.
     */
    internal var view: AlamatUpdateView? = null
    /**
     * Supplies the login, language and message strings; while it is null, both requests return
     * without sending anything or calling back.
     */
    private var ctx: Context? = null

    fun attachView(view: AlamatUpdateView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        this.view = null
        this.ctx = null
    }

    /**
     * Each region is sent as its id and name joined by a dash, e.g. province_id 12 with
     * province_name Bali gives "12-Bali".
     */
    fun doAlamatUpdate(alamatModel: AlamatModel, onError: (ResponseMessageModel) -> Unit,
                       onFailed: (ResponseMessageModel) -> Unit) {

        ctx?.let {
            val login = readLogin(it)
            // Without a saved login nothing is sent and neither callback runs.
            login?.let {
                RetrofitInstance.postService().doAlamatUpdate(login.mytoken, readLang(ctx!!),
                        alamatModel.id.toString(),
                        alamatModel.judul, "${alamatModel.province_id}-${alamatModel.province_name}",
                        "${alamatModel.kabupaten_id}-${alamatModel.kabupaten_name}",
                        "${alamatModel.kecamatan_id}-${alamatModel.kecamatan_name}",
                        alamatModel.alamat, alamatModel.utama).enqueue(object : Callback<JsonObject> {
                    // The throwable is not passed on; the caller only gets the generic failure
                    // text with code -1.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed.invoke(ResponseMessageModel(false, ctx?.getString(R.string.response_fail).toString(), -1))
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                        if (response.isSuccessful) {

                            val jsonObject = response.body()

                            if (jsonObject != null) {

                                // A reply with no code field is treated as an error rather than a
                                // success, so it goes to onError.
                                if (jsonObject["code"] != null && jsonObject["code"].asInt == 200) {

                                    val type = object : TypeToken<AlamatModel>() {}.type
                                    val data: AlamatModel = Gson().fromJson(jsonObject.getAsJsonObject("message"), type)
                                    view?.onAlamatUpdate(data)

                                } else {

                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    // Maps the full body, not the message field, so the server's
                                    // own fields reach onError.
                                    val data: ResponseMessageModel = Gson().fromJson(response.body(), type)
                                    onError.invoke(data)

                                }

                            } else {
                                onFailed.invoke(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody).toString(), -1))
                            }

                        } else {
                            // An HTTP status outside 200–299 ends here without reading the error
                            // body.
                            onFailed.invoke(ResponseMessageModel(false, ctx?.getString(R.string.response_null).toString(), -1))
                        }
                    }
                })
            }
        }
    }

    /**
     * Fetches one address by id for editing, with the same reply handling as doAlamatUpdate except
     * that success goes to onAlamatEdit.
     */
    fun doAlamatEdit(idAlamat: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {

        ctx?.let {
            val login = readLogin(it)
            login?.let {
                RetrofitInstance.postService().doAlamatEdit(login.mytoken, readLang(ctx!!), idAlamat).enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed.invoke(ResponseMessageModel(false, ctx?.getString(R.string.response_fail).toString(), -1))
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                        if (response.isSuccessful) {

                            val jsonObject = response.body()

                            if (jsonObject != null) {

                                if (jsonObject["code"] != null && jsonObject["code"].asInt == 200) {

                                    val type = object : TypeToken<AlamatModel>() {}.type
                                    val data: AlamatModel = Gson().fromJson(jsonObject.getAsJsonObject("message"), type)
                                    view?.onAlamatEdit(data)

                                } else {

                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val data: ResponseMessageModel = Gson().fromJson(response.body(), type)
                                    onError.invoke(data)

                                }

                            } else {
                                onFailed.invoke(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody).toString(), -1))
                            }

                        } else {
                            onFailed.invoke(ResponseMessageModel(false, ctx?.getString(R.string.response_null).toString(), -1))
                        }
                    }
                })
            }
        }
    }
}
