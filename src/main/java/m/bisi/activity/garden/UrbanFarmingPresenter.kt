/*
 * Loads urban farming lists page by page over Retrofit and hands them to an attached
 * UrbanFarmingView. attachView must run first, because every request method does nothing while ctx
 * is null; detach clears both references. Each request picks the token-bearing endpoint when
 * readLogin returns a login and the anonymous one otherwise. It then parses the "message" object
 * of a code-200 reply into GardenModel items. The list methods report problems through the
 * caller's lambdas, while the paging methods only ever reach the view with a page or, on network
 * failure, an empty one.
 */
package m.bisi.activity.garden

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

class UrbanFarmingPresenter {
    /**
     * Set only by attachView and cleared by detach. Each request captures it once inside let, so
     * its callbacks keep using that Context even if detach runs before the reply.
     */
    private var ctx: Context? = null
    /**
     * Read when the reply arrives, so a detach before then silently drops the view callback; the
     * onError and onFailed lambdas still run.
     */
    private var view: UrbanFarmingView? = null
    fun attachView(view: UrbanFarmingView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        this.view = null
        this.ctx = null
    }

    /**
     * Requests the given main-list page with the top page fixed at 0. A non-200 code goes to
     * onError with the whole body parsed as ResponseMessageModel. An empty body, an HTTP error
     * status or a network failure each go to onFailed with code -1 and a message from string
     * resources.
     */
    fun doUrbanFarmingList(page: Int, onError: (ResponseMessageModel)->Unit, onFailed: (ResponseMessageModel)-> Unit){
        ctx?.let { ctx ->
            var call = RetrofitInstance.postService().doUrbanFarmingList(readLang(ctx), page, 0)
            val loginModel = readLogin(ctx)
            if (loginModel != null){
                call = RetrofitInstance.postService().doUrbanFarmingListAuth(loginModel.mytoken, readLang(ctx), page, 0)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        if (responseBody != null) {
                            // A missing code field gives null here, which is not 200 and so falls
                            // into the error branch.
                            if (responseBody.get("code")?.asInt == 200) {
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val message = responseBody.getAsJsonObject("message")
                                val list = Gson().fromJson<List<GardenModel>>(message.getAsJsonArray("list"), type)
                                // True while pages remain after this one. For example, page 0 with
                                // count_page 3 gives 1 < 3, so true, and page 2 gives 3 < 3, so
                                // false, making count_page minus 1 the last page.
                                val isLoadMore = page+1 < message.get("count_page").asInt
                                view?.onUrbanFarmingList(list, isLoadMore)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                // Parses response.body() again, which is the same object already
                                // held in responseBody.
                                val responseMessage = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                onError(responseMessage)
                            }
                        } else {
                            // This and the two other onFailed paths differ only in the string
                            // resource used for the message.
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                        }
                    }else{
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                }

            })
        }
    }

    /**
     * Same request as doUrbanFarmingList, but non-200 codes, empty bodies and HTTP errors are all
     * dropped with no callback; a network failure gives an empty last page.
     */
    fun doUrbanFarmingPaging(page: Int){
        ctx?.let { ctx ->
            var call = RetrofitInstance.postService().doUrbanFarmingList(readLang(ctx), page, 0)
            val loginModel = readLogin(ctx)
            if (loginModel != null){
                call = RetrofitInstance.postService().doUrbanFarmingListAuth(loginModel.mytoken, readLang(ctx), page, 0)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        if (responseBody != null) {
                            // No else branch here, so a non-200 code produces no callback at all;
                            // the caller cannot tell it apart from a reply that never arrived.
                            if (responseBody.get("code")?.asInt == 200) {
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val message = responseBody.getAsJsonObject("message")
                                val list = Gson().fromJson<List<GardenModel>>(message.getAsJsonArray("list"), type)
                                val isLoadMore = page+1 < message.get("count_page").asInt
                                view?.onUrbanFarmingPaging(list, isLoadMore)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // Gives the view the same shape as a final empty page, so loading more stops
                    // after a network error.
                    view?.onUrbanFarmingPaging(listOf(), false)
                }

            })
        }
    }

    /**
     * Mirror of doUrbanFarmingList for the top list. The main page is sent as 0 and pageTop is
     * sent instead, items come from top_produk and paging uses count_page_top. For example,
     * pageTop 1 with count_page_top 2 gives 2 < 2, so false.
     */
    fun doTopUrbanFarmingList(pageTop: Int, onError: (ResponseMessageModel)->Unit, onFailed: (ResponseMessageModel)-> Unit){
        ctx?.let { ctx ->
            var call = RetrofitInstance.postService().doUrbanFarmingList(readLang(ctx), 0, pageTop)
            val loginModel = readLogin(ctx)
            if (loginModel != null){
                // Same login choice as the main list, with the page arguments swapped so that only
                // the top page advances.
                call = RetrofitInstance.postService().doUrbanFarmingListAuth(loginModel.mytoken, readLang(ctx), 0, pageTop)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        if (responseBody != null) {
                            if (responseBody.get("code")?.asInt == 200) {
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val message = responseBody.getAsJsonObject("message")
                                val list = Gson().fromJson<List<GardenModel>>(message.getAsJsonArray("top_produk"), type)
                                val isLoadMore = pageTop+1 < message.get("count_page_top").asInt
                                view?.onTopUrbanFarmingList(list, isLoadMore)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                val responseMessage = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                onError(responseMessage)
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                        }
                    }else{
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                }

            })
        }
    }

    /**
     * Paging counterpart for the top list; like doUrbanFarmingPaging, a network failure gives an
     * empty last page and every other failure is ignored without a callback.
     */
    fun doTopUrbanFarmingPaging(pageTop: Int){
        ctx?.let { ctx ->
            var call = RetrofitInstance.postService().doUrbanFarmingList(readLang(ctx), 0, pageTop)
            val loginModel = readLogin(ctx)
            if (loginModel != null){
                call = RetrofitInstance.postService().doUrbanFarmingListAuth(loginModel.mytoken, readLang(ctx), 0, pageTop)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val responseBody = response.body()
                        if (responseBody != null) {
                            if (responseBody.get("code")?.asInt == 200) {
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val message = responseBody.getAsJsonObject("message")
                                val list = Gson().fromJson<List<GardenModel>>(message.getAsJsonArray("top_produk"), type)
                                val isLoadMore = pageTop+1 < message.get("count_page_top").asInt
                                view?.onTopUrbanFarmingPaging(list, isLoadMore)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onTopUrbanFarmingPaging(listOf(), false)
                }

            })
        }
    }
}
