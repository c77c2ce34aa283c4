/*
 * Callback through which the presenter delivers a successfully parsed record.
 */
package m.bisi.activity.budidaya

interface BudidayaDetailView {
    fun onBudidayaDetail(data: BudidayaModel)
}
