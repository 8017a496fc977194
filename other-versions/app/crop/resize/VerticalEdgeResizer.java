/*
 * Keeps a crop rectangle at a fixed width-to-height ratio while one edge is dragged. The top and
 * bottom sides are spread evenly to fit the new width, and a side pushed past the outer rectangle
 * shifts its opposite side. The positions used are the ones shared on the CropEdge constants.
 */
package app.crop.resize;

import android.graphics.RectF;

import androidx.annotation.NonNull;

import app.core.camera.crop.overlay.handle.edge.CropEdge;

public class VerticalEdgeResizer extends Resizer {

    public CropEdge edge;

    public VerticalEdgeResizer(CropEdge edge) {
        super(null, edge);
        this.edge = edge;
    }

    @Override
    public void resizeWithRatio(float x, float y, float ratio, @NonNull RectF outerRect, float tolerance) {
        edge.resizeTo(x, y, outerRect, tolerance, ratio);
        //Apply new base size
        float longEdgeBoost = (((CropEdge.RIGHT.position - CropEdge.LEFT.position) / ratio) - (CropEdge.BOTTOM.position - CropEdge.TOP.position)) / 2;
        CropEdge.TOP.position = CropEdge.TOP.position - longEdgeBoost;
        CropEdge.BOTTOM.position = CropEdge.BOTTOM.position + longEdgeBoost;
        //Limit smaller edge at edge
        if (CropEdge.TOP.isAtEdge(outerRect, tolerance)) {
            if (!edge.isBlockedBy(CropEdge.TOP, outerRect, ratio)) {
                CropEdge.BOTTOM.offset(-CropEdge.TOP.getOverflow(outerRect));
                edge.adjustToRatio(ratio);
            }
        }
        // Runs after the top check, so it sees any offset made there.
        if (CropEdge.BOTTOM.isAtEdge(outerRect, tolerance)) {
            if (!edge.isBlockedBy(CropEdge.BOTTOM, outerRect, ratio)) {
                CropEdge.TOP.offset(-CropEdge.BOTTOM.getOverflow(outerRect));
                edge.adjustToRatio(ratio);
            }
        }
    }

}
