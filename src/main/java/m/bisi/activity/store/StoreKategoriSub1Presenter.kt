/*
 * Fetches pages of sub-category entries for a store category and hands them to an attached
 * StoreKategoriSub1View. attachView must run first, because both requests return without sending
 * anything while the context is null; detach clears the view so later results skip it. The list
 * method sends every outcome somewhere: a 200 code to the view, any other code to onError, and
 * HTTP or transport trouble to onFailed. Both methods decode message.list into KategoriSub1Model
 * items and derive isLoadMore from message.count_page.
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

class StoreKategoriSub1Presenter {
    private var view: StoreKategoriSub1View? = null
    private var ctx: Context?=null

    fun attachView(view: StoreKategoriSub1View, ctx: Context){
        this.view=view
        this.ctx=ctx
    }

    fun detach(){
        this.view=null
        this.ctx=null
    }

    /**
     * The page index is sent as the limit parameter; id_kategori selects the category whose
     * sub-categories are listed.
     */
    fun doStoreKategoriSub1List(
        page: Int,
        id_kategori: String,
        onError: (error: ResponseMessageModel) -> Unit,
        onFailed: (failed: ResponseMessageModel) -> Unit
    ){
        // While no context is attached nothing is sent and no callback runs. The captured c keeps
        // serving getString in the callbacks even if detach runs before the response arrives.
        ctx?.let { c->
            val dataResponse = RetrofitInstance.postService().doStoreKategoriSub1List(
                language = readLang(c),
                limit = page,
                id_kategori = id_kategori
            )

            dataResponse.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        val body = response.body()
                        if(body != null){
                            // A missing "code" field yields null from the safe call, fails this
                            // check and so takes the onError branch.
                            if(body.get("code")?.asInt == 200){
                                // The anonymous TypeToken subclass keeps the generic element type,
                                // so Gson builds KategoriSub1Model items instead of untyped maps.
                                val listType = object : TypeToken<List<KategoriSub1Model>>(){}.type
                                body.getAsJsonObject("message").let { message->
                                    val datas =Gson()
                                        .fromJson<List<KategoriSub1Model>>(message.getAsJsonArray("list"), listType)

                                    // Example of isLoadMore: page 0 with count_page 3 gives 1 < 3,
                                    // true; page 2 gives 3 < 3, false, so the last page is
                                    // numbered count_page - 1.
                                    view?.onStoreKategoriSub1List(
                                        datas = datas,
                                        isLoadMore = (page + 1) < message.get("count_page").asInt
                                    )
                                }
                            }
                            else{
                                val responseType = object : TypeToken<ResponseMessageModel>(){}.type
                                // The same non-200 body is decoded as a ResponseMessageModel, so
                                // the server's own message reaches onError.
                                onError(Gson().fromJson<ResponseMessageModel>(response.body(), responseType))
                            }
                        }
                        else{
                            // The status was 2xx but no body came back; a local message with code
                            // -1 goes to onFailed.
                            onFailed(ResponseMessageModel(false, c.getString(R.string.response_nullbody), -1))
                        }
                    }
                    else{
                        // A non-2xx status is reported without reading any error body.
                        onFailed(ResponseMessageModel(false, c.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // Network or conversion failure; the throwable itself is not passed on, only a
                    // fixed message with code -1.
                    onFailed(ResponseMessageModel(false, c.getString(R.string.response_fail), -1))
                }
            })
        }
    }
    
    /**
     * Makes the same request as the list call, but failures are dropped. On a non-2xx status,
     * empty body or non-200 code the view is never called; a transport error gives it an empty
     * last page.
     */
    fun doStoreKategoriSub1Paging(
        page: Int,
        id_kategori: String
    ){
        // As in the list call, an unattached presenter sends no request and calls nothing.
        ctx?.let { c->
            val dataResponse = RetrofitInstance.postService().doStoreKategoriSub1List(
                language = readLang(c),
                limit = page,
                id_kategori = id_kategori
            )

            dataResponse.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        response.body()?.let { body->
                            if(body.get("code")?.asInt == 200){
                                val listType = object : TypeToken<List<KategoriSub1Model>>(){}.type
                                body.getAsJsonObject("message").let { message->
                                    val datas =Gson()
                                        .fromJson<List<KategoriSub1Model>>(message.getAsJsonArray("list"), listType)

                                    view?.onStoreKategoriSub1Paging(
                                        datas = datas,
                                        isLoadMore = (page + 1) < message.get("count_page").asInt
                                    )
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onStoreKategoriSub1Paging(listOf(), false)
                }
            })
        }
    }
}
