/*
 * Receives the parsed login result from LoginPresenter on success.
 */
package m.bisi.activity.auth

interface LoginView {

    fun onLogin(datas: LoginModel)
}
