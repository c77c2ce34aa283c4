/*
 * Receives the LoginModel that RegisterPresenter parses from a successful reply.
 */
package m.bisi.activity.auth

interface RegisterView {
    fun onRegister(datas : LoginModel)
}
