/*
 * Plain mutable data holder pairing an integer id with province and kabupaten id and name strings,
 * with equality and copy generated by the data class.
 */
package m.bisi.activity.checkout

data class DikirimModel (
    var id: Int,
    var province_id: String,
    var province_name: String,
    var kabupaten_id: String,
    var kabupaten_name: String
)
