/*
 * Fetches the detail of one garden or farming product over Retrofit and sends the result either to
 * the attached view or to callbacks the caller supplies. attachView must run first, because the
 * request reads the login token and language through the stored context. A body with code 200 is
 * parsed with Gson into the product and its related list, logged to Firebase as a view_item event,
 * and handed to GardenDetailView. Transport errors, non-2xx statuses and empty bodies go to
 * onFailed with code -1, and any other server code goes to onError.
 */
package m.bisi.activity.garden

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

class GardenDetailPresenter {
    /**
     * Nullable so detach can drop it, and it is checked again when a reply arrives, so a detached
     * presenter delivers no success result.
     */
    private var view: GardenDetailView? = null
    private var ctx: Context? = null

    fun attachView(view: GardenDetailView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    /**
     * A type of "home_garden" selects the garden endpoint and any other value selects the farming
     * one; the type is also logged as the item variant. If no context is attached or readLogin
     * yields null, no request is sent and neither callback runs.
     */
    fun doDetailGardenFarming(
        type: String,
        product_id: String,
        onError: (msg: ResponseMessageModel) -> Unit,
        onFailed: (msg: ResponseMessageModel) -> Unit
    ) {
        ctx?.let { ctx ->
            readLogin(ctx)?.let {
                val call: Call<JsonObject> = if (type == "home_garden") {
                    RetrofitInstance.postService()
                        .doDetailGarden(it.mytoken, readLang(ctx), product_id)
                } else {
                    RetrofitInstance.postService()
                        .doDetailFarming(it.mytoken, readLang(ctx), product_id)
                }

                call.enqueue(object : Callback<JsonObject> {
                    // A network or conversion failure is reported through onFailed with the
                    // response_fail text and code -1.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {

                        if (response.isSuccessful) {
                            response.body()?.let { responseBody ->

                                if (responseBody["code"]?.asInt == 200) {

                                    // A code-200 body carries the product under message.produk and
                                    // the related products under message.produk_terkait.
                                    val message = responseBody.getAsJsonObject("message")

                                    val produk: GardenModel = Gson().fromJson(
                                        message.getAsJsonObject("produk"),
                                        object :
                                            TypeToken<GardenModel>() {}.type
                                    )

                                    val produk_terkait: List<GardenModel> = Gson().fromJson(
                                        message.getAsJsonArray("produk_terkait"),
                                        object :
                                            TypeToken<List<GardenModel>>() {}.type
                                    )

                                    //region : Firebase Analytics
                                    val itemLogData = Bundle()
                                    itemLogData.putString(FirebaseAnalytics.Param.ITEM_ID, produk.id.toString())
                                    itemLogData.putString(FirebaseAnalytics.Param.ITEM_NAME, produk.nama)
                                    // The category becomes its name plus ">", so a category named
                                    // Sayur logs "Sayur>"; with no category the value stays empty
                                    // and ITEM_CATEGORY is left out.
                                    val prodKategori = produk.product_category?.let { kategori -> kategori.nama + ">" } ?: ""
                                    if (prodKategori != "") {
                                        itemLogData.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, prodKategori)
                                    }
                                    itemLogData.putString(FirebaseAnalytics.Param.ITEM_VARIANT, type)
                                    // PRICE on the item and VALUE on the event are set only when
                                    // harga_publish is non-null.
                                    produk.harga_publish?.let { harga ->
                                        itemLogData.putDouble(FirebaseAnalytics.Param.PRICE, harga.toDouble())
                                    }

                                    val itemLogBundle = Bundle()
                                    itemLogBundle.putString(FirebaseAnalytics.Param.CURRENCY, "IDR")
                                    produk.harga_publish?.let { harga ->
                                        itemLogBundle.putDouble(FirebaseAnalytics.Param.VALUE, harga.toDouble())
                                    }
                                    // The single item bundle is wrapped in the ITEMS array, the
                                    // shape Firebase's view_item event takes.
                                    itemLogBundle.putParcelableArray(FirebaseAnalytics.Param.ITEMS, arrayOf(itemLogData))
                                    // This uses the context captured when the request was made, so
                                    // the event is still logged after detach; only delivery to the
                                    // view is skipped.
                                    val firebaseAnalytics = FirebaseAnalytics.getInstance(ctx)
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, itemLogBundle)
                                    //endregion

                                    this@GardenDetailPresenter.view?.let { view ->
                                        view.onDetailGardenFarming(produk, produk_terkait)
                                    }
                                } else {
                                    // A body whose code is not 200, or that has no code, is parsed
                                    // whole as a ResponseMessageModel for onError.
                                    onError(
                                        Gson().fromJson(
                                            response.body(),
                                            object : TypeToken<ResponseMessageModel>() {}.type
                                        )
                                    )
                                }
                            } ?: onFailed(
                                ResponseMessageModel(
                                    false,
                                    ctx.getString(R.string.response_nullbody),
                                    -1
                                )
                            )
                        } else {
                            // For a non-2xx HTTP status the error body is not read; only the
                            // response_null text is passed on.
                            onFailed(ResponseMessageModel(false, ctx.getString(R.string.response_null), -1))
                        }
                    }
                })
            }
        }
    }
}
