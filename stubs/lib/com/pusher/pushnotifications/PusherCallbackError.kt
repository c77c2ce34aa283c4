// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers and FCM can't be reached
// from here. Why setUserId failed.
package com.pusher.pushnotifications

class PusherCallbackError(val message: String, val cause: Throwable?)
