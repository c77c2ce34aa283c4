/*
 * Fetches pages of forum entries through the shared Retrofit post service for an attached view.
 * doForumList loads a page and reports the parsed list with a has-more flag, or routes errors to
 * caller callbacks. doForumPaging repeats the same request for later pages and reports only to the
 * view. Both need attachView first and a stored login, otherwise nothing is sent. Detaching stops
 * view updates for replies still in flight.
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

class ForumListPresenter {
    private var view: ForumListView? = null
    private var ctx: Context? = null

    fun attachView(view: ForumListView, ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    fun detach(){
        view = null
        ctx = null
    }

    /**
     * page is passed unchanged to the request and also drives the has-more check below.
     */
    fun doForumList(page: Int, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit){
        ctx?.let {
            readLogin(it)?.let {model->
                RetrofitInstance.postService().doForumList(model.mytoken, readLang(it), page).enqueue(object :
                    Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // The failure text is read from the Context captured at call time, so it
                        // resolves even after detach; -1 marks a locally built failure.
                        onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful){
                            val body = response.body()
                            if (body != null){
                                val code = body["code"]
                                // A missing code field is treated like any non-200 code.
                                if (code != null && code.asInt == 200){
                                    val typeToken = object : TypeToken<List<ForumModel>>(){}.type
                                    val message = body.getAsJsonObject("message")
                                    // Entries sit in the list array inside the message object, and
                                    // the page count sits beside it.
                                    val data = Gson().fromJson<List<ForumModel>>(message.getAsJsonArray("list"), typeToken)

                                    // Pages count from zero here: with count_page 3, page 1 gives
                                    // 2 < 3, so more remain, while page 2 gives 3 < 3, the last
                                    // page.
                                    val hasMore: Boolean = ((page+1) < message["count_page"].asInt)

                                    view?.onForumList(data, hasMore)
                                }else{
                                    val typeToken = object : TypeToken<ResponseMessageModel>(){}.type
                                    // The whole body is parsed as the error model, not only its
                                    // message object.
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

    /**
     * Loads a further page with the same request as doForumList but reports only success and
     * network failures (as an empty last page). A bad status, an empty body and non-200 codes
     * reach neither the view nor any callback.
     */
    fun doForumPaging(page: Int){
        ctx?.let {
            readLogin(it)?.let {model->
                RetrofitInstance.postService().doForumList(model.mytoken, readLang(it), page).enqueue(object :
                    Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // A paging failure ends paging, so the view hides its paging spinner.
                        view?.onForumPaging(listOf(), false)
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful){
                            val body = response.body()
                            if (body != null){
                                val code = body["code"]
                                if (code != null && code.asInt == 200){
                                    val typeToken = object : TypeToken<List<ForumModel>>(){}.type
                                    val message = body.getAsJsonObject("message")
                                    val data = Gson().fromJson<List<ForumModel>>(message.getAsJsonArray("list"), typeToken)

                                    // This is the same zero-based check as in doForumList, so the
                                    // flag turns false once the last page arrives.
                                    val hasMore: Boolean = ((page+1) < message["count_page"].asInt)

                                    // The view reads as null after detach, so late replies are
                                    // dropped without notice.
                                    view?.onForumPaging(data, hasMore)
                                }
                            }
                        }
                    }
                })

            }
        }
    }
}
