/*
 * Each call creates a new RetrofitService, so clients and Gson are rebuilt rather than shared
 * between calls.
 */
package m.bisi.http

object RetrofitInstance {

    fun postService(): PostInterface {
        return RetrofitService().getClient().create(PostInterface::class.java)
    }

    fun requeryIpayService(): RequireIpayInterface{
        return RetrofitService().getIpayRequeryClient().create(RequireIpayInterface::class.java)
    }

}
