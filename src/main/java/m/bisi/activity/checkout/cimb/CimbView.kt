/*
 * Receives the instruction groups and successful VA transactions from CimbPresenter.
 */
package m.bisi.activity.checkout.cimb

import m.bisi.activity.checkout.CheckoutTransactionModel

interface CimbView {
    fun onCimbVa(data: CheckoutTransactionModel)
    fun onPetunjuk(data: List<CimbPetunjukModel>)
}
