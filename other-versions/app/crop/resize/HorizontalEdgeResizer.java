/*
 * Keeps a crop rectangle at a fixed width-to-height ratio while one edge is dragged. The left and
 * right sides are spread evenly to fit the new height, and a side pushed past the outer rectangle
 * shifts its opposite side. Positions live on the shared CropEdge constants.
 */
package app.crop.resize;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import app.core.camera.crop.overlay.handle.edge.CropEdge;

public class HorizontalEdgeResizer extends Resizer {

    public CropEdge edge;

    public HorizontalEdgeResizer(CropEdge edge) {
        super(edge, null);
        this.edge = edge;
    }

    @Override
    public void resizeWithRatio(float x, float y, float ratio, @NonNull RectF outerRect, float tolerance) {
        edge.resizeTo(x, y, outerRect, tolerance, ratio);
        //Apply new base size
        float longEdgeBoost = ((ratio * (CropEdge.BOTTOM.position - CropEdge.TOP.position)) - (CropEdge.RIGHT.position - CropEdge.LEFT.position)) / 2;
        CropEdge.LEFT.position = CropEdge.LEFT.position - longEdgeBoost;
        CropEdge.RIGHT.position = CropEdge.RIGHT.position + longEdgeBoost;
        //Limit smaller edge at edge
        if (CropEdge.LEFT.isAtEdge(outerRect, tolerance)) {
            // An edge that blocks the dragged edge is left as it is.
            if (!edge.isBlockedBy(CropEdge.LEFT, outerRect, ratio)) {
                CropEdge.RIGHT.offset(-CropEdge.LEFT.getOverflow(outerRect));
                edge.adjustToRatio(ratio);
            }
        }
        // Runs after the left check, so it sees any offset made there.
        if (CropEdge.RIGHT.isAtEdge(outerRect, tolerance)) {
            if (!edge.isBlockedBy(CropEdge.RIGHT, outerRect, ratio)) {
                CropEdge.LEFT.offset(-CropEdge.RIGHT.getOverflow(outerRect));
                edge.adjustToRatio(ratio);
            }
        }
    }

}
