/*
 * Builds a masked result image. The completed bitmap is copied into a new bitmap of equal size and
 * config, then covered with the result_mask color. The translation bitmap is drawn on top at the
 * CropEdge LEFT and TOP offset.
 */
package com.cylerex.camera.translate.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.photo.translation.R
import cropedge.CropEdge

class MaskedBitmapComposer(private val completedBitmap: Bitmap,private val fragment: CameraFragment):
    (Bitmap) -> Bitmap {

    override fun invoke(translationBitmap: Bitmap): Bitmap {
        // The fragment must be attached, since requireContext throws otherwise.
        val color = ContextCompat.getColor(fragment.requireContext(), R.color.result_mask)
        val composed = Bitmap.createBitmap(
            completedBitmap.width, completedBitmap.height,
            completedBitmap.config
        )
        val canvas = Canvas(composed)
        canvas.drawBitmap(completedBitmap, 0f, 0f, null)
        // The mask is blended over the whole copy, so the original shows through only as far as
        // the color's alpha allows.
        canvas.drawColor(color)
        canvas.drawBitmap(translationBitmap, CropEdge.LEFT.position, CropEdge.TOP.position, Paint())
        canvas.save()
        canvas.restore()
        return composed
    }
}
