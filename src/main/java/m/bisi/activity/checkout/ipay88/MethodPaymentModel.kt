package m.bisi.activity.checkout.ipay88

/**
 * A payment method group from method/list; detail holds the options offered under it.
 */
data class MethodPaymentModel(
    var name: String,
    var detail: List<PaymentModel>?
)
