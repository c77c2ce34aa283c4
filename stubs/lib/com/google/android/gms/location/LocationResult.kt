// Stand-in for Google Play services location (com.google.android.gms.location): the Play services
// device service it needs doesn't exist here. One batch of fixes, oldest first.
package com.google.android.gms.location

import android.location.Location

/**
 * Play services' LocationResult also offers getLastLocation(); this one lacks it.
 */
class LocationResult(val locations: List<Location>)
