/*
 * Loads home screen content and the menu for an attached HomeView. attachView must run before
 * doHome or doMenu, because both do nothing while the context is null. detach clears the view and
 * the context, so a late network reply skips the view. doHome sends the home request, with the
 * saved login token when one exists. On code 200 it parses the response's message object into a
 * HomeModel for onHome; otherwise it passes the error to the caller's callbacks. doMenu builds the
 * three menu entries in the saved language.
 */
package m.bisi.activity.home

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

class HomePresenter{
    private var view:HomeView?=null
    private var ctx: Context?=null

    fun attachView(view: HomeView,ctx: Context){
        this.view=view
        this.ctx=ctx
    }

    fun detach(){
        this.view=null
        this.ctx=null
    }

    fun doHome(onError:(res: ResponseMessageModel)->Unit, onFailed:(res: ResponseMessageModel)->Unit){
        ctx?.let {
            // Starts with the request without a token and swaps in the token-bearing one when a
            // login is stored.
            var post=RetrofitInstance.postService().doHome(readLang(it))
            var login=readLogin(it)
            if(login!=null){
                post=RetrofitInstance.postService().doHomeAuth(login.mytoken,readLang(it))
            }

            post.enqueue(object:Callback<JsonObject>{
                override fun onResponse(
                    call: Call<JsonObject>,
                    response: Response<JsonObject>
                ) {
                    if(response.isSuccessful){
                        if(response.body()!=null){
                            val code=response.body()?.get("code")
                            // A missing code, or any code other than 200, is treated as an error
                            // and parsed from the whole body.
                            if(code!=null && code.asInt==200){
                                val type=object : TypeToken<HomeModel>(){}.type
                                val data=Gson().fromJson<HomeModel>(response.body()?.getAsJsonObject("message"),type)

                                view?.let { view?.onHome(data) }
                            }else{
                                val type=object : TypeToken<ResponseMessageModel>(){}.type
                                val data=Gson().fromJson<ResponseMessageModel>(response.body(),type)
                                onError(data)
                            }
                        }else{
                            // Successful responses with no body, non-success HTTP statuses and
                            // transport failures each reach onFailed with a message from string
                            // resources.
                            onFailed(ResponseMessageModel(false, it.getString(R.string.response_nullbody),-1))
                        }
                    }else{
                        onFailed(ResponseMessageModel(false, it.getString(R.string.response_null),-1))
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    onFailed(ResponseMessageModel(false, it.getString(R.string.response_fail),-1))
                }

            })
        }
    }

    fun doMenu(){
        val data= mutableListOf<HomeMenuModel>()
        ctx?.let {
            // Any language other than "id" gets the English captions.
            if(readLang(it)=="id") {
                data.add(HomeMenuModel("Katalog Produk", R.drawable.ic_home_menu_store))
                data.add(HomeMenuModel("Home Garden", R.drawable.ic_home_menu_garden))
                data.add(HomeMenuModel("Daftar Toko", R.drawable.ic_home_menu_toko))
            }else{
                data.add(HomeMenuModel("Product Catalog", R.drawable.ic_home_menu_store))
                data.add(HomeMenuModel("Home Garden", R.drawable.ic_home_menu_garden))
                data.add(HomeMenuModel("Store List", R.drawable.ic_home_menu_toko))
            }
            view?.let { view?.onHomeMenu(data) }
        }
    }

}
