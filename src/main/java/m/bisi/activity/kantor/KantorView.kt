/*
 * Receives the parsed office list from KantorPresenter.doKantor.
 */
package m.bisi.activity.kantor

interface KantorView {
    fun onKantor(datas: List<KantorModel>)
}
