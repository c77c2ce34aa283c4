/*
 * Receives the location lists that LokasiPresenter parses after each successful request.
 */
package m.bisi.activity.checkout.alamat

interface LokasiView {
    fun onProvince(datas: List<LokasiModel>)
    fun onCity(datas: List<LokasiModel>)
    fun onDistrict(datas: List<LokasiModel>)
}
