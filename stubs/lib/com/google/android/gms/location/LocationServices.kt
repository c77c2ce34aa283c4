// Stand-in for Google Play services location (com.google.android.gms.location): the Play services
// device service it needs doesn't exist here.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
