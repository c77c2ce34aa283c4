/*
 * Runs the forum comment requests for one screen. attachView supplies the view and a Context.
 * After that, the list, paging and add methods read the stored login and language, enqueue a
 * Retrofit call and hand parsed results to the view. Failures go to caller-supplied lambdas:
 * onError for a response that parsed but had no 200 code, and onFailed for HTTP, empty-body or
 * network problems. detach clears both references, so later results reach no view, and calls made
 * before attachView or after detach send nothing.
 */
package m.bisi.activity.forum

import android.content.Context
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

class ForumKomenPresenter {
    /**
     * Every callback reaches the view through a safe call, so responses that arrive after detach
     * are dropped.
     */
    internal var view: ForumKomenView? = null
    private var ctx: Context? = null

    fun attachView(view: ForumKomenView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        this.view = null
        this.ctx = null
    }

    fun doForumKomenList(keyForum : String, page : Int, onError : (ResponseMessageModel) -> Unit, onFailed : (ResponseMessageModel) -> Unit) {
        // The field is copied into a local that the callbacks capture, so they can still build
        // error strings after detach clears the field.
        val ctx = ctx ?: return
        // With no stored login, no request is sent and neither lambda is called.
        val userModel = readLogin(ctx) ?: return
        RetrofitInstance.postService().doForumKomenList(userModel.mytoken, readLang(ctx),keyForum , page).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val json = response.body()
                    if (json != null) {
                        val code = json.get("code")
                        // A missing code field takes the same path as a non-200 code.
                        if (code != null && code.asInt == 200) {
                            // The anonymous TypeToken subclass keeps the List element type, which
                            // erasure would otherwise lose before Gson sees it.
                            val type = object : TypeToken<List<ForumKomenModel>>() {
                            }.type
                            // On success, message is an object holding this page's list and the
                            // total count_page.
                            val message = json.getAsJsonObject("message")
                            val data = Gson().fromJson<List<ForumKomenModel>>(message.getAsJsonArray("list"), type)
                            // For example, page 1 with count_page 3 gives 2 < 3, which is true;
                            // page 2 gives 3 < 3, which is false, so the last page is count_page -
                            // 1.
                            val isLoadMore = page + 1 < message.get("count_page").asInt
                            view?.onForumKomenList(data, isLoadMore)
                        } else {
                            val type = object : TypeToken<ResponseMessageModel>() {
                            }.type
                            // The whole body is parsed as the error model, not only its message
                            // field.
                            val error: ResponseMessageModel = Gson().fromJson(response.body(), type)
                            onError(error)
                        }
                    } else {
                        // The locally built errors all use code -1 and differ only in their string
                        // resource: an empty body here, an unsuccessful HTTP status below, and a
                        // network failure in onFailure.
                        val error = ResponseMessageModel(result = false, message = ctx.getString(R.string.response_nullbody), code = -1)
                        onFailed(error)
                    }
                } else {
                    val error = ResponseMessageModel(result = false, message = ctx.getString(R.string.response_null), code = -1)
                    onFailed(error)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // The ctx used here is the captured local, not the field that detach nulls.
                val error = ResponseMessageModel(result = false, message = ctx.getString(R.string.response_fail), code = -1)
                onFailed(error)
            }
        })
    }

    /**
     * Sends the same request as doForumKomenList but reports only success and network failures (as
     * an empty last page). Non-200 codes and empty bodies produce no callback at all.
     */
    fun doForumKomenPaging(keyForum : String, page : Int) {
        // Besides the cases above, a missing login or an unsuccessful HTTP status also produces no
        // callback.
        val ctx = ctx ?: return
        val userModel = readLogin(ctx) ?: return
        RetrofitInstance.postService().doForumKomenList(userModel.mytoken, readLang(ctx),keyForum , page).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val json = response.body()
                    if (json != null) {
                        val code = json.get("code")
                        if (code != null && code.asInt == 200) {
                            val type = object : TypeToken<List<ForumKomenModel>>() {
                            }.type
                            val message = json.getAsJsonObject("message")
                            val data = Gson().fromJson<List<ForumKomenModel>>(message.getAsJsonArray("list"), type)
                            val isLoadMore = page + 1 < message.get("count_page").asInt
                            view?.onForumKomenPaging(data, isLoadMore)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // An empty list with false tells the view there are no more pages to request.
                view?.onForumKomenPaging(listOf(), false)
            }
        })
    }

    fun doForumKomenAdd(keyForum : String, isi : String, file : File? ,onError : (ResponseMessageModel) -> Unit, onFailed : (ResponseMessageModel) -> Unit) {
        val ctx = ctx ?: return
        val userModel = readLogin(ctx) ?: return
        // The token travels as a separate service argument, so the form holds only language, forum
        // key, text and the optional file.
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("language", readLang(ctx))
        builder.addFormDataPart("key_forum", keyForum)
        builder.addFormDataPart("isi", isi)
        // The file part takes the file's own name as its filename, and it is left out entirely
        // when no file is given.
        if (file != null) builder.addFormDataPart("file", file.name, file.asRequestBody())

        RetrofitInstance.postService().doForumKomenAdd(userModel.mytoken, builder.build()).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val json = response.body()
                    if (json != null) {
                        val code = json.get("code")
                        if (code != null && code.asInt == 200) {
                            val type = object : TypeToken<ForumKomenModel>() {
                            }.type
                            val message = json.getAsJsonObject("message")
                            // Here message is the single created comment and is parsed directly,
                            // not as a list wrapper.
                            val data = Gson().fromJson<ForumKomenModel>(message, type)
                            view?.onForumKomenAdd(data)
                        } else {
                            val type = object : TypeToken<ResponseMessageModel>() {
                            }.type
                            val error: ResponseMessageModel = Gson().fromJson(response.body(), type)
                            onError(error)
                        }
                    } else {
                        val error = ResponseMessageModel(result = false, message = ctx.getString(R.string.response_nullbody), code = -1)
                        onFailed(error)
                    }
                } else {
                    val error = ResponseMessageModel(result = false, message = ctx.getString(R.string.response_null), code = -1)
                    onFailed(error)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                val error = ResponseMessageModel(result = false, message = ctx.getString(R.string.response_fail), code = -1)
                onFailed(error)
            }
        })
    }
}
