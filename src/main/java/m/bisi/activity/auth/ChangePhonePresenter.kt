/*
 * Checks a new phone number, posts it with the stored login token to the profile change-phone
 * endpoint, and routes the reply to one of three outlets. The attached view gets the result on
 * success, onError gets server answers with a non-200 code, and onFailed gets local validation and
 * transport problems. View and context are held between attachView and detach. While the context
 * is null, doChangePhone sends nothing and calls no callback.
 */
package m.bisi.activity.auth

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLogin

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangePhonePresenter {
    private var ctx: Context? = null
    private var view: ChangePhoneView? = null

    fun attachView(view: ChangePhoneView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        this.view = null
        this.ctx = null
    }

    fun doChangePhone(phone: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit)
    {
        // An empty number fails locally with code -1, and no request is made.
        if (phone == "")
        {
            onFailed(ResponseMessageModel(false, "Masukkan nomor HP yang BARU", -1))
            return
        }
        ctx?.let {
            // Without a stored login there is no token, so the call is skipped and no callback
            // runs. The number is sent with "+62" in front, so "82123" becomes "+6282123".
            readLogin(it)?.let { result ->

                RetrofitInstance.postService().doProfileChangePhone(result.mytoken, "+62" + phone).enqueue(object : Callback<JsonObject>{
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful)
                        {
                            response.body()?.let { body ->

                                val succ = body.get("code")
                                // Success needs a 2xx response whose "code" field equals 200; its
                                // "message" object is then parsed as LoginModel. A missing or
                                // different code sends the whole body, parsed as
                                // ResponseMessageModel, to onError.
                                if (succ != null && succ.asInt == 200)
                                {
                                    val typeToken = object : TypeToken<LoginModel>(){}.type
                                    val members : LoginModel = Gson().fromJson(response.body()?.getAsJsonObject("message"), typeToken)

                                    view?.onChangePhone(members)
                                }
                                else
                                {
                                    val typeToken = object : TypeToken<ResponseMessageModel>(){}.type
                                    val members : ResponseMessageModel = Gson().fromJson(response.body(), typeToken)
                                    onError(members)
                                }

                            } ?: kotlin.run {
                                // A null body, a non-2xx status and a network failure all go to
                                // onFailed with a string resource's text as the message.
                                onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                            }
                        }
                        else
                        {
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }
                })

            }
        }
    }
}
