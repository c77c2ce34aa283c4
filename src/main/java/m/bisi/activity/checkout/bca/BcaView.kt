/*
 * Callbacks through which BcaPresenter delivers the transaction result and the instruction groups.
 */
package m.bisi.activity.checkout.bca

import m.bisi.activity.checkout.CheckoutTransactionModel

interface BcaView {
    fun onBcaVa(data: CheckoutTransactionModel)
    fun onPetunjuk(data: List<BcaPetunjukModel>)
}
