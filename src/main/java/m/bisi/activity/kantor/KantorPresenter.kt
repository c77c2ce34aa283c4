/*
 * Fetches the marketing-office list for the current language and hands it to an attached
 * KantorView. attachView must come before doKantor, because the request is not sent without a
 * context. detach clears both references, so a response that arrives later reaches no view.
 */
package m.bisi.activity.kantor

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import m.bisi.http.RetrofitInstance
import m.bisi.readLang

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KantorPresenter {
    private var view: KantorView? = null
    private var ctx: Context? = null

    fun attachView(view: KantorView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doKantor() {
        // Like doBranch, but only a code-200 list reaches the view; no result leaves the spinner.
        ctx?.let {
            RetrofitInstance.postService().doKantorList(readLang(it))
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        val body = response.body()
                        if (response.isSuccessful && body != null && body["code"]?.asInt == 200) {
                            // The TypeToken keeps the List<KantorModel> element type, which
                            // generic erasure would otherwise lose when Gson parses the "message"
                            // array.
                            val type = object : TypeToken<List<KantorModel>>(){}.type
                            view?.onKantor(Gson().fromJson<List<KantorModel>>(body.getAsJsonArray("message"), type))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {}
                })
        }
    }
}
