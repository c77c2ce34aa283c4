// Stand-in for Google Play services location (com.google.android.gms.location): the Play services
// device service it needs doesn't exist here. How often the caller wants fixes.
package com.google.android.gms.location

/**
 * Play services' LocationRequest also has create() and setPriority(), and rejects negative
 * intervals; this one does none of these.
 */
class LocationRequest {
    // Callers both assign these properties and call setInterval(...)/setFastestInterval(...).
    @set:JvmName("assignInterval")
    var interval = 3600000L
    @set:JvmName("assignFastestInterval")
    var fastestInterval = 600000L
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    fun setInterval(millis: Long): LocationRequest {
        interval = millis
        return this
    }

    fun setFastestInterval(millis: Long): LocationRequest {
        fastestInterval = millis
        return this
    }

    companion object {
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104
    }
}
