/*
 * Supplies a TransactionView with transaction data: a fixed, language-dependent list of status
 * categories and pages of transactions fetched from the server by status. doTransactionKategori
 * builds the categories locally and synchronously, while doTransactionList and doTransactionPaging
 * send the same request and differ only in how they report outcomes. Both network methods read the
 * stored login and language from the context, so nothing is sent once detach has run or when no
 * login is stored. Replies arrive later through Retrofit callbacks that check the view again, so
 * after detach they skip the view, although the onError and onFailed lambdas still run.
 */
package m.bisi.activity.transaction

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

/**
 * Both fields are nullable so detach can release them; every method reaches them only through safe
 * calls.
 */
class TransactionPresenter(var view: TransactionView?, var ctx:Context?) {
    /**
     * After this, pending replies and later calls find a null view and context and deliver nothing
     * to the view.
     */
    fun detach(){
        view = null
        ctx = null
    }

    /**
     * Both languages produce the same six keys in the same order; only the labels differ, and
     * "all" is the only entry flagged true.
     */
    fun doTransactionKategori(){
        val datas:MutableList<TransactionKategoriModel> = mutableListOf()
        // With a null context the list stays empty, and the view still receives that empty list
        // below.
        ctx?.let {
            // Any language value other than "id" falls through to the English labels.
            when (readLang(it)) {
                "id" -> {
                    datas.add(TransactionKategoriModel("all","Semua Pesanan",true))
                    datas.add(TransactionKategoriModel("waiting","Menunggu Pembayaran",false))
                    datas.add(TransactionKategoriModel("approve","Diterima Admin",false))
                    datas.add(TransactionKategoriModel("packing","Pesanan Dikemas",false))
                    datas.add(TransactionKategoriModel("sending","Pesanan Dikirim",false))
                    datas.add(TransactionKategoriModel("done","Pesanan Selesai",false))
                }
                else -> {
                    datas.add(TransactionKategoriModel("all","All Orders",true))
                    datas.add(TransactionKategoriModel("waiting","Waiting for Payment",false))
                    datas.add(TransactionKategoriModel("approve","Accepted Admin",false))
                    datas.add(TransactionKategoriModel("packing","Packaged Orders",false))
                    datas.add(TransactionKategoriModel("sending","Order Sent",false))
                    datas.add(TransactionKategoriModel("done","Order Complete",false))
                }
            }
        }
        view?.onTransactionKategori(datas)
    }

    /**
     * Only a code 200 reaches the view. A non-200 code sends the server's own message model to
     * onError. Network failure, a non-2xx HTTP status or an empty body send onFailed a model built
     * from a string resource with false and -1.
     */
    fun doTransactionList(page:Int, status:String, onError: (ResponseMessageModel) -> Unit, onFailed:(ResponseMessageModel)->Unit){
        ctx?.let {
            // With no stored login no request is made and no callback of any kind fires.
            readLogin(it)?.let { login->
                RetrofitInstance.postService().doTransactionList(login.mytoken, readLang(it), page, status).enqueue(object: Callback<JsonObject>{
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // The Throwable is discarded, and the caller only sees the generic failure
                        // string.
                        onFailed(
                            ResponseMessageModel(
                                false,
                                it.getString(R.string.response_fail),
                                -1
                            )
                        )
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful){
                            response.body()?.let { json->
                                // A missing "code" is treated like any non-200 code
                                when (json.get("code")?.asInt) {
                                    200 -> {
                                        // The TypeToken keeps the generic List element type so
                                        // that Gson can build TransactionModel items.
                                        val dataType = object : TypeToken<List<TransactionModel>>(){}.type
                                        json.getAsJsonObject("message").let {
                                            val datas:List<TransactionModel> = Gson().fromJson(it.getAsJsonArray("list"), dataType)
                                            val currentPage = page + 1
                                            // With page 0 and count_page 3, currentPage is 1 and
                                            // loadMore is true; with page 2, currentPage becomes 3
                                            // and loadMore turns false.
                                            val loadMore = currentPage < it.get("count_page").asInt
                                            view?.onTransactionList(datas, loadMore)
                                        }
                                    }
                                    else->{
                                        val dataType = object : TypeToken<ResponseMessageModel>(){}.type
                                        // The whole body, not just its "message" object, is parsed
                                        // as the error model.
                                        val errorMessage:ResponseMessageModel = Gson().fromJson(response.body(), dataType)
                                        onError(errorMessage)
                                    }
                                }
                            } ?: run {
                                // This branch handles a successful HTTP status whose body is null.
                                onFailed(
                                    ResponseMessageModel(
                                        false,
                                        it.getString(R.string.response_nullbody),
                                        -1
                                    )
                                )
                            }
                        }
                        else {
                            // This branch handles a non-2xx HTTP status; the error body is not
                            // read.
                            onFailed(
                                ResponseMessageModel(
                                    false,
                                    it.getString(R.string.response_null),
                                    -1
                                )
                            )
                        }
                    }
                })
            }
        }
    }

    /**
     * Same request as doTransactionList, but non-2xx replies, a null body, a missing code and any
     * non-200 code are all dropped silently; only a 200, or a network failure as an empty last
     * page, reaches the view.
     */
    fun doTransactionPaging(page:Int, status:String){
        ctx?.let {
            readLogin(it)?.let { login->
                RetrofitInstance.postService().doTransactionList(login.mytoken, readLang(it), page, status).enqueue(object: Callback<JsonObject>{
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        // A network failure is reported to the view as an empty list with loadMore
                        // false.
                        view?.onTransactionPaging(listOf(), false)
                    }

                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                        if (response.isSuccessful){
                            response.body()?.let { json->
                                json.get("code")?.let { code->
                                    when (code.asInt) {
                                        200 -> {
                                            val dataType = object : TypeToken<List<TransactionModel>>(){}.type
                                            json.getAsJsonObject("message").let {
                                                val datas:List<TransactionModel> = Gson().fromJson(it.getAsJsonArray("list"), dataType)
                                                // The same rule as in doTransactionList applies:
                                                // page 4 with count_page 5 gives currentPage 5,
                                                // which is not below 5, so loadMore becomes false.
                                                var loadMore = true
                                                page.let { pages->
                                                    val currentPage = page + 1
                                                    val counts: Int = it.get("count_page").asInt
                                                    if (currentPage >= counts){
                                                        loadMore = false
                                                    }
                                                }
                                                view?.onTransactionPaging(datas, loadMore)
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            }
                        }
                    }
                })
            }
        }
    }
}
