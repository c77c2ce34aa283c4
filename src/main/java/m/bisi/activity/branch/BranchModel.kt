/*
 * One branch, as Gson builds it from each element of the message array.
 */
package m.bisi.activity.branch

data class BranchModel (
    var id: Int,
    var judul: String,
    var detail: String,
    var lat: String,
    var lng: String,
    var telepon: String,
    var email: String = "info@company.example"
)
