/*
 * Holds one line item of a transaction: the product, its unit price and weight, the quantity, the
 * totals, and an optional linked garden product.
 */
package m.bisi.activity.transaction

import m.bisi.activity.garden.GardenModel

data class TransactionDetailModel(
    var id: Int,
    var id_product: String?,
    var name: String?,
    var price: Double?,
    var weight: String?,
    var qty: Int?,
    var price_total:Double?,
    var weight_total: Double?,
    var from: String,
    var product: GardenModel?
)
