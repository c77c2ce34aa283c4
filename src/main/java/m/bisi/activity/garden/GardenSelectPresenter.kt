/*
 * Requests garden-select data for the current language and sends each outcome to one of three
 * places. A parsed GardenSelectModel goes to the attached view. A reply whose code is not 200 goes
 * to onError. HTTP, empty-body and network failures go to onFailed with code -1. attachView must
 * come before doGardenSelect, and detach clears both the view and the context.
 */
package m.bisi.activity.garden

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GardenSelectPresenter {

    private var ctx: Context? = null
    private var view: GardenSelectView? = null
    fun attachView(view: GardenSelectView, ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    fun detach(){
        this.view = null
        this.ctx = null
    }

    fun doGardenSelect(
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ){

        // Without an attached context nothing is sent, and neither callback ever fires.
        if(ctx != null){
            RetrofitInstance.postService()
                .doGardenSelect(readLang(ctx!!))
                .enqueue(object : Callback<JsonObject?> {
                    override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                        if (response.isSuccessful) {
                            if (response.body() != null) {
                                // The code field must be present and equal to 200. For example, a
                                // body with code 200 has its "message" object parsed into the
                                // model, while a body with code 400 is parsed whole as a
                                // ResponseMessageModel.
                                if (response.body()!!.get("code") != null && response.body()!!.get("code").asInt == 200) {

                                    val type = object : TypeToken<GardenSelectModel>() {}.type
                                    val data = Gson().fromJson<GardenSelectModel>(
                                        response.body()?.getAsJsonObject("message"),
                                        type
                                    )

                                    // If the view was detached meanwhile, the parsed data is
                                    // silently dropped.
                                    view?.onGardenSelect(data)

                                } else {
                                    val responseType = object : TypeToken<ResponseMessageModel>() {}.type
                                    val data: ResponseMessageModel =
                                        Gson().fromJson(response.body(), responseType)
                                    onError(data)
                                }
                            } else {
                                // The HTTP status was successful but the body was empty.
                                onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody).toString(), -1))
                            }
                        } else {
                            // The status was outside 2xx, so the body is not inspected.
                            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null).toString(), -1))
                        }
                    }

                    // Network or conversion errors arrive here, with the throwable discarded in
                    // favour of a fixed message.
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail).toString(), -1))
                    }

                })
        }

    }

}
