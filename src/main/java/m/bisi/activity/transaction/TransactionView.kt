/*
 * Receives categories and transaction pages from the presenter, with a flag saying whether more
 * pages remain.
 */
package m.bisi.activity.transaction

interface TransactionView {
    fun onTransactionKategori(datas:List<TransactionKategoriModel>)
    fun onTransactionList(datas:List<TransactionModel>, isLoadMore:Boolean)
    fun onTransactionPaging(datas:List<TransactionModel>, isLoadMore:Boolean)
}
