// Stand-in for com.aksamedia.pickimage (not served by any registry here): the texts, colours and
// icons of the picker dialog. The callers always pass false to the constructor; they give no
// hint of its meaning, so it is kept and not used.
package com.aksamedia.pickimage.bundle

import android.graphics.Color

class PickSetup(@Suppress("UNUSED_PARAMETER") flag: Boolean) {
    var title = "Choose"
    var titleColor = Color.BLACK
    // Callers both assign the property and call setBackgroundColor(...).
    @set:JvmName("assignBackgroundColor")
    var backgroundColor = Color.WHITE
    var progressText = "Loading..."
    var progressTextColor = Color.BLACK
    var cancelText = "Cancel"
    var cancelTextColor = Color.BLACK
    var buttonTextColor = Color.BLACK
    var cameraButtonText = "Camera"
    var galleryButtonText = "Gallery"
    var cameraIcon = 0
    var galleryIcon = 0

    fun setBackgroundColor(color: Int): PickSetup {
        backgroundColor = color
        return this
    }
}
