/*
 * The presenter uses this callback to hand a parsed package list to the screen.
 */
package m.bisi.activity.checkout.pengiriman

interface PaketView {
    fun onPaket(datas: List<PaketModel>)
}
