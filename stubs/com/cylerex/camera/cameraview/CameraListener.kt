// Stand-in for the camera view's listener (the camera device can't be had here): CameraView calls
// these on the main thread.
package com.cylerex.camera.cameraview

abstract class CameraListener {

    /** A picture was taken. */
    open fun onCaptureResult(result: PictureResult) {}

    /** The device orientation, in degrees, that pictures are taken in. */
    open fun onOrientationChanged(orientation: Int) {}
}
