/*
 * Like KategoriModel, but also carries an optional parent KategoriModel; the detail presenter
 * joins both judul values into one analytics category.
 */
package m.bisi.activity.store

data class KategoriSub1Model(
    var id: Int,
    var judul: String,
    var imagedir: String,
    var category: KategoriModel?
)
