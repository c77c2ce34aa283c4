// Stand-in for com.aksamedia.pickimage (not served by any registry here): the picked image, or
// the error that stopped it.
package com.aksamedia.pickimage.bean

import android.graphics.Bitmap

class PickResult(val bitmap: Bitmap?, val error: Exception?)
