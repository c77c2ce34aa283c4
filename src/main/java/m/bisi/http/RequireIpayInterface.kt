/*
 * Builds a GET enquiry from three query parameters and returns the raw response body as a String.
 */
package m.bisi.http

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface RequireIpayInterface {
    @GET("epayment/enquiry.asp")
    fun doRequire(@Query("MerchantCode") merchant_code: String, @Query("RefNo") reff: String, @Query("Amount") amount: String): Call<String>
}
