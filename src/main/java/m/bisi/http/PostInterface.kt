/*
 * Declares the client side of the main backend. Each method maps to one relative endpoint path,
 * and RetrofitInstance.postService() turns the interface into a proxy that builds requests against
 * the base URL set in RetrofitService. Most methods send a form-encoded POST whose named fields
 * come from the parameters; a few post a prebuilt RequestBody, and one uses GET. Every reply is
 * read into a Gson JsonObject, so callers must pick fields out by name. Methods that take a token
 * put it in the "Authorizationn" header, and methods without one send no such header.
 */
package m.bisi.http

import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface PostInterface {

    /**
     * Sends seven form fields besides the header: flag goes out as "utama", and province, city and
     * district go out as "provinsi", "kabupaten" and "kecamatan".
     */
    @FormUrlEncoded
    @POST("checkout/add_alamat")
    fun doAlamatAdd(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("judul") judul: String, @Field("provinsi") province: String, @Field("kabupaten") city: String, @Field("kecamatan") district : String, @Field("alamat") address : String, @Field("utama") flag : String): Call<JsonObject>

    @FormUrlEncoded
    @POST("checkout/delete_alamat")
    fun doAlamatDelete(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_alamat") id_address: String): Call<JsonObject>

    /**
     * Sends only the address id, unlike doAlamatUpdate, which carries the id together with every
     * field that doAlamatAdd sends.
     */
    @FormUrlEncoded
    @POST("checkout/edit_alamat")
    fun doAlamatEdit(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_alamat") id_address: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("checkout/get_alamat")
    fun doAlamats(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    /**
     * Uses the same field set as doAlamatAdd plus "id_alamat", posted to a different path.
     */
    @FormUrlEncoded
    @POST("checkout/simpan_edit_alamat")
    fun doAlamatUpdate(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_alamat") id_address: String, @Field("judul") judul: String, @Field("provinsi") province: String, @Field("kabupaten") city: String, @Field("kecamatan") district : String, @Field("alamat") address : String, @Field("utama") flag : String): Call<JsonObject>

    /**
     * doBank, doBca, doBriva and doCimb all take the same token, language and transaction code,
     * and differ only in their path.
     */
    @FormUrlEncoded
    @POST("checkout/list_bank")
    fun doBank(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") kode_transaksi: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("bca/va_create")
    fun doBca(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") kode_transaksi: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("branch/list")
    fun doBranchList(@Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("bri/briva_create")
    fun doBriva(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") kode_transaksi: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("budidaya/detail")
    fun doBudidayaDetail(@Field("language") language: String, @Field("id_budidaya") id_budidaya: String): Call<JsonObject>

    /**
     * The Kotlin parameter is named limit but is sent as "page". Retrofit converts the Int with
     * toString, so 2 goes out as "2". The same renaming recurs in the other list methods.
     */
    @FormUrlEncoded
    @POST("budidaya/list")
    fun doBudidayaList(@Field("language") language: String, @Field("page") limit: Int): Call<JsonObject>

    /**
     * Adds to the cart identified by "kode_transaksi". id_produk and qty are Ints turned into
     * text, so qty = 3 is posted as "qty=3", and from is passed through unchanged.
     */
    @FormUrlEncoded
    @POST("cart/add")
    fun doCartAdd(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String, @Field("id_product") id_produk: Int, @Field("qty") qty: Int, @Field("from") from: String): Call<JsonObject>

    /**
     * Takes the same identifiers as doCartAdd but no quantity.
     */
    @FormUrlEncoded
    @POST("cart/delete")
    fun doCartDelete(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String, @Field("id_product") id_produk: Int, @Field("from") from: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("cart/list")
    fun doCartList(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String): Call<JsonObject>

    /**
     * Works like doCartAdd with an extra "opsi" field, which the client sends as given without
     * interpreting it.
     */
    @FormUrlEncoded
    @POST("cart/update")
    fun doCartUpdate(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String, @Field("id_product") id_produk: Int, @Field("qty") qty: Int, @Field("opsi") opsi: String, @Field("from") from: String): Call<JsonObject>

    /**
     * Posts only the transaction code to the bare "checkout" path, resolved relative to the base
     * URL.
     */
    @FormUrlEncoded
    @POST("checkout")
    fun doCheckoutNext(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String): Call<JsonObject>

    /**
     * Not form-encoded: the caller builds the whole RequestBody, including its media type and any
     * language field, and the Accept header asks for a JSON reply. doForumKomenAdd, doForumSent
     * and doProfileUpdate follow the same pattern.
     */
    @Headers("Accept:application/json")
    @POST("checkout/proses")
    fun doCheckoutProcess(@Header("Authorizationn") token : String, @Body body: RequestBody): Call<JsonObject>

    @FormUrlEncoded
    @POST("cimb/va_create")
    fun doCimb(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") kode_transaksi: String): Call<JsonObject>

    /**
     * The province id is an Int, sent as text under "id_province". doDistrict sends its Int
     * "id_city" the same way.
     */
    @FormUrlEncoded
    @POST("checkout/city")
    fun doCity(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_province") id_province: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("compro")
    fun doCompanyProfile(@Field("language") language: String): Call<JsonObject>

    /**
     * Both product detail calls send the id as "product_id", but to different paths.
     */
    @FormUrlEncoded
    @POST("product/detail_urban_farming")
    fun doDetailFarming(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("product_id") id_product: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("product/detail_home_garden")
    fun doDetailGarden(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("product_id") product_id: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("checkout/district")
    fun doDistrict(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_city") id_city: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("favorite/list")
    fun doFavoriteList(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int): Call<JsonObject>

    /**
     * The set argument replaces the {set} segment, so set = "x" posts to "favorite/x". Retrofit
     * URL-encodes the value by default, so a slash inside it is escaped rather than adding a path
     * segment.
     */
    @FormUrlEncoded
    @POST("favorite/{set}")
    fun doFavoriteSet(@Header("Authorizationn") token : String, @Path(value = "set") set: String, @Field("language") language: String, @Field("from") from: String, @Field("product_id") product_id: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("forum/detail")
    fun doForumDetail(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("forum_id") id_forum: String): Call<JsonObject>

    @Headers("Accept:application/json")
    @POST("tanggapan/add")
    fun doForumKomenAdd(@Header("Authorizationn") token : String, @Body body: RequestBody): Call<JsonObject>

    /**
     * Selects comments by "key_forum", the same key doForumLike sends, and pages through them with
     * "page".
     */
    @FormUrlEncoded
    @POST("tanggapan/list")
    fun doForumKomenList(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("key_forum") key_forum: String, @Field("page") limit: Int): Call<JsonObject>

    /**
     * Sends "opsi" as given alongside the forum key, and its path is "like/set", outside the forum
     * prefix.
     */
    @FormUrlEncoded
    @POST("like/set")
    fun doForumLike(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("key_forum") key_forum: String, @Field("opsi") opsi: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("forum/list")
    fun doForumList(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("forum/get_room")
    fun doForumRoom(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    @Headers("Accept:application/json")
    @POST("forum/add_forum")
    fun doForumSent(@Header("Authorizationn") token : String, @Body body: RequestBody): Call<JsonObject>

    @FormUrlEncoded
    @POST("home/pilihan")
    fun doGardenSelect(@Field("language") language: String): Call<JsonObject>

    /**
     * doHome and doHomeAuth post to the same "home" path and differ only in whether the token
     * header is present. The kategori, home_garden, search, catalog and urban_farming lists come
     * in the same pairs.
     */
    @FormUrlEncoded
    @POST("home")
    fun doHome(@Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("home")
    fun doHomeAuth(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    /**
     * Sends two paging counters, "page" and "page_top", both Ints converted to text.
     */
    @FormUrlEncoded
    @POST("product/kategori")
    fun doHomeGardenKategoriList(@Field("language") language: String, @Field("page") limit: Int, @Field("page_top") limit_top: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("product/kategori")
    fun doHomeGardenKategoriListAuth(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int, @Field("page_top") limit_top: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("product/home_garden")
    fun doHomeGardenList(@Field("language") language: String, @Field("id_kategori") id_kategori: Int, @Field("page") limit: Int, @Field("page_top") limit_top: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("product/home_garden")
    fun doHomeGardenListAuth(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_kategori") id_kategori: Int, @Field("page") limit: Int, @Field("page_top") limit_top: Int): Call<JsonObject>

    /**
     * Posts six content fields as given, with topic_id typed as a String.
     */
    @FormUrlEncoded
    @POST("inbox/add")
    fun doInboxSubmit(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("name") name: String, @Field("email") email: String, @Field("phone") phone: String, @Field("judul") judul: String, @Field("topic_id") topic_id: String, @Field("isi") isi: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("inbox/get_topic")
    fun doInboxTopicList(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("kantor/list")
    fun doKantorList(@Field("language") language: String): Call<JsonObject>

    /**
     * Sends only a phone number and no token, as do doRegister, doOtp and doResend. doRegister
     * adds a name and doOtp adds a code.
     */
    @FormUrlEncoded
    @POST("auth/login")
    fun doLogin(@Field("phone") phone: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("method/list")
    fun doMethodPayment(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("news/detail")
    fun doNewsDetail(@Field("language") language: String, @Field("id_news") id_news: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("news/list")
    fun doNewsList(@Field("language") language: String, @Field("page") limit: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("notifikasi/count_not_read")
    fun doNotificationCount(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("notifikasi/delete")
    fun doNotificationDelete(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("notif_id") notif_id: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("notifikasi/list")
    fun doNotificationList(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("notifikasi/set_read")
    fun doNotificationRead(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("notif_id") notif_id: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("auth/verify")
    fun doOtp(@Field("phone") phone: String, @Field("code") code: String): Call<JsonObject>

    /**
     * The Kotlin name id_pengiriman is sent as "courier_id", and both it and kode_transaksi are
     * Strings.
     */
    @FormUrlEncoded
    @POST("checkout/get_paket")
    fun doPaket(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String, @Field("courier_id") id_pengiriman: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("checkout/list_courier")
    fun doPengiriman(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("kode_transaksi") id_transaksi: String): Call<JsonObject>

    /**
     * Unlike most authenticated calls, sends no language field, only the phone.
     */
    @FormUrlEncoded
    @POST("profile/change_phone")
    fun doProfileChangePhone(@Header("Authorizationn") token : String, @Field("phone") phone: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("profile")
    fun doProfileRead(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    @Headers("Accept:application/json")
    @POST("profile/update")
    fun doProfileUpdate(@Header("Authorizationn") token : String, @Body body: RequestBody): Call<JsonObject>

    @FormUrlEncoded
    @POST("checkout/province")
    fun doProvince(@Header("Authorizationn") token : String, @Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("auth/register")
    fun doRegister(@Field("name") name: String, @Field("phone") phone: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("auth/resend")
    fun doResend(@Field("phone") phone: String): Call<JsonObject>

    /**
     * Posts keyword and sort as given alongside the page number. An empty keyword is still sent,
     * as an empty field.
     */
    @FormUrlEncoded
    @POST("search/list")
    fun doSearchList(@Field("language") language: String, @Field("page") limit: Int, @Field("keyword") key_seek: String, @Field("sort") sort: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("search/list")
    fun doSearchListAuth(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int, @Field("keyword") key_seek: String, @Field("sort") sort: String): Call<JsonObject>

    /**
     * The Kotlin name id_product is sent as "id_catalog".
     */
    @FormUrlEncoded
    @POST("catalog/detail")
    fun doStoreDetail(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("id_catalog") id_product: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("catalog/list_kategori")
    fun doStoreKategoriList(@Field("language") language: String, @Field("page") limit: Int): Call<JsonObject>

    @FormUrlEncoded
    @POST("catalog/list_subkategori")
    fun doStoreKategoriSub1List(@Field("language") language: String, @Field("page") limit: Int, @Field("id_kategori") id_kategori: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("catalog/list_catalog")
    fun doStoreList(@Field("language") language: String, @Field("page") limit: Int, @Field("id_sub") id_sub: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("catalog/list_catalog")
    fun doStoreListAuth(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int, @Field("id_sub") id_sub: String): Call<JsonObject>

    @GET("bri/get_token")
    fun doToken(@Header("Authorizationn") token: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("store/get_city")
    fun doTokoCity(@Field("language") language: String, @Field("province_id") province_id: Int): Call<JsonObject>

    /**
     * Combines form encoding with an explicit Accept header. province and city are Strings here,
     * while doTokoCity takes an Int province_id.
     */
    @FormUrlEncoded
    @Headers("Accept:application/json")
    @POST("store/list")
    fun doTokoList(@Field("language") language: String, @Field("page") page: Int, @Field("province") province: String, @Field("city") city: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("store/get_province")
    fun doTokoProvince(@Field("language") language: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("transaction/cancel")
    fun doTransactionCancel(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("transaction_id") id_transaction: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("transaction/detail")
    fun doTransactionDetail(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("transaction_id") id_transaction: String): Call<JsonObject>

    /**
     * The Kotlin parameter status is sent as "filter".
     */
    @FormUrlEncoded
    @POST("transaction/list")
    fun doTransactionList(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int, @Field("filter") status: String): Call<JsonObject>

    @FormUrlEncoded
    @POST("product/urban_farming")
    fun doUrbanFarmingList(@Field("language") language: String, @Field("page") limit: Int, @Field("page_top") limit_top: Int): Call<JsonObject>

    /**
     * Completes the last of the paired list methods; requests without a token use
     * doUrbanFarmingList instead.
     */
    @FormUrlEncoded
    @POST("product/urban_farming")
    fun doUrbanFarmingListAuth(@Header("Authorizationn") token : String, @Field("language") language: String, @Field("page") limit: Int, @Field("page_top") limit_top: Int): Call<JsonObject>

}
