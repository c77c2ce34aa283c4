/*
 * Loads garden item lists, top-product lists and category lists from the HTTP service and hands
 * the parsed pages to an attached HomeGardenView. attachView must come first: every request method
 * does nothing while ctx is null, and detach clears both references so that late replies reach no
 * view. Each request builds an anonymous call, swaps it for the token-bearing variant when
 * readLogin returns a login, and enqueues it asynchronously. A reply with code 200 has its message
 * list parsed with Gson into models plus a load-more flag. The List methods report other outcomes
 * through the caller's onError and onFailed lambdas, while the Paging methods talk only to the
 * view.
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

class HomeGardenPresenter {

    /**
     * Receives parsed results; while null, the safe calls drop every result.
     */
    private var view : HomeGardenView? = null
    /**
     * Source of the language, the login and string resources; all request methods skip their work
     * while this is null.
     */
    private var ctx : Context? = null

    /**
     * Must be called before any request, since the requests read both fields at the moment they
     * start.
     */
    fun attachView(v : HomeGardenView, ctx : Context){
        this.view = v
        this.ctx = ctx
    }

    /**
     * An already enqueued call still completes, but its view callbacks are skipped; onError and
     * onFailed still fire, and getString still works, because the callback holds the Context
     * captured when the request started.
     */
    fun detach(){
        view = null
        ctx = null
    }

    /**
     * Loads one zero-based page of items for idKategori; the argument that doTopHomeGardenList
     * fills with pageTop is fixed at 0 here.
     */
    fun doHomeGardenList(idKategori : Int, page : Int, onError : (ResponseMessageModel) -> Unit, onFailed : (ResponseMessageModel) -> Unit){
        // apply makes the Context the receiver, so readLang, readLogin and getString below all use
        // the Context as it was when the request began.
        ctx?.apply {
            var call = RetrofitInstance.postService().doHomeGardenList(readLang(this),idKategori,page,0)
            var login = readLogin(this)
            if(login != null){
                // The anonymous call built above is discarded unsent when a login exists; only one
                // of the two is ever enqueued.
                call = RetrofitInstance.postService().doHomeGardenListAuth(login.mytoken,readLang(this),idKategori,page,0)
            }
            // Outcomes: HTTP success with a body and code 200 goes to the view; a body with any
            // other or missing code goes to onError; a null body, a non-2xx status or a transport
            // error go to onFailed with false, -1 and a distinct string resource.
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        var resp = response.body()
                        if(resp != null){
                            val code = resp.get("code")
                            // A missing code field takes the error branch, the same as a non-200
                            // one.
                            if(code != null && code.asInt == 200){
                                // The anonymous TypeToken subclass keeps the List<GardenModel>
                                // element type at runtime, so Gson builds GardenModel objects
                                // rather than generic maps.
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val obj = resp.getAsJsonObject("message")
                                var datas = Gson().fromJson<List<GardenModel>>(obj.getAsJsonArray("list"),type)
                                // page counts from zero: with count_page 3, page 0 gives 1 < 3
                                // (more to load) and page 2 gives 3 < 3 (last page).
                                var isLoadMore = (page + 1) < obj.get("count_page").asInt
                                view?.onHomeGardenList(datas,isLoadMore)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                // The whole body, not its message object, is parsed as the error
                                // model passed to onError.
                                var rm = Gson().fromJson<ResponseMessageModel>(response.body(),type)
                                onError.invoke(rm)
                            }
                        } else {
                            // The HTTP status was a success but no body could be read.
                            onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_nullbody),-1))
                        }
                    } else {
                        // A non-2xx HTTP status; its error body is not inspected.
                        onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_null),-1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // A network or conversion error, where no HTTP response exists.
                    onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_fail),-1))
                }

            })
        }
    }

    /**
     * Sends the same request as doHomeGardenList but delivers to onHomeGardenPaging. A transport
     * failure gives an empty last page; non-200 codes, empty bodies and HTTP errors produce no
     * callback at all.
     */
    fun doHomeGardenPaging(idKategori : Int, page : Int){
        ctx?.apply {
            var call = RetrofitInstance.postService().doHomeGardenList(readLang(this),idKategori,page,0)
            var login = readLogin(this)
            if(login != null){
                call = RetrofitInstance.postService().doHomeGardenListAuth(login.mytoken,readLang(this),idKategori,page,0)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        var resp = response.body()
                        if(resp != null){
                            val code = resp.get("code")
                            if(code != null && code.asInt == 200){
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val obj = resp.getAsJsonObject("message")
                                var datas = Gson().fromJson<List<GardenModel>>(obj.getAsJsonArray("list"),type)
                                var isLoadMore = (page + 1) < obj.get("count_page").asInt
                                // Only this branch reaches the view, so a page that fails on the
                                // server leaves the view waiting with no callback.
                                view?.onHomeGardenPaging(datas,isLoadMore)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // An empty list with false tells the view that no more pages follow, so it can
                    // stop requesting.
                    view?.onHomeGardenPaging(listOf(), false)
                }

            })
        }
    }

    /**
     * Loads one zero-based page of top products, with the main page fixed at 0 and pageTop in the
     * second page position; error routing matches doHomeGardenList.
     */
    fun doTopHomeGardenList(idKategori : Int, pageTop : Int, onError : (ResponseMessageModel) -> Unit, onFailed : (ResponseMessageModel) -> Unit){
        ctx?.apply {
            var call : Call<JsonObject>
            // Example: idKategori 5 sends doHomeGardenList(lang, 5, 0, pageTop), while 0 or any
            // negative value sends doHomeGardenKategoriList(lang, 0, pageTop).
            if(idKategori > 0){
                call = RetrofitInstance.postService().doHomeGardenList(readLang(this),idKategori,0,pageTop)
                var login = readLogin(this)
                if(login != null){
                    call = RetrofitInstance.postService().doHomeGardenListAuth(login.mytoken,readLang(this),idKategori,0,pageTop)
                }
            } else {
                call = RetrofitInstance.postService().doHomeGardenKategoriList(readLang(this),0,pageTop)
                var login = readLogin(this)
                if(login != null){
                    call = RetrofitInstance.postService().doHomeGardenKategoriListAuth(login.mytoken,readLang(this),0,pageTop)
                }
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        var resp = response.body()
                        if(resp != null){
                            val code = resp.get("code")
                            if(code != null && code.asInt == 200){
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val obj = resp.getAsJsonObject("message")
                                // top_produk is parsed as GardenModel on both endpoints.
                                var datas = Gson().fromJson<List<GardenModel>>(obj.getAsJsonArray("top_produk"),type)
                                // The top-product page count is read from count_page_top, separate
                                // from count_page; pageTop 1 with count_page_top 2 gives 2 < 2,
                                // the last page.
                                var isLoadMore = (pageTop + 1) < obj.get("count_page_top").asInt
                                view?.onTopHomeGardenList(datas,isLoadMore)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                var rm = Gson().fromJson<ResponseMessageModel>(response.body(),type)
                                onError.invoke(rm)
                            }
                        } else {
                            onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_nullbody),-1))
                        }
                    } else {
                        onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_null),-1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_fail),-1))
                }

            })
        }
    }

    /**
     * The paging form of doTopHomeGardenList, with the same endpoint choice by idKategori.
     * A transport failure gives an empty last page; anything else other than a 200 code with a body
     * is silently dropped.
     */
    fun doTopHomeGardenPaging(idKategori : Int, pageTop : Int){
        ctx?.apply {
            var call : Call<JsonObject>
            // The same endpoint choice as doTopHomeGardenList, so paging stays on the endpoint
            // that served the first page as long as the caller passes the same idKategori.
            if(idKategori > 0){
                call = RetrofitInstance.postService().doHomeGardenList(readLang(this),idKategori,0,pageTop)
                var login = readLogin(this)
                if(login != null){
                    call = RetrofitInstance.postService().doHomeGardenListAuth(login.mytoken,readLang(this),idKategori,0,pageTop)
                }
            } else {
                call = RetrofitInstance.postService().doHomeGardenKategoriList(readLang(this),0,pageTop)
                var login = readLogin(this)
                if(login != null){
                    call = RetrofitInstance.postService().doHomeGardenKategoriListAuth(login.mytoken,readLang(this),0,pageTop)
                }
            }
            call.enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        var resp = response.body()
                        if(resp != null){
                            val code = resp.get("code")
                            if(code != null && code.asInt == 200){
                                val type = object : TypeToken<List<GardenModel>>() {}.type
                                val obj = resp.getAsJsonObject("message")
                                var datas = Gson().fromJson<List<GardenModel>>(obj.getAsJsonArray("top_produk"),type)
                                var isLoadMore = (pageTop + 1) < obj.get("count_page_top").asInt
                                view?.onTopHomeGardenPaging(datas,isLoadMore)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // An empty final page is the only view callback for a failure here.
                    view?.onTopHomeGardenPaging(listOf(), false)
                }

            })
        }
    }

    /**
     * Loads one zero-based page of categories, with page in the first page position and the second
     * fixed at 0, and parses message.list into GardenKategoriModel objects.
     */
    fun doHomeGardenKategoriList(page : Int, onError : (ResponseMessageModel) -> Unit, onFailed : (ResponseMessageModel) -> Unit){
        ctx?.apply {
            var call = RetrofitInstance.postService().doHomeGardenKategoriList(readLang(this),page,0)
            var login = readLogin(this)
            if(login != null){
                call = RetrofitInstance.postService().doHomeGardenKategoriListAuth(login.mytoken,readLang(this),page,0)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        var resp = response.body()
                        if(resp != null){
                            val code = resp.get("code")
                            if(code != null && code.asInt == 200){
                                // The element type differs from the item lists: categories become
                                // GardenKategoriModel.
                                val type = object : TypeToken<List<GardenKategoriModel>>() {}.type
                                val obj = resp.getAsJsonObject("message")
                                var datas = Gson().fromJson<List<GardenKategoriModel>>(obj.getAsJsonArray("list"),type)
                                // Uses the same count_page test as the item list; page 0 with
                                // count_page 1 gives 1 < 1, so no further page.
                                var isLoadMore = (page + 1) < obj.get("count_page").asInt
                                view?.onHomeGardenKategoriList(datas,isLoadMore)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                var rm = Gson().fromJson<ResponseMessageModel>(response.body(),type)
                                onError.invoke(rm)
                            }
                        }else{
                            onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_nullbody),-1))
                        }
                    } else {
                        onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_null),-1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed.invoke(ResponseMessageModel(false, getString(R.string.response_fail),-1))
                }

            })
        }
    }

    /**
     * The paging form of doHomeGardenKategoriList. Only a 200 reply reaches the view with data; a
     * transport failure gives an empty last page, and everything else is dropped.
     */
    fun doHomeGardenKategoriPaging(page : Int){
        ctx?.apply {
            var call = RetrofitInstance.postService().doHomeGardenKategoriList(readLang(this),page,0)
            var login = readLogin(this)
            if(login != null){
                call = RetrofitInstance.postService().doHomeGardenKategoriListAuth(login.mytoken,readLang(this),page,0)
            }
            call.enqueue(object : Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if(response.isSuccessful){
                        var resp = response.body()
                        if(resp != null){
                            val code = resp.get("code")
                            if(code != null && code.asInt == 200){
                                val type = object : TypeToken<List<GardenKategoriModel>>() {}.type
                                val obj = resp.getAsJsonObject("message")
                                var datas = Gson().fromJson<List<GardenKategoriModel>>(obj.getAsJsonArray("list"),type)
                                var isLoadMore = (page + 1) < obj.get("count_page").asInt
                                // The flag uses the page this call was made with, so callers must
                                // pass page numbers in step.
                                view?.onHomeGardenKategoriPaging(datas,isLoadMore)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // An empty final page, with no error message, is all the view learns of a
                    // transport failure.
                    view?.onHomeGardenKategoriPaging(listOf(), false)
                }
            })
        }
    }

}
