/*
 * Data record linking an id_produk to an imagedir; id and imagedir can be reassigned.
 */
package m.bisi.activity.garden

data class ImageGardenModel(
    var id: Int,
    val id_produk: String,
    var imagedir: String
)
