/*
 * Holds one transaction record as plain mutable data: contact and address fields, origin and
 * destination region ids with names, courier details, amounts, status and timestamps, plus an
 * optional PaymentModel and a list of TransactionDetailModel lines; it has no behaviour of its
 * own.
 */
package m.bisi.activity.transaction

import m.bisi.activity.checkout.ipay88.PaymentModel

/**
 * As a data class, equals, hashCode, copy and toString cover every constructor property, including
 * the detail list; only price and price_total are Double, while the other amounts are strings.
 */
data class TransactionModel(
        var id: Int,
        var id_user: String?,
        var id_bank: String?,
        var kode_transaksi: String?,
        var name: String?,
        var email: String?,
        var phone: String?,
        var address: String?,
        var weight: String?,
        var origin_province_id: String?,
        var origin_province: String?,
        var origin_city_id: String?,
        var origin_city: String?,
        var province_id: String?,
        var province: String?,
        var city_id: String?,
        var city: String?,
        var district_id: String?,
        var district: String?,
        var courier: String?,
        var courier_service_name: String?,
        var receipt_number: String?,
        var courier_price: String?,
        var courier_estimate: String?,
        var subsidi_price: String?,
        var price: Double?,
        var price_total: Double?,
        var status: String,
        var method: String,
        var date: String?,
        var dateend: String?,
        var datepay: String?,
        var readed: Int,
        var done_at: String?,
        var created_at: String,
        var updated_at: String,
        var payment: PaymentModel?,
        var detail: MutableList<TransactionDetailModel>?) {
}
