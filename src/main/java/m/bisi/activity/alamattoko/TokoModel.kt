/*
 * One shop record. phone and whatsapp can be null, and latitude and longitude are kept as strings
 * rather than numbers.
 */
package m.bisi.activity.alamattoko

data class TokoModel (
        var id      : Int,
        var name      : String,
        var phone   : String?,
        var whatsapp   : String?,
        var detail_alamat   : String,
        var province   : String,
        var city   : String,
        var latitude   : String,
        var longitude   : String
)
