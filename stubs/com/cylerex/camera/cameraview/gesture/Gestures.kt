// Stand-in for the camera view's gesture types that CameraController maps (the camera device can't
// be had here).
package com.cylerex.camera.cameraview.gesture

enum class GestureType { TAP, LONG_TAP, PINCH }

enum class GestureAction { NONE, AUTO_FOCUS, ZOOM }
