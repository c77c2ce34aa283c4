package m.bisi.activity.forum

import android.Manifest

/**
 * These codes must differ so a permission result can be matched to the image or the location
 * request.
 */
const val rc_permissions_image = 124
const val rc_permissions_location = 125
val manifest_image: Array<String> =
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
val manifest_location: Array<String> =
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
