// Stand-in for Pusher Beams (com.pusher.pushnotifications): its servers can't be reached from
// here. Headers and query parameters sent with the beams-auth token request.
package com.pusher.pushnotifications.auth

class AuthData(val headers: Map<String, String>, val queryParams: Map<String, String>)
