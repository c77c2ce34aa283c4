/*
 * Runs a search request and hands the parsed results to a SearchView. attachView must come first,
 * because both request methods do nothing while the context is null; detach clears the view and
 * context so later responses reach no view. Each request uses the token endpoint when a saved
 * login exists. It turns the "message.list" array into SearchModel items and uses "count_page" to
 * decide whether more pages remain. doSearchList reports errors through caller callbacks, while
 * doSearchPaging turns every error into an empty final page.
 */
package m.bisi.activity.search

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

class SearchPresenter {

    /**
     * Set only between attachView and detach; both request methods skip all work while it is null.
     */
    private var ctx: Context? = null
    private var view: SearchView? = null


    fun attachView(view: SearchView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

//    APP API CALL
    fun doSearchList(page: Int, keyword: String, sort: String, onError:(errorMessage: ResponseMessageModel)->Unit, onFailed:(errorMessage: ResponseMessageModel)->Unit) {
        // The lambda's ctx is a local copy, so the callbacks below can still read strings from it
        // after detach clears the field.
        ctx?.let { ctx ->
            var call = RetrofitInstance.postService().doSearchList(readLang(ctx), page, keyword, sort)
            val login = readLogin(ctx)
            // With a saved login, the token endpoint replaces the call built just above, and only
            // the chosen call is enqueued.
            if (login != null) call = RetrofitInstance.postService().doSearchListAuth(login.mytoken, readLang(ctx), page, keyword, sort)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful){
                        if (response.body() != null) {
                            val code = response.body()?.get("code")
                            // A body whose "code" is missing or not 200 goes to onError, with the
                            // whole body parsed as ResponseMessageModel.
                            if (code != null && code.asInt == 200) {
                                val message = response.body()?.getAsJsonObject("message")
                                val list = message!!.getAsJsonArray("list")
                                val listSearch = ArrayList<SearchModel>()
                                for (i in 0 until list.size()){
                                    val from = list[i].asJsonObject.get("from")!!.asString
                                    // Items whose "from" is "produk" become GardenModel; any other
                                    // value becomes StoreModel.
                                    if (from == "produk"){
                                        val obj: GardenModel = Gson().fromJson(list[i].asJsonObject, object : TypeToken<GardenModel>() {}.type)
                                        listSearch.add(SearchModel(from, obj))
                                    } else {
                                        val obj: StoreModel = Gson().fromJson(list[i].asJsonObject, object : TypeToken<StoreModel>() {}.type)
                                        listSearch.add(SearchModel(from, obj))
                                    }
                                }
                                // More pages remain while page + 1 is below count_page: page 1
                                // with count_page 3 gives 2 < 3, so true; page 2 gives 3 < 3, so
                                // false.
                                view?.onSearchList(listSearch, page + 1 < message.get("count_page").asInt)
                            } else {
                                val json =  object : TypeToken<ResponseMessageModel>() {}.type
                                val jsonObj : ResponseMessageModel? = Gson().fromJson(response.body(), json)
                                onError.invoke(jsonObj!!)
                            }
                        } else {
                            // An empty body and a non-2xx status use different string resources,
                            // but both use code -1.
                            onFailed.invoke(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        onFailed.invoke(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // Transport failures reach onFailed only, never onError.
                    onFailed.invoke(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                }
            })
        }
    }

    /**
     * Makes the same request as doSearchList, but its results go to onSearchPaging. Non-200 codes,
     * empty bodies, HTTP errors and network failures give an empty last page, so paging ends.
     */
    fun doSearchPaging(page: Int, keyword: String, sort: String) {
        ctx?.let { ctx ->
            var call = RetrofitInstance.postService().doSearchList(readLang(ctx), page, keyword, sort)
            val login = readLogin(ctx)
            if (login != null) call = RetrofitInstance.postService().doSearchListAuth(login.mytoken, readLang(ctx), page, keyword, sort)
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful){
                        if (response.body() != null) {
                            val code = response.body()?.get("code")
                            if (code != null) {
                                if (code.asInt == 200){
                                    val message = response.body()?.getAsJsonObject("message")
                                    val list = message!!.getAsJsonArray("list")
                                    val listSearch = ArrayList<SearchModel>()
                                    for (i in 0 until list.size()){
                                        val from = list[i].asJsonObject.get("from")!!.asString
                                        if (from == "produk"){
                                            val obj: GardenModel = Gson().fromJson(list[i].asJsonObject, object : TypeToken<GardenModel>() {}.type)
                                            listSearch.add(SearchModel(from, obj))
                                        } else {
                                            val obj: StoreModel = Gson().fromJson(list[i].asJsonObject, object : TypeToken<StoreModel>() {}.type)
                                            listSearch.add(SearchModel(from, obj))
                                        }
                                    }
                                    view?.onSearchPaging(listSearch, page + 1 < message.get("count_page").asInt)
                                    // Returning here skips the empty fallback page sent below.
                                    return
                                }
                            }
                        }
                    }
                    // Reached on a non-2xx status, a null body, a missing code or a code other
                    // than 200.
                    view?.onSearchPaging(listOf(), false)
                }

                // A network failure ends paging too, so the view hides its paging spinner.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onSearchPaging(listOf(), false)
                }
            })
        }
    }
}
