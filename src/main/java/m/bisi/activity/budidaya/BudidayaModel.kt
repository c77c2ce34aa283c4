/*
 * Fields that Gson fills from the response's message object; detail may be null.
 */
package m.bisi.activity.budidaya

data class BudidayaModel(
    var id:Int,
    var judul :String,
    var detail :String?,
    var imagedir:String,
    var created_at :String
)
