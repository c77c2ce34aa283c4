/*
 * Receives the saved address after the server accepts a new one.
 */
package m.bisi.activity.checkout.alamat

interface AlamatAddView {
    fun onAlamatAdd(datas: AlamatModel)
}
