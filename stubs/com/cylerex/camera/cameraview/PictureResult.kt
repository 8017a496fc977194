// Stand-in for the camera view's picture result (the camera device can't be had here).
package com.cylerex.camera.cameraview

class PictureResult(stub: Stub) {

    /** Whether the picture is a snapshot of the preview. */
    val isSnapshot: Boolean = stub.isSnapshot

    /** The JPEG data, or null when the camera had no frame. */
    val data: ByteArray? = stub.data

    /** Filled in by the picture task, then turned into the result. */
    class Stub {
        var isSnapshot = false
        var data: ByteArray? = null
    }
}
