/*
 * Resizes the crop window at a fixed aspect ratio when a corner is dragged. startEdge must be LEFT
 * or RIGHT and endEdge TOP or BOTTOM for the touch to be used, since each is matched only against
 * that axis. Edges are moved through the positions CropEdge shares statically.
 */
package app.crop.resize;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import app.core.camera.crop.overlay.handle.edge.CropEdge;

public class DiagonalResizer extends Resizer {

    public DiagonalResizer(CropEdge first, CropEdge second) {
        super(first, second);
    }

    @Override
    public void resizeWithRatio(float x, float y, float ratio, @NonNull RectF outerRect, float tolerance) {
        //Update diagonal crop bounds
        float left = startEdge == CropEdge.LEFT ? x : CropEdge.LEFT.position;
        // Any side not dragged keeps its current shared position, so the box spans from the fixed
        // corner to the touch point.
        float top = endEdge == CropEdge.TOP ? y : CropEdge.TOP.position;
        float right = startEdge == CropEdge.RIGHT ? x : CropEdge.RIGHT.position;
        float bottom = endEdge == CropEdge.BOTTOM ? y : CropEdge.BOTTOM.position;
        //Anchor edge pair with larger dimension (width or height)
        if ((right - left) / (bottom - top) > ratio) {
            // The box is wider than the ratio allows, so the left or right edge follows the touch
            // and the other edge is derived from it. For example, width 200, height 100 and ratio
            // 1.5 give 2 > 1.5.
            edgePair.first = startEdge;
            edgePair.second = endEdge;
        } else {
            edgePair.first = endEdge;
            edgePair.second = startEdge;
        }
        //Update & Adjust edge pair
        CropEdge first = edgePair.first, second = edgePair.second;
        first.resizeTo(x, y, outerRect, tolerance, ratio);
        second.adjustToRatio(ratio);
        //If second edge is at edge, adjust first edge
        if (second.isAtEdge(outerRect, tolerance)) {
            // The derived edge hit the outer bounds, so the leading edge is re-derived from the
            // ratio instead.
            second.getOverflow(outerRect);
            first.adjustToRatio(ratio);
        }
    }

}
