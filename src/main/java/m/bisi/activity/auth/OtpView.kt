/*
 * Callbacks OtpPresenter uses to hand a parsed LoginModel to the screen.
 */
package m.bisi.activity.auth

interface OtpView {

    fun onOtp(datas: LoginModel)
    fun onResend(datas: LoginModel)
}
