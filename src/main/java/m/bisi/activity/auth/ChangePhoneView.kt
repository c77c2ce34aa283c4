/*
 * Callback through which the presenter delivers the updated login data on success.
 */
package m.bisi.activity.auth

interface ChangePhoneView {

    fun onChangePhone(datas: LoginModel)
}
