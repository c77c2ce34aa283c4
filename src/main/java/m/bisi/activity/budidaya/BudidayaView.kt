/*
 * Callbacks the presenter uses to deliver a parsed page and whether more pages follow.
 */
package m.bisi.activity.budidaya

interface BudidayaView {
    fun onBudidayaList(datas: List<BudidayaModel>, isLoadMore: Boolean)
    fun onBudidayaPaging(datas: List<BudidayaModel>, isLoadMore: Boolean)
}
