/*
 * Loads the news feed for the language from readLang through a POST request and hands parsed
 * results to an attached NewsView. doNewsList serves the first page with headline sliders and list
 * items and reports problems through the caller's two callbacks, while doNewsPaging fetches later
 * pages with list items only. Both requests start only while ctx is set, and view updates arriving
 * after detach are skipped because view is then null.
 */
package m.bisi.activity.news

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * View and context are nullable so detach can drop them while a request is still in flight.
 */
class NewsPresenter(var view: NewsView?, var ctx: Context?) {

    fun detach() {
        this.view = null
        this.ctx = null
    }

    /**
     * There are four outcomes: code 200 reaches the view, any other code goes to onError, and an
     * unsuccessful response, a null body or a network failure goes to onFailed with a localized
     * message and -1.
     */
    fun doNewsList(page: Int, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        ctx?.run {
            RetrofitInstance.postService().doNewsList(readLang(this), page).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            // A missing "code" field gives null, which is not 200, so it takes the
                            // onError path.
                            val code = body["code"]?.asInt
                            if (code == 200) {
                                // The TypeToken keeps the generic list type that Gson needs to
                                // build NewsModel items.
                                val type = object : TypeToken<MutableList<NewsModel>>() {}.type
                                val message = body.getAsJsonObject("message")
                                val list: MutableList<NewsModel> = Gson().fromJson(message.getAsJsonArray("list"), type)
                                val sliders: MutableList<NewsModel> = Gson().fromJson(message.getAsJsonArray("headline"), type)
                                // more pages remain after the current one
                                val more = page + 1 < (message["count_page"].asInt)
                                // With page 2 and count_page 3, more is 3 < 3, which is false, so
                                // the view is told that no page follows.
                                view?.onNewsList(sliders, list, more)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                // The whole body, not just "message", is parsed as the error
                                // model.
                                onError(Gson().fromJson(response.body(), type))
                            }
                        } else {
                            // getString resolves against the captured context, so the callback
                            // still gets a message after detach.
                            onFailed(ResponseMessageModel(false, getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        onFailed(ResponseMessageModel(false, getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(false, getString(R.string.response_fail), -1))
                }

            })
        }
    }

    /**
     * Fetches a further page. Only a 200 result reaches the view with data; a network failure gives
     * it an empty last page, and every other outcome is dropped silently.
     */
    fun doNewsPaging(page: Int) {
        ctx?.run {
            // This is the same endpoint as the first load, but "headline" is ignored here.
            RetrofitInstance.postService().doNewsList(readLang(this), page).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            val code = body["code"]?.asInt
                            if (code == 200) {
                                val type = object : TypeToken<MutableList<NewsModel>>() {}.type
                                val message = body.getAsJsonObject("message")
                                val list: MutableList<NewsModel> = Gson().fromJson(message.getAsJsonArray("list"), type)
                               // With page 0 and count_page 3, 1 < 3 gives true, so the view may
                               // request page 1.
                               val more = page + 1 < (message["count_page"].asInt)
                                view?.onNewsPaging(list, more)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onNewsPaging(mutableListOf(), false)
                }
            })
        }
    }


}
