/*
 * Callback the cart screen implements to receive a successfully deleted item.
 */
package m.bisi.activity.cart

interface CartDeleteView{
    fun onCartDelete(datas: CartModel)
}
