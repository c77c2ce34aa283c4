/*
 * Callbacks through which the transaction presenter delivers results to its screen.
 */
package m.bisi.activity.transaction

interface TransactionDetailView {
    fun onTransactionDetail(data: TransactionModel)
    fun onTransactionRequery(isSuccess: Boolean, message: String)
}
