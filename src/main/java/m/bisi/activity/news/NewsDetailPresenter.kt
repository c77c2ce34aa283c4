/*
 * Requests one news item by id through RetrofitInstance.postService, sends readLang's value with
 * it, and reads the reply as a raw JsonObject. When "code" is 200, the "message" object becomes a
 * NewsModel and goes to the view. Any other code sends the whole body, parsed as
 * ResponseMessageModel, to onError. HTTP errors, an empty body and network failures go to
 * onFailed. After detach, new calls do nothing because ctx is null.
 */
package m.bisi.activity.news

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsDetailPresenter(var view: NewsDetailView?, var ctx: Context?) {

    fun detach(){
        view = null
        ctx = null
    }

    fun doNewsDetail(id_news: String,
                     onError: (ResponseMessageModel)->Unit,
                     onFailed: (ResponseMessageModel)->Unit){

        // The captured context is still used for the error strings even if detach runs before the
        // reply arrives.
        ctx?.let { context ->
            RetrofitInstance.postService().doNewsDetail(
                readLang(context),
                id_news)
                .enqueue(object : Callback<JsonObject>{
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                        if (response.isSuccessful){
                            // A successful response with a null body goes to onFailed with the
                            // nullbody text and -1.
                            response.body()?.let {

                                // A missing "code" gives null, which is not 200, so it takes the
                                // onError branch.
                                if (it.get("code")?.asInt == 200) {
                                    val type = object : TypeToken<NewsModel>() {}.type
                                    val jsonObject = it.getAsJsonObject("message")
                                    val data = Gson().fromJson<NewsModel>(jsonObject, type)
                                    view?.onNewsDetail(data)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val data = Gson().fromJson<ResponseMessageModel>(
                                        response.body(),
                                        type
                                    )
                                    onError(data)
                                }
                            }?: onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody),-1))
                        } else onFailed(ResponseMessageModel(false, context.getString(R.string.response_null),-1))
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail),-1))
                    }
                })
        }
    }
}
