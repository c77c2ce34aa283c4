/*
 * Fetches HTML text for CompanyProfileView through the Retrofit post service, sending only the
 * language and no login token. attachView must run before doCompanyProfile, because without a
 * context no request is made. A body whose code is 200 passes its "message" string to the view.
 * Any other code is parsed into a ResponseMessageModel for onError. An empty body, an HTTP error
 * status or a network failure each build a ResponseMessageModel with code -1 for onFailed.
 */
package m.bisi.activity.companyprofile

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.readLang
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CompanyProfilePresenter {
    private var ctx: Context? = null
    private var view: CompanyProfileView? = null

    fun attachView(view: CompanyProfileView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doCompanyProfile(onError: (ResponseMessageModel) -> Unit, onFailed: (ResponseMessageModel) -> Unit) {
        // With no attached context, nothing is sent and neither callback fires.
        ctx?.let { ctx ->
            RetrofitInstance.postService().doCompanyProfile(readLang(ctx)).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val json = response.body()
                        if (json != null) {
                            // A missing "code" yields null, which is not 200, so it is handled as
                            // a server error.
                            if (json.get("code")?.asInt == 200) {
                                // "message" must be a JSON string here, and it is passed on whole
                                // as the HTML for the WebView.
                                val datas = json.get("message").asString
                                // After detach the view is null and the result is discarded.
                                view?.onCompanyProfile(datas)
                            } else {
                                val type = object : TypeToken<ResponseMessageModel>() {}.type
                                // The whole body is mapped onto ResponseMessageModel to carry the
                                // server's own message.
                                val error: ResponseMessageModel = Gson().fromJson(response.body(), type)
                                onError(error)
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                        }
                    } else {
                        // Reached for any non-2xx HTTP status; the error body is not read.
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                    }
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    // ctx is the value captured by let, so it stays usable even if detach ran
                    // while the request was in flight.
                    onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                }
            })
        }
    }

}
