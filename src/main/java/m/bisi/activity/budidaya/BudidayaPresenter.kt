/*
 * Fetches the paged budidaya list over Retrofit and hands the parsed results to an attached
 * BudidayaView. attachView must run before any request, because both fetch methods do nothing
 * while no context is held. doBudidayaList reports problems through the caller's onError and
 * onFailed callbacks. doBudidayaPaging handles the same response without error callbacks. Both
 * work out from count_page whether another page follows.
 */
package m.bisi.activity.budidaya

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

class BudidayaPresenter {

    /**
     * Cleared by detach, so a response that arrives after detach reaches no view.
     */
    private var view: BudidayaView? = null
    /**
     * Used for the language header and for the error message strings.
     */
    private var ctx: Context? = null

    fun attachView(view: BudidayaView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doBudidayaList(
        page: Int,
        onError: (error: ResponseMessageModel) -> Unit,
        onFailed: (error: ResponseMessageModel) -> Unit
    ) {
        // With no attached context, no request is sent and no callback ever fires.
        ctx?.let {
            RetrofitInstance.postService().doBudidayaList(
                language = readLang(it),
                limit = page
            ).enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // Transport failures get code -1 and the localized response_fail text.
                    onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                }

                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // The success check reads the code field inside the JSON body, not the
                            // HTTP status.
                            if (it["code"]?.asInt == 200) {

                                val listType = object : TypeToken<List<BudidayaModel>>() {}.type
                                val message = it.getAsJsonObject("message")
                                val results: List<BudidayaModel> = Gson().fromJson(message.getAsJsonArray("list"), listType)
                                // Example: with page 0 and count_page 3, 1 < 3 gives true; with
                                // page 2, 3 < 3 gives false.
                                val isLoadMore = page + 1 < message.get("count_page").asInt

                                view?.onBudidayaList(results, isLoadMore)

                            } else {
                                //Error with Message
                                val type =
                                    object : TypeToken<ResponseMessageModel>() {}.type
                                // Any body whose code is not 200 is parsed as a whole into
                                // ResponseMessageModel and passed to onError.
                                val error: ResponseMessageModel? =
                                    Gson().fromJson(response.body(), type)
                                onError(error!!)
                            }
                        } ?: onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                    } else {
                        // A non-2xx HTTP status gets code -1 and the response_null text, and the
                        // body is not read.
                        onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                    }
                }
            })
        }
    }

    /**
     * Same request as doBudidayaList, but only a code 200 response or a network failure (an empty
     * last page) produces a callback.
     */
    fun doBudidayaPaging(page: Int) {
        ctx?.let {
            RetrofitInstance.postService().doBudidayaList(
                language = readLang(it),
                limit = page
            ).enqueue(object : Callback<JsonObject> {
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onBudidayaPaging(listOf(), false)
                }

                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if (response.isSuccessful) {
                        response.body()?.let {
                            if (it["code"]?.asInt == 200) {

                                val listType = object : TypeToken<List<BudidayaModel>>() {}.type
                                val message = it.getAsJsonObject("message")
                                val results: List<BudidayaModel> = Gson().fromJson(message.getAsJsonArray("list"), listType)
                                // Here page is the value sent as limit, and it is treated as a
                                // zero-based page index.
                                val isLoadMore = page + 1 < message.get("count_page").asInt

                                view?.onBudidayaPaging(results, isLoadMore)
                            }
                        }
                    }
                }
            })
        }
    }

}
