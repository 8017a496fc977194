// Stand-in for the camera view's listener (the camera device can't be had here): CameraView calls
// these on the main thread.
package g

import com.cylerex.camera.cameraview.i_2

abstract class b_2 {

    /** A picture was taken. */
    open fun a(result: i_2) {}

    /** The device orientation, in degrees, that pictures are taken in. */
    open fun a(deviceOrientation: Int) {}
}
