/*
 * Drags the crop window without changing its size, so its centre lands on the touch point, then
 * shifts it back toward the outer rectangle. The four CropEdge positions are shared static state,
 * so each edge is offset separately. resizeWithRatio ignores the ratio and makes the same move.
 */
package app.crop.resize;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import app.core.camera.crop.overlay.handle.edge.CropEdge;

public class FreeResizer extends Resizer {

    public FreeResizer() {
        super(null, null);
    }

    @Override
    public void resize(float x, float y, @NonNull RectF outerRect, float tolerance) {
        //Move the whole crop window so its center follows the touch point
        float centerX = (CropEdge.LEFT.position + CropEdge.RIGHT.position) / 2f;
        float centerY = (CropEdge.TOP.position + CropEdge.BOTTOM.position) / 2f;
        // For example, edges 100..300 and 50..150 give a centre of (200, 100), so a touch at (250,
        // 100) shifts left and right by 50.
        float dx = x - centerX;
        float dy = y - centerY;
        CropEdge.LEFT.offset(dx);
        CropEdge.TOP.offset(dy);
        CropEdge.RIGHT.offset(dx);
        CropEdge.BOTTOM.offset(dy);

        //Shift the opposite edge by the overflow of an edge that reached the bounds
        if (CropEdge.LEFT.isAtEdge(outerRect, tolerance)) {
            // The opposite edge moves by the value getOverflow returns. Because of the else, only
            // one edge per axis is corrected.
            CropEdge.RIGHT.offset(CropEdge.LEFT.getOverflow(outerRect));
        } else if (CropEdge.RIGHT.isAtEdge(outerRect, tolerance)) {
            CropEdge.LEFT.offset(CropEdge.RIGHT.getOverflow(outerRect));
        }
        if (CropEdge.TOP.isAtEdge(outerRect, tolerance)) {
            CropEdge.BOTTOM.offset(CropEdge.TOP.getOverflow(outerRect));
        } else if (CropEdge.BOTTOM.isAtEdge(outerRect, tolerance)) {
            CropEdge.TOP.offset(CropEdge.BOTTOM.getOverflow(outerRect));
        }
    }

    @Override
    public void resizeWithRatio(float x, float y, float ratio, @NonNull RectF outerRect, float tolerance) {
        resize(x, y, outerRect, tolerance);
    }

}
