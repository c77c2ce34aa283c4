/*
 * Callback for delivering a list of addresses to a screen.
 */
package m.bisi.activity.checkout.alamat

interface AlamatView{

    fun onAlamats(datas: List<AlamatModel>)

}
