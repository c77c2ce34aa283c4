/*
 * Mutable data holder for id, judul and imagedir; the detail presenter uses judul when it builds
 * analytics category paths.
 */
package m.bisi.activity.store

data class KategoriModel(
    var id: Int,
    var judul: String,
    var imagedir: String
)
