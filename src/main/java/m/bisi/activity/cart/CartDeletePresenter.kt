/*
 * Sends a request to remove one product from the current transaction's cart. On success it logs a
 * remove-from-cart analytics event and passes the same item back to the attached view. attachView
 * must be called before doCartDelete, or ctx is null and the call does nothing. The reply takes
 * one of three paths. A body code of 200 goes to the view. Any other code is parsed into a
 * ResponseMessageModel for onError. HTTP errors, a null body or a network failure reach onFailed
 * with a local message and code -1.
 */
package m.bisi.activity.cart

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readIdTransaksi
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CartDeletePresenter{
    /**
     * Nullable so detach can drop the Context. The network callback keeps the reference it
     * captured when doCartDelete ran.
     */
    private var ctx:Context? = null
    var view: CartDeleteView? = null

    fun attachView(ctx:Context, view: CartDeleteView){
        this.ctx = ctx
        this.view = view
    }
    fun detach(){
        this.ctx = null
        this.view = null
    }
    /**
     * Both callbacks get a ResponseMessageModel: onError gets the server's own message, onFailed
     * gets one built here with code -1. If no context is attached or readLogin gives null, no
     * request is sent and no callback runs.
     */
    fun doCartDelete(cartModel : CartModel,
                     onError : (ResponseMessageModel)->Unit,
                     onFailed : (ResponseMessageModel)-> Unit){
        ctx?.let { ctx ->
            readLogin(ctx)?.let { model ->
                RetrofitInstance.postService().doCartDelete(
                    model.mytoken, readLang(ctx),
                    readIdTransaksi(ctx),
                    cartModel.id_produk, cartModel.from
                ).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // isSuccessful covers only HTTP 2xx. A 2xx reply whose body "code" is not
                        // 200, or has no "code" field, still goes to onError.
                        if (response.isSuccessful){
                            // also returns the body itself, so the elvis fallback below runs only
                            // when body() is null.
                            response.body()?.also { json ->
                                if (json.get("code")?.asInt == 200){
                                    val paramsBundle = Bundle()
                                    paramsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, cartModel.product.id.toString())
                                    paramsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cartModel.product.nama)
                                    cartModel.product.product_category?.let {
                                        paramsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it.nama)
                                    }
                                    // ITEM_VARIANT carries the same from value that was sent with
                                    // the delete request.
                                    paramsBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, cartModel.from)
                                    cartModel.product.harga_publish?.let {
                                        paramsBundle.putDouble(FirebaseAnalytics.Param.PRICE, it.toDouble())
                                    }
                                    // Bundle(paramsBundle) copies the item fields, so QUANTITY is
                                    // added only to the copy placed in ITEMS.
                                    val paramsBundleItems = Bundle(paramsBundle)
                                    paramsBundleItems.putLong(FirebaseAnalytics.Param.QUANTITY, cartModel.qty.toLong())
                                    val paramsBundleFirebaseAnalytics = Bundle()
                                    // The event is logged only when harga_publish is not null,
                                    // because VALUE needs a price. For example, qty 3 at price
                                    // 15000 gives a VALUE of 45000.0.
                                    cartModel.product.harga_publish?.let {
                                        paramsBundleFirebaseAnalytics.putString(FirebaseAnalytics.Param.CURRENCY, "IDR")
                                        paramsBundleFirebaseAnalytics.putDouble(FirebaseAnalytics.Param.VALUE, cartModel.qty.toLong().toDouble() * it.toDouble())
                                        paramsBundleFirebaseAnalytics.putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf(paramsBundleItems))
                                        FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, paramsBundleFirebaseAnalytics)
                                    }
                                    // The view gets this same object, so it sees qty as 0 after a
                                    // successful delete; the event above logs the removed quantity.
                                    cartModel.qty = 0
                                    // Runs whether or not the event was logged. After detach, view
                                    // is null and this call is skipped.
                                    view?.onCartDelete(cartModel)
                                }
                                else{
                                    // The whole non-200 body is mapped onto ResponseMessageModel,
                                    // not just one field.
                                    val _err_message_model = object : TypeToken<ResponseMessageModel>(){}.type
                                    onError(Gson().fromJson(response.body(), _err_message_model))
                                }
                            } ?: onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                        }
                        else{
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                        }
                    }
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // t is not passed on, so the caller sees only the response_fail text.
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }
}
