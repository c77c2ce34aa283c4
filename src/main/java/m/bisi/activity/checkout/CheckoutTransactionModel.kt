/*
 * Holds one checkout transaction as a mutable record: buyer contact, shipping origin and
 * destination, courier choice and cost, prices, status and payment method.
 */
package m.bisi.activity.checkout

/**
 * As a data class, its equals, hashCode, copy and toString use every constructor property; ids,
 * code, name, status, method, creation time, region ids and method name are non-null, the rest may
 * be null.
 */
data class CheckoutTransactionModel(
    var id: Int,
    var id_user: Int,
    var id_bank: Int,

    var kode_transaksi: String,

    var name: String,
    var email: String?,
    var virtual_account: String?,
    var phone: String?,
    var address: String?,

    var weight: String?,
    var origin: String?,
    var destination: String?,

    var courier: String?,
    var courier_service: String?,
    var subsidi_price: String?,

    var price: Double?,

    var price_total: Double?,

    var status: String,
    var method: String,
    var date: String?,
    var dateend: String?,
    var created_at: String,

    var origin_province_id: String,
    var origin_province: String?,
    var origin_city_id: String,
    var origin_city: String?,

    var province_id: String,
    var province: String?,
    var city_id: String,
    var city: String?,
    var district_id: String,
    var district: String?,

    var courier_price: Int?,
    var courier_service_name: String?,
    var courier_estimate: String?,

    var method_name: String
)
