package m.bisi.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Decodes an image file to fit within 1080x1920, re-encodes it as JPEG at quality 85, and returns
 * the decoded result, or null when memory runs out.
 */
class ImageUtils {
    fun getCompressedBitmap(imagePath: String): Bitmap? {
        var uncompressedBitmap: Bitmap? = null
        var scaledBitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        // This bounds-only pass fills outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true
        uncompressedBitmap = BitmapFactory.decodeFile(imagePath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

        val widthFl = actualWidth.toFloat()
        val heightFl = actualHeight.toFloat()
        val wdivh = widthFl / heightFl
        //max Height and width values of the compressed image is taken as 1080x1920
        val maxHeightDef = 1920f
        val maxWidthDef = 1080f

        if (heightFl > maxHeightDef || widthFl > maxWidthDef) {
            // 0.5625 is 1080/1920. Narrower images are bounded by height and wider ones by width.
            // Example: 1000x4000 gives 0.25, so the target is 480x1920.
            if (wdivh < 0.5625f) {
                // height and width values are set maintaining the aspect ratio of the image
                actualHeight = maxHeightDef.toInt()
                actualWidth = (maxHeightDef / heightFl * widthFl).toInt()

            } else if (wdivh > 0.5625f) {
                // height and width values are set maintaining the aspect ratio of the image
                actualHeight = (maxWidthDef / widthFl * heightFl).toInt()
                actualWidth = maxWidthDef.toInt()
            } else {
                actualHeight = maxHeightDef.toInt()
                actualWidth = maxWidthDef.toInt()
            }
        }
        //setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight)

        //inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false

        //this options allow android to claim the bitmap memory if it runs low on memory
        options.inDither = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inTempStorage = ByteArray(16 * 1024)

        try {
            //load the bitmap from its path
            uncompressedBitmap = BitmapFactory.decodeFile(imagePath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()

        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // After the full decode, outWidth and outHeight hold the sampled size, so these ratios
        // stretch the sampled bitmap to the exact target size around its centre.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        // If either allocation above threw OutOfMemoryError, its variable is still null and null
        // is returned.
        val canvas = Canvas(scaledBitmap ?: return null)
        canvas.setMatrix(scaleMatrix)
        canvas.drawBitmap(uncompressedBitmap ?: return null, middleX - uncompressedBitmap.width / 2, middleY - uncompressedBitmap.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        val out = ByteArrayOutputStream()
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        val byte = out.toByteArray()
        val bitmapAsset: Bitmap = BitmapFactory.decodeByteArray(byte, 0, byte.size)
        return bitmapAsset
    }

    /**
     * Example: a 4000x3000 image with a 1080x810 target gives ratios round(3.70)=4 and 4, so the
     * sample size is 4. Then 12,000,000/16 = 750,000 is within the cap of 1,749,600, so it stays
     * 4.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options,
                                      reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {

            val heightRatio = (height.toFloat() / reqHeight.toFloat()).roundToInt()
            val widthRatio = (width.toFloat() / reqWidth.toFloat()).roundToInt()
            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }


        val totalPixels = (width * height).toFloat()
        // Anything more than 2x the requested pixels we'll sample down further
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()


        // Raises the sample size until each sampled image holds no more than twice the requested
        // pixel count.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }

    /**
     * The shared instance is created on first access.
     */
    companion object {
        private var mInstant: ImageUtils? = null
        val instant: ImageUtils
            get() {
                if (mInstant == null) {
                    mInstant = ImageUtils()
                }
                return mInstant as ImageUtils
            }
    }

}
