/*
 * Fetches one detail record for the attached view and routes the answer to one of three outlets.
 * attachView stores the view and context that doBudidayaDetail needs, and detach clears them. A
 * body whose code is 200 has its message object parsed and handed to the view. Any other code goes
 * to onError, parsed from the whole body. An empty body, a non-2xx status or a transport failure
 * goes to onFailed with a locally built message. onError and onFailed are the caller's lambdas
 * rather than view methods, so detach does not silence them once the request is enqueued.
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

class BudidayaDetailPresenter {
    /**
     * Both fields are set by attachView and nulled by detach.
     */
    private var view : BudidayaDetailView? = null
    private var ctx :Context? = null

    fun attachView(view :BudidayaDetailView,ctx :Context){
        this.view = view
        this.ctx  = ctx
    }

    fun detach(){
        this.view =null
        this.ctx = null
    }

    fun doBudidayaDetail(
        id_budidaya: String,
        onError :(err: ResponseMessageModel) ->Unit,
        onFailed :(err :ResponseMessageModel)->Unit
    ){
        // Without an attached context the call does nothing, and no callback ever runs.
        ctx?.let {
            RetrofitInstance.postService()
                .doBudidayaDetail(
                    readLang(it),
                    id_budidaya
                )
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (response.isSuccessful) {
                            val responseBody = response.body()
                            if (responseBody != null) {
                                // A missing code field yields null rather than 200, so such a body
                                // takes the error branch.
                                if (responseBody["code"]?.asInt == 200) {
                                    val type =
                                        object : TypeToken<BudidayaModel>() {}.type
                                    // Only the message object is mapped onto BudidayaModel. The
                                    // view?. call drops the result if detach ran first.
                                    view?.onBudidayaDetail(
                                        Gson().fromJson(
                                            responseBody.getAsJsonObject("message"),
                                            type
                                        )
                                    )
                                } else {
                                    val type =
                                        object : TypeToken<ResponseMessageModel>() {}.type
                                    // Here the whole body, not its message field, is parsed as
                                    // ResponseMessageModel.
                                    onError(
                                        Gson().fromJson(response.body(), type)
                                    )
                                }
                            } else {
                                // Locally built failures carry a string resource's text and -1. The
                                // resource tells empty body, non-2xx and transport failure apart.
                                onFailed(
                                    ResponseMessageModel(
                                        false,
                                        it.getString(R.string.response_nullbody),
                                        -1
                                    )
                                )
                            }
                        } else {
                            // Reached on a non-2xx HTTP status; the error body is not read.
                            onFailed(
                                ResponseMessageModel(
                                    false,
                                    it.getString(R.string.response_null),
                                    -1
                                )
                            )
                        }
                    }

                    // The throwable is not passed on; only the response_fail text reaches the
                    // caller.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(
                            ResponseMessageModel(
                                false,
                                it.getString(R.string.response_fail),
                                -1
                            )
                        )
                    }
                })
        }
    }
}
