/*
 * Holds one store item; the list adapter shows judul, detail and imagedir, and changes isFavorite
 * in place, while prices, discount and stock stay strings.
 */
package m.bisi.activity.store

data class StoreModel(

    var id: Int,
    var judul: String,
    var harga: String?,
    var tipe_diskon: String,
    var diskon: String?,
    var harga_publish: String?,
    var berat: String?,
    var stok: String?,
    var min_stok: String?,
    var detail: String?,
    var isFavorite: Boolean,
    var is_buyable: String,
    var model_diskon: String,
    var imagedir: String,
    var testimoni: List<TestimoniModel>,
    var subcategory: KategoriSub1Model?,
    var detailimg: List<ImageStoreModel>
)
