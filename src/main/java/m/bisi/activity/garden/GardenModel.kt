/*
 * Holds one garden product as mutable data, with nullable category, prices, stock and detail, and
 * a mutable list of its images.
 */
package m.bisi.activity.garden

data class GardenModel (
    var id: Int,
    var product_category: GardenKategoriModel?,
    var nama: String,
    var harga: String?,
    var harga_publish: String?,
    var berat: String,
    var stok: String?,
    var min_stok: String,
    var detail: String?,
    var isFavorite: Boolean,
    var jenis: String,
    var top_produk: String,
    var imagedir: String,
    var model_diskon: String,
    var img: MutableList<ImageGardenModel>
)
