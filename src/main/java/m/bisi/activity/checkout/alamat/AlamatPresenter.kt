/*
 * Fetches the logged-in user's saved addresses and hands them to the attached view. attachView
 * must run first, because doAlamats does nothing while ctx is null or no login is stored. detach
 * clears both references, so a late success callback skips the view. Results go three ways: a
 * parsed list to view.onAlamats, a server-side error to onError, and empty-body or transport
 * problems to onFailed with code -1.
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

class AlamatPresenter {

    private var view: AlamatView? = null
    private var ctx: Context? = null

    fun attachView(view: AlamatView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doAlamats(onError: (model: ResponseMessageModel) -> Unit, onFailed: (model: ResponseMessageModel) -> Unit) {
        ctx?.let { ct ->
            readLogin(ct)?.let { login ->
                RetrofitInstance.postService().doAlamats(login.mytoken, readLang(ct)).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            response.body()?.also { json ->
                                if (json.get("code")?.asInt == 200) {
                                    // The TypeToken keeps the List element type so Gson builds
                                    // AlamatModel objects.
                                    val listType = object : TypeToken<List<AlamatModel>>() {}.type
                                    val datas: List<AlamatModel> = Gson().fromJson(json.getAsJsonArray("message"), listType)
                                    view?.onAlamats(datas)
                                } else {
                                    // A non-200 body is parsed as a ResponseMessageModel and
                                    // passed on unchanged.
                                    onError(Gson().fromJson(response.body(), object : TypeToken<ResponseMessageModel>() {}.type))
                                }
                            } ?: onFailed(ResponseMessageModel(false, ct.getString(R.string.response_nullbody), -1))
                        } else onFailed(ResponseMessageModel(false, ct.getString(R.string.response_null), -1))
                    }

                    // The Throwable is dropped, and only a localized message reaches the caller.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ct.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }
}
