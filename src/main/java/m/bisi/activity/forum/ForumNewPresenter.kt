/*
 * Fetches the forum room list and posts a new forum entry through Retrofit, then sends parsed
 * results to an attached ForumNewView. Failures and server-side errors go to lambdas passed by the
 * caller instead. attachView must run before either request, because both methods stop at once
 * when ctx is null. detach clears view and ctx, so results that arrive afterwards never reach a
 * view. The onError and onFailed lambdas still run after detach, using the context captured when
 * the request started.
 */
package m.bisi.activity.forum

import android.content.Context
import android.location.Location
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class ForumNewPresenter {
    /**
     * Set by attachView and cleared by detach. Every request checks ctx first, so a call made
     * before attach or after detach sends nothing and reports nothing.
     */
    private var view: ForumNewView? = null
    private var ctx: Context? = null

    fun attachView(view: ForumNewView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }
    fun detach() {
        this.view = null
        this.ctx = null
    }

    /**
     * Sends nothing when readLogin finds no saved user. Otherwise the outcome maps as follows: a
     * network failure gives onFailed with response_fail, a non-2xx status gives response_null, and
     * an empty body gives response_nullbody. A body code of 200 sends the "message" array to the
     * view, and any other code goes to onError.
     */
    fun doForumRoom(onError: (message: ResponseMessageModel) -> Unit, onFailed: (message: ResponseMessageModel) -> Unit) {
        ctx?.let { itctx ->
            val modeluser = readLogin(itctx)
            modeluser?.let { user ->
                val lang = readLang(itctx)
                val call = RetrofitInstance.postService().doForumRoom(user.mytoken, lang)
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, itctx.getString(R.string.response_fail), -1))
                    }
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful()) {
                            val respon = response.body()
                            respon?.let {
                                // A body without "code" yields null, which does not equal 200, so
                                // it takes the onError branch.
                                val code = respon.get("code")?.asInt
                                if (code == 200) {
                                    // The TypeToken keeps the List element type, which a plain
                                    // class literal would lose to erasure.
                                    val listType = object : TypeToken<List<ForumRoomModel>>() {}.type
                                    val value = Gson().fromJson<List<ForumRoomModel>>(respon.getAsJsonArray("message"), listType)
                                    view?.onForumRoom(value)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    // The whole body is parsed as the error model here, not only
                                    // its "message" field.
                                    val value = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(value)
                                }
                            } ?: run {
                                onFailed(ResponseMessageModel(false, itctx.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, itctx.getString(R.string.response_null), -1))
                        }
                    }
                })
            }
        }
    }

    /**
     * Builds a multipart form with language, room_id, isi, latitude and longitude, plus an
     * optional file part. The response is handled the same way as in doForumRoom, except that
     * success parses a single ForumModel object.
     */
    fun doForumSent(idRoom : String, isi : String, lastLocation: Location?, file: File?, onError: (message: ResponseMessageModel) -> Unit, onFailed: (message: ResponseMessageModel) -> Unit) {
        ctx?.let { itctx ->
            val modeluser = readLogin(itctx)
            modeluser?.let { user ->
                val lang = readLang(itctx)
                val multipartBodyBuilder = MultipartBody.Builder()
                multipartBodyBuilder.setType(MultipartBody.FORM)
                multipartBodyBuilder.addFormDataPart("language", lang)
                multipartBodyBuilder.addFormDataPart("room_id", idRoom)
                multipartBodyBuilder.addFormDataPart("isi", isi)
                // With no location, both fields are sent as a single space, so the form always
                // carries them. A latitude of 1.5 is sent as "1.5".
                var lat = " "
                var lon = " "
                lastLocation?.let {
                    lat = it.latitude.toString()
                    lon = it.longitude.toString()
                }
                multipartBodyBuilder.addFormDataPart("latitude", lat)
                multipartBodyBuilder.addFormDataPart("longitude", lon)
                // The file part is added only when a file is given, and the file's own name is
                // used as the upload filename.
                file?.let {
                    val filebody = it.asRequestBody()
                    multipartBodyBuilder.addFormDataPart("file",  it.name , filebody)
                }
                val call = RetrofitInstance.postService().doForumSent(user.mytoken, multipartBodyBuilder.build())
                call.enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        onFailed(ResponseMessageModel(false, itctx.getString(R.string.response_fail), -1))
                    }
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful()) {
                            val respon = response.body()
                            respon?.let {
                                val code = respon.get("code")?.asInt
                                if (code == 200) {
                                    val type = object : TypeToken<ForumModel>() {}.type
                                    val value = Gson().fromJson<ForumModel>(respon.getAsJsonObject("message"), type)
                                    // The like and tanggapan lists are replaced with empty lists
                                    // before the view gets the entry, whatever the response held.
                                    value.like = arrayListOf()
                                    value.tanggapan = arrayListOf()
                                    view?.onForumSent(value)
                                } else {
                                    val type = object : TypeToken<ResponseMessageModel>() {}.type
                                    val value = Gson().fromJson<ResponseMessageModel>(response.body(), type)
                                    onError(value)
                                }
                            } ?: run {
                                onFailed(ResponseMessageModel(false, itctx.getString(R.string.response_nullbody), -1))
                            }
                        } else {
                            onFailed(ResponseMessageModel(false, itctx.getString(R.string.response_null), -1))
                        }
                    }
                })
            }
        }
    }
}
