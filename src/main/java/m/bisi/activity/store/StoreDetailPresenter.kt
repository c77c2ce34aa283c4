/*
 * Fetches one product's detail from the store service, logs a Firebase view_item event for it and
 * hands the parsed StoreModel to the attached view. attachView must run before doDetailStore,
 * because the request needs the stored Context for the login token, the language and the error
 * strings. detach clears both references, so a response that arrives later still logs analytics
 * but no longer reaches the view. Server-reported errors go to onError, while non-2xx responses,
 * empty bodies and transport failures go to onFailed with code -1.
 */
package m.bisi.activity.store

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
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

class StoreDetailPresenter {
    private var view : StoreDetailView? = null
    private var ctx: Context? = null

    fun attachView(view: StoreDetailView, ctx: Context){
        this.view = view
        this.ctx = ctx
    }

    fun detach(){
        view = null
        ctx = null
    }

    fun doDetailStore(
        product_id: String,
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ) {
        // Copying the field into a local lets the null check hold and keeps this Context for the
        // callbacks even if detach runs first; without a Context nothing is sent and no callback
        // fires.
        val ctx = ctx
        if (ctx != null){
            val read = readLogin(ctx)
            // When readLogin returns null, the method ends silently, and neither onError nor
            // onFailed is called.
            if (read != null){
                RetrofitInstance.postService().doStoreDetail(
                    read.mytoken,
                    readLang(ctx),
                    product_id
                ).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (response.isSuccessful) {
                            val jsResponse = response.body()
                            if (jsResponse != null) {
                                val statusResponse = jsResponse["code"]
                                // Success needs both an HTTP 2xx status and a body "code" of 200;
                                // a missing or different code goes to onError.
                                if (statusResponse != null && statusResponse.asInt == 200) {
                                    // The product object sits under the body's "message" field.
                                    val json = jsResponse.getAsJsonObject("message")
                                    val model = Gson().fromJson<StoreModel>(
                                        json,
                                        object : TypeToken<StoreModel>() {}.type
                                    )

                                    // Log the view_item analytics event for this product
                                    val itemAnal = Bundle()
                                    itemAnal.putString(FirebaseAnalytics.Param.ITEM_ID,model.id.toString())
                                    itemAnal.putString(FirebaseAnalytics.Param.ITEM_NAME,model.judul)
                                    // The category path is built only when both the subcategory
                                    // and its parent exist. For example, parent "A" and child "B"
                                    // give "A>B>", with a trailing separator; otherwise
                                    // ITEM_CATEGORY is omitted.
                                    var itemCategory = ""
                                    if (model.subcategory != null){
                                        if (model.subcategory!!.category != null)
                                            itemCategory = model.subcategory!!.category!!.judul+">"+model.subcategory!!.judul+">"
                                    }
                                    if (itemCategory != "")
                                        itemAnal.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,itemCategory)
                                    itemAnal.putString(FirebaseAnalytics.Param.ITEM_VARIANT,"katalog")
                                    // The price is only sent when harga_publish is non-null, and
                                    // the same value is also used as the event VALUE below.
                                    if (model.harga_publish !=  null)
                                        itemAnal.putDouble(FirebaseAnalytics.Param.PRICE,model.harga_publish!!.toDouble())
                                    val paramsAnal = Bundle()
                                    paramsAnal.putString(FirebaseAnalytics.Param.CURRENCY,"IDR")
                                    if (model.harga_publish !=  null)
                                        paramsAnal.putDouble(FirebaseAnalytics.Param.VALUE,model.harga_publish!!.toDouble())
                                    // The single item bundle is wrapped in a one-element ITEMS
                                    // array.
                                    paramsAnal.putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf(itemAnal))
                                    FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.VIEW_ITEM,paramsAnal)

                                    // Analytics is logged before the view is notified, and the
                                    // view call is a no-op once detached.
                                    view?.onDetailStore(model)
                                }
                                else {
                                    // The whole body is parsed as ResponseMessageModel, not just
                                    // its "message" field.
                                    val data = Gson().fromJson<ResponseMessageModel>(
                                        response.body(),
                                        object : TypeToken<ResponseMessageModel>() {}.type
                                    )
                                    onError(data)
                                }
                            }
                            else {
                                // An HTTP success with an empty body is reported as a failure with
                                // code -1.
                                onFailed(ResponseMessageModel(false,ctx.getString(R.string.response_nullbody),-1))
                            }
                        }
                        else {
                            // The body of a non-2xx response is ignored, and only a generic
                            // message is passed on.
                            onFailed(ResponseMessageModel(false,ctx.getString(R.string.response_null),-1))
                        }
                    }

                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // The Throwable is discarded, and every transport failure yields the same
                        // message with code -1.
                        onFailed(ResponseMessageModel(false,ctx.getString(R.string.response_fail),-1))
                    }

                })
            }
        }
    }

}
