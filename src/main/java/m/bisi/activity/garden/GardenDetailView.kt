/*
 * Callback that receives a parsed product and its related products.
 */
package m.bisi.activity.garden

interface GardenDetailView {
    fun onDetailGardenFarming(produk: GardenModel, produk_terkait: List<GardenModel>)
}
