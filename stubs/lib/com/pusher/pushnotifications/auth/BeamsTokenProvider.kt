// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers can't be reached from
// here. Fetches a Beams token for a user from the app's beams-auth URL: GET with user_id and the
// AuthData query parameters and headers; HTTP 200 with a JSON "token" is the token, anything
// else throws.
package com.pusher.pushnotifications.auth

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class BeamsTokenProvider(private val authUrl: String, private val authDataGetter: AuthDataGetter) {

    fun fetchToken(userId: String): String {
        val authData = authDataGetter.getAuthData()
        val query = (mapOf("user_id" to userId) + authData.queryParams).entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val connection = URL(authUrl + (if ('?' in authUrl) "&" else "?") + query).openConnection() as HttpURLConnection
        try {
            authData.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val code = connection.responseCode
            if (code != 200) throw IOException("Beams auth answered HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body).optString("token").ifEmpty { throw IOException("Beams auth answer has no token") }
        } finally {
            connection.disconnect()
        }
    }
}
