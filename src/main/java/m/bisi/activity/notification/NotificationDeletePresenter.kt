/*
 * Asks the server to delete one notification for the logged-in user and sends the result to
 * exactly one of three callbacks. On code 200, onDelete receives the id back, so the caller can
 * remove the row, for example with NotificationAdapter.deleteData. When the server answers with
 * another code, onError receives the body parsed as ResponseMessageModel. For no context, no
 * login, a network failure, an HTTP error or an empty body, onFailed receives a message built
 * locally with code -1. As with the count presenter, attachView must come first, and detach drops
 * the context.
 */
package m.bisi.activity.notification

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

class NotificationDeletePresenter {

    private var ctx: Context? = null

    fun attachView(ctx: Context) {
        this.ctx = ctx
    }

    fun detach() {
        this.ctx = null
    }

    fun doNotificationDelete(notif_id: Int, onDelete: (Int) -> Unit, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        if (ctx == null) {
            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
            return
        }

        ctx?.let {
            if (readLogin(it) == null) {
                onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                return
            }

            readLogin(it)?.let { login ->
                RetrofitInstance.postService()
                    .doNotificationDelete(login.mytoken, readLang(it), notif_id )
                    .enqueue(object : Callback<JsonObject>{
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                        }

                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful){

                                response.body()?.let { body ->
                                    if (body.get("code") != null && body.get("code").asInt == 200) {
                                        onDelete(notif_id)

                                    } else {
                                        val type = object : TypeToken<ResponseMessageModel>() {}.type
                                        // The body that carried the non-200 code is converted
                                        // field by field into ResponseMessageModel, so the
                                        // server's own message reaches the caller.
                                        val errorResponse:ResponseMessageModel  = Gson().fromJson(response.body(), type)
                                        onError(errorResponse)

                                    }
                                }?: run {
                                    // Separate string resources let the caller tell an empty body
                                    // apart from an unsuccessful HTTP status.
                                    onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                                }

                            } else {
                                onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                            }

                        }

                    })
            }
        }
    }

}
