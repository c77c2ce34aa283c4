package m.bisi.activity.kantor

/**
 * Kelas kantor
 */
data class KantorModel(
    var id_office: Int,
    var judul_office: String,
    var area_office: String,
    var detail_office: String,
    var email_office: String,
    var telepon_office: String,
    var image_office: String
)
