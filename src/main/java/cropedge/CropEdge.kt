package cropedge

/**
 * The four edges of the crop window, in the pixels of the bitmap that CropImageView shows.
 */
enum class CropEdge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    var position: Float = 0f
}
