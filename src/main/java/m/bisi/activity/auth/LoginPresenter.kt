/*
 * Sends a phone-number login request asynchronously and routes the outcome three ways: a parsed
 * LoginModel to the view, a server-built ResponseMessageModel to onError, or a locally built
 * failure message with code -1 to onFailed. Call detach when the screen goes away.
 */
package m.bisi.activity.auth

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter(var view: LoginView?, var ctx: Context?) {

    /**
     * A callback still pending after this still runs, but view?.onLogin does nothing and the
     * ctx-based failure messages lose their text.
     */
    fun detach() {
        view = null
        ctx = null
    }

    fun doLogin(
        phone: String,
        onError: (response: ResponseMessageModel) -> Unit,
        onFailed: (response: ResponseMessageModel) -> Unit
    ) {
        val call = RetrofitInstance.postService().doLogin(phone)

        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    if (response.body() != null) {
                        // Success is judged by the body's "code" field. Any other value, including
                        // a missing field, goes to onError.
                        if (response.body()?.get("code")?.asInt == 200) {
                            val type = object : TypeToken<LoginModel?>() {}.type
                            // Only the nested "message" object is parsed, not the whole body.
                            val data = Gson().fromJson<LoginModel>(
                                response.body()?.getAsJsonObject("message"),
                                type
                            )
                            view?.onLogin(data)
                        } else {
                            val type = object : TypeToken<ResponseMessageModel?>() {}.type
                            // Here the whole body is parsed, so its top-level fields must match
                            // ResponseMessageModel.
                            val data = Gson().fromJson<ResponseMessageModel>(
                                response.body(),
                                type
                            )
                            onError(data)
                        }
                    } else
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "", -1))
                } else
                    onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "", -1))
            }

            // The throwable is dropped, so the caller only gets the generic failure message.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
            }
        })
    }
}
