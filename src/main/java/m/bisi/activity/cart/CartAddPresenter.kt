/*
 * Sends an add-to-cart request for the logged-in user and routes the outcome to callbacks and the
 * attached view. attachView must run before doCartAdd, because without a context the request is
 * never sent; detach clears both references. HTTP errors, empty bodies and transport failures go
 * to onFailed, and a server code other than 200 goes to onError. A 200 reply is parsed into a
 * CartModel, logged to analytics and handed to the view.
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

class CartAddPresenter {

    private var view: CartAddView? = null

    private var ctx: Context? = null

    fun attachView(
        ctx: Context,
        view: CartAddView
    ) {
        this.ctx = ctx
        this.view = view
    }

    fun detach() {
        this.ctx = null
        this.view = null
    }

    fun doCartAdd(
        id_produk: Int,
        qty: String,
        from: String,
        onError: (message: ResponseMessageModel) -> Unit,
        onFailed: (message: ResponseMessageModel) -> Unit
    ) {
        // An empty quantity is rejected locally before any network call.
        if (qty == "") {
            onFailed(ResponseMessageModel(false, "Masukkan JUMLAH pembeliannya", -1))
            return
        }
        // With no attached context, or no stored login, the method returns without sending
        // anything or calling any callback.
        ctx?.let { modContext ->
            val login = readLogin(modContext) ?: return@let
            RetrofitInstance.postService().doCartAdd(
                login.mytoken,
                readLang(modContext),
                readIdTransaksi(modContext),
                id_produk,
                qty.toInt(),
                from
            ).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (!response.isSuccessful) {
                        onFailed(ResponseMessageModel(false, modContext.getString(R.string.response_null), -1))
                    } else {
                        val responsebody = response.body()
                        if (responsebody == null) {
                            onFailed(ResponseMessageModel(false, modContext.getString(R.string.response_nullbody), -1))
                        } else {
                            var code = -1
                            // A missing code leaves -1, which takes the error branch below.
                            responsebody.get("code")?.asInt?.also { code = it }
                            if (code == 200) {
                                // On success the cart item is read from the "message" object, not
                                // from the whole body.
                                val token = object : TypeToken<CartModel>() {}.type
                                val data: CartModel =
                                    Gson().fromJson(responsebody.getAsJsonObject("message"), token)
                                val bundle = Bundle()
                                bundle.putString("item_id", data.product.id.toString())
                                bundle.putString("item_name", data.product.nama)
                                data.product.product_category?.also {
                                    bundle.putString("item_category", it.nama)
                                }
                                bundle.putString("item_variant", data.from)
                                data.product.harga_publish?.also {
                                    bundle.putDouble("price", it.toDouble())
                                }
                                // The item bundle copies the shared fields and adds quantity. The
                                // event value is quantity times published price, so 3 at 12000
                                // gives 36000.0. The event is logged only when a published price
                                // exists.
                                val bundleItem = Bundle(bundle)
                                bundleItem.putLong("quantity", data.qty.toLong())
                                val bundleLog = Bundle()
                                data.product.harga_publish?.let {
                                    bundleLog.putString("currency", "IDR")
                                    bundleLog.putDouble(
                                        "value",
                                        data.qty.toLong().toDouble() * it.toDouble()
                                    )
                                    bundleLog.putParcelableArray(
                                        "items",
                                        arrayOf(bundleItem)
                                    )
                                    FirebaseAnalytics.getInstance(modContext)
                                        .logEvent("add_to_cart", bundleLog)
                                }
                                // After detach the view is null and this call is skipped, but
                                // onError and onFailed still run.
                                view?.onCartAdd(data)
                            } else {
                                // Failure replies are parsed from the full body as a
                                // ResponseMessageModel.
                                val token = object : TypeToken<ResponseMessageModel>() {}.type
                                val data: ResponseMessageModel =
                                    Gson().fromJson(response.body(), token)
                                onError(data)
                            }
                        }
                    }
                }

                // Reached when no HTTP response was obtained, and reported with the generic
                // failure message.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(false, modContext.getString(R.string.response_fail), -1))
                }
            })
        }
    }
}
