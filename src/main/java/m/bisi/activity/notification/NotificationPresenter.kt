/*
 * Fetches pages of notifications from the server for a NotificationView, using the login token and
 * language read from the attached Context. attachView must come before either request, since with
 * no Context both return without sending anything. detach clears the Context and the view, so a
 * response that arrives afterward never reaches the view, and error messages fall back to empty
 * text. doNotificationList reports problems through callbacks the caller passes in, while
 * doNotificationPaging reports only to the view.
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

class NotificationPresenter {

    /**
     * Set by attachView and cleared by detach; it supplies the login, the language and the error
     * strings, and while it is null no request is sent.
     */
    private var ctx: Context? = null
    private var view: NotificationView? = null

    fun attachView(ctx: Context, view: NotificationView){
        this.ctx = ctx
        this.view = view
    }

    fun detach(){
        this.ctx = null
        this.view = null
    }

    /**
     * Sends a request only when ctx is set and a login is stored; otherwise no callback runs at
     * all. A transport failure or HTTP error status goes to onFailed with a local message and code
     * -1, a body whose code is not 200 goes to onError, and success goes to the view.
     */
    fun doNotificationList(page: Int, onError:(ResponseMessageModel) -> Unit, onFailed:(ResponseMessageModel) -> Unit){
        if(ctx != null){
            val identity = readLogin(ctx!!)
            if(identity != null){
                RetrofitInstance.postService().doNotificationList(identity.mytoken, readLang(ctx!!), page).enqueue(object: Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_fail) ?: "", -1))
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if(response.isSuccessful){
                            if(response.body() != null){
                                val res = response.body()!!
                                // A body without a "code" field is handled as an error, not as
                                // success.
                                if(res.get("code") != null && res.get("code").asInt == 200){
                                    val type = object : TypeToken<List<NotificationModel>>(){}.type
                                    val message = res.getAsJsonObject("message")
                                    val lists = Gson().fromJson<List<NotificationModel>>(message.getAsJsonArray("list"), type)
                                    // count_page is the total number of pages, so page is
                                    // zero-based: with count_page 3, page 1 gives 2 < 3 and more
                                    // can load, while page 2 gives 3 < 3 and the list ends.
                                    val isLoadMore = ((page + 1) < message.get("count_page").asInt)
                                    view?.onNotificationList(lists, isLoadMore)
                                }else{
                                    val type = object : TypeToken<ResponseMessageModel>(){}.type
                                    // The whole body is mapped onto ResponseMessageModel, and Gson
                                    // fills only the fields whose names match the body's keys.
                                    val responEntity = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(responEntity)
                                }
                            }else{
                                // A successful status with no body is reported as a failure rather
                                // than as an empty page.
                                onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_nullbody) ?: "", -1))
                            }
                        }else{
                            // Any status outside the 2xx range lands here, whatever the server put
                            // in the body.
                            onFailed(ResponseMessageModel(false, ctx?.getString(R.string.response_null) ?: "", -1))
                        }
                    }
                })
            }
        }
    }

    /**
     * Same request as doNotificationList, but results go to onNotificationPaging. A network failure
     * gives it an empty last page; every other failure is ignored.
     */
    fun doNotificationPaging(page: Int){
        if(ctx != null){
            val identity = readLogin(ctx!!)
            if(identity != null){
                RetrofitInstance.postService().doNotificationList(identity.mytoken, readLang(ctx!!), page).enqueue(object: Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        view?.onNotificationPaging(listOf(), false)
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if(response.isSuccessful){
                            if(response.body() != null){
                                val res = response.body()!!
                                // A missing or non-200 code, a null body or an HTTP error status
                                // falls through with no view call.
                                if(res.get("code") != null && res.get("code").asInt == 200){
                                    val type = object : TypeToken<List<NotificationModel>>(){}.type
                                    val message = res.getAsJsonObject("message")
                                    val lists = Gson().fromJson<List<NotificationModel>>(message.getAsJsonArray("list"), type)
                                    // Same zero-based page test as in doNotificationList.
                                    val isLoadMore = ((page+1) < message.get("count_page").asInt)
                                    view?.onNotificationPaging(lists, isLoadMore)
                                }
                            }
                        }
                    }
                })
            }
        }
    }

}
