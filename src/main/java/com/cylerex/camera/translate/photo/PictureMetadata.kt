package com.cylerex.camera.translate.photo

/**
 * Handed on with each picture: the device orientation, in degrees, that the camera last reported.
 */
class PictureMetadata(val orientation: Int) {

    val degrees: Int
        get() = orientation
}
