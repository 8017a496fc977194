/*
 * Lays a translation bitmap over a copy of the completed bitmap. The new bitmap has the same size
 * and config, and the translation sits at the CropEdge LEFT and TOP offset.
 */
package com.cylerex.camera.translate.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import cropedge.CropEdge

class BitmapOverlayComposer(private val completedBitmap: Bitmap): (Bitmap) -> Bitmap{
    override fun invoke(translationBitmap: Bitmap): Bitmap {
        val composed = Bitmap.createBitmap(
            completedBitmap.width, completedBitmap.height,
            completedBitmap.config
        )
        val canvas = Canvas(composed)
        canvas.drawBitmap(completedBitmap, 0f, 0f, null)
        // A transparent color under the default SRC_OVER blending leaves the copied pixels
        // unchanged.
        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawBitmap(translationBitmap, CropEdge.LEFT.position, CropEdge.TOP.position, Paint())
        canvas.save()
        canvas.restore()
        return composed
    }
}
