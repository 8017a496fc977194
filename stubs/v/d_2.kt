// Stand-in for the camera view's default auto-focus marker (the camera device can't be had here).
package v

class d_2
