// Stand-in for Google Play services location (com.google.android.gms.location): the Play services
// device service it needs doesn't exist here. Receives each batch of fixes.
package com.google.android.gms.location

/**
 * Play services' LocationCallback also has onLocationAvailability, which this one lacks.
 */
abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
