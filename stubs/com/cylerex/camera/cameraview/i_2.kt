// Stand-in for the camera view's picture result (the camera device can't be had here).
package com.cylerex.camera.cameraview

class i_2(stub: a_2) {

    /** Whether the picture is a snapshot of the preview. */
    val a: Boolean = stub.a

    /** The JPEG data, or null when the camera had no frame. */
    val b: ByteArray? = stub.b

    /** Filled in by the picture task, then turned into the result. */
    class a_2 {
        var a = false
        var b: ByteArray? = null
    }
}
