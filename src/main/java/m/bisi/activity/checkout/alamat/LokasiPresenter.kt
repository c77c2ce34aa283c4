/*
 * Fetches province, city and district lists for address entry through Retrofit, sending successful
 * lists to an attached LokasiView and every other outcome to lambdas the caller supplies.
 * attachView must run before any request, because each request method reads the stored context and
 * does nothing without it. Each method reads the saved login token and language, enqueues a call,
 * and then sorts the reply into one of three outcomes. A body code of 200 becomes a LokasiModel
 * list, any other body code goes to onError, and HTTP errors, empty bodies and transport failures
 * go to onFailed with code -1.
 */
package m.bisi.activity.checkout.alamat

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

class LokasiPresenter {
    /**
     * Set by attachView and cleared by detach; success results are delivered through this
     * reference when the response arrives.
     */
    private var view: LokasiView? = null
    /**
     * While this is null, doProvince, doCity and doDistrict return without sending a request or
     * calling either lambda.
     */
    private var ctx: Context? = null

    /**
     * Must be called before any do* method; a later call replaces both the view and the context.
     */
    fun attachView(view: LokasiView, ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    /**
     * A reply already in flight after detach still reaches onError and onFailed, because each
     * callback captured the context locally. Only its success list is dropped, since view is read
     * again when the reply arrives.
     */
    fun detach(){
        view = null
        ctx = null
    }

    /**
     * Takes no filter and reports asynchronously: the province list goes to view.onProvince, and
     * problems go to the two lambdas.
     */
    fun doProvince(
        onError: (data: ResponseMessageModel) -> Unit,
        onFailed: (data: ResponseMessageModel) -> Unit
    ) {
        // The shadowing local ctx is captured by the callback below, so getString still works
        // after detach.
        ctx?.let { ctx ->
            val login = readLogin(ctx)

            // With no saved login, no request is made and neither lambda fires, so the caller
            // receives no signal at all.
            login?.let { user ->
                RetrofitInstance.postService()
                    .doProvince(
                        user.mytoken,
                        readLang(ctx)
                    )
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            // isSuccessful means an HTTP status of 200–299. A 404 or 500, for
                            // example, skips body parsing and reports response_null.
                            if (response.isSuccessful) {
                                // let is used only to name the nullable body; the explicit null
                                // check below chooses the branch.
                                response.body().let { json ->
                                    if (json != null) {
                                        // The API status sits inside the body, separate from the
                                        // HTTP status. An HTTP 200 whose body is {"code":401,...}
                                        // takes the error branch, and a body with no "code" key
                                        // compares null with 200 and also goes there.
                                        if (json.get("code")?.asInt == 200) {

                                            // An anonymous TypeToken keeps the element type, so
                                            // Gson builds List<LokasiModel> instead of a list of
                                            // untyped maps.
                                            val type =
                                                object : TypeToken<List<LokasiModel>>() {}.type
                                            // On this branch the "message" field is read as a JSON
                                            // array of location objects.
                                            val data = Gson()
                                                .fromJson<List<LokasiModel>>(json.getAsJsonArray("message"), type)

                                            // If the view was detached, view is null and the
                                            // parsed list is silently dropped.
                                            view?.onProvince(data)

                                        } else {
                                            val type =
                                                object : TypeToken<ResponseMessageModel>() {}.type
                                            // The whole body is mapped again as
                                            // ResponseMessageModel, so the server's own message
                                            // and code reach the caller unchanged.
                                            val errorResponses: ResponseMessageModel = Gson()
                                                .fromJson(response.body(), type)

                                            onError(errorResponses)
                                        }
                                    } else {
                                        // A 2xx response with an empty body is reported with the
                                        // response_nullbody text and code -1.
                                        onFailed(
                                            ResponseMessageModel(
                                                false,
                                                ctx.getString(R.string.response_nullbody),
                                                -1
                                            )
                                        )
                                    }
                                }
                            } else {

                                onFailed(
                                    ResponseMessageModel(
                                        false,
                                        ctx.getString(R.string.response_null),
                                        -1
                                    )
                                )
                            }
                        }

                        // Covers requests that never produced a usable response, such as
                        // connection errors. The Throwable is not forwarded; the caller sees only
                        // the generic response_fail text.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {

                            onFailed(
                                ResponseMessageModel(
                                    false,
                                    ctx.getString(R.string.response_fail),
                                    -1
                                )
                            )
                        }

                    })
            }
        }
    }

    /**
     * Uses the same flow as doProvince, with id_province sent as the filter; results go to
     * view.onCity.
     */
    fun doCity(
        id_province: Int,
        onError: (data: ResponseMessageModel) -> Unit,
        onFailed: (data: ResponseMessageModel) -> Unit
    ) {
        // A null context or missing login sends no request, exactly as in doProvince.
        ctx?.let { ctx ->
            val login = readLogin(ctx)

            login?.let { user ->
                RetrofitInstance.postService()
                    .doCity(
                        user.mytoken,
                        readLang(ctx),
                        id_province
                    )
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful) {
                                response.body().let { json ->
                                    if (json != null) {
                                        // The body "code" decides success here, as in doProvince,
                                        // so an HTTP 200 can still end in onError.
                                        if (json.get("code")?.asInt == 200) {

                                            val type =
                                                object : TypeToken<List<LokasiModel>>() {}.type
                                            val data = Gson()
                                                .fromJson<List<LokasiModel>>(json.getAsJsonArray("message"), type)

                                            // When detached, the city list is discarded while the
                                            // error lambdas still work.
                                            view?.onCity(data)

                                        } else {
                                            val type =
                                                object : TypeToken<ResponseMessageModel>() {}.type
                                            // A non-200 body code is parsed into
                                            // ResponseMessageModel and passed to onError.
                                            val errorResponses: ResponseMessageModel = Gson()
                                                .fromJson(response.body(), type)

                                            onError(errorResponses)
                                        }
                                    } else {
                                        onFailed(
                                            ResponseMessageModel(
                                                false,
                                                ctx.getString(R.string.response_nullbody),
                                                -1
                                            )
                                        )
                                    }
                                }
                            } else {

                                onFailed(
                                    ResponseMessageModel(
                                        false,
                                        ctx.getString(R.string.response_null),
                                        -1
                                    )
                                )
                            }
                        }

                        // A transport failure gives onFailed the response_fail text and code -1.
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {

                            onFailed(
                                ResponseMessageModel(
                                    false,
                                    ctx.getString(R.string.response_fail),
                                    -1
                                )
                            )
                        }

                    })
            }
        }
    }

    /**
     * Uses the same flow again, filtered by id_city; districts go to view.onDistrict.
     */
    fun doDistrict(
        id_city: Int,
        onError: (data: ResponseMessageModel) -> Unit,
        onFailed: (data: ResponseMessageModel) -> Unit
    ) {
        ctx?.let { ctx ->
            val login = readLogin(ctx)

            login?.let { user ->
                RetrofitInstance.postService()
                    .doDistrict(
                        user.mytoken,
                        readLang(ctx),
                        id_city
                    )
                    .enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful) {
                                response.body().let { json ->
                                    if (json != null) {
                                        // Success again depends on the body code being exactly
                                        // 200.
                                        if (json.get("code")?.asInt == 200) {

                                            val type =
                                                object : TypeToken<List<LokasiModel>>() {}.type
                                            val data = Gson()
                                                .fromJson<List<LokasiModel>>(json.getAsJsonArray("message"), type)

                                            // Delivered only while a view is attached.
                                            view?.onDistrict(data)

                                        } else {
                                            val type =
                                                object : TypeToken<ResponseMessageModel>() {}.type
                                            val errorResponses: ResponseMessageModel = Gson()
                                                .fromJson(response.body(), type)

                                            onError(errorResponses)
                                        }
                                    } else {
                                        onFailed(
                                            ResponseMessageModel(
                                                false,
                                                ctx.getString(R.string.response_nullbody),
                                                -1
                                            )
                                        )
                                    }
                                }
                            } else {

                                // Non-2xx HTTP statuses give response_null with code -1, the same
                                // as in the other two methods.
                                onFailed(
                                    ResponseMessageModel(
                                        false,
                                        ctx.getString(R.string.response_null),
                                        -1
                                    )
                                )
                            }
                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {

                            onFailed(
                                ResponseMessageModel(
                                    false,
                                    ctx.getString(R.string.response_fail),
                                    -1
                                )
                            )
                        }

                    })
            }
        }
    }
}
