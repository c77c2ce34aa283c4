// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers and FCM can't be reached
// from here. The app's push service extends this; messages arrive through firebase-messaging's
// FirebaseMessagingService and go to the subclass's onMessageReceived.
package com.pusher.pushnotifications.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

abstract class MessagingService : FirebaseMessagingService() {
    abstract override fun onMessageReceived(remoteMessage: RemoteMessage)
}
