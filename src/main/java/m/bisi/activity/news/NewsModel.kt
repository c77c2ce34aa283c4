/*
 * Fields of one news item, filled by Gson from the server's message object.
 */
package m.bisi.activity.news

data class NewsModel(
    var id: Int,
    var judul: String,
    var detail: String?,
    var waktu:String,
    var urutan:String,
    var imagedir: String,
    var created_at: String
)
