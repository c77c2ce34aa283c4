/*
 * Receives the profile that ProfilPresenter loaded or saved.
 */
package m.bisi.activity.profil

import m.bisi.activity.auth.LoginModel

interface ProfilView {
    fun onProfil(datas:LoginModel)
}
