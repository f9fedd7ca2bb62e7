package `in`.fendelix.util

import android.content.Context
import android.graphics.BitmapFactory

class ImageLoadingUtils(context: Context) {

    /**
     * The largest power of two that, as a sample size, still keeps the decoded image (whose bounds
     * are in options) at least reqWidth x reqHeight.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2
        }
        return inSampleSize
    }
}
