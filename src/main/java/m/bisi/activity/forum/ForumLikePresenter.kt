/*
 * Sends a like for one forum entry through the shared Retrofit post service and routes the JSON
 * reply. A code of 200 has its message object parsed into a ForumLikeModel for the attached view,
 * while server errors and transport problems go to the caller's callbacks. attachView must run
 * before doForumLike, since without a context the call does nothing.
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

class ForumLikePresenter {
    private var view: ForumLikeView? = null
    private var ctx: Context? = null

    fun attachView(view: ForumLikeView, ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    /**
     * The view is read only when a reply arrives, so detaching first drops the success result, but
     * onError and onFailed still run.
     */
    fun detach(){
        view = null
        ctx = null
    }

    fun doForumLike(keyForum: String, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit){
        ctx?.let {
            // Without a stored login, nothing is sent and neither callback runs.
            readLogin(it)?.let {model->
                RetrofitInstance.postService().doForumLike(model.mytoken, readLang(it), keyForum, "like").enqueue(object :
                    Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // The message comes from the Context captured when the call was made, so
                        // it still resolves after detach; code -1 marks a failure built locally
                        // rather than sent by the server.
                        onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful){
                            val body = response.body()
                            if (body != null){
                                val code = body["code"]
                                // A missing code field is treated the same as any value other than
                                // 200.
                                if (code != null && code.asInt == 200){
                                    val typeToken = object : TypeToken<ForumLikeModel>(){}.type
                                    val message = body.getAsJsonObject("message")
                                    val data = Gson().fromJson<ForumLikeModel>(message, typeToken)
                                    view?.onForumLike(data)
                                }else{
                                    val typeToken = object : TypeToken<ResponseMessageModel>(){}.type
                                    // On error the whole body, not just its message object, is
                                    // parsed as the error model.
                                    val errorBody: ResponseMessageModel = Gson().fromJson(response.body(), typeToken)
                                    onError.invoke(errorBody)
                                }
                            }else{
                                onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                            }
                        }else{
                            onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                        }
                    }
                })

            }
        }
    }
}
