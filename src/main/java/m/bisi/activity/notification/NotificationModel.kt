/*
 * Holds one notification. The adapter treats readed "0" as unread and parses created_at as
 * "yyyy-MM-dd HH:mm:ss".
 */
package m.bisi.activity.notification

data class NotificationModel(
    var id: Int,
    var judul: String,
    var konten: String,
    var click_action: String,
    var data_id: String?,
    var tipe: String?,
    var name_sub: String?,
    var garden_kat_id: String?,
    var name_kat: String?,
    var readed: String,
    var created_at: String,
    var detail : Any?
)
