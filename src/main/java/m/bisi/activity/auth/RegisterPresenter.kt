/*
 * Sends a registration request with a name and phone number and routes the JSON reply to one of
 * three outcomes. attachView stores the view and Context that the async callback reads later, and
 * detach clears them, so a reply arriving after detach reaches no view and its messages fall back
 * to empty strings. A body whose "code" is 200 has its "message" object parsed into LoginModel for
 * the view. Any other code sends the whole body, parsed as ResponseMessageModel, to onError. A
 * failed HTTP status, a null body or a network failure goes to onFailed with a locally built
 * model.
 */
package m.bisi.activity.auth

import android.annotation.SuppressLint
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

class RegisterPresenter {
    /**
     * Null until attachView and again after detach; the callback uses safe calls, so a late reply
     * is silently dropped.
     */
    private var view : RegisterView? = null
    private var ctx : Context? = null

    fun attachView(view: RegisterView, ctx : Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    /**
     * Only the success path reaches the view; both error paths go to the caller's lambdas, which
     * run on Retrofit's callback.
     */
    fun doRegister(name:String, phone:String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        val api = RetrofitInstance.postService()
        api.doRegister(name,phone)
                .enqueue(object : Callback<JsonObject> {
                    @SuppressLint("DefaultLocale")
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // A non-2xx status skips body parsing and reports the response_null text
                        // with false and -1.
                        if (response.isSuccessful){
                            if (response.body() != null) {

                                // jika code == 200 berarti berhasil
                                if (response.body()!!.get("code")!=null && response.body()!!.get("code").asInt==200) {
                                    val typeToken = object : TypeToken<LoginModel>(){}.type
                                    // Only the nested "message" object is mapped, not the whole
                                    // body.
                                    val items = Gson().fromJson<LoginModel>(response.body()?.getAsJsonObject("message"), typeToken)

                                    view?.onRegister(items)

                                } else {
                                    // code is not 200: parse the error message
                                    val typeToken = object : TypeToken<ResponseMessageModel>(){}.type
                                    // Here the whole body is mapped, so the error model comes from
                                    // top-level fields.
                                    val items = Gson().fromJson<ResponseMessageModel>(response.body(), typeToken)
                                    onError(items)
                                }
                            } else  onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "",-1))
                        } else  onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "",-1))
                    }
                    // Transport errors carry no server text, so only the response_fail resource is
                    // used.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) { onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "",-1)) }
                })
    }
}
