/*
 * Fetches one forum's detail from the server and hands the parsed forum to the attached view, or
 * reports problems through callbacks supplied by the caller. The view and context are shared
 * state: attachView must run before doForumDetail, and detach clears both so a late response
 * reaches no view.
 */
package m.bisi.activity.forum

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

class ForumDetailPresenter {
    private var ctx: Context? = null
    var view: ForumDetailView? = null

    fun attachView(view:ForumDetailView,ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    fun detach(){
        view = null
        ctx = null
    }

    fun doForumDetail(idForum: String,onError:(m: ResponseMessageModel)-> Unit,onFailed:(m:ResponseMessageModel) -> Unit){
        // Nothing is sent if no context is attached or readLogin returns null, and then neither
        // callback fires.
        ctx?.let {ctx ->
            readLogin(ctx)?.let { userlogin ->
                RetrofitInstance.postService().doForumDetail(userlogin.mytoken,readLang(ctx),idForum).enqueue(object : Callback<JsonObject>{
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // An HTTP success with an empty body goes to onFailed with the nullbody
                        // message, while a non-success status goes to onFailed with the null
                        // message.
                        if (response.isSuccessful){
                            response.body()?.also {
                                val code = it.get("code")
                                // Only a code of 200 counts as success, and a missing code goes to
                                // the error branch.
                                if (code != null && code.asInt == 200){
                                    val type = object : TypeToken<ForumModel>() {}.type
                                    val result: ForumModel =
                                        Gson().fromJson(it.getAsJsonObject("message"), type)
                                    // After detach the view is null, so the parsed result is
                                    // dropped.
                                    view?.onForumDetail(result)
                                } else {
                                    // For any other code, the whole body, not just the message
                                    // field, is parsed as ResponseMessageModel and passed to
                                    // onError.
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val result: ResponseMessageModel =
                                        Gson().fromJson(response.body(), type)
                                    onError(result)
                                }
                            } ?: onFailed(ResponseMessageModel(false,ctx.getString(R.string.response_nullbody),-1))
                        } else{
                            onFailed(ResponseMessageModel(false,ctx.getString(R.string.response_null),-1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // Network or conversion failures are reported with the fail message and
                        // code -1.
                        onFailed(ResponseMessageModel(false,ctx.getString(R.string.response_fail),-1))
                    }

                })
            }
        }
    }
}
