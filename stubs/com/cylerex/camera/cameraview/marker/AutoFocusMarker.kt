// Stand-in for the camera view's default auto-focus marker (the camera device can't be had here).
package com.cylerex.camera.cameraview.marker

class AutoFocusMarker
