/*
 * Callbacks the presenter uses to deliver results to its screen.
 */
package m.bisi.activity.checkout.briva

interface BrivaView {
    fun onToken()
    fun onBriva(data: BrivaModel)
    fun onPetunjuk(data: List<BrivaPetunjukModel>)
}
