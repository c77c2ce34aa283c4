/*
 * Callbacks the presenter uses to hand back a saved or fetched address.
 */
package m.bisi.activity.checkout.alamat

interface AlamatUpdateView{

    fun onAlamatUpdate(datas: AlamatModel)

    fun onAlamatEdit(datas: AlamatModel)
}
