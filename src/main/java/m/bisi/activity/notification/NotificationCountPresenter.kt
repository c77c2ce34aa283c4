/*
 * Requests the notification count from the server and reports it through a callback, using the
 * stored login's token and the stored language. attachView must be called before
 * doNotificationCount, and detach clears the context. Every path that cannot produce a count
 * reports 0: no context, no login, a network failure, an HTTP error, a missing body or a code
 * other than 200. So a caller can treat 0 as both "none" and "unknown".
 */
package m.bisi.activity.notification

import android.content.Context

import com.google.gson.JsonObject

import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.http.RetrofitInstance

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationCountPresenter {

    private var ctx: Context? = null

    fun attachView(ctx: Context) {
        this.ctx = ctx
    }

    fun detach() {
        this.ctx = null
    }

    fun doNotificationCount(onCount: (Int) -> Unit) {
        if (ctx == null) {
            onCount(0)
            return
        }

        ctx?.let {
            if (readLogin(it) == null) {
                onCount(0)
                return
            }

            readLogin(it)?.let { login ->
                RetrofitInstance.postService()
                    .doNotificationCount(login.mytoken, readLang(it))
                    .enqueue(object : Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            onCount(0)
                        }

                        override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                        ) {
                            if (response.isSuccessful) {
                                response.body()?.let { body ->
                                    if (body.get("code") != null && body.get("code").asInt == 200) {
                                        val message = body.get("message")
                                        // The count is read from the "message" field. A JSON null
                                        // there is reported as 0.
                                        if (message.isJsonNull) onCount(0) else onCount(message.asInt)

                                    } else {
                                        onCount(0)
                                    }
                                } ?: onCount(0)
                            } else {
                                onCount(0)
                            }
                        }
                    })
            }
        }
    }

}
