/*
 * One selectable payment option, which may link back to its method.
 */
package m.bisi.activity.checkout.ipay88

data class PaymentModel(
    var id: Int,
    var method_id: String,
    var payment_id: String,
    var payment_method: String,
    var imagedir: String,
    var method: MethodPaymentModel?
)
