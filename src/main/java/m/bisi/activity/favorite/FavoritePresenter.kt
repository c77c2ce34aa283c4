/*
 * Loads the signed-in user's favorites from the backend one page at a time and hands the parsed
 * items to an attached FavoriteView. attachView must run first: while ctx is null or readLogin
 * finds no login, both request methods return without sending anything. Both methods send the same
 * doFavoriteList request and parse each "list" entry the same way, wrapping its "product" object
 * in a FavoriteModel. doFavoriteList reports failures through caller-supplied lambdas, while
 * doFavoritePaging only ever talks to the view. Results arriving after detach are dropped, because
 * every delivery goes through the nullable view.
 */
package m.bisi.activity.favorite

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.activity.garden.GardenModel
import m.bisi.activity.store.StoreModel
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavoritePresenter {
    /**
     * Held from attachView until detach. Each request captures it at the time of the call, so a
     * callback that runs after detach still uses that captured context for its error strings.
     */
    private var ctx: Context? = null
    internal var view: FavoriteView? = null

    fun attachView(view: FavoriteView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    /**
     * Requests already in flight still finish after this. Their results no longer reach the view,
     * but the onError and onFailed lambdas passed to doFavoriteList are still invoked.
     */
    fun detach() {
        view = null
        ctx = null
    }

    /**
     * page is sent to the server as the limit parameter. The caller's lambdas receive non-200
     * replies (onError) and transport problems (onFailed); successful data goes to
     * view.onFavoriteList instead.
     */
    fun doFavoriteList(
            page: Int,
            onError : (ResponseMessageModel)-> Unit,
            onFailed : (ResponseMessageModel)-> Unit){
        ctx?.let { context ->
            readLogin(context)?.let { loginModel ->
                RetrofitInstance.postService().doFavoriteList(
                        token = loginModel.mytoken,
                        language = readLang(context),
                        limit = page
                ).enqueue(object: Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                val code = body["code"]
                                // The reply counts as success only if "code" is present and equals
                                // 200. In any other case the whole body is parsed as a
                                // ResponseMessageModel and handed to onError.
                                if (code != null && code.asInt == 200) {
                                    val message = body.getAsJsonObject("message")
                                    val jsonArray = message.getAsJsonArray("list")

                                    val productData = arrayListOf<FavoriteModel>()

                                    for(i in 0 until jsonArray.size()){

                                        // If an entry has no "from" key, get returns null and the
                                        // asString call throws inside this callback.
                                        val from = jsonArray.get(i).asJsonObject.get("from").asString

                                        // Only the exact value "produk" is parsed as a
                                        // GardenModel. Every other value, including unknown ones,
                                        // is parsed as a StoreModel.
                                        when(from){
                                            "produk" -> {
                                                val type = object : TypeToken<GardenModel>(){}.type
                                                val data = Gson().fromJson<GardenModel>(jsonArray.get(i).asJsonObject.getAsJsonObject("product"), type)
                                                productData.add(FavoriteModel(from,data))
                                            }else -> {
                                                val type = object : TypeToken<StoreModel>(){}.type
                                                val data = Gson().fromJson<StoreModel>(jsonArray.get(i).asJsonObject.getAsJsonObject("product"), type)
                                                productData.add(FavoriteModel(from,data))
                                            }
                                        }


                                    }

                                    // Pages are counted from zero against "count_page". For
                                    // example, with count_page 3, page 1 gives 2 < 3, so more
                                    // pages remain; page 2 gives 3 < 3, so this is the last page.
                                    val isLoadMore = page+1 < message["count_page"].asInt

                                    view?.onFavoriteList(productData,isLoadMore)

                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>(){}.type
                                    // This local shadows the Retrofit response parameter. It
                                    // parses the same body that failed the code check.
                                    val response = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(response)
                                }
                            } else onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody), -1))
                        } else onFailed(ResponseMessageModel(false, context.getString(R.string.response_null), -1))
                    }
                    // Timeouts and connection errors end up here. The Throwable is discarded, and
                    // the caller only receives the generic response_fail message.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }

    /**
     * Same request and parsing as doFavoriteList, but for later pages. A null body, missing code,
     * non-200 code or HTTP error all end silently, and the view is not notified. A network failure
     * gives it an empty last page.
     */
    fun doFavoritePaging(page: Int){
        // This has the same preconditions as doFavoriteList: with no attached context or no stored
        // login, no request is made and the view is never called.
        ctx?.let { context ->
            readLogin(context)?.let { loginModel ->
                RetrofitInstance.postService().doFavoriteList(
                        token = loginModel.mytoken,
                        language = readLang(context),
                        limit = page
                ).enqueue(object: Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            response.body()?.let { body ->
                                body["code"]?.let { code ->
                                    if (code.asInt == 200) {
                                        val message = body.getAsJsonObject("message")
                                        val jsonArray = message.getAsJsonArray("list")

                                        val productData = arrayListOf<FavoriteModel>()

                                        for(i in 0 until jsonArray.size()){

                                            val from = jsonArray.get(i).asJsonObject.get("from").asString
                                            when(from){
                                                "produk" -> {
                                                    val type = object : TypeToken<GardenModel>(){}.type
                                                    val data = Gson().fromJson<GardenModel>(jsonArray.get(i).asJsonObject.getAsJsonObject("product"), type)
                                                   productData.add(FavoriteModel(from,data))
                                                }else -> {
                                                    val type = object : TypeToken<StoreModel>(){}.type
                                                    val data = Gson().fromJson<StoreModel>(jsonArray.get(i).asJsonObject.getAsJsonObject("product"), type)
                                                   productData.add(FavoriteModel(from,data))
                                                }
                                            }
                                        }

                                        // This uses the same zero-based formula as doFavoriteList,
                                        // so the view can stop requesting pages once it receives
                                        // false.
                                        val isLoadMore = page+1 < message["count_page"].asInt
                                        view?.onFavoritePaging(productData,isLoadMore)
                                    }
                                }
                            }
                        }
                    }
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // A paging failure ends paging, so the view hides its paging spinner.
                        view?.onFavoritePaging(listOf(), false)
                    }
                })
            }
        }

    }
}
