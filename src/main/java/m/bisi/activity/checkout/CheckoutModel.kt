/*
 * Holds parsed checkout data: transaction, cart items and dikirim entries, read from JSON.
 */
package m.bisi.activity.checkout

import m.bisi.activity.cart.CartModel

data class CheckoutModel (
    var transaction: CheckoutTransactionModel,
    var cart: List<CartModel>,
    var dikirim: List<DikirimModel>
)
