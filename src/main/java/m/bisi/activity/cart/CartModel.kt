/*
 * Holds one cart row: its ids, from value, quantity and the product it refers to.
 */
package m.bisi.activity.cart

import m.bisi.activity.garden.GardenModel

data class CartModel(
    var id: Int,
    var kode_transaksi: String,
    var id_user: Int,
    var id_produk: Int,
    var from: String,
    var qty: Int,
    var product: GardenModel
)
