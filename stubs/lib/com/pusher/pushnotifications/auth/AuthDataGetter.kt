// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers can't be reached from
// here. Supplies the AuthData for each token request.
package com.pusher.pushnotifications.auth

fun interface AuthDataGetter {
    fun getAuthData(): AuthData
}
