/*
 * Loads pages of stores under a sub-category and hands them to an attached StoreListView, sending
 * the authenticated store-list request when a stored login exists and the plain one otherwise.
 * attachView must run before any request, since both methods return without sending anything while
 * the context is null. The list method splits outcomes among the view, onError and onFailed. The
 * paging method reaches the view only on success or transport failure. Both decode message.list
 * into StoreModel items and set isLoadMore from message.count_page.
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
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The view is a StoreListView, so results arrive through onStoreList and onStorePaging rather than
 * a sub-category callback.
 */
class StoreKategoriSub2Presenter {
    private var view: StoreListView? = null
    private var ctx: Context?=null

    fun attachView(view: StoreListView, ctx: Context){
        this.view=view
        this.ctx=ctx
    }

    fun detach(){
        this.view=null
        this.ctx=null
    }

    /**
     * id_sub picks the sub-category whose stores are listed; the page index travels as the limit
     * parameter.
     */
    fun doStoreKategoriSub2List(
        page: Int,
        id_sub: String,
        onError: (error: ResponseMessageModel) -> Unit,
        onFailed: (failed: ResponseMessageModel) -> Unit
    ){
        // With no attached context nothing is sent. c is captured, so the callbacks below still
        // use it for strings after a detach.
        ctx?.let { c->
            var dataResponse = RetrofitInstance.postService().doStoreList(
                language = readLang(c),
                limit = page,
                id_sub = id_sub
            )

            // A stored login switches to the authenticated endpoint
            readLogin(c)?.let { login->
                RetrofitInstance.postService().doStoreListAuth(
                    token = login.mytoken,
                    language = readLang(c),
                    limit = page,
                    id_sub = id_sub
                )
            }?.let { res->
                dataResponse = res
            }

            // Only the request left in dataResponse is enqueued; a Retrofit call that is built but
            // never enqueued or executed sends nothing.
            dataResponse.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        val body = response.body()
                        if(body != null){
                            // A missing "code" field gives null here, which is not 200, so it is
                            // handled as a server error.
                            if(body.get("code")?.asInt == 200){
                                // The TypeToken subclass carries List<StoreModel> past erasure, so
                                // Gson builds typed store items.
                                val listType = object : TypeToken<List<StoreModel>>(){}.type
                                body.getAsJsonObject("message").let { message->
                                    val datas =Gson()
                                        .fromJson<List<StoreModel>>(message.getAsJsonArray("list"), listType)

                                    // Example: page 1 with count_page 2 gives 2 < 2, false, so the
                                    // view is told no further page exists.
                                    view?.onStoreList(
                                        datas = datas,
                                        isLoadMore = (page + 1) < message.get("count_page").asInt
                                    )
                                }
                            }
                            else{
                                val responseType = object : TypeToken<ResponseMessageModel>(){}.type
                                // The non-200 body is decoded again as a ResponseMessageModel so
                                // its server message reaches onError.
                                onError(Gson().fromJson<ResponseMessageModel>(response.body(), responseType))
                            }
                        }
                        else{
                            // A 2xx status with an empty body is reported with a local string and
                            // code -1.
                            onFailed(ResponseMessageModel(false, c.getString(R.string.response_nullbody), -1))
                        }
                    }
                    else{
                        // Non-2xx statuses are reported without reading the error body.
                        onFailed(ResponseMessageModel(false, c.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // Any transport or conversion failure ends here; the throwable is dropped and
                    // only a fixed message reaches onFailed.
                    onFailed(ResponseMessageModel(false, c.getString(R.string.response_fail), -1))
                }
            })
        }
    }
    
    /**
     * Paging variant: a non-2xx status, empty body or non-200 code ends without any call to the
     * view or any error callback; a transport failure gives the view an empty last page.
     */
    fun doStoreKategoriSub2Paging(
        page: Int,
        id_sub: String
    ){
        // An unattached presenter skips the request entirely, as in the list method.
        ctx?.let { c->
            var dataResponse = RetrofitInstance.postService().doStoreList(
                language = readLang(c),
                limit = page,
                id_sub = id_sub
            )

            // A stored login switches to the authenticated endpoint
            readLogin(c)?.let { login->
                RetrofitInstance.postService().doStoreListAuth(
                    token = login.mytoken,
                    language = readLang(c),
                    limit = page,
                    id_sub = id_sub
                )
            }?.let { res->
                dataResponse = res
            }

            // Paging sends whichever request the login check chose, so a logged-in user pages
            // through the authenticated endpoint too.
            dataResponse.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        response.body()?.let { body->
                            if(body.get("code")?.asInt == 200){
                                val listType = object : TypeToken<List<StoreModel>>(){}.type
                                body.getAsJsonObject("message").let { message->
                                    val datas =Gson()
                                        .fromJson<List<StoreModel>>(message.getAsJsonArray("list"), listType)

                                    // The same page + 1 < count_page rule tells the view whether
                                    // to ask for the next page.
                                    view?.onStorePaging(
                                        datas = datas,
                                        isLoadMore = (page + 1) < message.get("count_page").asInt
                                    )
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onStorePaging(listOf(), false)
                }
            })
        }
    }
}
