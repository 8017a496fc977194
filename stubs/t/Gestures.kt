// Stand-in for the camera view's gesture types that CameraController maps (the camera device can't
// be had here).
package t

/** Gesture. */
enum class a_2 { TAP, LONG_TAP, PINCH }

/** Gesture action. */
enum class b_2 { NONE, AUTO_FOCUS, ZOOM }
