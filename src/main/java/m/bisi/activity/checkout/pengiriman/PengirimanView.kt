/*
 * Callback through which PengirimanPresenter hands its parsed list to a screen.
 */
package m.bisi.activity.checkout.pengiriman

interface PengirimanView  {
    fun onPengiriman(datas: MutableList<PengirimanModel>)
}
