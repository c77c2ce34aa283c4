/*
 * Marks one notification as read on the server, using the login token and language from the
 * attached Context. Once the server answers with code 200, it hands the same NotificationModel
 * back through onRead. It holds no view, so every outcome goes to the callbacks passed with each
 * call, and attachView must come first.
 */
package m.bisi.activity.notification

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

class NotificationReadPresenter{

    /**
     * Set by attachView; while it is null, doNotificationRead fails at once instead of sending a
     * request.
     */
    private var ctx: Context? = null

    fun attachView(ctx: Context){
        this.ctx = ctx
    }

    fun detach(){
        this.ctx = null
    }

    /**
     * Unlike NotificationPresenter, a missing Context or login is reported through onFailed
     * instead of being skipped silently.
     */
    fun doNotificationRead(notification: NotificationModel, onRead: (NotificationModel) -> Unit, onError:(ResponseMessageModel) -> Unit, onFailed:(ResponseMessageModel) -> Unit){
        if(this.ctx == null){
            // ctx is null on this branch, so the message text is always empty.
            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
            return
        }

        if(readLogin(ctx!!) == null){
            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
            return
        }
        val identity = readLogin(ctx!!)
        if(identity != null) {
            // Only notification.id goes to the server; the object itself is passed back unchanged
            // to onRead.
            RetrofitInstance.postService().doNotificationRead(identity.mytoken, readLang(ctx!!), notification.id).enqueue(object : Callback<JsonObject> {

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            val res = response.body()!!
                            // A body without a "code" field is handled as an error.
                            if (res.get("code") != null && res.get("code").asInt == 200) {
                                onRead(notification)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                // The whole body is mapped onto ResponseMessageModel for onError.
                                val responEntity = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                onError(responEntity)
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "", -1))
                        }
                    } else {
                        // Any non-2xx status lands here, whatever the body holds.
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "", -1))
                    }
                }
            })
        }
    }
}
