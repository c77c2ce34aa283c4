/*
 * Fetches store categories page by page and hands them to an attached StoreKategoriView, keeping
 * the view and a context between attachView and detach. Both requests use the same
 * doStoreKategoriList call with the page number passed as limit. Each parses message.list into
 * KategoriModel items and decides from message.count_page whether more pages exist. The first load
 * reports problems through the caller's callbacks, while paging turns every problem into an empty
 * final page. Once detached, no new request is sent and results of pending ones reach no view.
 */
package m.bisi.activity.store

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

class StoreKategoriPresenter{
    private var view : StoreKategoriView? = null
    /**
     * Used for the language setting and error strings; while it is null the request methods send
     * nothing and call nothing back.
     */
    private var ctx : Context? = null
    fun attachView(view : StoreKategoriView,ctx: Context){
        this.view = view
        this.ctx = ctx
    }
    fun detach(){
        this.view = null
        this.ctx = null
    }

    /**
     * onFailed covers transport errors, non-2xx status and empty body, each with code -1 and a
     * string resource's text. onError gets the server's own message when its code is not 200.
     */
    fun doStoreKategoriList(page: Int, onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit){
        ctx?.let {
            val call = RetrofitInstance.postService().doStoreKategoriList(
                    language = readLang(it),
                    limit = page)
            call.enqueue(object : Callback<JsonObject>{
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(result = false, message = it.getString(R.string.response_fail), code = -1))

                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful){
                        val body = response.body()
                        if (body != null){
                            // A missing code field yields null, which counts as not 200 and goes
                            // to onError.
                            if (body["code"]?.asInt == 200){
                                val listType = object : TypeToken<List<KategoriModel>>(){}.type
                                val dataObject = body.getAsJsonObject("message")
                                val dataArray = dataObject.getAsJsonArray("list")
                                val result = Gson().fromJson<List<KategoriModel>>(dataArray, listType)

                                // count_page is treated as the page total: with count_page 3,
                                // pages 0 and 1 give true and page 2 gives false.
                                val isLoadMore = page+1 < dataObject["count_page"].asInt

                                // Success runs neither callback; the view alone gets the items and
                                // the more-pages flag.
                                view?.onStoreKategoriList(result,isLoadMore)

                            }else{
                                // Parses the whole body as a message model so the server's own
                                // message and code reach onError.
                                val responseModel = Gson().fromJson<ResponseMessageModel>(response.body(),object : TypeToken<ResponseMessageModel>() {}.type)
                                onError(responseModel)
                            }
                        }else onFailed(ResponseMessageModel(result = false, message = it.getString(R.string.response_nullbody), code = -1))

                    }else onFailed(ResponseMessageModel(result = false, message = it.getString(R.string.response_null), code = -1))

                }
            })
        }

    }

    /**
     * Same endpoint as the first load. Failures, non-2xx status, empty bodies and non-200 codes
     * give the view an empty last page, so its paging spinner hides and paging ends.
     */
    fun doStoreKategoriPaging(page: Int){
        ctx?.let {
            RetrofitInstance.postService().doStoreKategoriList(
                    language = readLang(it),
                    limit = page).enqueue(object : Callback<JsonObject>{
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // A false flag makes the view remove its scroll listener, so a failed request
                    // ends paging for this screen.
                    view?.onStoreKategoriPaging(listOf(), false)
                }

                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful){
                        val body = response.body()
                        if (body != null){
                            if (body["code"]?.asInt == 200){
                                val listType = object : TypeToken<List<KategoriModel>>(){}.type
                                val dataObject = body.getAsJsonObject("message")
                                val dataArray = dataObject.getAsJsonArray("list")
                                val result = Gson().fromJson<List<KategoriModel>>(dataArray, listType)

                                val isLoadMore = page+1 < dataObject["count_page"].asInt

                                view?.onStoreKategoriPaging(result,isLoadMore)
                                // Returning here keeps the empty-page fallback below for the cases
                                // where a check above failed.
                                return
                            }
                        }
                    }
                    view?.onStoreKategoriPaging(listOf(), false)
                }
            })
        }
    }
}
