/*
 * Fetches the available payment methods for the logged-in user and hands their payment options to
 * the attached view as one flat list. A caller attaches a view and context, calls doMethodPayment,
 * and detaches when done; the presenter keeps only those two references between calls. Transport
 * failures, a non-success HTTP status and a missing body go to onFailed with a local message. A
 * body whose code is not 200 goes to onError, parsed as a ResponseMessageModel.
 */
package m.bisi.activity.checkout.ipay88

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

class MethodPaymentPresenter {

    private var ctx: Context? = null
    private var view: MethodPaymentView? = null

    fun attachView(view: MethodPaymentView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doMethodPayment(
        onError: (ResponseMessageModel) -> Unit,
        onFailed: (ResponseMessageModel) -> Unit
    ) {
        // Copying ctx into a local lets the callbacks keep using the context even if detach clears
        // the field before the response arrives. With no context or no stored login the call
        // returns without invoking either callback.
        val context = ctx
        if (context != null) {
            val login = readLogin(context) ?: return

            RetrofitInstance.postService()
                .doMethodPayment(login.mytoken, readLang(context))
                .enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            val json = response.body()
                            if (json != null) {
                                // A body with no code field yields null here and so takes the
                                // error branch.
                                if (json.get("code")?.asInt == 200) {
                                    val listType = object : TypeToken<List<MethodPaymentModel>>() {}.type
                                    val methods = json.getAsJsonArray("message")
                                    val data: MutableList<MethodPaymentModel> =
                                        Gson().fromJson(methods, listType)
                                    // flatten the details of every method into one list
                                    val payments = arrayListOf<PaymentModel>()
                                    // Details keep server order, so methods holding 3 and 2
                                    // options give a 5-item list.
                                    for (method in data) {
                                        payments.addAll(method.detail!!)
                                    }
                                    // If the view was detached meanwhile, the result is dropped.
                                    view?.onMethodPayment(payments)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    onError(Gson().fromJson(response.body(), type))
                                }
                            } else {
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
