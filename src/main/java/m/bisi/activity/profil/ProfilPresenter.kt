/*
 * Runs the profile screen's two server calls: one loads the user's profile and one sends edits to
 * it. Results go to a ProfilView, and failures go to lambdas the caller supplies. attachView must
 * run first, because both calls quietly do nothing while ctx or the stored login is null. Each
 * call posts the saved token asynchronously. A body whose code is 200 yields a LoginModel from its
 * message object, any other code goes to onError, and transport or empty-body problems go to
 * onFailed with code -1.
 */
package m.bisi.activity.profil

import android.content.Context
import android.location.Location
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import m.bisi.R
import m.bisi.activity.auth.LoginModel
import m.bisi.deleteCountry
import m.bisi.http.ResponseMessageModel
import m.bisi.http.RetrofitInstance
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.saveLogin
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfilPresenter {
    internal var ctx  : Context? = null
    private var view: ProfilView? = null

    /**
     * Both references are held until detach; callbacks arriving after detach find view null and
     * skip the UI update.
     */
    fun attachView(view: ProfilView, ctx: Context) { this.view = view; this.ctx=ctx }
    fun detach() { this.view = null; this.ctx = null }

    /**
     * onError receives the server's own reply when it answers with a non-200 code; onFailed
     * receives a locally built message for HTTP errors, empty bodies and network failures.
     */
    fun doProfilRead(onError    : (ResponseMessageModel) -> Unit,
                     onFailed   : (ResponseMessageModel) -> Unit) {
        ctx?.apply {
            readLogin(this)?.also {
                // The request carries the saved token and the current language, and the profile
                // shown comes from the response rather than from local storage.
                RetrofitInstance.postService().doProfileRead(it.mytoken, readLang(this)).also {
                    it.enqueue(object : Callback<JsonObject> {
                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            if (response.isSuccessful) {
                                val body = response.body()
                                if (body != null) {
                                    // A missing code field gives null, which is not 200, so such a
                                    // body also goes to onError.
                                    if (body["code"]?.asInt == 200) {
                                        Gson().fromJson<LoginModel>(body.getAsJsonObject("message"), object : TypeToken<LoginModel>() {}.type).run {
                                            view?.onProfil(this)
                                        }
                                    } else {
                                        // Here the whole body, not its message object, is mapped
                                        // to ResponseMessageModel.
                                        Gson().fromJson<ResponseMessageModel>(response.body(), object : TypeToken<ResponseMessageModel>() {}.type).also {
                                            onError(it)
                                        }
                                    }
                                } else onFailed(ResponseMessageModel(false, getString(R.string.response_nullbody), -1))
                            } else onFailed(ResponseMessageModel(false, getString(R.string.response_null), -1))
                        }

                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            onFailed(ResponseMessageModel(false, getString(R.string.response_fail), -1))
                        }
                    })
                }
            }

        }
    }

    /**
     * lastLocation and file may be null; the other fields are validated before any request is
     * sent.
     */
    fun doProfilUpdate(name:String,email:String,phone:String,kota:String,lastLocation : Location?,file: File?,
                       onError          : (ResponseMessageModel) -> Unit,
                       onFailed         : (ResponseMessageModel) -> Unit) {
        ctx?.let { context ->
            readLogin(context)?.also { model ->
                if(name =="")         { onFailed(ResponseMessageModel(false,  "Masukkan NAMA kamu", -1)); return }
                if(email =="")         { onFailed(ResponseMessageModel(false,  "Masukkan EMAIL kamu", -1)); return }
                // The phone is checked and sent only after deleteCountry has processed it, so
                // input it reduces to empty is rejected.
                if(deleteCountry(phone) == "") { onFailed(ResponseMessageModel(false,  "Masukkan PHONE kamu dengan BENAR", -1)); return }

                MultipartBody.Builder().apply {
                    setType(MultipartBody.FORM)
                    addFormDataPart("language",readLang(context))
                    addFormDataPart("name",name)
                    addFormDataPart("email",email)
                    addFormDataPart("phone",deleteCountry(phone))
                    addFormDataPart("kota",kota)
                    // Without a location, latitude and longitude are sent as a single space rather
                    // than left out.
                    addFormDataPart("latitude", lastLocation?.let { it.latitude.toString()}  ?: " ")
                    addFormDataPart("longitude", lastLocation?.let{ it.longitude.toString()} ?: " ")
                    // The image part is added only when a file is given, and it uses the file's
                    // own name.
                    file?.apply { addFormDataPart("image", this.name, asRequestBody()) }
                }.also {
                    RetrofitInstance.postService().doProfileUpdate(model.mytoken, it.build()).also {
                        it.enqueue(object : Callback<JsonObject> {
                            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                                if (response.isSuccessful) {
                                    val body = response.body()
                                    if (body != null) {
                                        if (body["code"]?.asInt == 200) {
                                            Gson().fromJson<LoginModel>(body.getAsJsonObject("message"), object : TypeToken<LoginModel>() {}.type).run {
                                                // The returned profile is saved as the stored login
                                                // before the view is told, but only while a context
                                                // is still attached.
                                                ctx?.also { saveLogin(it,this) }
                                                view?.onProfil(this)
                                            }
                                        } else {
                                            Gson().fromJson<ResponseMessageModel>(response.body(), object : TypeToken<ResponseMessageModel>() {}.type).also {
                                                onError(it)
                                            }
                                        }
                                    } else onFailed(ResponseMessageModel(false, context.getString(R.string.response_nullbody), -1))
                                } else onFailed(ResponseMessageModel(false, context.getString(R.string.response_null), -1))
                            }

                            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                                onFailed(ResponseMessageModel(false, context.getString(R.string.response_fail), -1))
                            }
                        })
                    }
                }
            }
        }
    }
}
