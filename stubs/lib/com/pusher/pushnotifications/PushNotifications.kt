// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers and FCM can't be reached
// from here, and it has no setting to point it elsewhere. Keeps the interests and the user id on
// the device; setUserId really fetches the Beams token from the app's beams-auth URL and reports
// the answer on the main thread.
package com.pusher.pushnotifications

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pusher.pushnotifications.auth.BeamsTokenProvider

object PushNotifications {
    private var instanceId: String? = null
    private val interests = LinkedHashSet<String>()
    private var userId: String? = null

    fun start(context: Context, instanceId: String) {
        this.instanceId = instanceId
    }

    fun clearAllState() {
        interests.clear()
        userId = null
    }

    fun addDeviceInterest(interest: String) {
        interests.add(interest)
    }

    fun setUserId(
        userId: String,
        tokenProvider: BeamsTokenProvider,
        callback: BeamsCallback<Void, PusherCallbackError>
    ) {
        checkNotNull(instanceId) { "PushNotifications.start must be called first" }
        Thread {
            val error = try {
                // The fetched token is thrown away, and start and addDeviceInterest only keep
                // values in memory; Beams would register the device and send the token and
                // interests to its servers.
                tokenProvider.fetchToken(userId)
                null
            } catch (e: Exception) {
                PusherCallbackError(e.message ?: e.toString(), e)
            }
            Handler(Looper.getMainLooper()).post {
                if (error == null) {
                    this.userId = userId
                    callback.onSuccess()
                } else {
                    callback.onFailure(error)
                }
            }
        }.start()
    }
}
