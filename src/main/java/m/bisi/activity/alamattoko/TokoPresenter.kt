/*
 * Fetches store lists, provinces and cities from the post service and passes the parsed results to
 * an attached view. A caller first calls attachView to store the context and view. Each fetch
 * method then reads the language through readLang, enqueues an async Retrofit call and, when the
 * body's "code" is 200, uses Gson to parse the "message" payload into TokoModel or LokasiModel
 * lists. A non-200 code goes to onError as the whole body decoded into ResponseMessageModel.
 * Non-2xx responses, null bodies and transport failures go to onFailed with a localized string and
 * code -1.
 */
package m.bisi.activity.alamattoko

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

class TokoPresenter {

    /**
     * Nullable so that detach can drop it. While it is null, every fetch method returns without
     * sending a request.
     */
    private var ctx: Context? = null
    /**
     * Read when a callback runs, not when the request starts, so a response that arrives after
     * detach is not delivered to the view.
     */
    private var view: TokoView? = null

    /**
     * Must be called before any fetch. Calling it again replaces both references.
     */
    fun attachView(ctx: Context, view: TokoView){
        this.ctx  = ctx
        this.view = view
    }

    /**
     * Loads one page of stores for a province and city. The view's second argument says whether a
     * later page exists.
     */
    fun doTokoList(
        page: Int,
        province: String,
        city: String,
        onError: (model: ResponseMessageModel) -> Unit,
        onFailed: (model: ResponseMessageModel) -> Unit,
    ){
        // The lambda's it captures the context as it is now, so callbacks keep using it for
        // strings even after detach clears the field.
        ctx?.let { it ->
            RetrofitInstance.postService().doTokoList(readLang(it), page, province, city ).enqueue(object: Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val rsJsonBody = response.body()
                        if (rsJsonBody != null) {
                            // A missing "code" gives null, which is not 200, so such a body takes
                            // the error branch.
                            if (rsJsonBody.get("code")?.asInt == 200) {
                                // The anonymous TypeToken subclass keeps the generic
                                // List<TokoModel> type, which Gson needs despite type erasure.
                                val listType = object : TypeToken<List<TokoModel>>() {}.type
                                // Here "message" is an object holding "list" and "count_page",
                                // unlike the province and city replies, where it is an array.
                                val message = rsJsonBody.getAsJsonObject("message")

                                val list: List<TokoModel> =
                                    Gson().fromJson(message.getAsJsonArray("list"), listType)

                                // Example: page 0 with count_page 3 gives 1 < 3, true; page 2
                                // gives 3 < 3, false, so no more loading.
                                view?.onTokoList(list, page + 1 < message["count_page"].asInt)
                            } else {
                                // The same body is decoded again as ResponseMessageModel, so the
                                // server's own message reaches onError.
                                val rsMessage = Gson().fromJson<ResponseMessageModel>(
                                        response.body(),
                                        object : TypeToken<ResponseMessageModel>() {}.type
                                    )
                                onError.invoke(rsMessage)
                            }
                        } else {
                            // A successful status with an empty body is reported as a failure, not
                            // as a server error.
                            onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        // Any non-2xx status ends here without reading the error body.
                        onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                }
            })
        }
    }

    /**
     * Same request as doTokoList, but the result goes to onTokoPaging and there are no error
     * callbacks.
     */
    fun doTokoPaging(
        page: Int,
        province: String,
        city: String
    ){
        ctx?.let { it ->
            RetrofitInstance.postService().doTokoList(readLang(it), page, province, city ).enqueue(object: Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        response.body()?.let { rsJsonBody ->
                            if (rsJsonBody.get("code")?.asInt == 200) {
                                val listType = object : TypeToken<List<TokoModel>>() {}.type
                                val message = rsJsonBody.getAsJsonObject("message")

                                val list: List<TokoModel> =
                                    Gson().fromJson(message.getAsJsonArray("list"), listType)

                                // Uses the same rule as doTokoList: more pages exist while page +
                                // 1 is below count_page.
                                view?.onTokoPaging(list, page + 1 < message["count_page"].asInt)
                            }
                        }
                    }
                }

                // Paging reports nothing on non-2xx status, null body or a code other than 200. A
                // network failure gives an empty last page, so the view hides its spinner.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    view?.onTokoPaging(listOf(), false)
                }
            })
        }
    }

    /**
     * Loads the province list, which the view receives through onProvince.
     */
    fun doProvince(
        onError: (model: ResponseMessageModel) -> Unit,
        onFailed: (model: ResponseMessageModel) -> Unit){
        ctx?.let { it ->
            RetrofitInstance.postService().doTokoProvince(readLang(it)).enqueue(object: Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val rsJsonBody = response.body()
                        if (rsJsonBody != null) {
                            if (rsJsonBody.get("code")?.asInt == 200) {
                                val listType = object : TypeToken<List<LokasiModel>>() {}.type
                                // For provinces, "message" is the array itself, so it is parsed
                                // directly with no "list" wrapper.
                                val message = rsJsonBody.getAsJsonArray("message")

                                val list: List<LokasiModel> =
                                    Gson().fromJson(message, listType)

                                view?.onProvince(list)
                            } else {
                                val rsMessage = Gson().fromJson<ResponseMessageModel>(
                                    response.body(),
                                    object : TypeToken<ResponseMessageModel>() {}.type
                                )
                                onError.invoke(rsMessage)
                            }
                        } else {
                            onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                }
            })
        }
    }

    /**
     * Loads the cities of idProvince. The flow is the same as doProvince, and the result goes to
     * onCity.
     */
    fun doCity(
        idProvince: Int,
        onError: (model: ResponseMessageModel) -> Unit,
        onFailed: (model: ResponseMessageModel) -> Unit){
        ctx?.let { it ->
            RetrofitInstance.postService().doTokoCity(readLang(it), idProvince).enqueue(object: Callback<JsonObject>{
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val rsJsonBody = response.body()
                        if (rsJsonBody != null) {
                            if (rsJsonBody.get("code")?.asInt == 200) {
                                val listType = object : TypeToken<List<LokasiModel>>() {}.type
                                val message = rsJsonBody.getAsJsonArray("message")

                                val list: List<LokasiModel> =
                                    Gson().fromJson(message, listType)

                                view?.onCity(list)
                            } else {
                                val rsMessage = Gson().fromJson<ResponseMessageModel>(
                                    response.body(),
                                    object : TypeToken<ResponseMessageModel>() {}.type
                                )
                                onError.invoke(rsMessage)
                            }
                        } else {
                            onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed.invoke(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                }
            })
        }
    }

    /**
     * Requests already in flight are not cancelled: their callbacks still run and can still invoke
     * onError or onFailed, but they skip the view.
     */
    fun detach(){
        ctx = null
        view = null
    }
}
