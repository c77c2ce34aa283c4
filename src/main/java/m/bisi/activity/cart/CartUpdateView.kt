/*
 * Callback for the cart item returned by a successful quantity update.
 */
package m.bisi.activity.cart

interface CartUpdateView{
    fun onCartUpdate(datas: CartModel)
}
