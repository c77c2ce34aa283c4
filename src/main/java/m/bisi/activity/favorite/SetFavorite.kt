/*
 * Adds one garden or store item to the server-side favorites, or removes it, based on its current
 * isFavorite flag. The request fields come from whichever model is passed in. The outcome goes to
 * exactly one of three lambdas. Every response path sets ctx to null, so an instance sends one
 * request; later calls return without doing anything.
 */
package m.bisi.activity.favorite

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.activity.garden.GardenModel
import m.bisi.activity.store.StoreModel
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetFavorite(var ctx: Context?) {
    /**
     * If both models are given, storeModel's values win, because its block runs second. If neither
     * is given, empty strings are sent. position is not used in the request; it is returned
     * unchanged through onSuccess.
     */
    fun doFavoriteSet(gardenModel: GardenModel? = null, storeModel: StoreModel? = null, position: Int,
                      onSuccess: (isAdd : Boolean, position : Int) -> Unit,
                      onError : (ResponseMessageModel)-> Unit,
                      onFailed : (ResponseMessageModel)-> Unit){
        var set = ""
        var from = ""
        var idProduct = ""

        if(gardenModel != null) {
            // An item that is already a favorite gets "hapus", which marks a removal (onSuccess
            // will report isAdd false). Any other item gets "set".
            set = if(gardenModel.isFavorite) "hapus" else "set"
            from = "produk"
            idProduct = gardenModel.id.toString()
        }

        storeModel?.let{
            set = if(storeModel.isFavorite) "hapus" else "set"
            from = "katalog"
            idProduct = storeModel.id.toString()
        }

        // If there is no context or no stored login, nothing is sent and none of the lambdas is
        // called.
        ctx?.let { context ->
            readLogin(context)?.let { loginModel ->
                RetrofitInstance.postService().doFavoriteSet(
                        set = set,
                        language = readLang(context),
                        from = from,
                        product_id = idProduct,
                        token = loginModel.mytoken
                ).enqueue(object: Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful) {
                            response.body()?.let { body ->
                                val code = body["code"]
                                if (code != null && code.asInt == 200) {
                                    // Clearing ctx makes this instance single-use. The callback
                                    // keeps working because it uses the captured context, not the
                                    // field.
                                    ctx = null
                                    // isAdd is derived from the action that was sent. For example,
                                    // an item with isFavorite false sent "set", so this yields
                                    // onSuccess(true, position).
                                    val res = set != "hapus"

                                    onSuccess(res, position)
                                } else {
                                    ctx = null
                                    val type = object : TypeToken<ResponseMessageModel>(){}.type
                                    // This parses the server's own body, which had a missing or
                                    // non-200 code, into the message passed to onError.
                                    val response = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(response)
                                }
                            } ?: run {
                                ctx = null
                                onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            ctx = null
                            onFailed(ResponseMessageModel(false, context.getString(R.string.response_null), -1))
                        }
                    }
                    // Network-level failure: ctx is cleared as on every other path, and onFailed
                    // receives the generic response_fail text without the Throwable.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        ctx = null
                        onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                    }
                })
            }
        }
    }
}
