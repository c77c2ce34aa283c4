/*
 * Requests the branch list over Retrofit in the language readLang reports and routes the result.
 * attachView must run before doBranch, since doBranch does nothing while no Context is stored;
 * detach clears both view and context. A body with code 200 goes to the view's onBranchList,
 * another code to onError, and a missing body, HTTP error or network failure to onFailed.
 */
package m.bisi.activity.branch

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

class BranchPresenter {
    private var ctx: Context? = null
    private var view: BranchView? = null

    fun attachView(view: BranchView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        this.view = null
        this.ctx = null
    }

    fun doBranch(
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ) {
        ctx?.let {
            RetrofitInstance.postService().doBranchList(readLang(it))
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                // A missing or non-200 code takes the else branch; for example
                                // code 404 is parsed as a ResponseMessageModel and passed to
                                // onError.
                                if (body["code"]?.asInt == 200) {
                                    val type = object : TypeToken<List<BranchModel>>(){}.type
                                    // TypeToken keeps the List<BranchModel> element type through
                                    // erasure, so Gson builds BranchModel objects from the message
                                    // array.
                                    val datas = Gson().fromJson<List<BranchModel>>(body.getAsJsonArray("message"), type)
                                    // The view is nullable, so a result arriving after detach is
                                    // dropped.
                                    view?.onBranchList(datas)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>(){}.type
                                    val datas: ResponseMessageModel = Gson().fromJson(response.body(), type)
                                    onError(datas)
                                }
                            } else {
                                // A -1 code with a string resource's text marks failures raised here
                                // rather than by the server.
                                onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            // Reached for a non-2xx HTTP status.
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_null), -1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // Network or conversion errors arrive here instead of onResponse.
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail), -1))
                    }
                })
        }
    }
}
