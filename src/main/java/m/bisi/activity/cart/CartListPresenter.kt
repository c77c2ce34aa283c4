/*
 * Loads the current transaction's cart from the server, logs a view-cart analytics event
 * summarising it, and hands the parsed list to the attached view. It follows the same attach, call
 * and detach order as the delete presenter, with the same split into view, onError and onFailed. A
 * server code of 403 also clears the stored login and the push notification state before onError
 * runs. firebaseAnalyticsBeginCheckout applies the same per-item bundle building to a list the
 * caller supplies, without sending a request.
 */
package m.bisi.activity.cart

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.pusher.pushnotifications.PushNotifications
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readIdTransaksi
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.saveLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CartListPresenter{
    private var ctx:Context? = null
    var view: CartListView? = null

    fun attachView(ctx: Context, view: CartListView){
        this.ctx = ctx
        this.view = view
    }
    fun detach(){
        this.ctx = null
        this.view = null
    }
    /**
     * Nothing happens, and neither callback runs, when no context is attached or readLogin gives
     * null.
     */
    fun doCartList(onError : (ResponseMessageModel)->Unit,
                   onFailed : (ResponseMessageModel)-> Unit){
        ctx?.let { ctx ->
            readLogin(ctx)?.let { model ->
                RetrofitInstance.postService().doCartList(
                    model.mytoken, readLang(ctx),
                    readIdTransaksi(ctx)
                ).enqueue(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        // Only HTTP 2xx replies reach the body check. Any other status goes to
                        // onFailed with response_null.
                        if (response.isSuccessful){
                            response.body()?.let { json ->
                                if (json.get("code")?.asInt == 200){
                                    // An anonymous TypeToken subclass keeps the generic
                                    // List<CartModel> type, which a plain class literal loses to
                                    // erasure.
                                    val cartResponse = object : TypeToken<List<CartModel>>(){}.type
                                    // Cart entries are read from the "message" array of the reply,
                                    // not from the top level.
                                    val cartModelList : List<CartModel> = Gson().fromJson(json.getAsJsonArray("message"), cartResponse)

                                    val paramsBundleFirebaseAnalyticsItems = ArrayList<Bundle>()
                                    // Running total of qty times harga_publish. An item with no
                                    // price adds nothing to the total but is still listed in
                                    // ITEMS.
                                    var purchaseItemValue = 0.0
                                    for (item in cartModelList){
                                        val paramsBundle = Bundle()
                                        paramsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.product.id.toString())
                                        paramsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.product.nama)
                                        item.product.product_category?.let {
                                            paramsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it.nama)
                                        }
                                        paramsBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, item.from)
                                        item.product.harga_publish?.let {
                                            paramsBundle.putDouble(FirebaseAnalytics.Param.PRICE, it.toDouble())
                                        }
                                        // Copies the shared item fields so QUANTITY goes only into
                                        // the copy stored in the list.
                                        val paramsBundleItems = Bundle(paramsBundle)
                                        paramsBundleItems.putLong(FirebaseAnalytics.Param.QUANTITY, item.qty.toLong())

                                        item.product.harga_publish?.let {
                                            purchaseItemValue += (item.qty.toLong().toDouble() * it.toDouble())
                                        }

                                        paramsBundleFirebaseAnalyticsItems.add(paramsBundleItems)
                                    }

                                    // Skips the event when the cart is empty or no item has a
                                    // price. For example, qty 2 at 10000 plus qty 1 with no price
                                    // gives a VALUE of 20000.0 and two ITEMS entries.
                                    if (purchaseItemValue > 0){
                                        val paramsBundleFirebaseAnalytics = Bundle()
                                        paramsBundleFirebaseAnalytics.putString(FirebaseAnalytics.Param.CURRENCY, "IDR")
                                        paramsBundleFirebaseAnalytics.putDouble(FirebaseAnalytics.Param.VALUE, purchaseItemValue)
                                        paramsBundleFirebaseAnalytics.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, paramsBundleFirebaseAnalyticsItems)
                                        FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.VIEW_CART, paramsBundleFirebaseAnalytics)
                                    }

                                    // The view gets the list even when no event was logged.
                                    view?.onCartList(cartModelList)
                                }
                                else{
                                    val _err_message_model = object : TypeToken<ResponseMessageModel>(){}.type
                                    val err_message_model : ResponseMessageModel = Gson().fromJson(response.body(), _err_message_model)
                                    // On 403, saveLogin is called with null and PushNotifications
                                    // state is cleared before onError, so the caller sees the
                                    // error only after both steps.
                                    if (err_message_model.code == 403){
                                        saveLogin(ctx, null)
                                        PushNotifications.clearAllState()
                                    }
                                    onError(err_message_model)
                                }
                            } ?: onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_nullbody), -1))
                        }
                        else{
                            // Non-2xx HTTP status. The body is not read, so any server message is
                            // not shown.
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                        }
                    }
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // The Throwable is dropped. Every transport failure reports the same
                        // response_fail text.
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }

    /**
     * Logs BEGIN_CHECKOUT for the given entries using the same per-item bundles and total as
     * doCartList. It sends no request and does nothing if no context is attached.
     */
    fun firebaseAnalyticsBeginCheckout(datas: List<CartModel>){
        ctx?.let { ctx ->
            val paramsBundleFirebaseAnalyticsItems = ArrayList<Bundle>()
            var purchaseItemValue = 0.0

            for (item in datas){
                val paramsBundle = Bundle()
                paramsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, item.product.id.toString())
                paramsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.product.nama)
                item.product.product_category?.let {
                    paramsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, it.nama)
                }
                paramsBundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, item.from)
                item.product.harga_publish?.let {
                    paramsBundle.putDouble(FirebaseAnalytics.Param.PRICE, it.toDouble())
                }
                val paramsBundleItems = Bundle(paramsBundle)
                paramsBundleItems.putLong(FirebaseAnalytics.Param.QUANTITY, item.qty.toLong())
                // Same rule as the cart view event: an unpriced item is listed but adds nothing to
                // VALUE.
                item.product.harga_publish?.let {
                    purchaseItemValue += (item.qty.toLong().toDouble() * it.toDouble())
                }
                paramsBundleFirebaseAnalyticsItems.add(paramsBundleItems)
            }

            // If the list is empty or none of its entries has a price, no checkout event is
            // logged.
            if (purchaseItemValue > 0){
                val paramsBundleFirebaseAnalytics = Bundle()
                paramsBundleFirebaseAnalytics.putString(FirebaseAnalytics.Param.CURRENCY, "IDR")
                paramsBundleFirebaseAnalytics.putDouble(FirebaseAnalytics.Param.VALUE, purchaseItemValue)
                paramsBundleFirebaseAnalytics.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, paramsBundleFirebaseAnalyticsItems)
                FirebaseAnalytics.getInstance(ctx).logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, paramsBundleFirebaseAnalytics)
            }
        }
    }
}
