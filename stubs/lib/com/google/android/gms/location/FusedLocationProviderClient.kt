// Stand-in for Google Play services location (com.google.android.gms.location): the Play services
// device service it needs doesn't exist here, so fixes come from the platform LocationManager's
// GPS and network providers, each one delivered as a LocationResult.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback?, looper: Looper?) {
        if (request == null || callback == null) return
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (provider in manager.allProviders) {
                // Play services uses interval and priority, and a null looper means the calling
                // thread; here only fastestInterval counts, and null means the main looper.
                manager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener,
                    looper ?: Looper.getMainLooper())
            }
        }
    }

    fun removeLocationUpdates(callback: LocationCallback?) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }
}
