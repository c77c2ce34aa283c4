// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers and FCM can't be reached
// from here. Receives the outcome of PushNotifications.setUserId.
package com.pusher.pushnotifications

interface BeamsCallback<T, E> {
    fun onSuccess(vararg values: T)
    fun onFailure(error: E)
}
