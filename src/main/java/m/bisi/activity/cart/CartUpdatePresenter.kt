/*
 * Sends a quantity change for one cart product to the server and hands back the resulting cart
 * item. attachView must run first, because doCartUpdate reads the stored context for the login,
 * language and transaction id. The reply arrives asynchronously and takes one of three routes:
 * success goes to the view, a server-reported error goes to onError, and transport, HTTP or
 * empty-body problems go to onFailed. detach clears both references, so replies that arrive later
 * no longer reach the view.
 */
package m.bisi.activity.cart

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.readIdTransaksi
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CartUpdatePresenter {
    /**
     * Both fields are nullable so detach can drop them, and every view call uses ?., so a reply
     * after detach is silently ignored.
     */
    private var view: CartUpdateView? = null
    private var ctx: Context? = null

    fun detach() {
        ctx = null
        view = null
    }

    fun attachView(ctx: Context, view: CartUpdateView){
        this.ctx = ctx
        this.view = view
    }

    fun doCartUpdate(
        cartModel: CartModel, qty:Int, opsi:String,
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit) {
        // If the presenter is not attached or no login is stored, nothing is sent and neither
        // callback fires.
        ctx?.let { context ->
            val login = readLogin(context)
            login?.let {
                val response = RetrofitInstance.postService().doCartUpdate(
                    it.mytoken,
                    readLang(context),
                    readIdTransaksi(context),
                    cartModel.id_produk,
                    qty,
                    opsi,
                    cartModel.from
                )
                // Callbacks run later, and the captured context is still used for error strings
                // even if detach has run meanwhile.
                response.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // A transport failure reaches onFailed with code -1, the same code the
                        // other local failures use.
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null) {
                                // A missing "code" field yields null, which fails the 200 check
                                // and falls through to the onError branch.
                                val code = body.get("code")?.asInt
                                if (code == 200) {
                                    // A JSON object under "message" is parsed as the updated item;
                                    // any other value takes the else branch.
                                    if (body.get("message").isJsonObject) {
                                        val listMessage = body.getAsJsonObject("message")
                                        val type = object : TypeToken<CartModel>() {}.type
                                        val datas = Gson().fromJson<CartModel>(listMessage, type)
                                        view?.onCartUpdate(datas)
                                    } else {
                                        // The caller's own CartModel is mutated here, setting qty
                                        // to 0, before it is passed back to the view.
                                        cartModel.qty = 0
                                        view?.onCartUpdate(cartModel)
                                    }
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    // The whole body, not just "message", is mapped to
                                    // ResponseMessageModel for onError.
                                    val datas = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(datas)
                                }
                            } else {
                                // A successful HTTP status with no parsable body is kept apart
                                // from a failed status below.
                                onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, context.getString(R.string.response_null), -1))
                        }
                    }
                })
            }
        }
    }
}
