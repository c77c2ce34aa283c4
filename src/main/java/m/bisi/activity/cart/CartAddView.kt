/*
 * Callback through which the presenter delivers the cart item returned after a successful add.
 */
package m.bisi.activity.cart

interface CartAddView {

    fun onCartAdd(datas: CartModel)
}
