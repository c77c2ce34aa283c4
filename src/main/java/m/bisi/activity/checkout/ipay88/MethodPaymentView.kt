/*
 * Receives the flattened list of payment options once loading succeeds.
 */
package m.bisi.activity.checkout.ipay88

interface MethodPaymentView {
    fun onMethodPayment(datas: List<PaymentModel>)
}
