/*
 * One location: a numeric id, a name used for filtering and a ucword shown as the caption.
 */
package m.bisi.activity.alamattoko

data class LokasiModel(
        var id      : Int,
        var name      : String,
        var ucword   : String
)
