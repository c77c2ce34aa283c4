/*
 * Location entry with a numeric id and display name; type may be null.
 */
package m.bisi.activity.checkout.alamat

data class LokasiModel(
        var id: Int,
        var name: String,
        var type: String?
)
