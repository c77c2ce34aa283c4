/*
 * Sends an inbox message and fetches the list of inbox topics for a screen that implements
 * InboxView, using the signed-in token from readLogin and the language from readLang. attachView
 * must be called first: with no stored context, or when readLogin gives null, each request method
 * returns without calling the server or any callback. A body whose code field is 200 goes to the
 * view. Any other code is parsed into a ResponseMessageModel for onError. A network failure, a
 * non-2xx status or an empty body goes to onFailed with a message from string resources.
 */
package m.bisi.activity.inbox

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.activity.checkout.alamat.LokasiModel
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InboxPresenter {

    /**
     * Held only between attachView and detach, and read when the response arrives, so after detach
     * success results are dropped while onError and onFailed still run.
     */
    private var view : InboxView? = null
    private var ctx : Context? = null

    fun attachView(view: InboxView, ctx: Context)
    {
        this.view = view
        this.ctx = ctx
    }
    fun detach()
    {
        this.view = null
        this.ctx = null
    }

    fun doInboxSubmit(name : String, email : String, phone : String, judul : String, topic_id : String, isi : String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit)
    {
        // The context is captured as a local here, so the callbacks below can still read string
        // resources after detach clears the field.
        ctx?.let { ctx ->
            readLogin(ctx)?.let { login ->
                RetrofitInstance
                    .postService()
                    .doInboxSubmit(login.mytoken, readLang(ctx), name, email, phone, judul, topic_id, isi)
                    .enqueue(object : Callback<JsonObject> {
                        // Runs when no response is received at all, such as when there is no
                        // connection or the call times out.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            if (response.isSuccessful)
                            {
                                response.body()?.let { bodyJson ->
                                    if (bodyJson.get("code")?.asInt == 200)
                                    {
                                        view?.onInboxSubmit()
                                    }
                                    else
                                    {
                                        // The error body is read whole as a ResponseMessageModel,
                                        // so its fields reach the caller's onError.
                                        val type = object : TypeToken<ResponseMessageModel>() {}.type
                                        val data = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                        onError(data)
                                    }
                                } ?: run {
                                    onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                                }
                            }
                            else
                            {
                                // Any HTTP status outside 200–299 lands here, and the body is not
                                // read.
                                onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                            }
                        }
                    })
            }
        }
    }

    /**
     * Same flow as doInboxSubmit, but no form fields are sent and a list is handed to the view on
     * success.
     */
    fun doInboxTopicList(onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit)
    {
        ctx?.let { ctx ->
            readLogin(ctx)?.let { login ->
                RetrofitInstance
                    .postService()
                    .doInboxTopicList(login.mytoken, readLang(ctx))
                    .enqueue(object : Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            if (response.isSuccessful)
                            {
                                response.body()?.let { bodyJson ->
                                    if (bodyJson.get("code")?.asInt == 200)
                                    {
                                        // On success the topics are the elements of the message
                                        // array, each mapped to a LokasiModel.
                                        val type = object : TypeToken<List<LokasiModel>>() {}.type
                                        val data = Gson().fromJson<List<LokasiModel>>(bodyJson.getAsJsonArray("message"), type)
                                        view?.onInboxTopicList(data)
                                    }
                                    else
                                    {
                                        val type = object : TypeToken<ResponseMessageModel>() {}.type
                                        val data = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                        onError(data)
                                    }
                                } ?: run {
                                    onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                                }
                            }
                            else
                            {
                                onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                            }
                        }
                    })
            }
        }
    }
}
