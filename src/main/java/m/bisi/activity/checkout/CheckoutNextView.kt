/*
 * Callbacks for the loaded checkout data and the processed transaction result.
 */
package m.bisi.activity.checkout

interface CheckoutNextView{
    fun onCheckoutNext(datas: CheckoutModel)
    fun onCheckoutProcess(datas: CheckoutTransactionModel)
}
