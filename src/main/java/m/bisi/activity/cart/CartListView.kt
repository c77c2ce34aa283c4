/*
 * Callback the cart screen implements to receive the loaded cart entries.
 */
package m.bisi.activity.cart

interface CartListView{
    fun onCartList(datas: List<CartModel>)
}
