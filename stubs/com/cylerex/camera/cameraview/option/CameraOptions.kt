// Stand-in for the camera view's option types that CameraController sets (the camera device can't
// be had here): the values it names.
package com.cylerex.camera.cameraview.option

enum class AudioMode { OFF }

enum class CameraEngine { CAMERA2 }

enum class Facing { BACK }

/** TORCH keeps the light on. */
enum class FlashMode { OFF, TORCH }

enum class GridMode { OFF }

enum class CameraMode { PICTURE }

enum class PreviewType { GL_SURFACE }
