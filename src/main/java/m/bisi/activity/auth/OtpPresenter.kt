/*
 * Sends the OTP check and the OTP resend requests through RetrofitInstance.postService() and
 * routes each outcome to one of three places: the attached OtpView on success, onError when the
 * reply body's "code" is not 200, and onFailed for HTTP errors, empty bodies or transport
 * failures. attachView must run first, because success reaches the screen only through the view
 * and ctx fields. detach clears both, so later callbacks reach neither. A successful OTP check
 * also goes through subscribePusherBeam before the view hears of it.
 */
package m.bisi.activity.auth

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.subscribePusherBeam

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OtpPresenter {

    /**
     * Both fields stay null until attachView and again after detach. Every use goes through ?., so
     * a callback arriving after detach does nothing on the view.
     */
    private var view: OtpView? = null
    private var ctx: Context?= null

    fun attachView(view: OtpView, ctx: Context){
        this.view=view
        this.ctx=ctx
    }

    fun detach(){
        this.view=null
        this.ctx=null
    }

    /**
     * Enqueues the request and returns at once, and the result arrives later in the Retrofit
     * callback. Example: HTTP 200 with body code 401 goes to onError, HTTP 500 goes to onFailed
     * with the response_null text, and a dropped connection goes to onFailed with response_fail.
     */
    fun doOtp(phone: String, code: String, onError: (ResponseMessageModel)->Unit, onFailed: (ResponseMessageModel)->Unit) {
        RetrofitInstance.postService().doOtp(phone,code).enqueue(object :
            Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                if (response.isSuccessful) {
                    Log.d("masuksini",response.body().toString())
                    if (response.body() != null) {
                        // This compares the body's own "code" field, not the HTTP status. A body
                        // without that field yields null here and falls into the else branch.
                        if(response.body()?.get("code")?.asInt == 200){
                            // Only the "message" object is mapped to LoginModel, while the error
                            // branch maps the whole body to ResponseMessageModel.
                            val iToken: Type =
                                object : TypeToken<LoginModel>() {}.type
                            iToken.let {
                                // When ctx is null, for example after detach, the block after this
                                // parse runs neither the subscription nor either callback, so the
                                // caller hears nothing.
                                val model = Gson()
                                    .fromJson<LoginModel>(response.body()?.getAsJsonObject("message"), it)
                                // The view is notified only after the push subscription succeeds
                                ctx?.let { context ->
                                    subscribePusherBeam(model,context,{failedPusher->
                                        onError(failedPusher)
                                    },{
                                      // A failed subscription goes to onError rather than
                                      // onFailed, even though the OTP itself was accepted.
                                      view?.onOtp(model)
                                    })
                                }
                                Log.d("masuksini1",model.toString())

                            }

                        }
                        else {
                            Log.d("masuksini2",response.toString())
                            val iMessage: Type =
                                object : TypeToken<ResponseMessageModel>() {}.type
                            iMessage.let {
                                val model = Gson().fromJson<ResponseMessageModel>(response.body(), it)
                                onError(model)
                            }
                        }
                    } else {
                        Log.d("masuksini3",response.toString())
                        // Locally built failures carry false and -1. Their text comes from ctx and
                        // is empty when ctx is null.
                        onFailed(ResponseMessageModel(false,ctx?.getString(R.string.response_nullbody) ?: "",-1))
                    }
                } else {
                    Log.d("masuksini4",response.toString())
                    onFailed(ResponseMessageModel(false,ctx?.getString(R.string.response_null) ?: "",-1))

                }

            }

            override fun onFailure(
                call: Call<JsonObject>,
                t: Throwable
            ) {
                onFailed(ResponseMessageModel(false,ctx?.getString(R.string.response_fail) ?: "",-1))
            }
        })
    }

    /**
     * Uses the same three-way split as doOtp, but success goes straight to view?.onResend with no
     * push subscription and needs no ctx.
     */
    fun doResend(phone: String, onError: (ResponseMessageModel)->Unit, onFailed: (ResponseMessageModel)->Unit) {
        RetrofitInstance.postService().doResend(phone).enqueue(object :
            Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        if(response.body()?.get("code")?.asInt == 200){
                            val iToken: Type =
                                object : TypeToken<LoginModel>() {}.type
                            iToken.let {
                                val model = Gson()
                                    .fromJson<LoginModel>(response.body()?.getAsJsonObject("message"), it)

                                view?.onResend(model)

                            }

                        }
                        else {
                            val iMessage: Type =
                                object : TypeToken<ResponseMessageModel>() {}.type
                            iMessage.let {
                                val model = Gson().fromJson<ResponseMessageModel>(response.body(), it)
                                onError(model)
                            }
                        }
                    } else {
                        onFailed(ResponseMessageModel(false,ctx?.getString(R.string.response_nullbody) ?: "",-1))
                    }
                } else {
                    onFailed(ResponseMessageModel(false,ctx?.getString(R.string.response_null) ?: "",-1))

                }

            }

            override fun onFailure(
                call: Call<JsonObject>,
                t: Throwable
            ) {
                onFailed(ResponseMessageModel(false,ctx?.getString(R.string.response_fail) ?: "",-1))
            }
        })
    }
}
