/*
 * Receives the removed address once the server confirms its deletion.
 */
package m.bisi.activity.checkout.alamat

interface AlamatDeleteView {
    fun onAlamatDelete(datas: AlamatModel)
}
