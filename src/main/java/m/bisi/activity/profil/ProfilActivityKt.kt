package m.bisi.activity.profil

import android.Manifest

/**
 * Distinct request codes, so image and location permission results can be told apart.
 */
const  val rc_permissions_image = 128
const  val rc_permissions_location = 129
val manifest_image    = arrayOf((Manifest.permission.CAMERA),(Manifest.permission.READ_EXTERNAL_STORAGE),(Manifest.permission.WRITE_EXTERNAL_STORAGE))
val manifest_location = arrayOf((Manifest.permission.ACCESS_COARSE_LOCATION),(Manifest.permission.ACCESS_FINE_LOCATION))
