// Stand-in for com.aksamedia.pickimage (not served by any registry here). show() opens a small
// dialog offering gallery or camera and starts that system intent for a result from the activity;
// the activity forwards onActivityResult here, the returned image is decoded to a Bitmap and
// handed to the activity's IPickResult.onPickResult.
package com.aksamedia.pickimage.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView
import com.aksamedia.pickimage.bean.PickResult
import com.aksamedia.pickimage.bundle.PickSetup
import com.aksamedia.pickimage.listeners.IPickResult

class PickImageDialog private constructor(private val setup: PickSetup) {
    private var activity: Activity? = null

    fun show(activity: Activity) {
        this.activity = activity
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(pad, pad, pad, pad)
        box.setBackgroundColor(setup.backgroundColor)
        val dialog = AlertDialog.Builder(activity).setView(box).create()
        fun row(text: String, color: Int, icon: Int, onClick: (() -> Unit)?) {
            val view = TextView(activity)
            view.text = text
            view.setTextColor(color)
            view.setPadding(0, pad / 2, 0, pad / 2)
            view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            view.compoundDrawablePadding = pad
            if (onClick != null) view.setOnClickListener { dialog.dismiss(); onClick() }
            box.addView(view)
        }
        row(setup.title, setup.titleColor, 0, null)
        row(setup.cameraButtonText, setup.buttonTextColor, setup.cameraIcon) {
            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
        }
        row(setup.galleryButtonText, setup.buttonTextColor, setup.galleryIcon) {
            activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
        }
        row(setup.cancelText, setup.cancelTextColor, 0) {}
        dialog.show()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = activity ?: return
        if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) return
        if (resultCode != Activity.RESULT_OK) return
        val result = try {
            val bitmap = if (requestCode == REQUEST_CAMERA) {
                // Without EXTRA_OUTPUT the camera returns its picture in the "data" extra.
                @Suppress("DEPRECATION")
                data?.extras?.get("data") as? Bitmap
            } else {
                data?.data?.let { uri ->
                    activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }
            }
            if (bitmap != null) PickResult(bitmap, null) else PickResult(null, Exception("No image was returned"))
        } catch (e: Exception) {
            PickResult(null, e)
        }
        (activity as? IPickResult)?.onPickResult(result)
    }

    companion object {
        const val REQUEST_CAMERA = 7301
        const val REQUEST_GALLERY = 7302

        fun build(setup: PickSetup) = PickImageDialog(setup)
    }
}
