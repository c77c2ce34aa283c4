/*
 * Holds a user record as LoginActivity.onLogin receives it; only id, phone, verification_status
 * and mytoken are non-null, and onLogin reads only phone.
 */
package m.bisi.activity.auth

data class LoginModel(
    var id: Int,
    var nama: String?,
    var phone: String,
    var email: String?,
    var lat: String?,
    var lng: String?,
    var kota: String?,
    var file: String?,
    var provinsi: String?,
    var kabupaten: String?,
    var kecamatan: String?,
    var alamat: String?,
    var status: String?,
    var imagedir: String?,
    var verification_status: String,
    var mytoken: String
) {
}
